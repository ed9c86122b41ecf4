/*
 * Posts a comment on a news item in two stages that share state through fields. comment() stores
 * the header id, text and caller's listener, then starts a login with the saved credentials. When
 * the login succeeds, _loginListener sends the comment as a GET request with the article page as
 * Referer. _postHandler then unwraps the JSONP reply, stores the returned comment through
 * NewsReplyRefresher.processJSONComment and reports the result to the caller's listener. Step
 * messages and failures from the login are forwarded unchanged.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.net.NetProcessListener;

public class NewsCommentor {
	public static final String TAG = "NewsCommentor";
	private NetProcessListener _listener;
	/**
	 * Requested with client.get in _loginListener, which appends the parameters listed below to
	 * the query already in this URL.
	 */
	public static final String POST_URL = "https://www.creaders.net/comment.php?jsoncallback=jsonp1468715412274&_=1468716594050";
	// parameters: act, nid, text, cid

	private int _header_id;
	/**
	 * These are fields because the login callback runs later and has no access to comment()'s
	 * arguments.
	 */
	private String _text;
	
	/**
	 * The reply_id argument is not used. Calling this again before the login finishes replaces the
	 * stored id, text and listener that the login callback reads.
	 */
	public void comment(int header_id, int reply_id, String text, NetProcessListener listener) {
		// save data
		_header_id = header_id;
		_text = text;
		_listener = listener;
		// log in first; the comment is posted once login succeeds
		String username = Util.instance().getPref(Util.PREF_USERNAME, "");
		String password = Util.instance().getPref(Util.PREF_PASSWORD, "");
		// The header row's _url is given to the login and read again later as the Referer of the
		// post.
		String url = DB.instance().getString(DB._header, "_url", header_id);
		
		LoginNewsBlog login = new LoginNewsBlog();
		login.testAndLogin(CategoryTable.CTYPE_NEWS, url, username, password, _loginListener);
	}

	/**
	 * Created once per instance, so every login started here reads whatever comment() stored last.
	 */
	private NetProcessListener _loginListener = new NetProcessListener() {
		@Override
		public void onSuccess() {
			// now post comment
			_listener.onStep(PApp.instance().getString(R.string.comment_comment_start));
			RequestParams params = new RequestParams();
			params.put("act", "5");
			// The _nid column is filled by NewsHeaderRefresher from the article page's script.
			params.put("nid", DB.instance().getInt(DB._header, "_nid", _header_id));
			params.put("cid", "null");
			params.put("text", _text);

			String url = DB.instance().getString(DB._header, "_url", _header_id);

			AsyncHttpClient client = Util.instance().getAsyncHttpClient();
			client.addHeader("Referer", url);
			client.get(POST_URL, params, _postHandler);
		}

		@Override
		public void onStep(String message) {
			_listener.onStep(message);
		}

		@Override
		public void onFailure(String message) {
			_listener.onFailure(message);
		}
	};
	
	private AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			try {
				String response = new String(responseBody, "GBK");
				// Only a body wrapped in the callback name used in POST_URL is accepted; any other
				// body is reported as a failure.
				if (response.startsWith("jsonp1468715412274")) {
					_listener.onStep(PApp.instance().getString(R.string.comment_post));
					int iStart = response.indexOf('(');
					int iEnd = response.lastIndexOf(')');
					if (iStart >= 0 && iEnd >= 0) { // strip starting and ending special chars
						// ++iStart skips the '(' itself, so for cb({...}) the substring is exactly
						// {...}.
						JSONObject json = new JSONObject(response.substring(++iStart, iEnd));
						// store the posted comment in the reply table
						new NewsReplyRefresher().processJSONComment(json, _header_id);
						_listener.onSuccess();
					}
				} else {
					LogDog.e(TAG, "Unknown response:" + response);
					_listener.onFailure("Unknown json reply");
				}
			} catch(Exception e) {
				// Decoding and JSON parse errors end here, and their message goes to the caller's
				// listener.
				LogDog.e(TAG, "Error:" + e.getMessage());
				_listener.onFailure(e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			// Network or HTTP errors skip storage entirely; only the error message reaches the
			// listener.
			LogDog.e(TAG, "Fail:" + error.getMessage());
			_listener.onFailure(error.getMessage());
		}
	};
}
