/*
 * Downloads one forum category or search listing page, decodes it as GBK, and turns each thread
 * row into a row in the header table, then adds the page's sticky links. run stores the category
 * id and URL in fields before issuing the request, because onSuccess reads both of them. One
 * ContentValues object is cleared and reused for every row. When the page has been processed, a
 * HeaderFragment currently shown by MainActivity is told the category changed.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.app.PApp;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class BBSCategoryRefresher extends AsyncHttpResponseHandler {
    public final static String TAG = "BBSCategoryRefresher";
    private int _category_id;
    private String _url;
    /**
     * Reused for every insert and cleared before each row, so no column carries over from the
     * previous row.
     */
    private ContentValues _cv = new ContentValues();

    public void run(int category_id, String url) {
        _category_id = category_id;
        _url = url;

        PApp.instance().getSyncHttpClient().get(_url, this);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        try {
            String text = new String(responseBody, "GBK");

            Document doc = Jsoup.parse(text, _url);

            // Category pages and search pages nest the thread tables differently. The category
            // layout is tried first, and the search layout only when the first yields nothing.
            // With neither, nothing is stored and no fragment is notified.
            Elements titlesEle = doc.select(
                    "table#thread_content > tbody > tr > td > table.thread_bgcolor"); // category page
            if (titlesEle == null || titlesEle.size() == 0) {
                titlesEle = doc.select("center > table.thread_bgcolor"); // search page
                if (titlesEle == null || titlesEle.size() == 0) {
                    LogDog.e(TAG, "No thread_content");
                    return;
                }
            }

            // Rows are visited from last to first, so the inserts happen in reverse of page order.
            for (int i = titlesEle.size() - 1; i >= 0; i--) {
                // get url, title, source
                Elements aes = titlesEle.get(i).select("tbody > tr:eq(1) > td:eq(1) > a");
                // A usable row has exactly two links in the second cell of its second table row:
                // the thread link, whose text is the title, then the source link. Any other row is
                // skipped.
                if (aes == null || aes.size() != 2) continue;

                _cv.clear();

                String url = aes.get(0).absUrl(Util.ABSHREF);

                // Example: a link ending in trd_id=123&p=2 gives a start just after the '=' and an
                // end at the '&', so "123". With no '&' the rest of the URL is taken. If "trd_id="
                // is absent, indexOf gives -1 and the start becomes 6.
                int trd_id_index = url.indexOf("trd_id=") + "trd_id=".length();
                int trd_id_end = url.indexOf("&", trd_id_index);

                String trd_id_str;
                if (trd_id_end == -1) trd_id_str = url.substring(trd_id_index);
                else trd_id_str = url.substring(trd_id_index, trd_id_end);

                // A thread already stored for this category with the same _nid is skipped. If the
                // id cannot be parsed, only the error is logged and the row goes on without _nid.
                try {
                    int nid = Integer.parseInt(trd_id_str);

                    int count = DB.instance().getInt(DB._header, "COUNT(*)",
                            "category_id" + "=" + _category_id + " AND " +
                                    "_nid" + "=" + nid);

                    if (count > 0) {
                        LogDog.i(TAG, "Duplicate found for trd_id " + trd_id_str);
                        continue;
                    }

                    _cv.put("_nid", nid);

                } catch(Exception e) {
                    LogDog.e(TAG, "unable to get trd_id from " + url);
                }

                String title = aes.get(0).text();
                String source = aes.get(1).text();

                Element tdE = titlesEle.get(i).select("tbody > tr:eq(1) > td:eq(2)").first();
                if (tdE == null) {
                    LogDog.e(TAG, "no time element from 2nd td");
                    continue;
                }
                // The third cell holds only a date, so midnight is appended to give getTimestamp a
                // full date-time string.
                String timestr = tdE.text() + " 00:00";
                long timestamp = Util.instance().getTimestamp(timestr);

                // Threads older than the BBS age limit are not stored.
                if (timestamp < Util.instance().timeStampLimitBBS()) {
                    LogDog.e(TAG, "timestamp " + timestamp + " < limit " + Util.instance().timeStampLimitBBS());
                    continue;
                }


                _cv.put("_time", timestamp);


                // header
                _cv.put("category_id", _category_id);
                _cv.put("_url", url);
                _cv.put("_title", title);
                _cv.put("_source", source);
                // New headers start as waiting, with every image counter and the read flag at
                // zero.
                _cv.put("_status", HeaderTable.STATUS_WAITING);
                _cv.put("_sticky", 0);
                _cv.put("_imagepending", 0);
                _cv.put("_imagebad", 0);
                _cv.put("_imagegood", 0);
                _cv.put("_read", 0);

                tdE = titlesEle.get(i).select("tbody > tr:eq(1) > td:eq(3)").first();
                if (tdE != null) {
                    // A non-numeric byte count is left out; the row is kept.
                    try {
                        _cv.put("_bytes", Integer.parseInt(tdE.text()));
                    } catch (NumberFormatException e) {}
                }

                // A constraint violation is swallowed, so one rejected row does not stop the rest
                // of the page.
                try {
                    int id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
                    LogDog.i(TAG, "New header " + id + " for " + title);
                } catch(SQLiteConstraintException e) {

                }
            }

            // sticky
            Elements aes = doc.select(
                    "table.box > tbody > tr > td:eq(1) > table:eq(1) > tbody > tr:eq(1) > td.b2 > table > tbody > tr > td > a");
            // Sticky links carry only a URL and a title, with no _nid, time or byte count, and no
            // duplicate query is made for them. A rejected insert is ignored.
            for (Element ae : aes) {
                String url = ae.absUrl(Util.ABSHREF);
                _cv.clear();
                _cv.put("category_id", _category_id);
                _cv.put("_url", url);
                _cv.put("_title", ae.text());
                _cv.put("_status", HeaderTable.STATUS_WAITING);
                _cv.put("_sticky", 1);
                _cv.put("_imagepending", 0);
                _cv.put("_imagebad", 0);
                _cv.put("_imagegood", 0);
                _cv.put("_read", 0);

                try {
                    DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
                } catch (SQLiteConstraintException e) {

                }
            }

            // notify if in foreground
            if (MainActivity._instance != null) {
                // Only a HeaderFragment that is the current fragment is notified.
                Fragment frag = MainActivity._instance.getCurrentFragment();
                if (frag != null && frag instanceof HeaderFragment) {
                    ((HeaderFragment)frag).onCategoryUpdated(_category_id, false);
                }
            }
        } catch(Exception e) {
            // Any parse or database error ends processing of the page. Rows already inserted stay,
            // and the fragment is not notified.
            LogDog.e(TAG, "Error:" + e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // A network failure is only logged; the database and the UI are left unchanged.
        LogDog.e(TAG, "Fail:" + error.getMessage());
    }
}
