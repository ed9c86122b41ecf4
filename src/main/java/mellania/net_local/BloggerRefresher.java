/*
 * Fetches a fixed list page of bloggers and turns each link under the blog URL prefix into a
 * blog-type category row holding its link text as the name, the path after the prefix, and an
 * unsubscribed flag. kickOff sends the request; the anonymous handler parses the reply and reports
 * to the listener given to the constructor.
 */
package mellania.net_local;

import android.content.ContentValues;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.app.PApp;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.net.NetProcessListener;

public class BloggerRefresher {
    public static final String TAG = "BloggerRefresher";
    private static final String URL = "http://blog.creaders.net/blog_list.php?action=visiz&time=7";
    private NetProcessListener _listener;

    private AsyncHttpResponseHandler _handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                String string = new String(bytes, "GBK");
                Document document = Jsoup.parse(string, URL);
                // Only anchors in the cells of the margin10 tables inside the central column count
                // as blogger links.
                Elements elements = document.select("div#body_ > div#central1 table.margin10 > tbody > tr > td > a");
                ContentValues cv = new ContentValues();
                for (Element link : elements) {
                    try {
                        cv.clear();
                        cv.put("_type", CategoryTable.CTYPE_BLOG);
                        cv.put("_name", link.text());
                        // absUrl resolves the href against URL; links outside the blog prefix are
                        // skipped, and for the rest only the part after the prefix is kept, so the
                        // prefix followed by "name" stores "name".
                        String ename = link.absUrl(Util.ABSHREF);
                        if (!ename.startsWith(PApp.URL_PREFIX_BLOG))
                            continue;
                        ename = ename.substring(PApp.URL_PREFIX_BLOG.length());
                        LogDog.i(TAG, "Blogger "+link.text()+":"+ename);
                        cv.put("_ename", ename);
                        cv.put("_subscribed", 0);
                        // Any failure in this insert is swallowed per link, so one bad row does
                        // not stop the remaining links.
                        DB.instance().getWritableDatabase().insertOrThrow(DB._category._T, null, cv);
                    } catch (Exception e) {

                    }
                }
                // onSuccess fires even when no row was inserted; an exception while decoding or
                // selecting is only logged and the listener is not called.
                if (_listener != null)
                    _listener.onSuccess();
            } catch (Exception e) {
               LogDog.e(TAG, "Exception:"+e.getMessage());
            }

        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            LogDog.e(TAG, "Failure:"+throwable.getMessage());
            if (_listener != null)
                _listener.onFailure(throwable.getMessage());
        }
    };

    public BloggerRefresher(NetProcessListener listener) {
        _listener = listener;
    }

    public void kickOff() {
        LogDog.i(TAG, "Get blogger from "+URL);
        // The request goes out through Util's async client, so this returns before any row is
        // written.
        Util.instance().getAsyncHttpClient().get(URL, _handler);
    }
}
