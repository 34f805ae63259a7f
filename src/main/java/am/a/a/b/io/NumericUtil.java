/*
 * Reports whether a string holds only ASCII digits; an empty string counts as numeric.
 */
package am.a.a.b.io;

/**
 *检测是否全为数字
 */
public final class NumericUtil {
    private static boolean isNumeric(String str) {
        int size = str.length();
        // Scans from the last character backwards; for "12a" size becomes 2, 'a' fails the digit
        // test and false results, while "" goes below zero at once and returns true.
        do if (--size < 0) {
            return true;
        } while (str.charAt(size) >= '0' && str.charAt(size) <= '9');
        return false;
    }
}
