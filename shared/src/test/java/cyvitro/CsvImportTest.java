/*
 * Tests CsvImport, which reads a CSV file one record at a time, and CsvExport, which writes one.
 * readAll shows the call order the reader expects: open, then first, then next until it returns
 * false, then close. The cases cover quoted fields holding separators, quotes and line breaks in a
 * chosen encoding; going back to the first record of a file longer than the reader's buffer; a
 * trailing separator and the eof state; an unclosed quote; and a round trip through the exporter
 * with a tab separator.
 */
package cyvitro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solvozo.InvalidDataException;

class CsvImportTest {

    @TempDir
    Path dir;

    private static List<List<String>> readAll(CsvImport csv, Path file) throws Exception {
        List<List<String>> records = new ArrayList<>();
        csv.open(file.toString());
        for (boolean has = csv.first(); has; has = csv.next()) {
            // List.copyOf keeps a snapshot of each record's fields as they are at this step.
            records.add(List.copyOf(csv.getFields()));
        }
        csv.close();
        return records;
    }

    @Test
    void readsQuotedFieldsWithTheChosenSeparatorAndEncoding() throws Exception {
        Path file = dir.resolve("in.csv");
        // Separator ; in cp1251: the second field holds ;, the third holds doubled quotes, the
        // second record has a CRLF inside quotes, and the last record has no closing CRLF.
        Files.writeString(file, "а;\"б;в\";\"г \"\"д\"\"\"\r\n\"строка1\r\nстрока2\";е\r\nпоследняя",
                Charset.forName("cp1251"));

        List<List<String>> records = readAll(new CsvImport(';', "cp1251"), file);

        assertEquals(List.of(
                List.of("а", "б;в", "г \"д\""),
                List.of("строка1\r\nстрока2", "е"),
                List.of("последняя")), records);
    }

    @Test
    void readsAFileLongerThanItsBufferAgainFromTheTop() throws Exception {
        Path file = dir.resolve("long.csv");
        StringBuilder text = new StringBuilder();
        // Each record is about 21 bytes in UTF-8, because a Cyrillic letter takes two bytes, so
        // 300 records make roughly 6 KB.
        for (int i = 0; i < 300; i++) {
            text.append("запись ").append(i).append(",ё\r\n");
        }
        Files.writeString(file, text, UTF_8);
        CsvImport csv = new CsvImport("UTF-8");

        List<List<String>> records = readAll(csv, file);

        assertEquals(300, records.size());
        assertEquals(List.of("запись 299", "ё"), records.get(299));
        csv.open(file.toString());
        csv.first();
        csv.next();
        // first after next returns to record 0, and eof is false again.
        assertTrue(csv.first());
        assertEquals(List.of("запись 0", "ё"), csv.getFields());
        assertFalse(csv.eof());
    }

    @Test
    void aRecordEndingWithTheSeparatorKeepsItsEmptyFieldAndEofWaitsForTheQueuedRecords() throws Exception {
        Path file = dir.resolve("short.csv");
        // a,b, ends with a separator, so a third, empty field is expected.
        Files.writeString(file, "a,b,\r\nc\r\n", UTF_8);
        CsvImport csv = new CsvImport();
        csv.open(file.toString());

        assertTrue(csv.first());
        assertEquals(List.of("a", "b", ""), csv.getFields());
        // eof stays false while record c is still queued, and becomes true once next has returned
        // it.
        assertFalse(csv.eof());
        assertTrue(csv.next());
        assertTrue(csv.eof());
    }

    @Test
    void anUnclosedQuoteAtTheEndIsInvalidData() throws Exception {
        Path file = dir.resolve("bad.csv");
        // The second record opens a quote that never closes; the first record still reads, and
        // next throws.
        Files.writeString(file, "a,b\r\n\"c,d", UTF_8);
        CsvImport csv = new CsvImport();
        csv.open(file.toString());

        assertTrue(csv.first());
        assertThrows(InvalidDataException.class, csv::next);
    }

    @Test
    void exportQuotesOnlyFieldsWithSpecialCharactersWhateverTheSeparator() throws Exception {
        Path file = dir.resolve("out.csv");
        // The file is read only after try-with-resources has closed the exporter.
        try (CsvExport csv = new CsvExport('\t', "UTF-8")) {
            csv.open(file.toString());
            csv.addRecord(new String[] {"a\tb", "кавычка \"x\"", "просто"});
            csv.addRecord(new String[] {"", "две\r\nстроки"});
        }

        // Only fields holding the separator, a quote or CRLF are quoted, with quotes doubled. The
        // empty first field of record 2 stays bare, and no CRLF follows the last record.
        assertEquals("\"a\tb\"\t\"кавычка \"\"x\"\"\"\tпросто\r\n\t\"две\r\nстроки\"", Files.readString(file, UTF_8));
        assertEquals(List.of(List.of("a\tb", "кавычка \"x\"", "просто"), List.of("", "две\r\nстроки")),
                readAll(new CsvImport('\t', "UTF-8"), file));
    }
}
