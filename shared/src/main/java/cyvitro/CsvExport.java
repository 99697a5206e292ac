package cyvitro;

import zenrotra.IIOext;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * Writes CSV records field by field. A field is quoted only when it contains a quote, CR, LF, NUL
 * or the separator, and any quotes inside it are doubled.
 */
public class CsvExport implements IIOext {

    private String fileName;
    private final char CH_SEPARATE;
    private String encoding;
    private Pattern specialSymbol;
    private boolean hasEndRecord;
    private PrintStream outStream;

    /** Конструктор с умолчательным набором параметров */
    public CsvExport() throws IllegalArgumentException, UnsupportedEncodingException {
        this(',', null);
    }

    /** Конструктор с заданием разделителя полей
     * @param chSeparator - разделитель полей
     */
    public CsvExport(char chSeparator) throws IllegalArgumentException, UnsupportedEncodingException {
        this(chSeparator, null);
    }

    /** Конструктор с заданием кодировки файла
     *  Разделитель полей устанавливается как умолчательный - ','
     * @param encoding - кодировка CSV-файла
     */
    public CsvExport(String encoding) throws IllegalArgumentException, UnsupportedEncodingException {
        this(',', encoding);
    }

    /** Основной конструктор класса
     * @param chSeparator - разделитель полей
     * @param encoding - кодировка
     */
    public CsvExport(char chSeparator, String encoding)
            throws IllegalArgumentException, UnsupportedEncodingException {

        if (encoding != null) {
            if (!Charset.isSupported(encoding)) // Недопустимая кодировка файла
                throw new UnsupportedEncodingException(" Недопустимая кодировка CSV-файла");
        }
        this.encoding = encoding;

        // CR, LF, quote and NUL already have a meaning in the quoting rules, so a separator among
        // them would make fields ambiguous.
        if ("\r\n\"\000".indexOf(chSeparator) >= 0) // Недопустимый разделитель
            throw new IllegalArgumentException(" Недопустимый разделитель полей CSV-файла");
        this.CH_SEPARATE = chSeparator;
        // Задаем шаблон для контроля допустимости строки поля
        StringBuilder sbSpecSymb = new StringBuilder(".*[\"\\r\\n\\x00\\x{");
        sbSpecSymb.append(Integer.toHexString(chSeparator));
        sbSpecSymb.append("}]");
        // The leading ".*" lets lookingAt() find a special character anywhere in the value, not
        // only at its start.
        this.specialSymbol = Pattern.compile(sbSpecSymb.toString());
        // A true value means the next field starts a record, so no separator is written before it.
        this.hasEndRecord = true;
    }

    @Override
    public void open(String fullFileName) throws IllegalArgumentException, IOException {
        // Closing first releases any file this instance opened earlier.
        close();
        File f = new File(fullFileName);
        if (f.isDirectory()) {
            // Указанное имя совпадает с именем папки
            throw new IllegalArgumentException(" Недопустимое имя файла "+ fullFileName +
                    ".\nУказанное имя совпадает с именем папки.");
        }
        this.fileName = fullFileName;
        FileOutputStream fStream = new FileOutputStream(f);
        BufferedOutputStream bufStream = new BufferedOutputStream(fStream, 4096);
        if (this.encoding != null) {
            this.outStream = new PrintStream(bufStream, true, this.encoding);
        }
        else {
            this.outStream = new PrintStream(bufStream, true);
        }
        // A new file starts with no open record.
        this.hasEndRecord = true;
    }

    @Override
    public void close() throws IOException {
        if (this.outStream != null) {
            this.outStream.close();
        }
        this.fileName = "";
        this.hasEndRecord = true;
    }

    @Override
    public String getFileName() {
        return this.fileName;
    }

    /** Добавление окончания новой записи в CSV-файл */
    public void addRecord() {
        // CRLF is written only if a field was written since the last record end. Repeated calls
        // therefore add no empty lines.
        if (!this.hasEndRecord) {
            this.outStream.print("\r\n");
            this.hasEndRecord = true;
        }
    }

    /** Добавление значения нового поля в CSV-файл
     * @param value - экспортируемое значение поля
     */
    public void addField(String value) {
        // The separator goes before every field except the first one of a record.
        if (!this.hasEndRecord) {
            this.outStream.print(CH_SEPARATE);
        }
        // Both null and "" give an empty field, so only the separator is written.
        if (value != null) {
            // Выводим строку поля в CSV- файл
            if (!value.isEmpty()) {
                if (specialSymbol.matcher(value).lookingAt()) {
                    // Строка поля содержит специальные символы
                    String sCorrValue = value.replaceAll("\"", "\"\""); // Дублируем двойные кавычки
                    // For example, a"b,c is written as "a""b,c".
                    this.outStream.printf("\"%s\"", sCorrValue);
                }
                else {
                    // Строка поля НЕ содержит специальные символы - выводим "как есть"
                    this.outStream.print(value);
                }
            }
        }
        // Even an empty field opens the record, so the next field gets a separator and addRecord()
        // writes CRLF.
        this.hasEndRecord = false;
    }

    /** Добавление новой записи в CSV-файл со всеми полями
     * @param values - массив строк для экспортируемых значений полей
     */
    public synchronized void addRecord(String[] values) {
        // This ends the previous record, not the new one. The last record of a file gets its CRLF
        // only if addRecord() is called again before close.
        this.addRecord();
        // Добавляем все поля
        for (String val : values)
            this.addField(val);
    }
}
