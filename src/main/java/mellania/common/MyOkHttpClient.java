/*
 * Holds one process-wide OkHttpClient whose cookies persist in shared preferences through a cached
 * cookie jar. myInit must run before getHttpClient, which returns null until then; PApp.onCreate
 * calls it.
 */
package mellania.common;

import android.content.Context;

import okhttp3.OkHttpClient;

import mellania.cookie.PersistentCookieJar;
import mellania.cookie.cache.SetCookieCache;
import mellania.cookie.persistence.SharedPrefsCookiePersistor;

/**
 * Singleton of OkHttpClient, shared so connections and the cookie jar are reused
 */
public class MyOkHttpClient {
    private OkHttpClient _okhttp;
    private static final MyOkHttpClient _instance = new MyOkHttpClient();
    public static MyOkHttpClient instance() {
        return _instance;
    }
    private MyOkHttpClient() {

    }

    public void myInit(Context con) {
        PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(con));
        _okhttp = new OkHttpClient.Builder()
                .cookieJar(cookieJar)
                .build();

        // Caps concurrent requests across all hosts at six, instead of OkHttp's default of 64.
        _okhttp.dispatcher().setMaxRequests(6);
    }

    public OkHttpClient getHttpClient() {
        return _okhttp;
    }
}
