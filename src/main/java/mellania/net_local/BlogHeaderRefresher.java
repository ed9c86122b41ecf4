/*
 * Downloads one article page and stores its main body and its follow-up replies as rows in the
 * reply table, each tied to an existing header row. runSync or runAsync store the header id and
 * URL in fields, then issue a GET with this object as its own response handler, so onSuccess and
 * parse read those fields and a later call overwrites them. parse stamps the header's time,
 * inserts the body as floor FLOOR_NEWS_0, walks the reply tables feeding each new reply's HTML
 * through the shared parser, then marks the header ready and notifies a visible HeaderFragment.
 * Errors inside parse are rethrown so onSuccess can pass them to the listener.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.app.PApp;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.data.ReplyTable;
import mellania.net.MyHtmlListener;
import mellania.net.NetProcessListener;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class BlogHeaderRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "BlogHeaderRefresher";
    private int _header_id;
    private String _url;
    private NetProcessListener _listener = null;
    /**
     * Reused for every insert and update in parse and cleared before each one, so columns from one
     * row never carry into the next.
     */
    private ContentValues _cv = new ContentValues();
    private MyHtmlListener _htmlListener = new MyHtmlListener();
    /**
     * The parser reports into _htmlListener; startReply is handed the header and reply ids just
     * before each parse call.
     */
    private HtmlElementParser _parser = new HtmlElementParser(_htmlListener, null);
    private Pattern _timePattern = Pattern.compile("([0-9][0-9][0-9][0-9]).([0-9][0-9]).([0-9][0-9]).([0-9][0-9]:[0-9][0-9]:[0-9][0-9])");

    public void parse(int header_id, Document document) {
        try {
            long timeStamp = 0;
            // The release date cell is optional; when it is missing timeStamp stays 0, and that 0
            // is also written as the main body's time.
            Element timeWrap = document.select("td.diary_release_date").first();
            if (timeWrap != null) {
                _cv.clear();
                timeStamp = Util.instance().getTimestamp(timeWrap.text());
                _cv.put("_time", timeStamp);
                DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+header_id, null);
            }

            // Without the content cell the exception reaches the outer catch, so no rows are added
            // and the header is not marked ready.
            Element reply0Wrap = document.select("td.diary_content").first();
            if (reply0Wrap == null)
                throw new Exception("diary_content not found");

            _cv.clear();
            _cv.put("_header_id", header_id);
            _cv.put("_floor", ReplyTable.FLOOR_NEWS_0);
            _cv.put("_time", timeStamp);
            // The body's author is read from the header row's _source column.
            _cv.put("_user", DB.instance().getString(DB._header, "_source", header_id));
            _cv.put("_status", HeaderTable.STATUS_READY);
            _cv.put("_imagepending", 0);
            _cv.put("_imagebad", 0);
            _cv.put("_imagegood", 0);
            try {
                // If the insert raises a constraint error it is swallowed and the content is not
                // parsed, so re-running on the same page only parses rows that insert cleanly.
                int reply_id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
                _htmlListener.startReply(header_id, reply_id);
                _parser.parse(reply0Wrap);
            } catch (SQLiteConstraintException e) {}

            // The reply table id is the last path segment minus its final five characters, e.g.
            // ".../12345.html" gives "12345" and the selector "table#restore_12345_table".
            int last_ = _url.lastIndexOf("/");
            Element restoreWrap = document.select("table#restore_"+_url.substring(last_+1, _url.length()-5)+"_table").first();
            if (restoreWrap != null) {
                // Every table under the wrapper is tried; those without the expected inner table
                // are skipped by the null check below.
                Elements restores = restoreWrap.select("table");
                for (Element restore : restores) {
                    Element tr = restore.select("tbody > tr > td > table:eq(0)").first();
                    if (tr == null) continue;
                    _cv.clear();
                    Element a = tr.select("tbody > tr > td:eq(1)").first();
                    if (a != null) {
                        // The first three characters of the user cell are dropped before storing;
                        // a shorter text throws and aborts the whole parse through the outer
                        // catch.
                        String reply_user = a.text().substring(3);
                        _cv.put("_user", reply_user);
                    }
                    Element td_floor = tr.select("tbody > tr > td:eq(3)").first();
                    // Replies whose fourth cell is missing or shorter than five characters are
                    // skipped; the text after index 5 is used both as the stored floor and as the
                    // input to getTimestamp.
                    if (td_floor == null || td_floor.text().length() < 5) continue;
                    String floor = td_floor.text().substring(5);
                    timeStamp = Util.instance().getTimestamp(floor);
                    _cv.put("_time", timeStamp);
                    _cv.put("_header_id", header_id);
                    _cv.put("_floor", floor);
                    _cv.put("_status", HeaderTable.STATUS_READY);
                    _cv.put("_imagepending", 0);
                    _cv.put("_imagebad", 0);
                    _cv.put("_imagegood", 0);
                    LogDog.i(TAG, "New reply:"+_header_id+"."+floor);
                    try {
                        // As with the body, a constraint error skips parsing, so a reply that is
                        // already stored is not parsed again.
                        int reply_id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
                        Element content = restore.select("tbody > tr > td > table:eq(1) > tbody > tr > td.restore_content").first();
                        _htmlListener.startReply(_header_id, reply_id);
                        _parser.parse(content);
                    } catch (SQLiteConstraintException e) {
                    }
                }
            }
            // Reached only when nothing above threw, so a failed page leaves the header's status
            // unchanged.
            _cv.clear();
            _cv.put("_status", HeaderTable.STATUS_READY);
            DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+header_id, null);
            // No activity may be alive, and only a HeaderFragment currently shown is told about
            // the update.
            if (MainActivity._instance != null) {
                Fragment fragment = MainActivity._instance.getCurrentFragment();
                if (fragment != null && fragment instanceof HeaderFragment) {
                    ((HeaderFragment)fragment).onHeaderUpdated(header_id);
                }
            }
        } catch (Exception e) {
            LogDog.e(TAG, "Error:"+e.getMessage());
            // onSuccess reports it to the listener
            throw new RuntimeException(e.getMessage(), e);
        }

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            // Bytes are decoded as GBK and the page URL is given as base URI so relative links
            // resolve.
            Document document = Jsoup.parse(new String(bytes, "GBK"), _url);
            parse(_header_id, document);
            // _listener is set only by runAsync; after runSync on a fresh object it is null and
            // results are only logged.
            if (_listener != null)
                _listener.onSuccess();
        } catch (Exception e) {
            LogDog.e(TAG, "Error:"+e.getMessage());
            if (_listener != null)
                _listener.onFailure(e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, "Failed to parse header "+_header_id);
        // The HTTP failure is passed on as the throwable's message; the database is left
        // untouched.
        if (_listener != null)
            _listener.onFailure(throwable.getMessage());
    }

    /**
     * Uses the synchronous client, so the page is fetched and parsed before this method returns.
     */
    public void runSync(int header_id, String url) {
        LogDog.i(TAG, "doHeaderJsoup "+header_id+":"+url);
        _header_id = header_id;
        _url = url;
        PApp.instance().getSyncHttpClient().get(_url, this);
    }

    /**
     * Returns at once; the outcome reaches the listener from the HTTP callbacks.
     */
    public void runAsync(int header_id, String url, NetProcessListener listener) {
        LogDog.i(TAG, "doHeaderJsoup "+header_id+":"+url);
        _header_id = header_id;
        _url = url;
        _listener = listener;
        PApp.instance().getAsyncHttpClient().get(_url, this);
    }
}
