package mellania.cookie.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import mellania.cookie.cache.SetCookieCache;

/**
 * Keeps cookies in their own preferences file, each under its cache key and written in the
 * Set-Cookie form, which parses back against the address of its domain and path.
 */
public class SharedPrefsCookiePersistor {
    private SharedPreferences _sp;

    public SharedPrefsCookiePersistor(Context context) {
        _sp = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (Map.Entry<String, ?> entry : _sp.getAll().entrySet()) {
            String key = entry.getKey();
            // Everything before the last '|' of the key is the address the cookie is parsed
            // against.
            HttpUrl url = HttpUrl.parse(key.substring(0, key.lastIndexOf('|')));
            // Entries whose address or value does not parse are skipped, not removed. The cast
            // holds because save writes only strings.
            Cookie cookie = url == null ? null : Cookie.parse(url, (String) entry.getValue());
            if (cookie != null)
                cookies.add(cookie);
        }
        return cookies;
    }

    public void save(Cookie cookie) {
        // apply() writes in the background; the cache already holds the cookie.
        _sp.edit().putString(SetCookieCache.key(cookie), cookie.toString()).apply();
    }

    public void remove(Cookie cookie) {
        // The key is rebuilt from the cookie, so removal finds the entry that save wrote.
        _sp.edit().remove(SetCookieCache.key(cookie)).apply();
    }
}
