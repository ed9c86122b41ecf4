/*
 * Posts an image file as the multipart field "upfile" to an upload endpoint and passes the URL
 * from the JSON reply to listener.onStep. upload stores the listener in a field that the shared
 * handler reads, so each call replaces the listener that later callbacks report to. Any error
 * along the way goes to listener.onFailure.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONObject;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.net.NetProcessListener;

public class FileUploader {
    public static final String TAG = "FileUploader";
    private static final String URL_BBS = "http://bbs.creaders.net/ueditor/php/controller.php?action=uploadimage&encode=gbk";
    private NetProcessListener _listener;
    private int _category_type;

    public void upload(int category_type, File image_file, NetProcessListener listener) {
        _category_type = category_type;
        _listener = listener;
        AsyncHttpClient client = Util.instance().getAsyncHttpClient();
        RequestParams params = new RequestParams();
        try {
            // RequestParams.put throws FileNotFoundException for a missing file; it is reported to
            // the listener before any request is sent.
            params.put("upfile", image_file);
            client.post(URL_BBS, params, _handler);
        } catch (Exception e) {
            LogDog.e(TAG, "Error:"+e.getMessage());
            _listener.onFailure(e.getMessage());
        }
    }

    private AsyncHttpResponseHandler _handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int i, Header[] headers, byte[] bytes) {
            try {
                // The reply is decoded with the platform's default charset; a body that is not
                // JSON or lacks "url" throws and is reported as a failure.
                JSONObject json = new JSONObject(new String(bytes));
                String url_new = json.getString("url");
                _listener.onStep(url_new);
            } catch (Exception e) {
                LogDog.e(TAG, "Error:"+e.getMessage());
                _listener.onFailure(e.getMessage());
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            _listener.onFailure(throwable.getMessage());
        }
    };
}
