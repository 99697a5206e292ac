/*
 * Runs the conv.to_csv.we converter end to end. Each case starts its own JVM on the module path,
 * because a JavaFX application can be launched only once per JVM. start builds the java command
 * for the headless Monocle platform, sends stdout to a file, and keeps only the ДИАЛОГ lines that
 * MainWithUser prints. main runs the program as is, while withUser patches the test classes into
 * the module so that a scripted user can answer dialogs, close the window or cancel. Results are
 * checked through the CSV, the cp1251 log file or the dialog text.
 */
package conv.to_csv.we.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Программа запускается, как в README (java -p модули -m conv.to_csv.we/...), в своей JVM:
 * Application.launch можно вызвать лишь раз за JVM. Вместо дисплея Monocle.
 */
class MainTest
{
    /**
     * The log file is always read in cp1251. The CSV is UTF-8 unless the ENCODING option is given.
     */
    private static final Charset CP1251 = Charset.forName("cp1251");
    private static final Path RESOURCES = Path.of("src/test/resources").toAbsolutePath();
    /**
     * Expected records of sample.docx. Records 7 and 8 (a1 and a2) come from the table, as the
     * skip test shows, and the rest from the text. b "2", c is quoted because it holds both quotes
     * and a comma.
     */
    private static final List<String> SAMPLE_RECORDS = List.of(
        "Отчёт",
        "I.,Первый",
        "II.,Второй",
        "Пункты",
        "1.,Один",
        ",a.,Подпункт",
        "2.,Два",
        "a1,b1",
        "a2,\"b \"\"2\"\", c\"",
        "Конец");

    @TempDir
    Path dir;

    /**
     * Exit code of the child, plus its dialog lines joined with newlines.
     */
    private record Run(int exitCode, String out) {}

    private Run start(String mainClass, List<String> jvmOptions, String... args)
        throws IOException, InterruptedException
    {
        // jdk.module.path and monocle.jar must be set as system properties in the test JVM.
        // Monocle is patched into javafx.graphics and selected with the Headless platform and
        // software rendering, so no display is needed. stdout.encoding=UTF-8 matches the UTF-8
        // read below, and a fixed locale keeps the output independent of the machine.
        List<String> cmd = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-p", System.getProperty("jdk.module.path"),
            "--patch-module", "javafx.graphics=" + System.getProperty("monocle.jar"),
            "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless", "-Dprism.order=sw",
            "-Dstdout.encoding=UTF-8", "-Duser.language=en", "-Duser.country=US"));
        cmd.addAll(jvmOptions);
        // JVM options must come before -m; everything after module/class is passed to the program
        // as arguments.
        cmd.addAll(List.of("-m", "conv.to_csv.we/" + mainClass));
        cmd.addAll(List.of(args));
        Path out = dir.resolve("stdout.txt");
        // stdout goes to a file that is read after the child exits, and stderr is discarded, so
        // the child never blocks on a full, unread pipe.
        Process process = new ProcessBuilder(cmd)
            .redirectOutput(out.toFile())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
        // Ninety seconds bounds a hung JavaFX run. On timeout the child is killed, and the output
        // written so far goes into the failure message.
        if(!process.waitFor(90, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("программа не завершилась: " + Files.readString(out));
        }
        // только строки MainWithUser: остальной вывод (например, Log4j) не проверяется
        List<String> dialogs = Files.readAllLines(out, UTF_8).stream()
            .filter(line -> line.startsWith("ДИАЛОГ: ")).toList();
        return new Run(process.exitValue(), String.join("\n", dialogs));
    }

    /** Main, как его запускает README. */
    private Run main(String... args) throws IOException, InterruptedException
    {
        return start("conv.to_csv.we.app.Main", List.of(), args);
    }

    /** Main с "пользователем", который читает и закрывает диалоги (MainWithUser). */
    private Run withUser(List<String> jvmOptions, String... args) throws IOException, InterruptedException
    {
        // Puts target/test-classes into the conv.to_csv.we module so that MainWithUser, a test
        // class, can be its main class. Extra options such as -Dcancel follow this one.
        List<String> options = new ArrayList<>(List.of(
            "--patch-module", "conv.to_csv.we=" + Path.of("target/test-classes").toAbsolutePath()));
        options.addAll(jvmOptions);
        return start("conv.to_csv.we.app.MainWithUser", options, args);
    }

    private static List<String> records(Path csv, Charset charset) throws IOException
    {
        // Records are separated by CRLF. split drops trailing empty strings, so a final CRLF adds
        // no empty record.
        return Arrays.asList(Files.readString(csv, charset).split("\r\n"));
    }

    private String path(String name)
    {
        return dir.resolve(name).toString();
    }

    /**
     * Лист 1: текст, число в формате 0.00, формула, текст в скрытом столбце D, затем скрытая
     * строка; лист 2 скрыт; последний лист из одной строки.
     */
    private Path workbook(String name, boolean xssf) throws IOException
    {
        Path file = dir.resolve(name);
        // create(true) makes an XSSF workbook (xlsx) and create(false) an HSSF one (xls); the
        // stream is written by wb.write before both are closed.
        try(Workbook wb = WorkbookFactory.create(xssf); OutputStream os = Files.newOutputStream(file)) {
            CellStyle twoDigits = wb.createCellStyle();
            // With the 0.00 format, 1.23456 is shown as 1.23, and the formula B1*2 = 2.46912 as
            // 2.47.
            twoDigits.setDataFormat(wb.createDataFormat().getFormat("0.00"));
            Sheet sheet = wb.createSheet("Лист1");
            Row row = sheet.createRow(0);
            row.createCell(0).setCellValue("текст");
            row.createCell(1).setCellValue(1.23456);
            row.getCell(1).setCellStyle(twoDigits);
            row.createCell(2).setCellFormula("B1*2");
            row.getCell(2).setCellStyle(twoDigits);
            row.createCell(3).setCellValue("скрыт");
            // Column D is hidden but keeps its value, so it is written only when hidden columns
            // are not skipped.
            sheet.setColumnHidden(3, true);
            Row hidden = sheet.createRow(1);
            hidden.createCell(0).setCellValue("скрытая строка");
            hidden.setZeroHeight(true);
            wb.createSheet("Скрытый").createRow(0).createCell(0).setCellValue("скрытый лист");
            // Index 1 is the second sheet, Скрытый.
            wb.setSheetHidden(1, true);
            wb.createSheet("Лист3").createRow(0).createCell(0).setCellValue("последний");
            wb.write(os);
        }
        return file;
    }

    @Test
    void convertsDocxToCsvAndWritesLog() throws Exception
    {
        Run run = main("Тест", RESOURCES.resolve("sample.docx").toString(), path("out.csv"), path("log.csv"));

        assertEquals(0, run.exitCode());
        // Exit code 0, and a log of a single END line.
        assertEquals(SAMPLE_RECORDS, records(dir.resolve("out.csv"), UTF_8));
        assertEquals("END;Обработка завершена", Files.readString(dir.resolve("log.csv"), CP1251));
    }

    @Test
    void convertsDocToCsv() throws Exception
    {
        main("Тест", RESOURCES.resolve("sample.doc").toString(), path("out.csv"), path("log.csv"));

        assertEquals(SAMPLE_RECORDS, records(dir.resolve("out.csv"), UTF_8));
    }

    @Test
    void convertsWorkbooksSheetAfterSheetUpToTheLastRow() throws Exception
    {
        // Without options, the hidden column, row and sheet are all written, and numbers follow
        // their cell format.
        List<String> all = List.of("текст,1.23,2.47,скрыт", "скрытая строка", "скрытый лист", "последний");
        // The same workbook in both formats; the file name serves as the failure message.
        for(boolean xssf : new boolean[] {true, false}) {
            Path src = workbook(xssf ? "book.xlsx" : "book.xls", xssf);

            main("Тест", src.toString(), path("out.csv"), path("log.csv"));

            assertEquals(all, records(dir.resolve("out.csv"), UTF_8), src.toString());
        }
    }

    @Test
    void skipsWordTablesOrText() throws Exception
    {
        String docx = RESOURCES.resolve("sample.docx").toString();

        main("Тест", docx, path("text.csv"), path("log.csv"), "SKIP_WORD_TABLE");
        main("Тест", docx, path("table.csv"), path("log.csv"), "SKIP_WORD_TEXT");

        assertEquals(SAMPLE_RECORDS.stream().filter(r -> !r.startsWith("a")).toList(),
            records(dir.resolve("text.csv"), UTF_8));
        // Records 7 and 8 are the two table rows, so SKIP_WORD_TEXT keeps only those.
        assertEquals(SAMPLE_RECORDS.subList(7, 9), records(dir.resolve("table.csv"), UTF_8));
    }

    @Test
    void excelOptionsSkipHiddenPartsAndWriteNumericValues() throws Exception
    {
        Path src = workbook("book.xlsx", true);

        main("Тест", src.toString(), path("out.csv"), path("log.csv"),
            "SKIP_EXCEL_HIDDEN_SHEET", "SKIP_EXCEL_HIDDEN_ROW", "SKIP_EXCEL_HIDDEN_COL", "SKIP_EXCEL_ROUND");

        // The hidden column, row and sheet are dropped, and SKIP_EXCEL_ROUND writes the raw values
        // 1.23456 and 2.46912 instead of the formatted ones.
        assertEquals(List.of("текст,1.23456,2.46912", "последний"), records(dir.resolve("out.csv"), UTF_8));
    }

    @Test
    void fieldSeparatorAndEncodingChangeTheCsv() throws Exception
    {
        main("Тест", RESOURCES.resolve("sample.docx").toString(), path("out.csv"), path("log.csv"),
            "FIELD_SEPARATOR=\t", "ENCODING=cp1251");

        List<String> records = records(dir.resolve("out.csv"), CP1251);
        // The tab replaces the comma, and the file is read in cp1251. The table cell is quoted
        // exactly as before.
        assertEquals("I.\tПервый", records.get(1));
        assertEquals("a2\t\"b \"\"2\"\", c\"", records.get(8));
    }

    @Test
    void badArgumentsAreRefusedInADialog() throws Exception
    {
        String docx = RESOURCES.resolve("sample.docx").toString();
        // A missing log argument, a separator of two characters, and an unknown option. The empty
        // fourth argument is an empty log name, so each refusal must appear as one dialog, and no
        // CSV may be written.
        for(String[] args : new String[][] {
                {"Тест", docx, path("out.csv")},
                {"Тест", docx, path("out.csv"), "", "FIELD_SEPARATOR=;;"},
                {"Тест", docx, path("out.csv"), "", "SKIP_ALL"}}) {

            Run run = withUser(List.of(), args);

            assertTrue(run.out().startsWith("ДИАЛОГ: java.lang.IllegalArgumentException: "), run.out());
            assertEquals(1, run.out().lines().count(), run.out());
            assertFalse(Files.exists(dir.resolve("out.csv")), run.out());
        }
    }

    @Test
    void withoutLogNameTheOutcomeIsShownInADialog() throws Exception
    {
        // An empty log name makes the outcome appear as a dialog; its content text is empty here.
        Run run = withUser(List.of(), "Тест", RESOURCES.resolve("sample.docx").toString(), path("out.csv"), "");

        assertEquals("ДИАЛОГ: Обработка завершена | ", run.out());
    }

    @Test
    void cancelButtonOrClosingTheWindowAbortsTheConversion() throws Exception
    {
        // 60000 rows make the conversion long enough that the cancel arrives while it is still
        // running.
        Path src = dir.resolve("big.xls");
        try(Workbook wb = WorkbookFactory.create(false); OutputStream os = Files.newOutputStream(src)) {
            Sheet sheet = wb.createSheet();
            for(int i = 0; i < 60000; i++) {
                Row row = sheet.createRow(i);
                row.createCell(0).setCellValue("строка");
                row.createCell(1).setCellValue(i);
            }
            wb.write(os);
        }
        for(String cancel : new String[] {"button", "close"}) {
            Path csv = dir.resolve(cancel + ".csv");

            // MainWithUser cancels as soon as the CSV file exists: with the Cancel button on the
            // first run, and by closing the window on the second.
            withUser(List.of("-Dcancel=" + cancel, "-Dcancel.when=" + csv), "Тест", src.toString(), csv.toString(),
                path("log.csv"));

            assertEquals("ABORT;Обработка отменена", Files.readString(dir.resolve("log.csv"), CP1251), cancel);
            // Fewer than 60000 records shows that the conversion stopped early.
            assertTrue(records(csv, UTF_8).size() < 60000, cancel);
        }
    }

    @Test
    void errorsAreReportedInADialogOrInTheLog() throws Exception
    {
        Files.writeString(dir.resolve("notes.txt"), "текст");
        Files.createDirectory(dir.resolve("folder.csv"));
        String docx = RESOURCES.resolve("sample.docx").toString();

        // The txt source is an unsupported type, and the folder used as CSV name is an invalid
        // name; both go to dialogs because the log name is empty. The missing source is reported
        // in the log, because a log name is given there.
        Run txt = withUser(List.of(), "Тест", path("notes.txt"), path("out.csv"), "");
        Run folder = withUser(List.of(), "Тест", docx, path("folder.csv"), "");
        main("Тест", path("missing.docx"), path("out.csv"), path("log.csv"));

        assertEquals("ДИАЛОГ: Ошибка обработки | solvozo.UnsupportedFileTypeException: Недопустимый тип исходного файла "
            + path("notes.txt") + ".", txt.out());
        // startsWith, because the message goes on after the folder path.
        assertTrue(folder.out().startsWith("ДИАЛОГ: Ошибка обработки | java.lang.IllegalArgumentException: "
            + "Недопустимое имя файла " + path("folder.csv")), folder.out());
        assertEquals("ERROR;java.io.FileNotFoundException: Файл " + path("missing.docx") + " не найден",
            Files.readString(dir.resolve("log.csv"), CP1251));
    }
}
