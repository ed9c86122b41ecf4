/*
 * Fetches a news category list page and inserts a header row with status waiting for each recent,
 * non-video article link. run stores the category id and URL, then fetches with the synchronous
 * client using this object as handler. onSuccess tries two table layouts first and falls back to
 * the list layout; both parsers apply the same filters and columns, and a visible HeaderFragment
 * is then notified.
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

public class NewsCategoryRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "NewsCategoryRefresher";
    private int _category_id;
    private String _url;
    /**
     * Reused and cleared before every insert in either parser.
     */
    private ContentValues _cv = new ContentValues();


    private void tryNewStyle(Document document) {
        Elements lis = document.select("div.main > div.main-left > ul.newslist > li");
        if (lis.size() > 0) {
            // Items are inserted from the bottom of the list upward.
            for (int i = lis.size() - 1; i >= 0; i--) {
                Element li = lis.get(i);
                Elements links = li.select("a");
                // An item must hold exactly two links; the second is taken as the article link and
                // title.
                if (links.size() != 2) {
                    LogDog.e(TAG, "not 2 a link");
                    continue;
                }
                String url = links.get(1).absUrl(Util.ABSHREF);
                Elements spans = li.select("time");
                if (spans.size() <= 0) {
                    LogDog.e(TAG, "time not found");
                    continue;
                }
                String time = spans.get(0).text();
                long time_stamp = Util.instance().getTimestamp(time);
                // Entries whose time falls before timeStampLimit are skipped and never stored.
                if (time_stamp < Util.instance().timeStampLimit())
                    continue;
                // Links under the video prefix are dropped even when recent.
                if (url.startsWith(PApp.URL_PREFIX_VIDEO)) // skip video links
                    continue;
                _cv.clear();
                _cv.put("category_id", _category_id);
                _cv.put("_url", url);
                _cv.put("_title", links.get(1).text());
                _cv.put("_time", time_stamp);
                _cv.put("_status", HeaderTable.STATUS_WAITING);
                _cv.put("_imagepending", 0);
                _cv.put("_imagebad", 0);
                _cv.put("_imagegood", 0);
                _cv.put("_read", 0);

                try {
                    DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
                } catch (SQLiteConstraintException sce) {
                    // exists already, ignore
                }
            }

        } else {
            LogDog.e(TAG, "New style not match");
        }
    }
    private void tryOldstyle(Elements trows) {
        for (int i = trows.size() - 1; i >= 0; i--) {
            Element tr = trows.get(i);
            Elements td = tr.select("td");
            // A row must have exactly two cells, the link and its time; other rows are logged and
            // skipped.
            if (td.size() != 2) {
                LogDog.e(TAG, "Not 2 td in trow in row "+i);
                continue;
            }
            // The newslist_II link is preferred, with newslist_I as the fallback.
            Element a = td.get(0).select("a.newslist_II").first();
            if (a == null) {
                a = td.get(0).select("a.newslist_I").first();
            }
            if (a == null) {
                LogDog.e(TAG, "No a at first td in row "+i);
                continue;
            }
            String url = a.absUrl(Util.ABSHREF);
            String time = td.get(1).text();
            long time_stamp = Util.instance().getTimestamp(time);
            if (time_stamp < Util.instance().timeStampLimit())
                continue;
            if (url.startsWith(PApp.URL_PREFIX_VIDEO)) // skip video links
                continue;
            _cv.clear();
            _cv.put("category_id", _category_id);
            _cv.put("_url", url);
            _cv.put("_title", a.text());
            _cv.put("_time", time_stamp);
            _cv.put("_status", HeaderTable.STATUS_WAITING);
            _cv.put("_imagepending", 0);
            _cv.put("_imagebad", 0);
            _cv.put("_imagegood", 0);
            _cv.put("_read", 0);

            try {
                DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
            } catch (SQLiteConstraintException sce) {
                // exists already, ignore
            }
        }


    }
    @Override
    public void onSuccess(int i, Header[] headers, byte[] bytes) {
        try {
            String s = new String(bytes, "GBK");
            Document document = Jsoup.parse(s, _url);
            // first try old style
            Elements trows = document.select("div#content > div#central > div#newsList > table > tbody > tr");
            // If the first table layout matches nothing, a second table layout is tried.
            if (trows.size() <= 0) {
                trows = document.select("div#content > div#central01 > div#c_ta1 > div#newsList > table >tbody > tr");
            }
            // The list layout is tried only when both table selectors matched no rows.
            if (trows.size() <= 0) {
                tryNewStyle(document);
            } else {
                tryOldstyle(trows);
            }
            // The fragment is notified even when no new row was inserted.
            if (MainActivity._instance != null) {
                Fragment fragment = MainActivity._instance.getCurrentFragment();
                if (fragment != null && fragment instanceof HeaderFragment) {
                    ((HeaderFragment)fragment).onCategoryUpdated(_category_id, false);
                }
            }
        } catch (Exception exception) {
            // Errors are only logged; no listener is told.
            LogDog.e(TAG, exception.getMessage());
        }
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, "Failure:"+throwable.getMessage());
    }

    public void run(int category_id, String url) {
        _category_id = category_id;
        _url = url;
        LogDog.i(TAG, "Run "+url);
        // The synchronous client means the page is parsed and stored before run returns.
        Util.instance().getSyncHttpClient().get(_url, this);
    }
}
