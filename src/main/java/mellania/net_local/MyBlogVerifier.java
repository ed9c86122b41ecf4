/*
 * Response handler whose run only stores a category id and URL; onFailure logs the error and
 * onSuccess has an empty body.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import mellania.common.LogDog;

public class MyBlogVerifier extends AsyncHttpResponseHandler {
    public static final String TAG = "BBSSelfVerifier";
    private int _category_id;
    private String _url;
    public void run(int category_id, String url) {
        _category_id = category_id;
        _url = url;
    }

    @Override
    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, "Failure "+throwable.getMessage());
    }

    @Override
    public void onSuccess(int i, Header[] headers, byte[] bytes) {

    }
}
