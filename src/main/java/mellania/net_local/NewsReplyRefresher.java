/*
 * Downloads the comment list of a news item as JSONP from a URL built from the header's stored
 * nid. Each comment is written as a reply row plus one text article row. runSync and runAsync
 * differ only in which client sends the request. Both store the header id and an optional outer
 * handler in fields that the callbacks read, so one instance serves one request at a time.
 * NewsCommentor also calls processJSONComment directly for a newly posted comment.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import mellania.app.PApp;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;

public class NewsReplyRefresher extends AsyncHttpResponseHandler {
	public static final String TAG = "NewsReplyRefresher";
	/**
	 * The header's nid is appended to this URL, and the query asks for page 1 of the comments.
	 */
	public static final String URL_JSON_REPLY = "https://www.creaders.net/comment.php?jsoncallback=jsonp1463789879388&_=1463789879431&act=2&page=1&nid=";

	private int _header_id;
	private AsyncHttpResponseHandler _externalListener;

	public void runSync(int header_id, AsyncHttpResponseHandler listener) {
		_header_id = header_id;
		_externalListener = listener;

		int nid = DB.instance().getInt(DB._header, "_nid", _header_id);
		// A nid of 0 or less means the page has not yet yielded one; then no request is made and
		// no handler is called.
		if (nid > 0) {
			String url = URL_JSON_REPLY + nid;
			LogDog.i(TAG, "runSyn " + url);
			PApp.instance().getSyncHttpClient().get(url, this);
		}
	}

	public void runAsync(int header_id, AsyncHttpResponseHandler listener) {
		_header_id = header_id;
		_externalListener = listener;

		int nid = DB.instance().getInt(DB._header, "_nid", _header_id);
		if (nid > 0) {
			String url = URL_JSON_REPLY + nid;
			LogDog.i(TAG, "runAsyn " + url);
			PApp.instance().getAsyncHttpClient().get(url, this);
		}
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		try {
			String response = new String(responseBody, "GBK");
			parse(response);
			// The outer handler gets the raw bytes after the rows are written, even when parse
			// logged a JSON error.
			if (_externalListener != null) {
				_externalListener.onSuccess(statusCode, headers, responseBody);
			}
		} catch (UnsupportedEncodingException e) {
			// When the charset is missing, nothing is stored and the outer handler is not called.
			Util.instance().showToast("Unknown GBT encoding");
		}
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		// Without an outer handler, failures are neither logged nor reported.
		if (_externalListener != null) {
			LogDog.e(TAG, "onFailure statusCode=" + statusCode + ", error=" + error.getMessage());
			_externalListener.onFailure(statusCode, headers, responseBody, error);
		}
	}

	private void parse(String response) {
		try {
			int iStart = response.indexOf('(');
			int iEnd = response.lastIndexOf(')');
			if (iStart >= 0 && iEnd >= 0) {
				// ++iStart drops the '(' so that cb({"list":[...]}) yields the bare object.
				JSONObject json = new JSONObject(response.substring(++iStart,
						iEnd));
				Object arr = json.get("list");
				if (arr instanceof String) { // no comment
					LogDog.i(TAG, "list is String, taken for no reply");
					return;
				} else {
					JSONArray list = (JSONArray) arr;
					JSONObject comment;

					// each comment becomes a reply with one text article; images are not retrieved
					for (int i = 0; i < list.length(); i++) {
						comment = list.getJSONObject(i);
						processJSONComment(comment, _header_id);
					}
				}
			}
		} catch(JSONException e) {
			LogDog.e(TAG, "JSON error in " + response + ":" + e.getMessage());
		}
	}
	
	/**
	 * A comment lacking user_nickname, post_date or comments_info throws, is logged below and is
	 * skipped, while parse's loop goes on with the next one.
	 */
	public void processJSONComment(JSONObject comment, int header_id) {
		try {
			ContentValues cv = new ContentValues();

			// now update reply
			cv.put("_header_id", header_id);
			String user = comment.getString("user_nickname");
			cv.put("_user", user);

			String strtime = comment.getJSONObject("post_date").getString("date_time");
			// Example: "2015-08-25 13:15:30.000000" is cut to its first 19 characters before
			// conversion.
			strtime = strtime.substring(0, 19); // format yyyy-MM-dd HH:mm:ss
			cv.put("_floor", strtime); // example: 2015-08-25 13:15:30
			cv.put("_time", Util.instance().getTimestamp(strtime));
			cv.put("_imagepending", 0);
			cv.put("_imagebad", 0);
			cv.put("_imagegood", 0);
			cv.put("_status", HeaderTable.STATUS_READY);

			try {
				// insertOrThrow returns the new row id that links the article row. If the reply
				// insert hits a constraint, the article insert is skipped too.
				int reply_id = (int)DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, cv);

				String comments_info = "\n" + comment
						.getString("comments_info");
				// Example: "a<br>b" becomes "\na\nb\n", so the text is framed by newlines.
				comments_info = comments_info.replaceAll("<br>", "\n") + "\n";

				cv.clear();
				cv.put("reply_id", reply_id);
				// Each comment gets exactly one article, always at sequence 1, holding the whole
				// text.
				cv.put("_sequence", 1);
				cv.put("_mime", HtmlElementParser.MIME_TYPE_TEXT);
				cv.put("_text", comments_info);

				DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, cv);
			} catch(SQLiteConstraintException ce) {
				// reply already stored
			}
		} catch(Exception e) {
			LogDog.e(TAG, "Error:" + e.getMessage());
		}
	}
}
