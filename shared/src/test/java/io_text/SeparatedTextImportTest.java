/*
 * Checks that SeparatedTextImport splits a UTF-8 file on tabs into lists of fields, reports eof
 * after the last line, and can read again from the top with first().
 */
package io_text;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SeparatedTextImportTest
{
    @TempDir
    Path dir;

    @Test
    void readsRowsWithEmptyFieldsAndStartsAgainFromTheTop() throws Exception
    {
        Path file = dir.resolve("in.txt");
        // Empty fields are kept in every position: a double tab gives an empty middle field, a
        // leading tab an empty first field, and a trailing tab an empty last field, even when the
        // file has no final newline.
        Files.writeString(file, "а\t\tб\n\tв\nг\t", UTF_8);
        SeparatedTextImport text = new SeparatedTextImport("UTF-8");
        text.open(file.toString());

        assertTrue(text.first());
        assertEquals(List.of("а", "", "б"), text.getFields());
        assertTrue(text.next());
        assertEquals(List.of("", "в"), text.getFields());
        assertTrue(text.next());
        assertEquals(List.of("г", ""), text.getFields());
        assertTrue(text.eof());
        assertFalse(text.next());
        assertTrue(text.first());
        assertEquals(List.of("а", "", "б"), text.getFields());
        text.close();
    }
}
