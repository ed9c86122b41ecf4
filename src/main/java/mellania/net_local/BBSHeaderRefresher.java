/*
 * Fetches one thread page and stores it as reply rows. A head row with an empty floor stands for
 * the thread's own post, and each nested reply gets a dotted floor path such as 001.002. that
 * encodes its place in the reply tree. runSync only runs the request. runAsync runs it in a
 * background task, then fetches each still-waiting reply through BBSReplyRefresher and reports to
 * a listener at the end. The header ends as ready on success and as error on failure, and _failed
 * carries that outcome to the listener. parseReplies is also called on its own for pages fetched
 * elsewhere.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.net.MyHtmlListener;
import mellania.net.NetProcessListener;

public class BBSHeaderRefresher extends AsyncHttpResponseHandler {
    public final static String TAG = "BBSHeaderRefresher";
    private int _header_id;
    private String _url;
    /**
     * Shared by onSuccess, parseReplies and markFailed; each clears it before use.
     */
    private ContentValues _cv = new ContentValues();
    private MyHtmlListener _htmlListener = new MyHtmlListener();

    public void runSync(int header_id, String url) {
        _header_id = header_id;
        _url = url;

        LogDog.i(TAG, "BBSHeaderRefresher runSyn " + _url);

        // run sync
        PApp.instance().getSyncHttpClient().get(_url, this);
    }

    private NetProcessListener _listener;
    /**
     * Set by onSuccess or markFailed while the page request is handled, and read by onPostExecute.
     */
    private boolean _failed;

    public void runAsync(int header_id, String url, NetProcessListener listener) {
        _header_id = header_id;
        _url = url;
        _listener = listener;

        // run async
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The request is issued inside doInBackground, so the page download and the reply
                // loop that follows run off the UI thread.
                PApp.instance().getSyncHttpClient().get(_url, BBSHeaderRefresher.this);

                Cursor c = DB.instance().query(DB._reply, "_header_id=" + _header_id + " AND " +
                        "_status" + "=" + HeaderTable.STATUS_WAITING,
                        "_floor");

                BBSReplyRefresher replyRefresher = new BBSReplyRefresher();
                // Each pass takes the waiting reply with the lowest floor, closes the cursor,
                // fetches that reply, and queries again, so each pass sees the status changes made
                // by the fetch. The loop ends only when no reply of this header is waiting, so
                // each run must move its reply out of STATUS_WAITING.
                while(c.moveToFirst()) {
                    int _id = c.getInt(c.getColumnIndex("_id"));
                    String url = c.getString(c.getColumnIndex("_url"));

                    c.close();

                    replyRefresher.run(_header_id, _id, url);

                    c = DB.instance().query(DB._reply, "_header_id=" + _header_id + " AND " +
                            "_status" + "=" + HeaderTable.STATUS_WAITING,
                            "_floor");
                }
                c.close();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread after the whole reply loop. _failed reflects
                // only the thread page request, not the individual reply fetches.
                if (_listener != null) {
                    if (_failed) _listener.onFailure("Failed");
                    else _listener.onSuccess();
                }
            }
        };
        task.execute();
    }

    public void parseReplies(Document doc, int header_id) {
        ArrayList<Integer> pres = new ArrayList<Integer>();

        // Each div.ccc is one reply line, and its indentation in full-width spaces gives its depth
        // in the tree.
        Elements replies = doc.select("table.details_other > tbody > tr > td > div.ccc");
        LogDog.i(TAG, "replies count: " + replies.size());

        int depth = 0;

        // pre is the dotted floor path of the parent, pres is the stack of parent floor numbers to
        // restore when a level is left, and level is the current depth. level starts at 1, so
        // top-level replies have depth 1.
        String pre = "";
        int floor = 0;
        int level = 1;
        for (int i = 0; i < replies.size(); i++) {
            LogDog.i(TAG, "parsing reply " + i);

            String raw = replies.get(i).text();
            // depth
            int space = 0;
            while (raw.charAt(space) == '　') {
                space++;
            }
            // Two full-width spaces make one level; for example, four spaces give depth 2.
            depth = space / 2;

            // Trace: depth 1 at level 1 gives floor 1 and "001.". Depth 2 next pushes 1, sets pre
            // to "001.", level to 2 and floor to 1, giving "001.001.". Depth 1 after that pops
            // floor 1, trims pre to "" and increments to floor 2, giving "002.". A deeper jump
            // still raises level by only one.
            if (depth > level) {
                pre = pre + formatFloor(floor) + ".";
                pres.add(floor);
                level++;
                floor = 1;
            } else if (depth == level) {
                floor++;

            } else {  // back to an upper level
                // Each level that is left restores the parent's floor and drops FLOOR_LENGTH
                // characters of pre, that is, one "NNN." segment.
                while (depth < level) {
                    floor = pres.get(pres.size() - 1);
                    pres.remove(pres.size() - 1);
                    pre = pre.substring(0, pre.length() - FLOOR_LENGTH);
                    level--;
                }
                floor++;
            }



            Elements as = replies.get(i).select("a");

            // The first link in the line gives the user name, and its href gives the reply URL.
            String user_name = as.get(0).text();
            String url = as.get(0).absUrl(Util.ABSHREF);
            int user_name_index = raw.indexOf(user_name);
            String content = raw.substring(user_name_index + user_name.length());
            // In the text after the name, the poster follows a dash and then a plain or
            // non-breaking space. user is the text from two characters past the dash up to the
            // next space of either kind.
            int time_index = content.indexOf("- ");
            if (time_index == -1) time_index = content.indexOf("-" + '\u00A0');
            int time_end_index = content.indexOf(" ", time_index + 2);
            if (time_end_index == -1) time_end_index = content.indexOf('\u00A0', time_index + 2);
            String user = content.substring(time_index + 2, time_end_index);

            // time, format: [08/23/16 18:48] - user, [9F], ...


            _cv.clear();

            // 08/23/16
            Matcher m = _shortTimePattern.matcher(content);
            // A MM/DD/YY date is rebuilt as 20YY-MM-DD before conversion. Without a match the row
            // gets no _time.
            if (m.find()) {
                String str = "20" + m.group(3) + "-" + m.group(1) + "-" + m.group(2);
                long t = Util.instance().getTimestamp(str);
                _cv.put("_time", t);
            }



            _cv.put("_header_id", header_id);
            _cv.put("_floor", pre + formatFloor(floor) + ".");
            _cv.put("_url", url);
            _cv.put("_user", user);
            _cv.put("_status", HeaderTable.STATUS_WAITING);
            _cv.put("_imagegood", 0);
            _cv.put("_imagepending", 0);
            _cv.put("_imagebad", 0);

            // A constraint violation is ignored, so that reply is neither stored nor checked for
            // empty content.
            try {
                LogDog.i(TAG, "Reply "+pre+formatFloor(floor)+":" + user_name);
                long id = DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);


                // test for empty reply
                if (content.contains(PApp.instance().getString(R.string.bbs_nocontent))) {
                    _cv.clear();
                    _cv.put("_status", HeaderTable.STATUS_READY);
                    DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + (int)id, null);

                    _htmlListener.startReply(header_id, (int)id);
                    _htmlListener.onText(user_name);
                    _htmlListener.onFinish();
                }

            } catch (SQLiteConstraintException e) {

            }

        }
    }

    /**
     * The groups are month, day and two-digit year.
     */
    private Pattern _shortTimePattern = Pattern.compile("([0-9][0-9])/([0-9][0-9])/([0-9][0-9])");


    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        try {
            LogDog.i(TAG, "onSuccess!");

            String text = new String(responseBody, "GBK");

            Document doc = Jsoup.parse(text, _url);


            // The head row stands for the thread's own post: empty floor, the header's URL and
            // time 0. An empty floor sorts before every "NNN." floor.
            _cv.clear();

            _cv.put("_header_id", _header_id);
            _cv.put("_floor", "");
            _cv.put("_url", DB.instance().getString(DB._header,
                    "_url", _header_id));
            _cv.put("_status", HeaderTable.STATUS_WAITING);
            _cv.put("_imagegood", 0);
            _cv.put("_imagepending", 0);
            _cv.put("_imagebad", 0);
            _cv.put("_floor", "");
            _cv.put("_time", 0);

            int headerfloor_reply_id;
            try {
                // If inserting the head row raises a constraint violation, its id is looked up by
                // header id and empty floor instead, so a refresh reuses the existing row.
                headerfloor_reply_id = (int)DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);

            } catch (SQLiteConstraintException e) {
                headerfloor_reply_id = DB.instance().getInt(DB._reply, "_id",
                        "_header_id" + "=" + _header_id + " AND " + "_floor" + "=" + "''");


            }

            // header
            LogDog.i(TAG, "parsing text");
            BBSReplyRefresher replyRefresher = new BBSReplyRefresher();
            // The head post's content is parsed from the page through BBSReplyRefresher before the
            // replies are parsed.
            replyRefresher.parseHtml(_header_id, headerfloor_reply_id, doc);

            // replies
            LogDog.i(TAG, "parsing replies");
            parseReplies(doc, _header_id);

            // done
            LogDog.i(TAG, "done! set header to ready:" + _header_id);
            _cv.clear();
            _cv.put("_status", HeaderTable.STATUS_READY);
            // The header becomes ready only after the head post and all replies are stored. Any
            // exception before this point marks it as error instead.
            DB.instance().getWritableDatabase().update(DB._header._T, _cv,  "_id=" +  _header_id, null);

            _failed = false;
        } catch(Exception e) {
            LogDog.e(TAG, "Error doHeader "+_header_id+":" + e.getMessage());
            markFailed();
        } catch (StackOverflowError e) {
            LogDog.e(TAG, "StackOverflow doHeader "+_header_id);
            markFailed();
        }
    }

    /**
     * Sets the header to STATUS_ERROR; runAsync then reports a failure.
     */
    private void markFailed() {
        _cv.clear();
        _cv.put("_status", HeaderTable.STATUS_ERROR);
        DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id=" + _header_id, null);
        _failed = true;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // A network failure also marks the header as error, so runAsync reports a failure.
        LogDog.e(TAG, "Fail:" + error.getMessage());
        markFailed();
    }

    /**
     * Pads to three digits: 7 gives "007" and 42 gives "042". Past 999 only the last three digits
     * remain; for example, 1234 gives "234".
     */
    private String formatFloor(int floor) {
        String str = "000" + floor;
        return str.substring(str.length() - 3);
    }

    /**
     * Length of one floor segment: three digits plus the dot.
     */
    public static final int FLOOR_LENGTH = 4;

}
