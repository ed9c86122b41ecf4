/*
 * Posts a comment on a blog article and stores the returned comment as a new reply with a single
 * text article row. comment saves the header id, text and caller listener, reads the stored
 * username and password, and asks LoginNewsBlog to test and log in. On login success,
 * _loginListener builds the request from the header URL and sends it with a GET, and _postHandler
 * parses the JSONP reply and writes the rows. Progress and failures from each stage are passed on
 * to the caller's listener, which gets onSuccess once both rows are inserted.
 */
package mellania.net_local;

import android.content.ContentValues;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.net.NetProcessListener;

public class BlogCommentor {

    public static final String TAG = "BlogCVommentor";
    /**
     * The reply comes wrapped in a jQuery callback, which _postHandler strips before parsing.
     */
    private static final String POST_URL = "http://blog.creaders.net/comment.php?jsoncallback=jQuery11020544959912751046_1469405907426&_=1469405907428";

    private int _header_id;
    private String _text;
	private NetProcessListener _listener;

	/**
	 * Runs only after login succeeds; steps and failures from the login are passed straight on to
	 * the caller's listener.
	 */
	private NetProcessListener _loginListener = new NetProcessListener() {
		@Override
		public void onSuccess() {
			//sending
			_listener.onStep(PApp.instance().getString(R.string.post_step_sending));
			RequestParams params = new RequestParams();
			params.put("act", "1");
            String url = DB.instance().getString(DB._header, "_url", _header_id);
            // did is the last path segment of the article URL without its .html suffix, e.g.
            // .../abc.html gives did=abc.
            String did = url.substring(url.lastIndexOf("/")+1, url.length()-".html".length());
			params.put("did", did);
			params.put("cid", "0");
			// The text is wrapped in one <p> element; _postHandler removes a single such wrapper
			// from the returned content.
			params.put("text", "<p>" + _text + "</p>");
            AsyncHttpClient client = Util.instance().getAsyncHttpClient();
            client.addHeader("Referer", url);
            client.get(POST_URL, params, _postHandler);
		}

		@Override
		public void onStep(String step) {
			_listener.onStep(step);
		}

		@Override
		public void onFailure(String msg) {
			_listener.onFailure(msg);
		}
	};

	/**
	 * Only a body starting with jQuery counts as an answer; the JSON between the first ( and the
	 * last ) is parsed.
	 */
	private AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
			//parse and save
			try {
                String sReply = new String(responseBody, "GBK");
                if (sReply.startsWith("jQuery")) {
                    _listener.onStep(PApp.instance().getString(R.string.post_step_sent));
                    int left = sReply.indexOf('(');
                    int right = sReply.lastIndexOf(')');
                    // When either parenthesis is missing, the caller has received the sent step
                    // but gets neither onSuccess nor onFailure.
                    if (left >= 0 && right >= 0) {
                        JSONObject jReply = new JSONObject(sReply.substring(left+1, right));

                        try {
                            ContentValues values = new ContentValues();
                            values.put("_header_id", _header_id);
                            values.put("_user", jReply.getString("bldr_autor_name"));
                            // The release date is stored as _floor, so this reply has a non-empty
                            // _floor, and it is also parsed into _time.
                            String floor = jReply.getString("bldr_release_date");
                            values.put("_floor", floor);
                            values.put("_time", Util.instance().getTimestamp(floor));
                            values.put("_imagepending", 0);
                            values.put("_imagebad", 0);
                            values.put("_imagegood", 0);
                            // The reply is ready at once because its content arrives in this same
                            // response.
                            values.put("_status", HeaderTable.STATUS_READY);
                            // The new reply row id links the article row inserted below.
                            int reply_id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, values);
                            String content = jReply.getString("bldr_content");
                            // Strips one leading <p> and one trailing </p> while keeping the inner
                            // markup, e.g. <p>hi</p> is stored as hi.
                            if (content.startsWith("<p>")) content = content.substring("<p>".length());
                            if (content.endsWith("</p>")) content = content.substring(0, content.length() - "</p>".length());
                            values.clear();
                            values.put("reply_id", reply_id);
                            // The whole comment is one text piece, so it takes sequence 1.
                            values.put("_sequence", 1);
                            values.put("_mime", HtmlElementParser.MIME_TYPE_TEXT);
                            values.put("_text", content);
                            DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, values);

                            _listener.onSuccess();
                        } catch (Exception e) {
                            LogDog.e(TAG, "Error:" + e.getMessage());
                            _listener.onFailure(e.getMessage());
                        }
                    }
                } else {
                    LogDog.e(TAG, "Unknown response:" + sReply);
                    _listener.onFailure("Unknown json reply");
                }
			} catch (Exception e) {
				LogDog.e(TAG, "Error:" + e.getMessage());
				_listener.onFailure(e.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
			LogDog.e(TAG, error.getMessage());
			_listener.onFailure(error.getMessage());
		}
	};

	/**
	 * Login runs first; the comment is sent only from _loginListener.onSuccess. The header's URL
	 * and the blog category type are passed to the login check.
	 */
	public void comment(int header_id, String text, NetProcessListener listener) {
        _header_id = header_id;
        _text = text;
		_listener = listener;
		String username = Util.instance().getPref(Util.PREF_USERNAME, "");
		String password = Util.instance().getPref(Util.PREF_PASSWORD, "");
        String url = DB.instance().getString(DB._header, "_url", header_id);
		LoginNewsBlog login = new LoginNewsBlog();
		login.testAndLogin(CategoryTable.CTYPE_BLOG, url, username, password, _loginListener);
	}
}
