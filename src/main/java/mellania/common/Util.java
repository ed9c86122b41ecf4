/*
 * Process-wide helper holding the application context and default SharedPreferences. It offers
 * typed preference access, server-to-local time formatting and parsing, retention cutoffs, toasts,
 * image display sizing, a wake lock and preference-aware network checks. It also provides lazily
 * built async and sync HTTP clients that share one persistent cookie store. instance(Context) must
 * run before instance(), which throws otherwise; nothing here is synchronized.
 */
package mellania.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class Util {
    public static String TAG = "Utility";

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_DARK    = 1;

    public static final String PREF_THEME                 = "PREF_THEME";
    public final static String PREF_LINE_SPACE            = "PREF_LINE_SPACE";
    public final static String PREF_FONT_SIZE             = "FONT_SIZE";
    public final static String PREF_TERMINATED_ON_NET     = "PREF_TERMINATED_ON_NET";
    public final static String PREF_SWIPE_DELETE          = "PREF_SWIPE_DELETE";
    public final static String PREF_RETRY_PICTURE         = "RETRY_PICTURE";
    public final static String PREF_SAVE_TO_SD            = "SAVE_TO_SD";
    public final static String PREF_KEEP_DAYS             = "KEEP_DAYS";
    public final static String PREF_KEEP_DAYS_BBS         = "KEEP_DAYS_BBS";
    public final static String PREF_KEEP_DAYS_BLOG        = "KEEP_DAYS_BLOG";
    public final static String PREF_USERNAME              = "USERNAME";
    public final static String PREF_PASSWORD              = "PASSWORD";
    public final static String PREF_PULL_REFRESH          = "PREF_PULL_REFRESH";
    public final static String PREF_MOBILE_IMAGE_ON_DEMAND = "PREF_MOBILE_IMAGE_ON_DEMAND";
    public final static String PREF_WIFI_IMAGE_ON_DEMAND   = "PREF_WIFI_IMAGE_ON_DEMAND";
    public final static String PREF_MOBILE_IMAGE          = "PREF_MOBILE_IMAGE";
    public final static String PREF_WIFI_IMAGE            = "PREF_WIFI_IMAGE";
    public final static String PREF_MOBILE_TEXT           = "PREF_MOBILE_TEXT";
    public final static String PREF_INTERVAL              = "INTERVAL";
    public final static String PREF_LAST_UPDATE           = "LAST_UPDATE";
    public final static String PREF_LAST_VACUUM_TIME      = "PREF_LAST_VACUUM_TIME";
    public final static String PREF_READING_HEADER        = "PREF_READING_HEADER";
    public final static String PREF_READ_COMMENT          = "PREF_READ_COMMENT";
    public final static String PREF_TTS_CONTINUE          = "PREF_TTS_CONTINUE";
    public final static String PREF_LAST_ASK_RATE         = "PREF_LAST_ASK_RATE";
    public final static String PREF_SHARE_VIEW            = "PREF_SHARE_VIEW";
    public final static String PREF_SEND_FROM_OWNER       = "PREF_SEND_FROM_OWNER";
    public final static String PREF_SHOW_LOCAL_TIME       = "SHOW_LOCAL_TIME";
    public final static String PREF_SHOW_VOISE            = "PREF_SHOW_VOISE";
    
    /**
     * 3,600,000 ms per hour and 86,400,000 per day; a year is counted as a flat 365 days.
     */
    public static final long MILLISECONDS_PER_HOUR = 60 * 60 * 1000;
    public static final long MILLISECONDS_PER_DAY  = 24 * MILLISECONDS_PER_HOUR;
    public static final long MILLISECONDS_PER_YEAR = 365 * MILLISECONDS_PER_DAY;
    
    /**
     * Created by the first instance(Context) call and kept for the life of the process.
     */
    private static Util _instance;
    
    /**
     * getTimestamp tries these patterns in a fixed order; _dtFormat1 and _dtFormat4 also format
     * output.
     */
    private DateFormat _dtFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private DateFormat _dtFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private DateFormat _dtFormat3 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
    private DateFormat _dtFormat4 = new SimpleDateFormat("MM/dd HH:mm");
    private DateFormat _dtFormat5 = new SimpleDateFormat("MM/dd/yy HH:mm");
    private DateFormat _dtFormat6 = new SimpleDateFormat("yyyy-MM-dd");
    private DateFormat _dtFormat7 = new SimpleDateFormat("MM/dd/yy");
    /**
     * Server zone offset in milliseconds, zero until setServerTimeZone is called.
     */
    private long _serverTimeZone = 0;
    private Context _context = null;
    private Toast _toast = null;
    private SharedPreferences _sp = null;
    private PowerManager.WakeLock _wakelock = null;
    private PersistentCookieStore _cookieStore = null;
    private AsyncHttpClient _asyncHttpClient = null;
    private SyncHttpClient _syncHttpClient = null;

    /**
     * Throws a RuntimeException with an empty message if instance(Context) has not run yet.
     */
    public static Util instance() {
        if (_instance == null) {
            throw new RuntimeException("");
        }
        return _instance;
    }
    
    /**
     * Only the first context passed is kept; later calls return the existing instance and ignore
     * their argument.
     */
    public static Util instance(Context context) {
        if (_instance == null) {
            _instance = new Util(context);
        }
        return _instance;
    }
    
    /**
     * PREF_SAVE_TO_SD defaults to true, choosing the app's external files directory over internal
     * storage.
     */
    public File getStorage() {
        return Util.instance().getPref(Util.PREF_SAVE_TO_SD, true) ? _context
                .getExternalFilesDir(null) : _context.getFilesDir();
    }

    /**
     * For example, hour 8 stores 28,800,000 ms; negative hours give a negative offset.
     */
    public void setServerTimeZone(int hour) {
        _serverTimeZone = hour * MILLISECONDS_PER_HOUR;
    }

    /**
     * With PREF_SHOW_LOCAL_TIME (default true), the server offset is removed and the local zone
     * offset added. Times more than 365 days before now print with the year, others as month/day
     * and time only.
     */
    public String getTimeString(long millisecond) {
        boolean showLocalTime = Util.instance().getPref(
                Util.PREF_SHOW_LOCAL_TIME, true);
        if (showLocalTime) {
            // Convert from server time to local time
            millisecond -= _serverTimeZone;

            java.util.TimeZone tz = java.util.TimeZone.getDefault();
            // getOffset at that instant includes daylight saving, unlike the raw offset used in
            // the cutoffs below.
            int offset = tz.getOffset(millisecond);

            millisecond += offset;
        }

        boolean thisYear = (System.currentTimeMillis() - millisecond) 
                  > MILLISECONDS_PER_YEAR;
        
        return thisYear ? _dtFormat1.format(new Date(millisecond)): _dtFormat4.format(new Date(millisecond));
    }
    
    public String getTimeString() {
        return _dtFormat4.format(new Date(System.currentTimeMillis()));
    }

    /**
     * DateFormat.parse(String) may stop before the end of the text, so patterns with seconds come
     * before the shorter ones. Otherwise "2015-03-04 10:20:30" would parse under yyyy-MM-dd HH:mm
     * and lose its seconds; the first pattern that parses wins.
     */
    public long getTimestamp(String time) {
        try {
            return _dtFormat2.parse(time).getTime();
        } catch (Exception e1) {
        }

        try {
            return _dtFormat1.parse(time).getTime();
        } catch (Exception e1) {
        }

        try {
            return _dtFormat3.parse(time).getTime();
        } catch (Exception e1) {
        }

        try {
            return _dtFormat4.parse(time).getTime();
        } catch (Exception e1) {
        }

        try {
            return _dtFormat5.parse(time).getTime();
        } catch (Exception e1) {
        }

        try {
            return _dtFormat6.parse(time).getTime();
        } catch (Exception e1) {
        }

        try {
            return _dtFormat7.parse(time).getTime();
        } catch (Exception e1) {
        }

        LogDog.e(TAG, "Parse time string error:" + time);
        // Unparseable input returns 0, the epoch, rather than throwing.
        return 0;
    }
    
    /**
     * Cutoff for normal items: now minus PREF_KEEP_DAYS days (default 1) plus the server offset,
     * minus one more day and the local raw offset. For example, a server offset of 8 h and local
     * raw 0 gives now - 86,400,000 + 28,800,000 - 86,400,000 = now - 144,000,000.
     */
    public long timeStampLimit() {
        long timeStampLimit = System.currentTimeMillis()
                - getPref(Util.PREF_KEEP_DAYS, 1)
                * Util.MILLISECONDS_PER_DAY + _serverTimeZone
                - Util.MILLISECONDS_PER_DAY 
                - TimeZone.getDefault().getRawOffset();
        return timeStampLimit;
    }
    
    /**
     * Same formula with PREF_KEEP_DAYS_BBS, default 2 days.
     */
    public long timeStampLimitBBS() {
        long timeStampLimit = System.currentTimeMillis()
                - getPref(Util.PREF_KEEP_DAYS_BBS, 2)
                * Util.MILLISECONDS_PER_DAY + _serverTimeZone
                - Util.MILLISECONDS_PER_DAY
                - TimeZone.getDefault().getRawOffset();
        return timeStampLimit;
    }

    /**
     * Same formula with PREF_KEEP_DAYS_BLOG, default 5 days.
     */
    public long timeStampLimitBlog() {
        long timeStampLimit = System.currentTimeMillis()
                - getPref(Util.PREF_KEEP_DAYS_BLOG, 5)
                * Util.MILLISECONDS_PER_DAY + _serverTimeZone
                - Util.MILLISECONDS_PER_DAY
                - TimeZone.getDefault().getRawOffset();
        return timeStampLimit;
    }
    
    /**
     * Each getter must match the type the key was stored with; SharedPreferences throws
     * ClassCastException on a mismatch.
     */
    public long getPref(String key, long defaultValue) {
        return _sp.getLong(key, defaultValue);
    }

    public String getPref(String key, String defaultValue) {
        return _sp.getString(key, defaultValue);
    }

    public int getPref(String key, int defaultValue) {
        return _sp.getInt(key, defaultValue);
    }

    public boolean getPref(String key, boolean defaultValue) {
        return _sp.getBoolean(key, defaultValue);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background.
     */
    public void setPref(String key, String value) {
        SharedPreferences.Editor editor = _sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setPref(String key, int value) {
        SharedPreferences.Editor editor = _sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setPref(String key, long value) {
        SharedPreferences.Editor editor = _sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void setPref(String key, boolean value) {
        SharedPreferences.Editor editor = _sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Cancels the previous toast so rapid messages replace each other instead of queuing.
     */
    public void showToast(String msg) {
        if (_toast != null) {
            _toast.cancel();
        }
        _toast = Toast.makeText(_context, msg, Toast.LENGTH_SHORT);
        _toast.show();
    }
    
    public void showToast(int msg) {
        showToast(_context.getString(msg));
    }
    
    /**
     * inJustDecodeBounds reads only the image header for its dimensions, allocating no pixels; any
     * exception yields (0, 0).
     */
    public Point getBitmapSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            FileInputStream fis = new FileInputStream(file);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();
        } catch (Exception e) {
            LogDog.e(TAG, e.getMessage());
            return new Point(0, 0);
        }

        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Images wider than the screen are scaled to screen width; those narrower than half are
     * doubled, and doubled again if still narrow. Height is then capped at four screen heights,
     * keeping the ratio. Integer division throughout: on a 1080x1920 screen, 200x300 becomes
     * 400x600, then 800x1200, and is returned as is.
     */
    public Point calcGlideSize(File file) {
        Display display = ((WindowManager) _context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        Point screen = new Point();
        display.getSize(screen);

        Point size = getBitmapSize(file);
        int width = size.x;
        int height = size.y;
        if (width > screen.x) {
            height = height * screen.x / width;
            width = screen.x;
        } else if (width < screen.x / 2) {
            height = height * 2;
            width = width * 2;
            if (width < screen.x / 2) {
                height = height * 2;
                width = width * 2;
            }
        }

        if (height > screen.y * 4) {
            width = width * 4 * screen.y / height;
            height = 4 * screen.y;
        }

        return new Point(width, height);
    }

    /**
     * Created once and reference counted by default, so each acquire needs a matching
     * releaseWakeLock; PARTIAL keeps the CPU running with the screen off.
     */
    public void acquireWakeLock() {
        if (_wakelock == null) {
            PowerManager manager = (PowerManager) _context
                    .getSystemService(Context.POWER_SERVICE);
            _wakelock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    TAG);
        }
        _wakelock.acquire();
    }

    public void releaseWakeLock() {
        if (_wakelock != null) {
            // One release for each acquire; the reference goes with the last hold.
            _wakelock.release();
            if (!_wakelock.isHeld())
                _wakelock = null;
        }
    }

    /**
     * True only when an active network exists and is connected.
     */
    public boolean hasNetwork() {
        ConnectivityManager cm = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null)
            return false;

        if (!info.isConnected()) {
            return false;
        }

        return true;
    }

    /**
     * Text is blocked only on mobile with PREF_MOBILE_TEXT off (default on). Background images
     * default to off on mobile and Wi-Fi, and on-demand images default to on. Any other code takes
     * the on-demand branch, and network types other than mobile or Wi-Fi pass every check.
     */
    public boolean networkOk(int what) {
        ConnectivityManager cm = (ConnectivityManager) _context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null)
            return false;

        if (!info.isConnected()) {
            return false;
        }

        if (what == CHECK_NET_TEXT) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    && !getPref(Util.PREF_MOBILE_TEXT, true)) {
                return false;
            }
        } else if (what == CHECK_NET_IMAGE) {
            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    && !getPref(Util.PREF_MOBILE_IMAGE, false)) {
                return false;
            }

            if (info.getType() == ConnectivityManager.TYPE_WIFI
                    && !getPref(Util.PREF_WIFI_IMAGE, false)) {
                return false;
            }
        } else {// what == CHECK_NET_IMAGE_ON_DEMAND
            if (info.getType() == ConnectivityManager.TYPE_MOBILE
                    && !getPref(Util.PREF_MOBILE_IMAGE_ON_DEMAND, true)) {
                return false;
            }

            if (info.getType() == ConnectivityManager.TYPE_WIFI
                    && !getPref(Util.PREF_WIFI_IMAGE_ON_DEMAND, true)) {
                return false;
            }
        }

        return true;
    }
 
    /**
     * Unboxes each element in iteration order; a null element throws NullPointerException.
     */
    public int[] list2IntArray(List<Integer> data) {
        int[] to = new int[data.size()];
        Iterator<Integer> iterator = data.iterator();
        for (int i = 0; iterator.hasNext(); ++i) {
            to[i] = iterator.next();
        }
        return to;
    }

    public boolean isDarkTheme() {
        return getPref(Util.PREF_THEME, Util.THEME_DEFAULT) == Util.THEME_DARK;
    }

    /**
     * Built once on first use, sharing the cookie store with the sync client so a login through
     * either is seen by both.
     */
    public AsyncHttpClient getAsyncHttpClient() {
        if (_asyncHttpClient == null) {
            _asyncHttpClient = new AsyncHttpClient();
            if (_cookieStore == null) {
                _cookieStore = new PersistentCookieStore(_context);
            }
            _asyncHttpClient.setCookieStore(_cookieStore);
            _asyncHttpClient.setUserAgent(HTTP_USER_AGENT);
            _asyncHttpClient.setEnableRedirects(true);
        }
        return _asyncHttpClient;
    }
    
    public SyncHttpClient getSyncHttpClient() {
        if (_syncHttpClient == null) {
            _syncHttpClient = new SyncHttpClient();
            if (_cookieStore == null) {
                _cookieStore = new PersistentCookieStore(_context);
            }
            _syncHttpClient.setCookieStore(_cookieStore);
            _syncHttpClient.setUserAgent(HTTP_USER_AGENT);
            _syncHttpClient.setEnableRedirects(true);
        }
        return _syncHttpClient;
    }

    /**
     * Creates the store if needed, so cookies can be cleared even before any client has been
     * built.
     */
    public void clearCookies() {
        if (_cookieStore == null) {
            _cookieStore = new PersistentCookieStore(_context);
        }
        _cookieStore.clear();
    }
    
    /**
     * Private; obtained only through instance(Context), which also loads the default preferences
     * file.
     */
    private Util(Context ctx) {
        _context = ctx;
        _sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * Kinds of transfer passed to networkOk.
     */
    public static final int CHECK_NET_TEXT  = 1;
    public static final int CHECK_NET_IMAGE = 2;
    public static final int CHECK_NET_IMAGE_ON_DEMAND = 3;
    
    /**
     * Sent as the User-Agent header by both HTTP clients.
     */
    public static final String HTTP_USER_AGENT =
        "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1";

    public static final String ABSHREF = "abs:href";
    public static final String HREF = "href";
}
