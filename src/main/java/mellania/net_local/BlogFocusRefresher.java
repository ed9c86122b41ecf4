/*
 * Downloads a listing page, reads one article header from each matching table row and inserts it
 * into the given category. run stores the category id and URL and GETs the page with this object
 * as the handler; onSuccess decodes it as GBK, parses it with Jsoup and writes the rows. It then
 * tells a visible HeaderFragment to refresh, while any failure is only logged.
 */
package mellania.net_local;

import android.content.ContentValues;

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

public class BlogFocusRefresher extends AsyncHttpResponseHandler {

    public static final String TAG = "BlogFocusRefresher";

    private int _category_id;
	private String _url;

	private ContentValues _cv = new ContentValues();

	public void run(int category_id, String url) {
		_category_id = category_id;
		_url = url;
		PApp.instance().getSyncHttpClient().get(url, this);
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			String content = new String(responseBody, "GBK");

			Document doc = Jsoup.parse(content, _url);  //use url to keep base url to resolve absolute path

			// Each row gives the title and link from cell 1, the author from cell 2 and the time
			// text from cell 3.
			Elements items = doc.select("div#body_ > div#central1 > table > tbody >" +
					"tr:eq(1) > td > table > tbody > tr");
			for (Element item : items) {
				Element title = item.select("td:eq(1) > a").first();
				// Rows without a link in cell 1 are skipped and produce no header.
				if (title == null) continue;
				// absUrl resolves the link against the base URI given to Jsoup.parse.
				_cv.clear(); _cv.put("category_id", _category_id); _cv.put("_title", title.text()); _cv.put("_url", title.absUrl(Util.ABSHREF));
				Element author = item.select("td:eq(2) > a").first();
				// A missing author or time cell leaves _source or _time unset for that row, since
				// _cv was cleared at the start of the row.
				if (author != null) _cv.put("_source", author.text());
				_cv.put("_sticky", 0); _cv.put("_status", HeaderTable.STATUS_WAITING); _cv.put("_hot", 1);
                Element time = item.select("td:eq(3)").first();
                if (time != null) _cv.put("_time", Util.instance().getTimestamp(time.text()));
				_cv.put("_read", 0); _cv.put("_imagepending", 0); _cv.put("_imagebad", 0); _cv.put("_imagegood", 0);
				// Any insert failure is ignored so the remaining rows are still stored.
				try {
                    DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
				} catch (Exception e) {
				}
			}

			if (MainActivity._instance != null) {
				Fragment fragment = MainActivity._instance.getCurrentFragment();
				if (fragment != null) {
					if (fragment instanceof HeaderFragment) {
						((HeaderFragment)fragment).onCategoryUpdated(_category_id, false);
					}
				}
			}

		} catch (Exception e) {
			LogDog.e(TAG, "Error:" + e.getMessage());
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		LogDog.e(TAG, "Fail:" + error.getMessage());
	}
}
