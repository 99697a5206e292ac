/*
 * Checks the FileUtils extension helpers and FileVisitorByExtension over a temp directory tree.
 * The visitor, run by Files.walkFileTree, collects files whose extension matches any of the given
 * ones, ignoring case and a leading dot. Built with no extensions, it collects every file.
 */
package zenrotra;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest
{
    @TempDir
    Path dir;

    @Test
    void extensionIsTakenAfterTheLastDotOfTheName()
    {
        String sep = File.separator;
        assertEquals(".docx", FileUtils.getFileExt("d" + sep + "отчёт.v1.docx"));
        // The dot in the folder d.x does not count, because only the file name is searched.
        assertEquals("", FileUtils.getFileExt("d.x" + sep + "файл"));
        // A leading dot on its own does not make an extension.
        assertEquals("", FileUtils.getFileExt(".profile"));
        assertEquals("", FileUtils.getFileExt(""));
    }

    @Test
    void changeFileExtReplacesOrAddsTheExtension()
    {
        assertEquals("d/b.csv", FileUtils.changeFileExt("d/b.txt", "csv"));
        // The new extension is accepted with or without its dot; an empty one removes the old
        // extension.
        assertEquals("d/b.csv", FileUtils.changeFileExt("d/b.txt", ".csv"));
        assertEquals("d/b", FileUtils.changeFileExt("d/b.txt", ""));
        assertEquals("b.csv", FileUtils.changeFileExt("b", "csv"));
        assertEquals("", FileUtils.changeFileExt("", "csv"));
    }

    @Test
    void visitorCollectsFilesByExtensionIgnoringCase() throws Exception
    {
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("a.DOC"), "");
        Files.writeString(dir.resolve("sub/b.docx"), "");
        Files.writeString(dir.resolve("sub/c.xls"), "");
        FileVisitorByExtension byExt = new FileVisitorByExtension("doc", ".DOCX");
        FileVisitorByExtension all = new FileVisitorByExtension();

        Files.walkFileTree(dir, byExt);
        Files.walkFileTree(dir, all);

        assertEquals(List.of(dir.resolve("a.DOC"), dir.resolve("sub/b.docx")),
            byExt.getFileList().stream().sorted().toList());
        assertEquals(3, all.getFileArray().length);
    }
}
