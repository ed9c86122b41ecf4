/*
 * Makes sure the comment section of a news or blog page is logged in. testAndLogin fetches the
 * given page through _testHandler; when the page still shows the not-logged-in text, or the
 * category is a blog, doLogin sends the credentials to the matching comment endpoint and
 * _loginHandler judges the reply. Success saves the username in preferences; every path ends with
 * one call to the listener.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.net.NetProcessListener;

public class LoginNewsBlog {
    public static final String TAG = "LoginNews";
    /**
     * The callback name in these URLs is also the prefix _loginHandler requires on the reply, so
     * both must change together.
     */
    public static final String LOGIN_BLOG = "http://blog.creaders.net/comment.php?jsoncallback=jsonp1468715412273&_=1468715535931";
    public static final String LOGIN_NEWS = "https://www.creaders.net/comment.php?jsoncallback=jsonp1468715412273&_=1468715535931";
    private NetProcessListener _listener;
    private String _uname;
    private String _pass;
    /**
     * Chooses the endpoint and act value in doLogin, and whether the check in _testHandler can
     * pass.
     */
    private int _category_type;
    private String _referUrl;

    public void testAndLogin(int category_type, String url,  String uname, String upass, NetProcessListener listener) {
        _listener = listener;
        _uname = uname;
        _pass = upass;
        _category_type = category_type;
        _referUrl = url;
        AsyncHttpClient client = Util.instance().getAsyncHttpClient();
        LogDog.i(TAG, "Check login status "+url);
        client.get(url, _testHandler);
    }

    private void returnSuccess() {
        LogDog.i(TAG, "Login successfully");
        Util.instance().setPref(Util.PREF_USERNAME, _uname);
        if (_listener != null)
            _listener.onSuccess();
    }

    private void returnFail() {
        LogDog.i(TAG, "Login failed");
        if (_listener != null)
            _listener.onFailure("Login failed");
    }

    private AsyncHttpResponseHandler _testHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                String response = new String(bytes, "GBK");
                // A blog category never passes this check and always goes on to log in; other
                // types pass when the page lacks the not-logged-in text.
                if (_category_type != CategoryTable.CTYPE_BLOG && !response.contains(
                        PApp.instance().getString(R.string.news_not_loggedin))) {
                    // login successfully
                    returnSuccess();
                } else { // test failed, go login
                    doLogin();
                }
            } catch (Exception e) {
                LogDog.e(TAG, "Error:"+e.getMessage());
                returnFail();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            returnFail();
            LogDog.e(TAG, "Fail:"+throwable.getMessage());
        }
    };

    private void doLogin() {
        // Only CTYPE_NEWS uses the news endpoint and act "1"; every other type uses the blog
        // endpoint and act "3".
        String url;
        if (_category_type == CategoryTable.CTYPE_NEWS)
            url = LOGIN_NEWS;
        else
            url = LOGIN_BLOG;

        LogDog.i(TAG, "Login to "+url);
        RequestParams params = new RequestParams();
        if (_category_type == CategoryTable.CTYPE_NEWS)
            params.put("act", "1");
        else
            params.put("act", "3");
        params.put("uname", _uname);
        params.put("pwd", _pass);
        AsyncHttpClient client = Util.instance().getAsyncHttpClient();
        // The Referer is the page fetched in testAndLogin, sent on the client that carries the
        // login request.
        client.addHeader("Referer", _referUrl);

        client.get(url, params, _loginHandler);
    }

    private AsyncHttpResponseHandler _loginHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                String response = new String(bytes, "GBK");
                // Success needs both the callback prefix and the username in the reply; anything
                // else, including an error page, is a failure.
                if (response.startsWith("jsonp1468715412273") && response.contains(_uname)) {// login successfully
                    returnSuccess();
                } else {
                    returnFail();
                }
            } catch (Exception e) {
                LogDog.e(TAG, "Error:"+e.getMessage());
                returnFail();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            LogDog.e(TAG, "Fail:"+throwable.getMessage());
            // Network failure of the login request is reported the same way as rejected
            // credentials.
            returnFail();
        }
    };
}
