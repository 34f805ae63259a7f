/*
 * Holds two lowercase cache header names as private static strings.
 */
package am.imsdk.cache2;

/**
 * cache头的标识
 */
public final class HttpHeaders {
    private static String expiresHeader = "expires";
    private static String cacheControlHeader = "cache-control";
}
