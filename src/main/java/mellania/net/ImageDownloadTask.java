/*
 * Downloads one article image into a given file on a background thread, sending the URL of the
 * image's header as Referer. The outcome is recorded in three tables: the article's _imagestatus
 * becomes good or bad, and on the reply and header rows one count moves from _imagepending to
 * _imagegood or _imagebad. The optional listener is notified after each recorded outcome.
 */
package mellania.net;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import okhttp3.Request;
import okhttp3.Response;

import mellania.common.LogDog;
import mellania.common.MyOkHttpClient;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.data.ReplyTable;

class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
    public static final String TAG = "ImageDownloadTask";
    private InPlaceImageDownloader.DownloadListener _listener;
    private int _headerId;
    private int _articleId;
    private String _url;
    private String _file;
    ImageDownloadTask(int headerId, int articleId, String url, String filename,
                      InPlaceImageDownloader.DownloadListener listener) {
        _headerId = headerId;
        _articleId = articleId;
        // The URL is trimmed here, so a null url throws in the constructor.
        _url = url.trim();
        _file = filename;
        _listener = listener;
    }

    /**
     * The reply row is found through the article's reply_id. Each counter pair changes in a single
     * UPDATE, e.g. pending 3 and bad 0 become pending 2 and bad 1.
     */
    private void markFailure(int headerId, int articleId) {
        ContentValues cv = new ContentValues();

        cv.put("_imagestatus", ArticleTable.IMAGESTATUS_BAD);
        DB.instance().getWritableDatabase().update(DB._article._T, cv,
                "_id" + "=" + articleId, null);
        int rid = DB.instance().getInt(DB._article, "reply_id", articleId);
        DB.instance().getWritableDatabase().execSQL("UPDATE " + DB._reply._T
                + " SET " + ReplyTable._imagebad + "=" + ReplyTable._imagebad + "+" + "1,"
                + ReplyTable._imagepending + "=" + ReplyTable._imagepending + "-" + "1"
                + " WHERE " + ReplyTable._ID + "=" + rid);
        DB.instance().getWritableDatabase().execSQL("UPDATE " + DB._header._T
                + " SET " + HeaderTable._imagebad + "=" + HeaderTable._imagebad + "+" + "1,"
                + HeaderTable._imagepending + "=" + HeaderTable._imagepending + "-" + "1"
                + " WHERE " + HeaderTable._ID + "=" + headerId);
        if (_listener != null) _listener.downloaded();
    }

    @Override
    protected Void doInBackground(Void... params) {
        // QQ images and empty URLs are counted as failures without sending any request.
        if (!ImageDownloader.isQQImage(_url) && !_url.isEmpty()) {
            try {
                // 测试是否为可用URL
                URI.create(_url);

                // The Referer is the _url of the header the image belongs to.
                String referer = DB.instance().getString(DB._header, HeaderTable._url, _headerId);

                Request request = new Request.Builder()
                        .url(_url)
                        .addHeader("User-Agent", Util.HTTP_USER_AGENT)
                        .addHeader("Referer", referer)
                        .build();
                // try-with-resources closes the response after handleResponse has read the body.
                try (Response response = MyOkHttpClient.instance().getHttpClient().newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        handleResponse(response);
                    } else {
                        LogDog.e(TAG, "Failed for articleId " + _articleId);
                        markFailure(_headerId, _articleId);
                    }
                }
            } catch (Exception e) {
                LogDog.e(TAG, "Error:" + e.getMessage());
                markFailure(_headerId, _articleId);
            }
        } else {
            markFailure(_headerId, _articleId);
        }

        return null;
    }

    private void handleResponse(Response response) throws IOException {
        // 重定向时以新地址启动新的下载任务
        if (response.isRedirect()) {
            String location = response.header("Location");
            LogDog.i(TAG, "Redirect (" + response.code() + ") to " + location);
            ImageDownloadTask task = new ImageDownloadTask(_headerId, _articleId,
                    location, _file, _listener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            LogDog.i(TAG, "Saving to file");

            // Any existing file with this name is overwritten.
            try (FileOutputStream fout = new FileOutputStream(_file)) {
                fout.write(response.body().bytes());
            }

            LogDog.i(TAG, "Downloaded " + _file);
            ContentValues cv = new ContentValues();
            // Mirrors markFailure, but increments the good counters instead of the bad ones.
            cv.put("_imagestatus", ArticleTable.IMAGESTATUS_GOOD);
            DB.instance().getWritableDatabase().update(DB._article._T, cv,
                    "_id" + "=" + _articleId, null);
            int rid = DB.instance().getInt(DB._article, "reply_id", _articleId);
            DB.instance().getWritableDatabase().execSQL("UPDATE " + DB._reply._T
                    + " SET " + ReplyTable._imagegood + "=" + ReplyTable._imagegood + "+" + "1,"
                    + ReplyTable._imagepending + "=" + ReplyTable._imagepending + "-" + "1"
                    + " WHERE " + ReplyTable._ID + "=" + rid);
            DB.instance().getWritableDatabase().execSQL("UPDATE " + DB._header._T
                    + " SET " + HeaderTable._imagegood + "=" + HeaderTable._imagegood + "+" + "1,"
                    + HeaderTable._imagepending + "=" + HeaderTable._imagepending + "-" + "1"
                    + " WHERE " + HeaderTable._ID + "=" + _headerId);
            if (_listener != null) _listener.downloaded();
        }
    }
}
