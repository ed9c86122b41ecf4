/*
 * Posts a reply to a thread in two requests. post records the title, message and listener, then
 * fetches the page of the reply being answered. On success the page's replies are parsed into the
 * database, and doPost sends the form with the stored credentials. The response to the post is
 * parsed the same way, so the new reply can appear among the stored floors. The listener hears a
 * step message before each stage and success or failure at the end.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NetProcessListener;

public class BBSPoster {
    public final static String TAG = "BBSPost";
    private int _category_id;
    private int _reply_id;
    private String _title;
    private String _message;

    public BBSPoster(int category_id, int reply_id) {
        _category_id = category_id;
        _reply_id = reply_id;
    }

    /**
     * Prepare stage: calls _listener without a null check, so it depends on post having set one. A
     * parse or database error here reports failure, and the post is never sent.
     */
    private AsyncHttpResponseHandler _prepareHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                _listener.onStep(PApp.instance().getString(R.string.post_step_sending));

                String text = new String(responseBody, "GBK");

                // The page is parsed with the reply's URL as base, so relative links resolve.
                Document doc = Jsoup.parse(text, DB.instance().getString(DB._reply, "_url", _reply_id));

                // parse floors
                int header_id = DB.instance().getInt(DB._reply, "_header_id",  _reply_id);

                BBSHeaderRefresher hr = new BBSHeaderRefresher();
                hr.parseReplies(doc, header_id);

                //post
                doPost();

            } catch(Exception e) {
                LogDog.e(TAG, "Error:" + e.getMessage());
                _listener.onFailure(e.getMessage());
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            LogDog.e(TAG, "Prepare failure:" + statusCode + ", " + error.getMessage());
            if (_listener != null) _listener.onFailure(error.getMessage());
        }
    };

    AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                // Parse errors after a successful post are only logged, and the listener still
                // gets onSuccess because the post request itself succeeded.
                _listener.onStep(PApp.instance().getString(R.string.post_step_sent));
                String text = new String(responseBody, "GBK");

                Document doc = Jsoup.parse(text, DB.instance().getString(DB._reply, "_url", _reply_id));

                int header_id = DB.instance().getInt(DB._reply, "_header_id",  _reply_id);

                BBSHeaderRefresher hr = new BBSHeaderRefresher();
                hr.parseReplies(doc, header_id);

            } catch (Exception e) {
                LogDog.e(TAG, "Error:" + e.getMessage());
            }

            if (_listener != null) _listener.onSuccess();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            LogDog.e(TAG, "Failure:" + error.getMessage());
            if (_listener != null) _listener.onFailure(error.getMessage());
        }
    };


    /**
     * listener must not be null, because onStep is called on it before the request.
     */
    public void post(String title, String message, NetProcessListener listener) {
        _title = title;
        _message = message;
        _listener = listener;
        _listener.onStep(PApp.instance().getString(R.string.post_step_prepare));
        AsyncHttpClient client = Util.instance().getAsyncHttpClient();

        String url = DB.instance().getString(DB._reply, "_url", _reply_id);

        client.get(url, _prepareHandler);
    }

    private NetProcessListener _listener;

    private void doPost() {
        try {
            AsyncHttpClient client = Util.instance().getAsyncHttpClient();

            String url = DB.instance().getString(DB._reply, "_url", _reply_id);

            RequestParams rp = new RequestParams();
            // Credentials come from the stored preferences and are empty when unset. The captcha
            // field is sent empty.
            rp.put("user_name2", Util.instance().getPref(Util.PREF_USERNAME, ""));
            rp.put("user_password2", Util.instance().getPref(Util.PREF_PASSWORD, ""));
            rp.put("captcha", "");
            rp.put("btrd_subject", _title);
            rp.put("btrd_content", _message);

            // The reply's page is sent as Referer, and the form is encoded as GBK, the same
            // charset used to decode the site's pages.
            client.addHeader("Referer", url);

            rp.setContentEncoding("GBK");

            client.post(url, rp, _postHandler);
        } catch(Exception e) {
            LogDog.e(TAG, "Error:" + e.getMessage());
            _listener.onFailure(e.getMessage());
        }
    }
}
