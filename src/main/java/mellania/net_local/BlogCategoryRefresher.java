/*
 * Fetches a blog's article list in two requests and stores each article as a header row of one
 * category. run saves the category id and blog base URL and GETs the page; _timestampFetcher takes
 * the quoted value after timestamp=' and requests blog_menu.json with it as tp. _jsonHandler
 * parses that JSON, may rename the category from the user card, and inserts one waiting header per
 * article. Both handlers read _url, _category_id and _cv, so run sets them before the first
 * request.
 */
package mellania.net_local;

import android.content.ContentValues;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class BlogCategoryRefresher {

    public static final String TAG = "BlogCategoryRefresher";

    private int _category_id;
	private String _url;
	
	/**
	 * Takes the first timestamp=' in the page and the text up to the next single quote, e.g.
	 * timestamp='12345' gives tp=12345. With no closing quote, substring throws and the error is
	 * only logged.
	 */
	private AsyncHttpResponseHandler _timestampFetcher = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				String content = new String(responseBody, "GBK");
				String key = "timestamp='";
				int left = content.indexOf(key);
				if (left < 0) throw new Exception("timestamp not found");
				left += key.length();
				int right = content.indexOf("'", left);
				String timestamp = content.substring(left, right);
				//step 2
				String url = _url + "blog_menu.json?tp=" + timestamp;
				PApp.instance().getSyncHttpClient().get(url, _jsonHandler);
			} catch (Exception e) {
				LogDog.e(TAG, "Error:" + e.getMessage());
			}
		}
		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			LogDog.e(TAG, "Fail:" + error.getMessage());
		}
	};
	
	private AsyncHttpResponseHandler _jsonHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			//step 3
			try {
				// The JSON reply is decoded as UTF-8, unlike the GBK page read in step 1.
				String content = new String(responseBody, "UTF-8");
				JSONObject obj = new JSONObject(content);
				String category = DB.instance().getString(DB._category, "_name", _category_id);
				// Only a category whose stored name still starts with the subscribe_unknown string
				// is renamed, to usercard.items.nickname; a missing key throws and ends the whole
				// step.
				if (category.startsWith(PApp.instance().getString(R.string.subscribe_unknown))) {
					//parse actual category name
					JSONObject usercard = obj.getJSONObject("usercard");
					if (usercard != null) {
						JSONObject items = usercard.getJSONObject("items");
						if (items != null) {
							category = items.getString("nickname");
							_cv.clear(); _cv.put("_name", category);
                            DB.instance().getWritableDatabase().update(DB._category._T, _cv, "_id=" + _category_id, null);
						}
					}
				}
				//the category name becomes the source of each article
				obj = obj.getJSONObject("diary_class");
				// diary_class.items is a list of groups, each with its own items array of articles
				// that carry a title and a link.
				JSONArray items = obj.getJSONArray("items");
				for (int i=0; i<items.length(); i++) {
					JSONArray articles = ((JSONObject)items.get(i)).getJSONArray("items");
					for (int j=0; j<articles.length(); j++) {
						JSONObject article = (JSONObject)articles.get(j);
						String title = article.getString("title");
						String href = article.getString("link");
						_cv.clear(); _cv.put("category_id", _category_id); _cv.put("_title", title); _cv.put("_url", href);
						_cv.put("_source", category); _cv.put("_sticky", 0); _cv.put("_status", HeaderTable.STATUS_WAITING); _cv.put("_hot", 1);
						_cv.put("_read", 0); _cv.put("_imagepending", 0); _cv.put("_imagebad", 0); _cv.put("_imagegood", 0);
						// Any insert failure is ignored so the remaining articles are still
						// stored.
						try {
                            DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
						} catch (Exception e) {
						}
					}
				}
				// The visible HeaderFragment is told once, after all groups have been inserted.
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
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
				Throwable error) {
			LogDog.e(TAG, "Fail:" + error.getMessage());
		}
	};
	
	private ContentValues _cv = new ContentValues();

	public void run(int category_id, String blogger, String username) {
		_category_id = category_id;
		_url = blogger;
		LogDog.i(TAG, "Get blog list for " + username + " from " + _url);
		PApp.instance().getSyncHttpClient().get(_url, _timestampFetcher);
	}
}
