/*
 * Pins edge cases of StringUtils and RomanArabic: character counts with start and end bounds, a
 * repeated-character string that is null for a negative count, and Roman numerals only from 1 to
 * 3999.
 */
package string_utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void countsCharsInTheGivenRange() {
        // The quotes sit at indices 1, 3 and 5: starting from 2 counts 3 and 5, the range 2 to 4
        // counts only 3, and an end of 100 past the length still counts just 5.
        assertEquals(3, StringUtils.getCharCount("a\"b\"c\"", '"'));
        assertEquals(2, StringUtils.getCharCount("a\"b\"c\"", '"', 2));
        assertEquals(1, StringUtils.getCharCount("a\"b\"c\"", '"', 2, 4));
        assertEquals(1, StringUtils.getCharCount("a\"b\"c\"", '"', 4, 100));
    }

    @Test
    void stringOfCharIsNullForANegativeCount() {
        assertEquals("---", StringUtils.stringOfChar('-', 3));
        assertEquals("", StringUtils.stringOfChar('-', 0));
        assertNull(StringUtils.stringOfChar('-', -1));
    }

    @Test
    void romanNumeralsExistFrom1To3999() {
        assertEquals("I", RomanArabic.intToRoman(1));
        assertEquals("IV", RomanArabic.intToRoman(4));
        assertEquals("XLIX", RomanArabic.intToRoman(49));
        assertEquals("MCMXCIX", RomanArabic.intToRoman(1999));
        assertEquals("MMMCMXCIX", RomanArabic.intToRoman(3999));
        assertNull(RomanArabic.intToRoman(0));
        assertNull(RomanArabic.intToRoman(4000));
    }
}
