/*
 * Tests Unzip against small archives built on the fly in a JUnit temporary folder. Each test
 * writes one zip with the zip helper, opens it as an input stream with UTF-8 entry names, extracts
 * it, and then checks both the files on disk and the path and file lists that Unzip reports. The
 * first test takes extractTo, which unpacks into a new folder named with a z_ prefix, through
 * every listing and lookup method and then the final delete. The other two tests check that
 * folders with no entry of their own are still made, and that an entry leading outside the target
 * stops extraction.
 */
package zalnovik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UnzipTest {

	/**
	 * JUnit creates this folder for each test and removes it afterwards; every archive and
	 * extraction target lives under it.
	 */
	@TempDir
	Path dir;

	/** Архив из вхождений: имя с "/" на конце - папка */
	private Path zip(String... entries) throws IOException {
		// Every call writes the same arch.zip, so a second call within one test would overwrite
		// the first archive.
		Path zip = dir.resolve("arch.zip");
		try (OutputStream os = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(os, UTF_8)) {
			for (String entry : entries) {
				zos.putNextEntry(new ZipEntry(entry));
				// Names ending in / are folder entries and get no data. Each file entry holds its
				// own name as content, so reading back the text docs/b.xml proves that entry
				// landed in the right file.
				if (!entry.endsWith("/")) {
					zos.write(entry.getBytes(UTF_8));
				}
				zos.closeEntry();
			}
		}
		return zip;
	}

	private static List<Path> sorted(Path[] paths) {
		// Null passes through so that assertNull still works on the result. Sorting makes the
		// comparisons independent of the order in which the file lists are returned.
		return paths == null ? null : Arrays.stream(paths).sorted().toList();
	}

	@Test
	void extractToUnpacksIntoANewFolderAndListsIt() throws Exception {
		// docs/ has an explicit folder entry, while top.txt sits at the archive root.
		Path zip = zip("docs/", "docs/a.txt", "docs/b.xml", "top.txt");
		Unzip unzip = new Unzip(Files.newInputStream(zip), UTF_8);

		unzip.extractTo(dir.resolve("out").toString());

		Path root = unzip.getUnzipPath();
		Path docs = root.resolve("docs");
		assertEquals(dir.resolve("out"), root.getParent());
		assertTrue(root.getFileName().toString().startsWith("z_"));
		// The path list holds the extraction root and its folders but no files: here root, then
		// root/docs.
		assertEquals(List.of(root, docs), unzip.getPathList());
		assertEquals("docs/b.xml", Files.readString(docs.resolve("b.xml")));
		assertEquals(List.of(docs.resolve("a.txt"), docs.resolve("b.xml")), sorted(unzip.getFileList(docs)));
		// The extension filter is expected to match xml without regard to case, and a filter that
		// matches nothing gives null rather than an empty array.
		assertEquals(List.of(docs.resolve("b.xml")), sorted(unzip.getFileList(docs, "XML")));
		assertNull(unzip.getFileList(docs, "pdf"));
		// Called on root with no extensions, it returns only top.txt, so the docs folder is not
		// counted as a file. The next two calls show that an extension may be given with or
		// without its leading dot.
		assertEquals(List.of(root.resolve("top.txt")), sorted(unzip.getFileListIgnoringExt(root)));
		assertEquals(List.of(docs.resolve("a.txt")), sorted(unzip.getFileListIgnoringExt(docs, ".xml")));
		assertNull(unzip.getFileListIgnoringExt(docs, "txt", "xml"));
		assertEquals(root.resolve("top.txt"), unzip.getFile(root, "top.txt"));
		// A name that refers to a folder is not returned as a file.
		assertNull(unzip.getFile(root, "docs"));
		// The relative path is taken against the extraction root, not against the out folder.
		assertEquals(Path.of("docs", "a.txt"), unzip.getRelativePath(docs.resolve("a.txt")));

		unzip.delUnzipFiles();

		// Only the z_ folder is removed; the out folder passed to extractTo is kept.
		assertFalse(Files.exists(root));
		assertTrue(Files.exists(dir.resolve("out")));
	}

	@Test
	void foldersWithoutTheirOwnEntriesAreCreatedAndListed() throws Exception {
		Path zip = zip("in/sub/a.txt", "in/b.txt");
		Unzip unzip = new Unzip(Files.newInputStream(zip), UTF_8);

		// extractToDir unpacks straight into target, with no z_ subfolder, which is why root below
		// is target itself.
		unzip.extractToDir(dir.resolve("target").toString());

		Path root = dir.resolve("target");
		assertEquals("in/sub/a.txt", Files.readString(root.resolve("in/sub/a.txt")));
		// in and in/sub have no entries of their own, yet both are created and listed, parents
		// before children.
		assertEquals(List.of(root, root.resolve("in"), root.resolve("in/sub")), unzip.getPathList());
	}

	@Test
	void anEntryOutsideTheTargetFolderIsRefused() throws Exception {
		Path zip = zip("ok.txt", "../evil.txt");
		Unzip unzip = new Unzip(Files.newInputStream(zip), UTF_8, false);

		// ../evil.txt resolves to a path outside target, so extraction throws, and the message
		// names that entry.
		IOException e = assertThrows(IOException.class, () -> unzip.extractToDir(dir.resolve("target").toString()));

		assertEquals("Недопустимый путь вхождения архива ../evil.txt", e.getMessage());
		// The entry read before the refused one stays extracted, and nothing is written into the
		// parent folder.
		assertTrue(Files.exists(dir.resolve("target/ok.txt")));
		assertFalse(Files.exists(dir.resolve("evil.txt")));
	}
}
