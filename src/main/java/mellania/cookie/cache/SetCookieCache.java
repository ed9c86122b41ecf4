package mellania.cookie.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import okhttp3.Cookie;

/**
 * In-memory cookies, one per name, domain and path: a newer cookie replaces the older one.
 */
public class SetCookieCache {
    private LinkedHashMap<String, Cookie> _cookies = new LinkedHashMap<String, Cookie>();

    public static String key(Cookie cookie) {
        return (cookie.secure() ? "https" : "http") + "://" + cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    public void addAll(Collection<Cookie> cookies) {
        // A cookie with an existing key replaces the value. LinkedHashMap keeps that key's first
        // insertion position.
        for (Cookie cookie : cookies)
            _cookies.put(key(cookie), cookie);
    }

    public Iterator<Cookie> iterator() {
        return _cookies.values().iterator();
    }
}
