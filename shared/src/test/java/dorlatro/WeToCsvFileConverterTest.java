/*
 * Tests WeToCsvFileConverter, which converts a spreadsheet or document to CSV in a thread of a
 * given ThreadGroup and writes each outcome to a shared Log. To wait for conversions, the tests
 * join the live threads of the group, then dump the log to a UTF-8 CSV and compare its lines. The
 * first test starts a long xls conversion and, while it runs, asks the same converter for another
 * file; that request is refused in the log, and a second converter then does the work. The other
 * tests check that missing, unsupported or misnamed files are logged without a thread, and that a
 * failed conversion removes its CSV.
 */
package dorlatro;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import logging.Log;

class WeToCsvFileConverterTest {

	@TempDir
	Path dir;

	/**
	 * Every converter runs its work in this group, so the group's active count shows whether any
	 * conversion is still running.
	 */
	private final ThreadGroup threads = new ThreadGroup("converters");

	/**
	 * One log shared by all converters of a test, so entries appear in the order they were logged.
	 */
	private final Log log = new Log();

	/** Лист из rows строк, скрытый лист и последний лист из одной строки */
	private Path workbook(String name, int rows) throws Exception {
		Path file = dir.resolve(name);
		// Names ending in x give an XSSF workbook; others give HSSF.
		try (Workbook wb = WorkbookFactory.create(name.endsWith("x")); OutputStream os = Files.newOutputStream(file)) {
			Sheet sheet = wb.createSheet("Лист1");
			for (int i = 0; i < rows; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue("строка " + i);
				row.createCell(1).setCellValue(i);
			}
			wb.createSheet("Скрытый").createRow(0).createCell(0).setCellValue("скрыт");
			wb.setSheetHidden(1, true);
			wb.createSheet("Лист3").createRow(0).createCell(0).setCellValue("последний");
			wb.write(os);
		}
		return file;
	}

	private void waitForConverters() throws InterruptedException {
		// activeCount is only an estimate, so the array gets one spare slot.
		Thread[] running = new Thread[threads.activeCount() + 1];
		for (int i = 0; i < threads.enumerate(running); i++) {
			running[i].join();
		}
	}

	private List<String> logLines() throws Exception {
		Path file = dir.resolve("log.csv");
		// Writes the whole log to log.csv in UTF-8; its records are split on CRLF below.
		log.toCsv(file.toString(), "UTF-8");
		return Arrays.asList(Files.readString(file, UTF_8).split("\r\n"));
	}

	private static List<String> records(Path csv) throws Exception {
		return Arrays.asList(Files.readString(csv, UTF_8).split("\r\n"));
	}

	@Test
	void convertsInAThreadOfTheGroupAndLogsEachFileInItsOwnGroup() throws Exception {
		Path xlsx = workbook("book.xlsx", 2);
		// 2000 rows keep the xls conversion busy long enough for the next call to find this
		// converter still working.
		Path xls = workbook("book.xls", 2000);
		Path csv1 = dir.resolve("1.csv");
		Path csv2 = dir.resolve("2.csv");
		WeToCsvFileConverter first = new WeToCsvFileConverter(threads, log, ';', "UTF-8");
		WeToCsvFileConverter second = new WeToCsvFileConverter(threads, log, ';', "UTF-8");

		second.convert(xls.toString(), csv2.toString(), second.SKIP_EXCEL_HIDDEN_SHEET);
		// The thread is still running right after convert returns, which shows that convert does
		// not wait for the conversion.
		boolean running = threads.activeCount() > 0;
		// The same converter is still busy, so this xlsx request is refused and logged, and csv1
		// is not written by it.
		second.convert(xlsx.toString(), csv1.toString(), second.NO_MODE_FLAG);
		waitForConverters();
		// The first converter, a separate instance, converts the xlsx after the wait; with the
		// hidden sheet skipped, csv1 gets three records.
		first.convert(xlsx.toString(), csv1.toString(), first.SKIP_EXCEL_HIDDEN_SHEET);
		waitForConverters();

		assertTrue(running);
		assertEquals(List.of("строка 0;0", "строка 1;1", "последний"), records(csv1));
		// 2000 rows plus the one row of the last sheet make 2001, because the hidden sheet is
		// skipped.
		assertEquals(2001, records(csv2).size());
		assertEquals("последний", records(csv2).get(2000));
		// Each file's entries form a group, separated by an empty line. The refusal comes first
		// because it was logged while the xls file was still converting.
		assertEquals(List.of(
				"Обработка файла " + xlsx + " текущим потоком не возможна, т.к. не завершена обработка файла " + xls,
				"",
				xls + ";->;" + csv2 + ";[CSV-ФАЙЛ СФОРМИРОВАН]",
				"",
				xlsx + ";->;" + csv1 + ";[CSV-ФАЙЛ СФОРМИРОВАН]"), logLines());
	}

	@Test
	void missingOrUnsupportedFilesAreLoggedAndNotConverted() throws Exception {
		Path notes = dir.resolve("notes.txt");
		Files.writeString(notes, "текст");
		Path folder = Files.createDirectory(dir.resolve("folder.csv"));
		Path csv = dir.resolve("out.csv");
		WeToCsvFileConverter converter = new WeToCsvFileConverter(threads, log);

		// None of these three calls starts a thread, as the active count checked right after
		// shows.
		converter.convert(dir.resolve("missing.xlsx").toString(), csv.toString(), converter.NO_MODE_FLAG);
		converter.convert(notes.toString(), csv.toString(), converter.NO_MODE_FLAG);
		converter.convert(notes.toString(), folder.toString(), converter.NO_MODE_FLAG);

		assertEquals(0, threads.activeCount());
		assertFalse(Files.exists(csv));
		// The message about the folder holds a line break, so it is quoted as a CSV field. The
		// unsupported type comes last and is marked as excluded from processing.
		assertEquals(List.of(
				"Файл " + dir.resolve("missing.xlsx") + " не найден",
				"\" Недопустимое имя файла " + folder + ".\nУказанное имя совпадает с именем папки.\"",
				"",
				" Недопустимый тип исходного файла " + notes + ";[ФАЙЛ ИСКЛЮЧЕН ИЗ ОБРАБОТКИ]"), logLines());
	}

	@Test
	void aFailedConversionDeletesItsCsv() throws Exception {
		Path broken = dir.resolve("broken.docx");
		// A .docx whose content is plain text, so the conversion fails inside the thread.
		Files.writeString(broken, "не документ");
		Path csv = dir.resolve("out.csv");
		// A CSV already exists at the target, and after the failure it is gone rather than left
		// with old content.
		Files.writeString(csv, "старое");
		WeToCsvFileConverter converter = new WeToCsvFileConverter(threads, log);

		converter.convert(broken.toString(), csv.toString(), converter.NO_MODE_FLAG);
		waitForConverters();

		assertFalse(Files.exists(csv));
		assertTrue(logLines().get(0).startsWith("Ошибка при обработке исходного файла " + broken + ";"), logLines().toString());
		assertTrue(logLines().get(0).endsWith(";[ФАЙЛ ИСКЛЮЧЕН ИЗ ОБРАБОТКИ]"), logLines().toString());
	}
}
