/*
 * Tests Zip, which adds files to a zip archive at a given path. The first test opens the same path
 * twice with the cp866 charset for entry names and adds one file each time. It then reads the
 * names back with ZipFile, which shows that the second session appends to the archive instead of
 * replacing it, and that the names are stored in cp866. The second test checks which sources add
 * and addContents refuse, and that the archive stays empty when they do.
 */
package zip_utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipTest {

	@TempDir
	Path dir;

	/**
	 * Entry names are decoded with the given charset and then sorted, so the comparison does not
	 * depend on the order of entries in the archive.
	 */
	private static List<String> names(Path zip, Charset charset) throws IOException {
		try (ZipFile zipFile = new ZipFile(zip.toFile(), charset)) {
			return zipFile.stream().map(ZipEntry::getName).sorted().toList();
		}
	}

	@Test
	void addsToAnExistingArchiveWithTheEntryNameEncoding() throws Exception {
		Charset cp866 = Charset.forName("cp866");
		Files.writeString(dir.resolve("a.txt"), "a");
		Files.writeString(dir.resolve("документ.txt"), "б");
		// The new subfolder is not created beforehand, so the first Zip has to make it.
		Path zip = dir.resolve("new/arch.zip");

		try (Zip first = new Zip(zip, cp866)) {
			first.add(dir.resolve("a.txt"));
		}
		try (Zip second = new Zip(zip, cp866)) {
			second.add(dir.resolve("документ.txt"));
		}

		assertEquals(List.of("a.txt", "документ.txt"), names(zip, cp866));
		// Decoding with cp1251 turns the Cyrillic name into different text, which shows it really
		// was written in cp866.
		assertNotEquals(names(zip, cp866), names(zip, Charset.forName("cp1251")));
	}

	@Test
	void aFolderNeedsAnAbsolutePathAndASourceMustExist() throws Exception {
		Path zip = dir.resolve("arch.zip");
		try (Zip archive = new Zip(zip)) {
			assertThrows(IOException.class, () -> archive.add(Path.of("relative")));
			// The folder exists relative to the working directory, yet it is still refused,
			// because only an absolute folder path is accepted.
			Files.createDirectories(Path.of("target/relative"));
			IOException e = assertThrows(IOException.class, () -> archive.add(Path.of("target/relative")));
			assertEquals("Добавление в архив папки target/relative невозможно", e.getMessage());
			assertThrows(IOException.class, () -> archive.addContents(dir.resolve("missing")));
		}
		// All three adds failed, so no entries were written, and the closed file still reads as a
		// valid, empty zip.
		assertEquals(List.of(), names(zip, UTF_8));
	}
}
