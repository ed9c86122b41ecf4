/*
 * Declares a response handler whose run method and both response callbacks have empty bodies, so
 * calling run sends no request and stores nothing.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class BBSHotRefresher extends AsyncHttpResponseHandler {
    public final static String TAG = "BBSHotRefresher";

    public void run(String url) {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    }
}
