package shared.utils.range;

import java.lang.reflect.ParameterizedType;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumbericRanges<T extends Comparable<T>> extends Ranges<T> {

    /**
     * Проверяет строку со списком отдельных числовых значений и интервалов значений,
     * разделённых знаками ";" или ",". Пробелы игнорируются.
     *
     * @param s парсируемая строка
     * @return количество обработанных строковых элементов
     * @throws IllegalArgumentException элемент не является ни числом, ни интервалом чисел
     */
    private int parse(String s, List<T> values, List<OrderedPair<T>> ranges) throws IllegalArgumentException {
        int itemCount = 0;
        if (s == null || s.isEmpty()) return itemCount;
        // Whitespace is stripped and commas become semicolons, so " 1, 3-5;;7 " becomes "1;3-5;;7"
        // and yields the items "1", "3-5" and "7", giving a count of 3.
        String sf = s.replaceAll("\\s+", "").replace(',', ';');
        StringTokenizer st = new StringTokenizer(sf, ";");
        Matcher mtValue;
        Matcher mtRange;
        // Both patterns are anchored with \A and \z, so find() succeeds only when the whole item
        // matches. Only unsigned integers are accepted, and "-5", "5-" or "1.5" throw.
        Pattern ptValue = Pattern.compile("\\A\\d+\\z");
        Pattern ptRange = Pattern.compile("\\A\\d+-\\d+\\z");
        String item;
        // Получаем класс параметрического типа
        ParameterizedType paramType = (ParameterizedType) this.getClass().getGenericSuperclass();
        // On an instance that is no subclass the argument is the type variable T, not a class.
        Class paramClass = paramType.getActualTypeArguments()[0] instanceof Class c ? c : null;
        while (st.hasMoreElements()) {
            item = (String) st.nextElement();
            // Empty items between repeated separators are skipped and do not count.
            if (!item.isEmpty()) {
                mtValue = ptValue.matcher(item);
                if (mtValue.find()) itemCount++;
                else {
                    mtRange = ptRange.matcher(item);
                    // Bounds are not compared here, so "5-3" counts as a valid item.
                    if (mtRange.find()) itemCount++;
                    else throw new IllegalArgumentException(
                                String.format("Недопустимый элемент диапазона числовых значений (%s) в строке %s.", item, s));
                }
            }
        }
        return itemCount;
    }
}
