/*
 * Holds one cached HTTP response: URL, status code, body content, a type tag and a header map,
 * plus an expiry time derived from those headers. Expiry comes from the cache-control max-age
 * value when present, otherwise from the expires header parsed by HttpUtils, otherwise -1.
 * computeExpiryTime stores its result and marks it computed so later calls reuse it, while
 * computeExpiry recalculates each time without storing. isExpired reads only the stored
 * expiryTime, so it needs computeExpiryTime or setExpiryTime to run first.
 */
package am.imsdk.cache2;

import am.imsdk.http.cache.HttpUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 缓存数据对象
 */
public final class CacheEntry {

    private String url;
    private int statusCode;
    private String content;
    private Map headers;
    private boolean cacheable;
    private boolean expiryComputed;
    private long expiryTime;
    /**
     * Starts at -1 until setType assigns a value.
     */
    private int type = -1;

    public CacheEntry(String url) {
        this.url = url;
        this.statusCode = 0;
        this.cacheable = false;
        this.expiryComputed = false;
        this.headers = new HashMap();
    }

    public CacheEntry() {
        this.headers = new HashMap();
    }

    private String getUrl() {
        return this.url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public final String getContent() {
        return this.content;
    }

    public final void setContent(String content) {
        this.content = content;
    }

    public final int getType() {
        return this.type;
    }

    public final void setType(int type) {
        this.type = type;
    }

    private Map getHeaders() {
        return this.headers;
    }

    private void setHeaders(Map headers) {
        this.headers = headers;
    }

    private int getStatusCode() {
        return this.statusCode;
    }

    private void setStatusCode(int statusCode) {
        if (statusCode < 0) {
            // Negative status codes are rejected; zero is allowed and is the value the URL
            // constructor sets.
            throw new IllegalArgumentException("The type of HttpResponse cannot be smaller than 0.");
        }
        this.statusCode = statusCode;
    }

    private void setExpiryTime(long expiryTime) {
        // Setting an expiry directly also marks it computed, so computeExpiryTime will return this
        // value without reading headers.
        this.expiryComputed = true;
        this.expiryTime = expiryTime;
    }

    private long computeExpiryTime() {
        if (this.expiryComputed) {
            return this.expiryTime;
        }
        this.expiryComputed = true;
        long maxAge = this.parseMaxAge();
        if (maxAge != -1L) {
            // With max-age=60 the expiry becomes the current time plus 60000 milliseconds.
            return this.expiryTime = System.currentTimeMillis() + maxAge * 1000L;
        }
        String expires = this.getExpiresHeader();
        if (!isEmpty(expires)) {
            return this.expiryTime = HttpUtils.parseDate(this.getExpiresHeader());
        }
        return this.expiryTime = -1L;
    }

    private boolean isExpired() {
        // Before any expiry is computed the field is 0, and with no usable header it is -1, so
        // both cases report expired.
        return System.currentTimeMillis() > this.expiryTime;
    }

    private boolean isCacheable() {
        return this.cacheable;
    }

    private CacheEntry setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
        return this;
    }

    private String getExpiresHeader() {
        try {
            // The key is the lowercase "expires", so with a HashMap a header stored under another
            // case is not found.
            return this.headers == null ? null : (String) this.headers.get("expires");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    private long parseMaxAge() {

        try {
            String cacheControl = (String) this.headers.get("cache-control");
            if (isEmpty(cacheControl)) {
                return -1L;
            }
            int index = cacheControl.indexOf("max-age=");
            if (index == -1) {
                return -1L;
            }
            // For "max-age=60, public" the index moves past "max-age=", the comma ends the value
            // and "60" is parsed; with no comma the rest of the string is taken.
            index += "max-age=".length();
            int endIndex = cacheControl.indexOf(",", index);
            String maxAge;
            if (endIndex != -1) {
                maxAge = cacheControl.substring(index, endIndex);
            } else {
                maxAge = cacheControl.substring(index);
            }
            // A non-numeric value such as one with a leading space makes parseLong throw, which
            // the catch turns into -1, the same as a missing max-age.
            return Long.parseLong(maxAge);
        } catch (Exception e) {
            e.printStackTrace();
            return -1L;
        }

    }

    private long computeExpiry() {
        long maxAge = this.parseMaxAge();
        if (maxAge != -1L) {
            return System.currentTimeMillis() + maxAge * 1000L;
        } else {
            String expires = this.getExpiresHeader();
            return !isEmpty(expires) ? HttpUtils.parseDate(this.getExpiresHeader()) : -1L;
        }
    }

    public final void putHeader(String key, String value) {
        // Headers are silently dropped when the map has been set to null.
        if (this.headers != null) {
            this.headers.put(key, value);
        }

    }

    private Object getHeader(String key) {
        return this.headers == null ? null : this.headers.get(key);
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
