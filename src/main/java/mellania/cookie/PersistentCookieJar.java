package mellania.cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import mellania.cookie.cache.SetCookieCache;
import mellania.cookie.persistence.SharedPrefsCookiePersistor;

/**
 * Cookie jar of the OkHttp client: every cookie is kept in the cache, and the persistent ones are
 * also written through the persistor, which fills the cache again on the next start.
 */
public class PersistentCookieJar implements CookieJar {
    private SetCookieCache _cache;
    private SharedPrefsCookiePersistor _persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        _cache = cache;
        _persistor = persistor;
        // The cache is filled from storage once, at construction.
        _cache.addAll(_persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        _cache.addAll(cookies);
        for (Cookie cookie : cookies) {
            // Session cookies stay only in the cache and are gone on the next start.
            if (cookie.persistent())
                _persistor.save(cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> valid = new ArrayList<Cookie>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = _cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            // Expired cookies leave the cache and the store.
            if (cookie.expiresAt() < now) {
                it.remove();
                _persistor.remove(cookie);
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        return valid;
    }
}
