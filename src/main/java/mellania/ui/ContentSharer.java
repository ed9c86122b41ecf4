/*
 * Shares a stored item, picked by header id, through Android send intents: as its link, as
 * extracted text, as text with images, or split into pieces for the PACKAGE_WECHAT and
 * PACKAGE_WEIBO targets. The public share methods write the target package, activity, length cap
 * and reply flag into fields and then show a confirmation dialog. The dialog's OK listener reads
 * those fields, walks the item's reply rows in floor order and each reply's article rows in
 * sequence order, and turns existing image files into media content URIs. It then launches one or
 * more chooser intents.
 */
package mellania.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;
import mellania.data.ReplyTable;

public class ContentSharer {
    private final static String TAG = "ContentSharer";
    private final static String PACKAGE_WECHAT = "com.tencent.mm";
    private final static String PACKAGE_WEIBO = "com.sina.weibo";
    private final static String ACTIVITY_MOMENT = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    /**
     * Caps on the share text gathered for the moment and Weibo paths; a piece is appended only
     * while the running length plus that piece stays strictly below the cap.
     */
    private final static int LENGTH_LIMIT_MOMENT = 1500;
    private final static int LENGTH_LIMIT_WEIBO = 2000;

    private Context _context;
    private int _header_id;
    /**
     * These target settings are written by the public share methods and read later by the dialog
     * listeners when OK is pressed, so they must be set before the dialog is shown; the batch
     * listener reads only _sharingPackage and _withReply.
     */
    private String _sharingPackage = null;
    private String _sharingActivity = null;
    private int _textLengthLimit = 0;
    private boolean _withReply = true;
    /**
     * Picks the floor ordering: ascending for BBS items, whose header row has an empty floor, and
     * descending otherwise, so the header row comes first in both cases.
     */
    private boolean _isBBS;

    ContentSharer(Context context, int header_id, boolean isBBS) {
        _context = context;
        _header_id = header_id;
        _isBBS = isBBS;
    }

    /**
     * Shares the stored URL with the title as subject; no package is passed, so the choice of app
     * stays open.
     */
    public void shareLink() {
        String title = DB.instance().getString(DB._header, "_title", _header_id);
        shareText(null, DB.instance().getString(DB._header, "_url", _header_id), title);
    }

    /**
     * Shares plain extracted text, with replies included only when withReply is set.
     */
    public void shareText(boolean withReply) {
        String title = DB.instance().getString(DB._header, "_title", _header_id);
        shareText(null, DB.instance().extractText(_header_id, withReply), title);
    }

    /**
     * Targets the timeline activity inside the WeChat package with the 1500-character cap; nothing
     * is sent until OK in the dialog runs _shareMomentWeiboOk.
     */
    public void shareMoment(boolean withReply) {
        _sharingPackage = PACKAGE_WECHAT;
        _sharingActivity = ACTIVITY_MOMENT;
        _textLengthLimit = LENGTH_LIMIT_MOMENT;
        _withReply = withReply;
        new AlertDialog.Builder(_context).setMessage(R.string.share_moment)
                                .setPositiveButton("OK", _shareMomentWeiboOk)
                                .setCancelable(true)
                                .create().show();
    }

    /**
     * Sets only the package and the reply flag, because _shareBatch ignores the activity and the
     * length cap; on OK every text run and every image goes out as its own intent.
     */
    public void shareWechat(boolean withReply) {
        _sharingPackage = PACKAGE_WECHAT;
        _withReply = withReply;
        new AlertDialog.Builder(_context).setMessage(R.string.share_wechat)
                .setPositiveButton("OK", _shareBatch)
                .create().show();
    }

    public void shareWeibo(boolean withReply) {
        _sharingPackage = PACKAGE_WEIBO;
        // Clearing the activity keeps an earlier moment share from pinning this intent to the
        // timeline activity.
        _sharingActivity = null;
        _textLengthLimit = LENGTH_LIMIT_WEIBO;
        _withReply = withReply;
        new AlertDialog.Builder(_context).setMessage(R.string.share_weibo)
                                    .setPositiveButton("OK", _shareMomentWeiboOk)
                                    .setCancelable(true)
                                    .create().show();
    }

    /**
     * Builds a text/plain send intent wrapped in a chooser; a null package leaves all matching
     * apps on offer, and a launch failure becomes a toast instead of a thrown exception.
     */
    private void shareText(String packageName, String content, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (title != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (packageName != null)
            intent.setPackage(packageName);
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            Util.instance().showToast("Error: " + e.getMessage());
        }
    }

    private Uri getImageContentUri(File imageFile) {
        String filePath = imageFile.getAbsolutePath();
        Cursor cursor = _context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            cursor.close();
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        }

        // Reached when the query gave no cursor or no row; a cursor that was returned still has to
        // be closed.
        if (cursor != null)
            cursor.close();
        if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);
            return _context.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            return null;
        }
    }

    /**
     * The action and type follow the image count: one URI uses ACTION_SEND with a single stream,
     * several use ACTION_SEND_MULTIPLE with a list, and none falls back to text/plain. The
     * read-grant flag lets the receiving app open the content URIs.
     */
    private void shareFull(String pkg, String content, String title, ArrayList<Uri> imageUris) {
        Intent intent = new Intent(imageUris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        if (imageUris.size() == 1) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));
        } else if (imageUris.size() > 1) {
            intent.setType("image/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        } else {
            intent.setType("text/plain");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (pkg != null)
            intent.setPackage(pkg);
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            Util.instance().showToast("Error: " + e.getMessage());
        }
    }

    /**
     * Gathers the extracted text and every existing image file from the item's article rows,
     * skipping text and URL rows, then sends them all as one intent. When withReply is false, the
     * loop stops after the first reply row in floor order.
     */
    public void shareFull(String pkg, boolean withReply) {
        String content = DB.instance().extractText(_header_id, withReply);
        ArrayList<Uri> uris = new ArrayList<>();
        String orderBy = (_isBBS ? "_floor" : ("_floor" + " DESC ")); /* BBS floors ascend, others descend */
        Cursor c = DB.instance().query(DB._reply, "_header_id" + "=" + _header_id, orderBy);
        int col_reply_id = c.getColumnIndex("_id");
        File imageFile;
        while (c.moveToNext()) {
            int replyId = c.getInt(col_reply_id);
            Cursor ca = DB.instance().query(DB._article,
                                            "reply_id" + "=" + replyId, "_sequence");
            int col_mime = ca.getColumnIndex("_mime");
            while (ca.moveToNext()) {
                if (ca.getInt(col_mime) == HtmlElementParser.MIME_TYPE_TEXT || ca.getInt(col_mime) == HtmlElementParser.MIME_TYPE_URL)
                    continue;

                imageFile = new File(ArticleTable.getExternalFileName(ca));
                if (imageFile.exists()) {
                    Uri uri = getImageContentUri(imageFile);
                    if (uri != null)
                        uris.add(uri);
                }
            }
            ca.close();
            if (!withReply)
                break;
        }
        c.close();

        String title = DB.instance().getString(DB._header, "_title", _header_id);
        shareFull(pkg, content, title, uris);
    }

    /**
     * One step of a batch share: each instance carries either a text run or an image URI, never
     * both.
     */
    private class BatchItem {
        String _text;
        Uri _uri;
    }

    /**
     * Splits the item into alternating text runs and images in reading order. Text and URL rows
     * build up in contents, and each existing image first flushes any pending text as its own item
     * and then adds itself.
     */
    private DialogInterface.OnClickListener _shareBatch = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            ArrayList<BatchItem> batchItems = new ArrayList<>();
            StringBuilder contents = new StringBuilder();
            String orderBy = (_isBBS ? "_floor" : ("_floor" + " DESC ")); /* BBS floors ascend, others descend */
            Cursor c = DB.instance().query(DB._reply, "_header_id" + "=" + _header_id, orderBy);
            int col_reply_id = c.getColumnIndex("_id");
            File imageFile;
            while (c.moveToNext()) {
                int replyId = c.getInt(col_reply_id);

                String floor = c.getString(c.getColumnIndex("_floor"));
                // The header row is recognised by an empty floor for BBS items and by
                // ReplyTable.FLOOR_NEWS_0 otherwise; it gets the header title, and every other row
                // gets a comment title.
                if ((_isBBS && floor.equals("")) ||
                        (! _isBBS && floor.equals(ReplyTable.FLOOR_NEWS_0))) // header
                    DB.instance().extractTextTitle(_header_id, contents);
                else     // reply
                    DB.instance().extractCommentTitle(replyId, contents);

                Cursor ca = DB.instance().query(DB._article,
                        "reply_id" + "=" + replyId, "_sequence");
                int col_mime = ca.getColumnIndex("_mime");
                int col_text = ca.getColumnIndex("_text");
                while (ca.moveToNext()) {
                    if (ca.getInt(col_mime) == HtmlElementParser.MIME_TYPE_TEXT || ca.getInt(col_mime) == HtmlElementParser.MIME_TYPE_URL) {
                        contents.append(ca.getString(col_text));
                        contents.append("\n");
                        continue;
                    }

                    imageFile = new File(ArticleTable.getExternalFileName(ca));
                    if (imageFile.exists()) {
                        // Flushing before the image keeps the text that comes before an image
                        // ahead of it in the list.
                        if (contents.length() > 0) {
                            BatchItem batchItem = new BatchItem();
                            batchItem._text = contents.toString();
                            batchItems.add(batchItem);
                            contents.delete(0, contents.length());
                        }

                        Uri uri = getImageContentUri(imageFile);
                        if (uri != null) {
                            BatchItem batchItem = new BatchItem();
                            batchItem._uri = uri;
                            batchItems.add(batchItem);
                        }
                    }
                }
                ca.close();
                if (!_withReply)
                    break;
            }
            c.close();

            // Without this step, text after the last image would never become an item.
            if (contents.length() > 0) {
                BatchItem batchItem = new BatchItem();
                batchItem._text = contents.toString();
                batchItems.add(batchItem);
            }

            BatchItem batchItem;
            // Starts one chooser per item from last to first, so the first item's chooser is
            // started last and sits on top of the rest; the loop reuses the listener's parameter i
            // as its index.
            for (i = batchItems.size()-1; i >= 0; i--) {
                batchItem = batchItems.get(i);
                if (batchItem._uri != null)
                    shareImage(_sharingPackage, batchItem._uri);
                else if (batchItem._text != null)
                    shareText(_sharingPackage, batchItem._text, null);
            }
        }
    };


    /**
     * Collects text under the length cap and images in groups of at most nine. When the ninth URI
     * is added, that group is sent with the text gathered so far and both are restarted empty, so
     * later groups carry only text gathered after the split.
     */
    private DialogInterface.OnClickListener _shareMomentWeiboOk = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            StringBuilder contents = new StringBuilder();
            ArrayList<Uri> uris = new ArrayList<>();
            String orderBy = (_isBBS ? "_floor" : ("_floor" + " DESC ")); /* BBS floors ascend, others descend */
            Cursor c = DB.instance().query(DB._reply, "_header_id" + "=" + _header_id, orderBy);
            int col_reply_id = c.getColumnIndex("_id");
            File imageFile;
            while (c.moveToNext()) {
                int replyId = c.getInt(col_reply_id);

                String floor = c.getString(c.getColumnIndex("_floor"));
                // Titles are added only while there is room: with cap 1500, 1480 characters so far
                // and a 25-character title, 1505 is not below 1500, so the title is dropped but
                // the loop goes on.
                if (contents.length() < _textLengthLimit) {
                    StringBuilder sbTitle = new StringBuilder();
                    if ((_isBBS && floor.equals("")) ||
                            (!_isBBS && floor.equals(ReplyTable.FLOOR_NEWS_0))) // header
                        DB.instance().extractTextTitle(_header_id, sbTitle);
                    else     // reply
                        DB.instance().extractCommentTitle(replyId, sbTitle);

                    if (contents.length() + sbTitle.length() < _textLengthLimit)
                        contents.append(sbTitle);
                }

                Cursor ca = DB.instance().query(DB._article,
                                                    "reply_id" + "=" + replyId, "_sequence");
                int col_mime = ca.getColumnIndex("_mime");
                int col_text = ca.getColumnIndex("_text");
                while (ca.moveToNext()) {
                    if (ca.getInt(col_mime) == HtmlElementParser.MIME_TYPE_TEXT || ca.getInt(col_mime) == HtmlElementParser.MIME_TYPE_URL) {
                        String content = ca.getString(col_text);
                        // The +1 counts the newline. With cap 2000, 1990 characters so far and a
                        // 9-character piece, 1990+9+1 = 2000 is not below the cap, so the piece is
                        // skipped, while shorter later pieces may still fit.
                        if (contents.length() + content.length() + 1 < _textLengthLimit) {
                            contents.append(content);
                            contents.append("\n");
                        }
                        continue;
                    }

                    imageFile = new File(ArticleTable.getExternalFileName(ca));
                    LogDog.i(TAG, "Found a file to share:" + imageFile.getPath());
                    if (imageFile.exists()) {
                        Uri uri = getImageContentUri(imageFile);
                        if (uri != null)
                            uris.add(uri);

                        if (uris.size() == 9) {
                            LogDog.i(TAG, "9 images! start to share");
                            shareMomentWeibo(contents.toString(), uris);
                            contents = new StringBuilder();
                            uris = new ArrayList<>();
                        }
                    }
                }
                ca.close();
                if (!_withReply)
                    break;
            }
            c.close();

            LogDog.i(TAG, "Total files found:" + uris.size());
            // Any leftover images or text are sent here; if the last group of nine emptied both,
            // nothing more is sent.
            if (uris.size() > 0 || contents.length() != 0)
                shareMomentWeibo(contents.toString(), uris);
        }
    };

    /**
     * Sends one moment/Weibo intent. The type is always image/jpeg; the logo is attached when no
     * images were found, and nothing when the logo cannot be had either.
     */
    private void shareMomentWeibo(String text, ArrayList<Uri> imageUris) {
        if (text == null && imageUris.isEmpty()) {
            LogDog.e(TAG, "shareMoment nothing");
            return;
        }

        // The action is fixed from the count before the logo is added; the logo only turns zero
        // images into one, which matches ACTION_SEND.
        Intent intent = new Intent(imageUris.size() > 1 ?
                                            Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("image/jpeg");

        /* with no images, the logo image is shared alongside the text */
        if (imageUris.size() == 0) {
            File logo = new File(ArticleTable.getExternalLogo(_context.getResources()));
            Uri logoUri = getImageContentUri(logo);
            if (logoUri != null)
                imageUris.add(logoUri);
            LogDog.i(TAG, "add logo file " + logoUri);
        }

        LogDog.i(TAG, "Sharing images:" + imageUris.size());
        if (imageUris.size() > 1)
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        else if (imageUris.size() == 1)
            intent.putExtra(Intent.EXTRA_STREAM, imageUris.get(0));

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The PACKAGE_WECHAT target receives the text in the Kdescription extra, and any other
        // target receives it in EXTRA_TEXT.
        if (text != null) {
            LogDog.i(TAG, "add text " + text.length());
            if (_sharingPackage.equals(PACKAGE_WECHAT))
                intent.putExtra("Kdescription", text);
            else
                intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (_sharingPackage != null)
            intent.setPackage(_sharingPackage);
        // setClassName pins the intent to the stored activity inside the package, which the moment
        // path sets to the timeline screen.
        if (_sharingActivity != null)
            intent.setClassName(_sharingPackage, _sharingActivity);

        try {
            _context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            Util.instance().showToast("Error: " + e.getMessage());
        }
    }

    /**
     * Sends a single image URI with read permission granted; the batch listener uses it for its
     * image items.
     */
    private void shareImage(String packageName, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (packageName != null)
            intent.setPackage(packageName);
        try {
            _context.startActivity(Intent.createChooser(intent, "Share"));
        } catch (Exception e) {
            Util.instance().showToast("Error: " + e.getMessage());
        }
    }
}
