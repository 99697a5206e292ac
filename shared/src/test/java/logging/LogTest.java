/*
 * Builds one Log with header, content, grouped and footer entries, then checks its text and CSV
 * output line by line. Output order is header, content with the consecutive duplicate written
 * once, groups in creation order with each header before its footer, then the footer, with blank
 * lines between sections.
 */
package logging;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogTest {

	@TempDir
	Path dir;

	/** Заголовок, записи (повтор подряд), две группы, подвал */
	private static Log log(LogOption option) {
		Log log = new Log(option);
		ILogGroupId first = log.nextGroupId();
		ILogGroupId second = log.nextGroupId();
		log.add(NLogPart.HEADER, "Протокол");
		log.add(NLogPart.CONTENT, "a", "1");
		log.add(NLogPart.CONTENT, "a", "1");
		log.add(NLogPart.CONTENT, "b", "2");
		log.add(NLogPart.CONTENT, first, "x", "y");
		log.add(NLogPart.FOOTER, second, "итог");
		// This header is added after its group's footer but is written before it, as the expected
		// output shows.
		log.add(NLogPart.HEADER, second, "группа 2");
		log.add(NLogPart.FOOTER, "Конец");
		return log;
	}

	@Test
	void writesPartsAndGroupsToATextFileWithWidthsAndMargins() throws Exception {
		// CONTENT field 0 is padded to 6 outside groups and to 4 inside them, so "a" gets five
		// spaces and "x" gets three before the separator.
		LogOption option = new LogOption('|', 1, 1, 1, 0, 0, 1);
		option.setFieldWidth(0, 6, NLogPart.CONTENT);
		option.setGroupFieldWidth(0, 4, NLogPart.CONTENT);
		Path file = dir.resolve("log.txt");

		log(option).toFile(file.toString());

		assertEquals(List.of("Протокол", "", "a     |1", "b     |2", "", "x   |y", "", "группа 2", "итог", "", "Конец"),
				Files.readAllLines(file, UTF_8));
	}

	@Test
	void writesTheSameLayoutToCsvWithoutWidths() throws Exception {
		LogOption option = new LogOption('|', 1, 1, 1, 0, 0, 1);
		option.setFieldWidth(0, 6, NLogPart.CONTENT);
		Path file = dir.resolve("log.csv");

		// CSV ignores the widths and the '|' separator: it joins fields with ';' and ends lines
		// with CRLF.
		log(option).toCsv(file.toString(), "UTF-8");

		assertEquals(List.of("Протокол", "", "a;1", "b;2", "", "x;y", "", "группа 2", "итог", "", "Конец"),
				Arrays.asList(Files.readString(file, UTF_8).split("\r\n")));
	}
}
