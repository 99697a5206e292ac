package cyvitro;

import solvozo.InvalidDataException;

import zenrotra.ISeparatedTextFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

/** Предназначен для чтения записей CSV-файла */
public class CsvImport implements ISeparatedTextFile {

    /** Имя открытого "сепарированного" файла */
    private String fileName;
    /** Разделитель полей */
    private final char chSeparator;
    /** Преобразователь байтового представления в символьное */
    private CharsetDecoder decoder;
    /** Канал файла для чтения байтового массива */
    private SeekableByteChannel inpChannel;
    /** Байтовый буфер для чтения данных из файла */
    private ByteBuffer byteBuff;
    /** Максимальный размер байтового буфера */
    private final int maxBuffSize = 1024;
    /** Буфер для сборки строк и полей CSV-файла */
    private CsvRowBuffer csvBuffer;
    /** Текущий список значений полей записи */
    private ArrayList<String> fields;

    /** Конструктор с умолчательным набором параметров */
    public CsvImport() throws IllegalArgumentException, UnsupportedEncodingException {
        this(',', null);
    }

    /** Конструктор с заданием разделителя полей
     * @param chSeparator - разделитель полей
     */
    public CsvImport(char chSeparator) throws IllegalArgumentException, UnsupportedEncodingException {
        this(chSeparator, null);
    }

    /** Конструктор с заданием кодировки файла
     *  Разделитель полей устанавливается как умолчательный - ','
     * @param encoding - кодировка CSV-файла
     */
    public CsvImport(String encoding) throws IllegalArgumentException, UnsupportedEncodingException {
        this(',', encoding);
    }

    /** Основной конструктор класса
     * @param chSeparator - разделитель полей
     * @param encoding - кодировка
     */
    public CsvImport(char chSeparator, String encoding)
            throws IllegalArgumentException, UnsupportedEncodingException {

        // This is the same separator rule as in CsvExport; the quote and CRLF drive row and field
        // splitting.
        if ("\r\n\"\000".indexOf(chSeparator) >= 0) // Недопустимый разделитель
            throw new IllegalArgumentException(" Недопустимый разделитель полей CSV-файла");
        this.chSeparator = chSeparator;

        Charset charset;
        if (encoding == null) {
            // A null encoding means the platform default charset.
            charset = Charset.defaultCharset(); // Берется кодировка по умолчанию для системы
        }
        else {
            if (Charset.isSupported(encoding)) {
                charset = Charset.forName(encoding);
            }
            else {
                // Недопустимая кодировка файла
                throw new UnsupportedEncodingException(" Недопустимая кодировка CSV-файла");
            }
        }
        // newDecoder() reports malformed input, so bad bytes make decode() throw
        // CharacterCodingException out of next().
        decoder = charset.newDecoder();
        decoder.reset();
    }

    @Override
    public void open(String fullFileName) throws IllegalArgumentException, FileNotFoundException, IOException {
        this.close();
        Path filePath = null;
        try {
            filePath = Paths.get(fullFileName);
        }
        catch (InvalidPathException e) {
            throw new IllegalArgumentException(" Недопустимое имя файла:\n"+ fullFileName);
        }

        // notExists() is false when existence cannot be determined. Such a path goes on to
        // FileChannel.open, which throws there.
        if (Files.notExists(filePath) || Files.isDirectory(filePath)) {
            // Выбрасываем исключение, если указанный файл не существует или является папкой
            throw new FileNotFoundException(" Файл "+ fullFileName +" не найден.");
        }
        this.fileName = fullFileName;
        inpChannel = FileChannel.open(filePath, StandardOpenOption.READ);

        // Создаем байтовый буфер размером до 1Кб, чтобы прочитать в него содержимое всего файла
        // или его часть
        long channelSize = inpChannel.size();
        // The buffer is sized to the file when the file is under 1024 bytes, and is 1024 bytes
        // otherwise. For example, a 300-byte file gets a 300-byte buffer.
        if (channelSize < maxBuffSize) {
            // Если размер файла меньше 1Кб, то буфер выделяем по размеру файла
            if (channelSize > 0) {
                byteBuff = ByteBuffer.allocate((int)channelSize);
            }
            else {
                // An empty file still gets a non-zero buffer.
                byteBuff = ByteBuffer.allocate(4);
            }
        }
        else {
            // Выделяем байтовый буфер размером 1Кб (1024 байта)
            byteBuff = ByteBuffer.allocate(maxBuffSize);
        }
        // The byte buffer's capacity is only the starting capacity of the row builder.
        csvBuffer = new CsvRowBuffer(byteBuff.capacity(), chSeparator); // Буфер для сборки строк CSV-файла
        // There is no current record until first() or next() returns true.
        fields = null;
    }

    @Override
    public void close() throws IOException {
        if (inpChannel != null) {
            if (inpChannel.isOpen())
                inpChannel.close();
            inpChannel = null;
        }
        byteBuff = null;
        csvBuffer = null;
        fields = null;
        // After close the name is "", not null.
        fileName = "";
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    /** Читает первую запись "сепарированного" файла. */
    public boolean first() throws InvalidDataException, IOException {
        // Rows split from earlier reads must be dropped, or next() would return them before the
        // data from position 0.
        inpChannel.position(0); // Возвращаем указатель канала к началу файла
        byteBuff.clear();
        decoder.reset();
        csvBuffer.clear(); // Сбрасываем ранее собранные строки
        return next(); // Читаем первую запись файла
    }

    @Override
    /** Читает следующую запись "сепарированного" файла. */
    public boolean next() throws InvalidDataException, IOException  {
        // Rows already split from earlier chunks are returned before anything more is read.
        if (csvBuffer.hasRow()) {
            fields = csvBuffer.extractRow();
            return true;
        }
        else {
            do {
                // Иначе добавляем текст к csvBuffer
                int readted = inpChannel.read(byteBuff);
                // read() returns -1 at end of file and 0 when the buffer has no room. Both cases
                // are treated here as no more data.
                if (readted <= 0) {
                    // Отказ чтения даных из файла
                    if (csvBuffer.isEmpty()) {
                        return false; // В буфере не осталось ничего
                    }
                    else if (csvBuffer.flush()) {
                        // Все данные из файла считаны, но буфер не пуст - возвращаем остаток
                        if (csvBuffer.hasRow()) {
                            fields = csvBuffer.extractRow();
                            return true;
                        }
                        else {
                            return false;
                        }
                    }
                    else {
                        // Некорректный хвост файла
                        throw new InvalidDataException(csvBuffer.toString(),
                                "Ошибка в файле " + fileName);
                    }
                }
                // Переключаем буфер исходных байтов "сепарированного" файла на чтение
                byteBuff.flip();
                // Only the bytes read so far are decoded because flip() set the limit. A character
                // cut at the end of the chunk stays in the buffer and is decoded with the next one.
                try {
                    // Декодируем из байтового представления "сепарированного" текста в символьное
                    CharBuffer charBuff = CharBuffer.allocate(byteBuff.remaining());
                    CoderResult result = decoder.decode(byteBuff, charBuff, false);
                    if (result.isError())
                        result.throwException();
                    String substr = charBuff.flip().toString();
                    // Добавляем декодированный текст в буфер сборки строк
                    csvBuffer.append(substr);
                }
                finally {
                    // Недекодированный остаток - в начало байтового буфера
                    byteBuff.compact();
                }
            } while (!csvBuffer.hasRow()); // Проверяем, есть ли запись
            fields = csvBuffer.extractRow();
            return true;
        }
    }

    @Override
    /** Возвращает признак конца "сепарированного" файла */
    public boolean eof() {
        try {
            // It is not end of file while unread bytes remain. At the end, neither the unsplit
            // tail nor rows still waiting in the row list may be left.
            if (inpChannel.position() < inpChannel.size()) {
                // Текущая позиция указателя канала не достигла конца файла
                return false;
            }
            else {
                return csvBuffer.isEmpty() && !csvBuffer.hasRow();
            }
        }
        catch (IOException e) {
            // A channel error counts as end of file.
            return true;
        }
    }

    @Override
    public List<String> getFields() {
        // This is the list object CsvRowBuffer reuses. It is cleared and refilled by the next
        // read, so copy it to keep values. It is null before the first read and after close.
        return fields;
    }
}
