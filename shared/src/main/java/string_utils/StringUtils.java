/*
 * Counts how often one char occurs in a char sequence, either in the whole sequence or from a
 * start index, and builds a string made of one char repeated.
 */
package string_utils;

import java.util.Arrays;

public class StringUtils {

    public static int getCharCount(CharSequence cs, char chFind) {
        int count = 0;
        for (int i = 0; i < cs.length(); i++) {
            if (cs.charAt(i) == chFind) count++;
        }
        return count;
    }

    public static int getCharCount(CharSequence cs, char chFind, int fromIndex) {
        int count = 0;
        // A negative fromIndex makes charAt throw, while a fromIndex at or past the end gives 0.
        for (int i = fromIndex; i < cs.length(); i++) {
            if (cs.charAt(i) == chFind) count++;
        }
        return count;
    }

    public static int getCharCount(CharSequence cs, char chFind, int fromIndex, int toIndex) {
        int count = 0;
        // Only the upper bound is clamped: for "abca", 'a', 1, 10, toIndex becomes 4 and only
        // index 3 matches, giving 1.
        if (toIndex > cs.length()) toIndex = cs.length();
        for (int i = fromIndex; i < toIndex; i++) {
            if (cs.charAt(i) == chFind) count++;
        }
        return count;
    }

    public static String stringOfChar(char ch, int count) {
        if (count > 0) {
            char[] charArray = new char[count];
            Arrays.fill(charArray, ch);
            return new String(charArray);
        } else if (count == 0) {
            return "";
        }
        // A negative count yields null rather than an empty string.
        return null;
    }

}
