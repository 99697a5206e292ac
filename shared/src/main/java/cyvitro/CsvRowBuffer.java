package cyvitro;

import java.util.ArrayList;
import java.util.LinkedList;

import string_utils.StringUtils;

/** Буфер для автоматической сборки строк CSV-файла
 *  и формирования списка строк, соответствующих полями CSV-таблицы */
class CsvRowBuffer {
    /** Разделитель полей */
    private final String separator;
    /** Внутренний билдер строк CSV-файла */
    private StringBuilder strBuilder;
    /** Счетчик числа обнаруженных символов двойных кавычек */
    private int quoteCount;
    /** Список строк (записей) CSV-файла*/
    LinkedList<String> rows;
    /** Список полей текущей строки для последующей инициализации полей записи */
    ArrayList<String> fields;

    /** Конструктор с заданием начальной вместимости используемого буфера строк
     * @param capacity - начальная вместимость
     * @param chSeparator - разделитель полей CSV-файла
     */
    CsvRowBuffer(int capacity, char chSeparator) {
        // For 16 or less, the StringBuilder default capacity is used.
        if (capacity > 16)
            strBuilder = new StringBuilder(capacity);
        else
            strBuilder = new StringBuilder(); // Умолчательная вместимость
        this.separator = String.valueOf(chSeparator);
        this.quoteCount = 0;
        rows = new LinkedList<>();
        fields = new ArrayList<>();
    }

    /** Очистка данного буфера */
    void clear() {
        // quoteCount is reset as well, since it only counts quotes of the unfinished row.
        if (strBuilder.length() != 0) {
            strBuilder.delete(0, strBuilder.length());
        }
        quoteCount = 0;
        rows.clear();
        fields.clear();
    }

    /** Возврат признака пустоты внутреннего буфера */
    boolean isEmpty() {
        // Only the unfinished tail is checked; rows already split are not counted.
        if (strBuilder.length() == 0)
            return true;
        else
            return false;
    }

    /** Принудительная передача имеющихся данных в соответствующий список строк
     * @return - false, если хвостовая строка содержит некорректные данные */
    boolean flush() {
        // An even count means the tail is not inside a quoted field. The tail a,"b has one quote,
        // so flush fails and keeps it.
        if ((quoteCount & 0x01) == 0) { // Если число кавычек после последней строки четно,
            // то хвостовая строка корректна
            String s = strBuilder.toString();
            // A trailing CRLF is dropped so it does not become part of the last field.
            if (s.endsWith("\r\n")) {
                strBuilder.delete(strBuilder.length() - 2, strBuilder.length());
            }
            // An empty tail adds no row.
            if (strBuilder.length() > 0) {
                // Добавляем в LinkedList<String> список строк (записей) CSV-файла
                rows.add(strBuilder.toString());
                strBuilder.delete(0, strBuilder.length()); // Очищаем буфер
            }
            quoteCount = 0;
            return true;
        }
        else {
            return false;
        }
    }

    /** Добавление к буферу строки из CSV-файла
     *  @param substr - очередная считанная из файла строка
     */
    void append(String substr) {
        if (substr.isEmpty())
            return; // пустую строку в буфер не добавляем
        else {
            // A CRLF can be split between two chunks, with '\r' at the end of the builder and '\n'
            // at the start of substr. With an odd quote count the pair lies inside a quoted field
            // and stays as data.
            int fromIndex = 0;
            // Проверяем на случай разрыва потока строк посередине ключевой пары "\r\n"
            if (substr.charAt(0) == '\n' && strBuilder.length() > 0 &&
                strBuilder.charAt(strBuilder.length() - 1) == '\r' && (quoteCount & 0x01) == 0) {
                // Последний символ буфера '\r', а substr начинается с '\n' -
                // удаляем '\r' из builder и пропускаем '\n' в substr
                strBuilder.delete(strBuilder.length() - 1, strBuilder.length());
                // The '\n' at index 0 is skipped so the next row does not start with it.
                fromIndex++;
                // Добавляем в LinkedList<String> список строк (записей) CSV-файла
                rows.add(strBuilder.toString());
                strBuilder.delete(0, strBuilder.length()); // Очищаем буфер
                quoteCount = 0;
            }
            /* Разбиваем полученную строку из CSV-файла на строки по символам "\r\n" */
            int toIndex = substr.indexOf("\r\n", fromIndex);
            String s;
            // Each CRLF ends a row only when the quotes since the last row are even. Otherwise the
            // CRLF is put back as field data. For example, "a CRLF b",c CRLF gives one row:
            // "a\r\nb",c.
            while (toIndex >= 0) {
                s = substr.substring(fromIndex, toIndex); // s - подстрока к конечным символам "\r\n"
                strBuilder.append(s);
                // Проверяем, не прервана ли строка посередине парных кавычек
                quoteCount += StringUtils.getCharCount(s, '"');
                if ((quoteCount & 0x01) == 1) {
                    // Нечетное число кавычек, мы оборвали строку CSV-файла посередине пары кавычек -
                    // ее "разорванная" часть сохраняется в strBuilder
                    strBuilder.append("\r\n");
                }
                else {
                    // Четное число кавычек, строка CSV-файла корректна
                    if (s.endsWith("\r\n")) {
                        strBuilder.delete(strBuilder.length() - 2, strBuilder.length());
                    }
                    // Добавляем в LinkedList<String> список строк (записей) CSV-файла
                    rows.add(strBuilder.toString());
                    strBuilder.delete(0, strBuilder.length()); // Очищаем строку строитель
                    quoteCount = 0;
                }
                // This skips the two characters of CRLF.
                fromIndex = (toIndex + 2);
                toIndex = substr.indexOf("\r\n", fromIndex);
            }
            // The rest stays in the builder until a later chunk or flush() completes it. A lone
            // trailing '\r' is what the split-CRLF check above looks for.
            if (fromIndex < substr.length()) {
                // В substr остался "хвост" - добавляем его в strBuilder
                s = substr.substring(fromIndex);
                strBuilder.append(s);
                quoteCount += StringUtils.getCharCount(s, '"');
                if ((quoteCount & 0x01) == 0 && s.endsWith("\r\n")) {
                    // Число кавычек четно, а подстрока заканчивается парой "\r\n" =>
                    // удаляем из strBuilder пару "\r\n"
                    strBuilder.delete(strBuilder.length() - 2, strBuilder.length());
                    // Добавляем в LinkedList<String> список строк (записей) CSV-файла
                    rows.add(strBuilder.toString());
                    strBuilder.delete(0, strBuilder.length()); // Очищаем строку-строитель
                    quoteCount = 0;
                }
            }
        }
    }

    /** Возвращает признак наличия хотя бы одной добавленной записи */
    boolean hasRow() {
        return !rows.isEmpty();
    }

    /** Выборка строки из списка rows и нарезка на List<String> fields, соответствующий полям строки */
    ArrayList<String> extractRow() {
        // This returns null when no row is ready. Otherwise it returns the same fields list every
        // time, cleared on the next call.
        if (!rows.isEmpty()) {
            String sRow = rows.poll();
            fields.clear();
            // An empty row gives an empty list, not one empty field.
            if (!sRow.isEmpty()) {
                int fromIndex = 0;
                int toIndex = sRow.indexOf(separator, fromIndex);
                String s; // Внутренняя строка-buffer
                int fldQuoteCount; // Счетчик кавычек в текущем поле
                StringBuilder fldBuilder = new StringBuilder(sRow.length());
                fldQuoteCount = 0;

                /* Разбиваем строку CSV-файла на поля по символам сепаратора:
                 * если обнаруживается сепаратор, но число кавычек
                 * начального фрагмента поля окажется нечетным, то сепаратор не учитывается
                 */
                while (toIndex >= 0) {
                    s = sRow.substring(fromIndex, toIndex); // s - подстрока до сепаратора
                    fldBuilder.append(s);
                    // Проверяем, не прервано ли поле посередине парных кавычек
                    fldQuoteCount += StringUtils.getCharCount(s, '"');
                    // An odd count means this separator is inside quotes and is kept. With "a,b",c
                    // the piece "a keeps the comma, b" closes it, and the field becomes a,b.
                    if ((fldQuoteCount & 0x01) == 1) {
                        // Нечетное число кавычек, мы оборвали поле посередине пары кавычек -
                        // его "разорванная" часть сохраняется в buffer
                        fldBuilder.append(separator);
                    }
                    else {
                        // Четное число кавычек, поле корректно
                        if (s.endsWith(separator)) {
                            fldBuilder.delete(fldBuilder.length() - separator.length(), fldBuilder.length());
                        }
                        fields.add(FormatField(fldBuilder.toString())); // Добавляем очередной параметр
                        fldBuilder.delete(0, fldBuilder.length());
                        fldQuoteCount = 0;
                    }
                    // This skips the separator, which may be longer than one character only if the
                    // separator type changes.
                    fromIndex = (toIndex + separator.length());
                    toIndex = sRow.indexOf(separator, fromIndex);
                }
                // A row ending with a separator ends with an empty field, so a, gives ["a", ""]. A
                // tail with an odd quote count is not added.
                if (fromIndex < sRow.length()) {
                    // В sRow остался "хвост"
                    s = sRow.substring(fromIndex);
                    fldBuilder.append(s);
                    fldQuoteCount += StringUtils.getCharCount(s, '"');
                    if ((fldQuoteCount & 0x01) == 0) {
                        // Число кавычек четно - хвост добавляется как последнее поле
                        if (s.endsWith(separator)) {
                            fldBuilder.delete(fldBuilder.length() - separator.length(), fldBuilder.length());
                        }
                        fields.add(FormatField(fldBuilder.toString())); // Добавляем очередной параметр
                        fldBuilder.delete(0, fldBuilder.length());
                        fldQuoteCount = 0;
                    }
                }
                else if (fldQuoteCount == 0) {
                    // Строка заканчивается сепаратором - последнее поле пустое
                    fields.add("");
                }
            }
            return fields;
        }
        return null;
    }

    /** Возвращает содержимое данного StringBuilder в виде строки String */
    @Override
    public String toString() {
        // This returns the unsplit tail only, which CsvImport puts into its exception.
        return strBuilder.toString();
    }

    /**
     * Метод форматирует содержимое поля в зависимости от его кавычек
     *
     * @param fld - содержимое поля
     * @return String - отформатированное содержимое поля
     */
    private String FormatField(String fld) {
        String s;
        // The length check keeps a lone quote from being treated as both the opening and the
        // closing quote.
        if (fld.length() > 1 && fld.charAt(0) == '\"' && fld.endsWith("\"")) {
            // сформированное поле начинается и заканчивается двойными кавычками - "содержимое"
            s = fld.substring(1, fld.length() - 1);
            // Doubled quotes collapse to one, so "a""b" gives a"b. This also applies to unquoted
            // fields below.
            return s.replace("\"\"", "\"");
        }
        else {
            return fld.replace("\"\"", "\"");
        }
    }
}
