/*
 * Makes sure the forum session is logged in as the given user, logging in only when needed.
 * testAndLogin fetches the forum page with _testing set; the shared handler looks for the
 * current-user label followed by the username. On a miss while testing, doLogin sends the
 * credentials and clears _testing, so a second miss reports failure instead of trying again.
 * Success saves the username in preferences and calls the listener.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.net.NetProcessListener;

public class Login {
    public static final String TAG = "Login";
    private static final String LOGIN_URL = "http://bbs.creaders.net/politics/ajax.forum.php";
    private NetProcessListener _listener;

    private String _uname;
    private String _pass;
    /**
     * True only while the first check is pending; it decides whether a missing marker triggers a
     * login or a failure.
     */
    private boolean _testing;

    public void testAndLogin(String uname, String upass, NetProcessListener listener) {
        _listener = listener;
        _uname = uname;
        _pass = upass;
        LogDog.i(TAG, "Check login status "+LOGIN_URL);
        _testing = true;
        AsyncHttpClient client = Util.instance().getAsyncHttpClient();
        client.get(LOGIN_URL, _responseHandler);
    }

    private void returnSuccess() {
        LogDog.i(TAG, "Login successfully");
        // The username is saved only after the page confirms it, not when the login is requested.
        Util.instance().setPref(Util.PREF_USERNAME, _uname);
        if (_listener != null)
            _listener.onSuccess();
    }

    private void returnFail() {
        LogDog.i(TAG, "Login failed");
        if (_listener != null)
            _listener.onFailure("Login failure");
    }
    private AsyncHttpResponseHandler _responseHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                String response = new String(bytes, "GBK");
                // The page must show the label followed by exactly this username; another
                // logged-in account counts as a miss.
                if (response.contains("当前用户:"+_uname)) { // login successfully
                    returnSuccess();
                } else {
                    if (_testing) { // test failed, go login
                        doLogin();
                    } else {
                        returnFail();
                    }
                }
            } catch (Exception e) {
                // A decoding error is treated as a login failure even during the first check.
                returnFail();
                LogDog.e(TAG, "Error:"+e.getMessage());
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            returnFail();
            LogDog.e(TAG, "Fail:"+throwable.getMessage());
        }
    };

    private void doLogin() {
        LogDog.i(TAG, "Login to "+LOGIN_URL);
        RequestParams params = new RequestParams();
        params.put("act", "login");
        params.put("user_name", _uname);
        params.put("user_password", _pass);
        params.put("url", "");
        params.put("frm_id", "undefined");
        params.put("captcha", "");
        // Cleared before sending so that the reply to this login is judged as final.
        _testing = false;
        // The credentials are sent as query parameters of a GET to the same URL the check used.
        Util.instance().getAsyncHttpClient().get(LOGIN_URL, params, _responseHandler);
    }

}
