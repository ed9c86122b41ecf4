/*
 * Sets up process-wide services when the application starts, and holds shared constants: intent
 * keys, preference keys, per-site address prefixes and compile-time feature switches. onCreate
 * records the singleton, prepares the Util, LogDog, database and OkHttp singletons, then schedules
 * the periodic Monitor alarm. The alarm's callback throttles itself and then starts an image
 * cleanup. Other code reaches this object through instance(), builds full addresses with
 * getCategoryUrl, and gets lazily built loopj HTTP clients.
 */
package mellania.app;

import android.app.Application;

import com.bumptech.glide.request.target.ViewTarget;
import com.google.android.gms.ads.MobileAds;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.impl.client.BasicCookieStore;

import mellania.common.LogDog;
import mellania.common.Monitor;
import mellania.common.MyOkHttpClient;
import mellania.common.Util;
import mellania.data.CategoryTable;
import mellania.data.DB;
import mellania.data.ImageCleaner;

public class PApp extends Application {

    public static final String ARG_LOCAL_FILE = "ARG_LOCAL_FILE";
    public static final String ARG_IMAGE_FILE = "ARG_IMAGE_FILE";
    /**
     * Unlike the other ARG_ keys, this is the broadcast action handed to Monitor.schedule, so
     * alarm intents carry it and the receiver matches on it.
     */
    public static final String ARG_MONITOR_ACTION = "mellania.creader.REFRESH";
    public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    public static final String ARG_HEADER_ID = "ARG_HEADER_ID";
    public static final String ARG_FAVORITE = "ARG_FAVORITE";
    public static final String ARG_REPLY_ID = "ARG_REPLY_ID";

    public static final String PREF_BBS_REFRESH_OLD = "PREF_BBS_REFRESH_OLD";
    public static final String PREF_LAST_CATEGORY = "PREF_LAST_CATEGORY";
    public static final String PREF_LAST_AUTO_UPDATE = "PREF_LAST_AUTO_UPDATE";

    public static final String URL_PREFIX_NEWS = "https://news.creaders.net";
    public static final String URL_PREFIX_BBS = "http://bbs.creaders.net";
    public static final String URL_PREFIX_ENT =  "https://ent.creaders.net";
    public static final String URL_PREFIX_VIDEO = "https://video.creaders.net";
    public static final String URL_PREFIX_SPORTS = "https://sports.creaders.net";
    public static final String URL_PREFIX_STOCK = "https://stock.creaders.net";
    public static final String URL_PREFIX_FINANCE = "https://finance.creaders.net";
    public static final String URL_PREFIX_TEC = "https://tech.creaders.net";
    public static final String URL_PREFIX_BLOG = "http://blog.creaders.net";

    // Pay feature
    public static final boolean FEATURE_PAID = false;
    public static final boolean PREF_PURE_TEXT = true;
    public static final boolean PREF_IMAGE_ON_DEMAND = true;
    public static final boolean FEATURE_BLOG = true;
    public static final boolean FEATURE_NEWS_REPLY = true;
    public static final boolean FEATURE_NEWS_SHOW_FLOOR = false;
    public static final boolean FEATURE_BBS_REPLY = true;
    public static final boolean FEATURE_BBS_POST_PICTURE = true;
    public static final boolean FEATURE_BBS_NEW = false;
    public static final boolean FEATURE_BLOG_REPLY = true;
    public static final boolean FEATURE_BLOG_NEW = false;
    public static final boolean FEATURE_BLOG_SUBSCRIBE = true;

    /**
     * Assigned at the start of onCreate; instance() returns null before the application has been
     * created.
     */
    private static PApp _instance;
    @Override
    public void onCreate() {
        super.onCreate();

        _instance = this;

        Util.instance(this).setServerTimeZone(-8);
        // The two false flags turn off both logcat and file logging, but init still installs
        // LogDog as the default uncaught exception handler.
        LogDog.instance().init(getPackageName(), getPackageManager(), false, false);
        DB.instance(this);
        MyOkHttpClient.instance().myInit(this);
        // Monitor keeps this callback and action statically; the alarm fires at once and then
        // repeats at the Util.PREF_INTERVAL value, one hour by default.
        Monitor.schedule(this, new Monitor.Callback() {
            @Override
            public void run() {
                // Skip if the last auto update was less than half an interval ago
                long lastUpdate = Util.instance().getPref(PREF_LAST_AUTO_UPDATE, 0L);
                long now = System.currentTimeMillis();
                // Half of the configured interval: with the default of one hour, a refresh is
                // skipped if the last one was under half an hour ago, which absorbs the drift of
                // inexact alarms.
                long checkInterval = Util.instance().getPref(Util.PREF_INTERVAL, Util.MILLISECONDS_PER_HOUR) / 2;
                // lastUpdate defaults to 0, so the first run after install always proceeds. With
                // the default interval, a last update at 1,000,000 ms and now at 2,000,000 ms
                // gives 1,000,000 < 1,800,000, so the run is skipped.
                if (now - lastUpdate < checkInterval) {
                    LogDog.i("APP", "Skip auto refresh:" + now +"-"+lastUpdate + "<"+checkInterval);
                    return;
                }
                Util.instance().setPref(PREF_LAST_AUTO_UPDATE, now);

                ImageCleaner cleaner = new ImageCleaner();
                cleaner.kickOff();
            }
        }, ARG_MONITOR_ACTION);

        // Glide keeps its request on each view under this id rather than the plain view tag,
        // leaving setTag free for the app's own use.
        ViewTarget.setTagId(R.id.glide_tag);

        MobileAds.initialize(this);

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogDog.instance().close();
    }

    public static PApp instance() {
        return _instance;
    }

    /**
     * Get the full URL of a path within the given category's site
     */
    public String getCategoryUrl(int categoryType, String url) {
        // Only news, BBS and blog types map to a prefix, and any other type returns null. For
        // example, a BBS type and path "/a" give the BBS prefix followed by "/a", with no
        // separator added.
        String root = null;
        if (categoryType == CategoryTable.CTYPE_NEWS) {
            root = URL_PREFIX_NEWS + url;
        }else if (categoryType == CategoryTable.CTYPE_BBS) {
            root = URL_PREFIX_BBS + url;
        }else if (categoryType == CategoryTable.CTYPE_BLOG) {
            root = URL_PREFIX_BLOG + url;
        }
        return root;
    }

    AsyncHttpClient _asyncHttpClient = null;
    SyncHttpClient _syncHttpClient = null;
    /**
     * The client is built once with the shared user agent and with redirect following on. Each
     * call then swaps in a new empty cookie store, so cookies gathered before the call are not
     * sent.
     */
    public AsyncHttpClient getAsyncHttpClient() {
        if (_asyncHttpClient == null) {
            _asyncHttpClient = new AsyncHttpClient();
            _asyncHttpClient.setUserAgent(Util.HTTP_USER_AGENT);
            _asyncHttpClient.setEnableRedirects(true);
        }

        _asyncHttpClient.setCookieStore(new BasicCookieStore());
        return _asyncHttpClient;
    }

    /**
     * Same pattern as getAsyncHttpClient for the blocking client: created once, with its cookie
     * store replaced on each call.
     */
    public SyncHttpClient getSyncHttpClient() {
        if (_syncHttpClient == null) {
            _syncHttpClient = new SyncHttpClient();
            _syncHttpClient.setUserAgent(Util.HTTP_USER_AGENT);
            _syncHttpClient.setEnableRedirects(true);
        }

        _syncHttpClient.setCookieStore(new BasicCookieStore());
        return _syncHttpClient;
    }
}
