package string_utils;

public class RomanArabic {

    private static final int[] ARABIC = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] ROMAN = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /**
     * Римская запись числа прописными буквами: 4 даёт "IV", 1999 даёт "MCMXCIX".
     * Числа вне 1..3999 римской записи не имеют, для них возвращается null.
     */
    public static String intToRoman(int value) {
        if (value < 1 || value > 3999) return null;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ARABIC.length; i++) {
            while (value >= ARABIC[i]) {
                sb.append(ROMAN[i]);
                value -= ARABIC[i];
            }
        }
        return sb.toString();
    }

}
