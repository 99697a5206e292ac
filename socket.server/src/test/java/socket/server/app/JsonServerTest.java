/*
 * End-to-end checks of the JSON socket server over real sockets. A request is either standalone,
 * such as SERVER_INFO_TASK or STOP_SERVER, or a new_task message. A task then takes further
 * requests until END_TASK or ABORT_TASK, after which the server closes the connection without a
 * reply. Client.ask sends text and parses the next reply from the same stream, so one connection
 * can carry several replies. Covered here: JsonServer.main options, zip and unzip round trips,
 * error replies, stopping, and a client read timeout.
 */
package socket.server.app;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonStreamParser;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import socket.server.executors.JsonSocketServer;

/**
 * Сервер запускается так же, как JsonServer: JsonSocketServer.connect() и start() на порту 0;
 * клиент на loopback пишет JSON-запросы и читает JSON-ответы.
 */
class JsonServerTest {

	@TempDir
	Path dir;

	/**
	 * Server shared by each test, with client timeout 0; its SERVER_INFO shows server_timeout and
	 * def_client_timeout as 0.
	 */
	private JsonSocketServer server;

	/** Клиент одного соединения */
	private static class Client implements AutoCloseable {
		private final Socket socket;
		private final Writer out;
		private final JsonStreamParser in;

		Client(int port, Charset charset) throws IOException {
			socket = new Socket(InetAddress.getLoopbackAddress(), port);
			// A blocked read fails after 20 s instead of hanging the test.
			socket.setSoTimeout(20000);
			// Both directions use the given charset, which must match the server's json_charset.
			out = new OutputStreamWriter(socket.getOutputStream(), charset);
			in = new JsonStreamParser(new InputStreamReader(socket.getInputStream(), charset));
		}

		Client(int port) throws IOException {
			this(port, UTF_8);
		}

		void send(String json) throws IOException {
			out.write(json);
			// Without the flush the request can stay in the writer's buffer, and the server would
			// wait for it.
			out.flush();
		}

		JsonObject ask(String json) throws IOException {
			send(json);
			// Blocks until one whole JSON value arrives; a reply that is not an object throws.
			return in.next().getAsJsonObject();
		}

		/** true - сервер закрыл соединение, ничего не ответив */
		boolean closedSilently() {
			// A close can show up either as no next value or as a JsonIOException caused by
			// EOFException; both count as silent, and any other I/O failure gives false.
			try {
				return !in.hasNext();
			} catch (JsonIOException e) {
				return e.getCause() instanceof EOFException;
			}
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	@BeforeEach
	void startServer() throws IOException {
		server = start(0);
	}

	@AfterEach
	void stopServer() {
		server.stop();
	}

	private static JsonSocketServer start(int client_timeout) throws IOException {
		// client_timeout is the only setting the tests vary; clients connect to getPort(), not to
		// a fixed number.
		JsonSocketServer server = new JsonSocketServer(0, UTF_8, 0, client_timeout, 0);
		server.connect();
		server.start();
		return server;
	}

	/**
	 * Wraps the arguments from request(), built without a request_type, as a nested object:
	 * task("ZIP_TASK", "zip_file_name", p) gives
	 * {"request_type":"new_task","task_name":"ZIP_TASK","args":{"zip_file_name":"<p>"}}.
	 */
	private static String task(String taskName, Object... args) {
		JsonObject task = new JsonObject();
		task.addProperty("request_type", "new_task");
		task.addProperty("task_name", taskName);
		task.add("args", JsonParser.parseString(request(null, args)));
		return task.toString();
	}

	/** Запрос: тип и пары имя, значение */
	private static String request(String requestType, Object... nameValues) {
		JsonObject request = new JsonObject();
		if (requestType != null) {
			request.addProperty("request_type", requestType);
		}
		// Needs an even count of arguments. Booleans stay JSON booleans; every other value, paths
		// included, is sent as its toString() text.
		for (int i = 0; i < nameValues.length; i += 2) {
			if (nameValues[i + 1] instanceof Boolean value) {
				request.addProperty(nameValues[i].toString(), value);
			} else {
				request.addProperty(nameValues[i].toString(), nameValues[i + 1].toString());
			}
		}
		return request.toString();
	}

	private static String responseType(JsonObject response) {
		return response.get("response_type").getAsString();
	}

	/** Содержимое всех файлов папки: относительный путь (через "/") - текст */
	private static Map<String, String> files(Path root) throws IOException {
		Map<String, String> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(root)) {
			for (Path file : walk.filter(Files::isRegularFile).toList()) {
				// Separators become / so expected keys look the same on every platform; the
				// TreeMap keeps them sorted.
				files.put(root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"),
						Files.readString(file));
			}
		}
		return files;
	}

	private static void waitUntilStopped(JsonSocketServer server) throws InterruptedException {
		// Polls up to 200 times at 50 ms, about 10 s, because the server can still be connected
		// right after the client sees the close.
		for (int i = 0; i < 200 && server.isConnected(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	void optionsAreCheckedAndThePortIsReported() throws Exception {
		// main prints to System.out, so its output goes to a buffer, and the original stream is
		// put back in finally.
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, UTF_8));
		try {
			JsonServer.main(new String[] {"--version"});
			JsonServer.main(new String[] {"--help"});
			JsonServer.main(new String[] {"--port=70000"});
			JsonServer.main(new String[] {"--encoding=no-such-charset", "--timeout=-1", "--client_timeout=x"});
			// Each invalid option prints its own error, and none of these runs may start the
			// server.
			assertFalse(printed.toString(UTF_8).contains("Сервер подключен"));

			// A valid run starts a server on a free port; the port number is parsed from the
			// printed message.
			JsonServer.main(new String[] {"--port=0", "--encoding=UTF-16", "--timeout=1500", "--client_timeout=700"});
			Matcher port = Pattern.compile("Сервер подключен к порту (\\d+)").matcher(printed.toString(UTF_8));
			assertTrue(port.find(), printed.toString(UTF_8));
			JsonObject info;
			try (Client client = new Client(Integer.parseInt(port.group(1)), Charset.forName("UTF-16"))) {
				info = client.ask("{\"request_type\":\"SERVER_INFO_TASK\"}");
			}
			// With --timeout=1500 the server stops by itself once idle; this waits up to about 10
			// s for the stop message, which comes with the idle-time message checked below.
			for (int i = 0; i < 200 && !printed.toString(UTF_8).contains("Сервер остановлен"); i++) {
				Thread.sleep(50);
			}

			String out = printed.toString(UTF_8);
			assertTrue(out.contains("JsonServer: версия 1.0.2"), out);
			assertTrue(out.contains("--client_timeout=<время чтения/записи>"), out);
			assertTrue(out.contains("Недопустимый номер порта 70000"), out);
			assertTrue(out.contains("Кодировка не поддерживается no-such-charset"), out);
			assertTrue(out.contains("Недопустимый таймаут -1"), out);
			assertTrue(out.contains("Недопустимый таймаут операций чтения/записи x"), out);
			assertEquals(Integer.parseInt(port.group(1)), info.get("port").getAsInt());
			assertEquals(1500, info.get("server_timeout").getAsInt());
			assertEquals(700, info.get("def_client_timeout").getAsInt());
			assertEquals("UTF-16", info.get("json_charset").getAsString());
			assertTrue(out.contains("Превышено допустимое время простоя"), out);
			assertTrue(out.contains("Сервер остановлен"), out);
		} finally {
			System.setOut(stdout);
		}
	}

	@Test
	void serverInfoAnswersAsRequestOrAsTask() throws Exception {
		// SERVER_INFO_TASK works both as a request type and as a task name inside new_task, each
		// on a fresh connection.
		for (String request : new String[] {"{\"request_type\":\"SERVER_INFO_TASK\"}", task("SERVER_INFO_TASK")}) {
			try (Client client = new Client(server.getPort())) {
				JsonObject info = client.ask(request);

				assertEquals("SERVER_INFO", responseType(info));
				assertEquals(server.getPort(), info.get("port").getAsInt());
				assertEquals(0, info.get("server_timeout").getAsInt());
				assertEquals(0, info.get("def_client_timeout").getAsInt());
				assertEquals("UTF-8", info.get("json_charset").getAsString());
			}
		}
	}

	/** Папка src: dir/a.txt, dir/sub/отчёт.txt и file.txt */
	private Path sources() throws IOException {
		Path src = dir.resolve("src");
		Files.createDirectories(src.resolve("dir/sub"));
		Files.writeString(src.resolve("dir/a.txt"), "a");
		Files.writeString(src.resolve("dir/sub/отчёт.txt"), "отчёт");
		Files.writeString(src.resolve("file.txt"), "file");
		// A fixed modification time lets the unzip test check restore_time.
		Files.setLastModifiedTime(src.resolve("file.txt"), FileTime.fromMillis(1600000000000L));
		return src;
	}

	/**
	 * One ZIP_TASK session. ZIP_ADD of folder dir stores it under its own name, and ZIP_ADD of
	 * file.txt stores it at the root. ZIP_ADD_CONTENTS of dir stores only its contents, so the
	 * archive holds both dir/a.txt and a.txt. END_TASK gets no reply; the server just closes the
	 * connection.
	 */
	private Path zip(Path src) throws IOException {
		Path zip = dir.resolve("out/arch.zip");
		try (Client client = new Client(server.getPort())) {
			client.send(task("ZIP_TASK", "zip_file_name", zip));
			assertEquals("ZIP_ADD_FINISH", responseType(client.ask(request("ZIP_ADD", "source_path", src.resolve("dir")))));
			assertEquals("ZIP_ADD_FINISH", responseType(client.ask(request("ZIP_ADD", "source_path", src.resolve("file.txt")))));
			assertEquals("ZIP_ADD_CONTENTS_FINISH",
					responseType(client.ask(request("ZIP_ADD_CONTENTS", "source_path", src.resolve("dir")))));
			assertEquals("ZIP_CLOSE_ARCHIVE_FINISH", responseType(client.ask(request("ZIP_CLOSE_ARCHIVE"))));
			client.send(request("END_TASK"));
			assertTrue(client.closedSilently());
		}
		return zip;
	}

	@Test
	void zipTaskWritesWhatWasAdded() throws Exception {
		Path zip = zip(sources());

		List<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip.toFile())) {
			zipFile.stream().filter(e -> !e.isDirectory()).forEach(e -> names.add(e.getName()));
		}
		names.sort(null);
		assertEquals(List.of("a.txt", "dir/a.txt", "dir/sub/отчёт.txt", "file.txt", "sub/отчёт.txt"), names);
	}

	@Test
	void unzipTaskUnpacksAZipMadeByZipTask() throws Exception {
		Path src = sources();
		Path zip = zip(src);
		Path extractDir = dir.resolve("x");
		JsonObject items;
		try (Client client = new Client(server.getPort())) {
			// restore_time makes extracted files take their stored modification time, which is
			// checked on file.txt below.
			client.send(task("UNZIP_TASK", "extract_dir", extractDir, "restore_time", true));
			assertEquals("UNZIP_FILE_FINISH", responseType(client.ask(request("UNZIP_FILE", "file_name", zip))));
			// The list is fetched before anything is deleted, so it covers the whole extraction;
			// it is checked after the connection closes.
			items = client.ask(request("UNZIP_GET_EXTRACTED_ITEMS"));
			assertEquals(Map.of("a.txt", "a", "dir/a.txt", "a", "dir/sub/отчёт.txt", "отчёт", "file.txt", "file",
					"sub/отчёт.txt", "отчёт"), files(extractDir));
			assertEquals(Files.getLastModifiedTime(src.resolve("file.txt")),
					Files.getLastModifiedTime(extractDir.resolve("file.txt")));
			// This delete is allowed because the folder is inside extract_dir;
			// errorsComeBackAsErrorReplies shows the refusal for a folder outside it.
			assertEquals("DEL_DIR_RECURSIVE_FINISH",
					responseType(client.ask(request("DEL_DIR_RECURSIVE", "directory", extractDir.resolve("dir")))));
			assertFalse(Files.exists(extractDir.resolve("dir")));
			assertEquals("UNZIP_DEL_EXTRACTION_DIR_FINISH", responseType(client.ask(request("UNZIP_DEL_EXTRACTION_DIR"))));
			assertFalse(Files.exists(extractDir));
			client.send(request("ABORT_TASK"));
			assertTrue(client.closedSilently());
		}

		String sep = dir.getFileSystem().getSeparator();
		assertEquals("UNZIP_GET_EXTRACTED_ITEMS_FINISH", responseType(items));
		assertEquals(sep, items.get("path_delimiter").getAsString());
		// root_path is extract_dir plus a trailing separator. Folder names are relative to it and
		// also end with the separator, and the root itself has the empty name.
		assertEquals(extractDir + sep, items.get("root_path").getAsString());
		Map<String, List<String>> folders = new TreeMap<>();
		for (JsonElement folder : items.getAsJsonArray("folders")) {
			List<String> names = new ArrayList<>();
			JsonElement files = folder.getAsJsonObject().get("files");
			if (files.isJsonArray()) {
				((JsonArray) files).forEach(name -> names.add(name.getAsString()));
			}
			names.sort(null);
			folders.put(folder.getAsJsonObject().get("folder_name").getAsString(), names);
		}
		assertEquals(Map.of("", List.of("a.txt", "file.txt"), "dir" + sep, List.of("a.txt"),
				"dir" + sep + "sub" + sep, List.of("отчёт.txt"), "sub" + sep, List.of("отчёт.txt")), folders);
	}

	@Test
	void errorsComeBackAsErrorReplies() throws Exception {
		Path missing = dir.resolve("missing.txt");
		Path zip = dir.resolve("out/arch.zip");
		// Each case is one connection's whole input: a task and the request after it are sent
		// together, and the error reply comes from whichever step fails. The unknown task name is
		// reported with the text of Java's Enum.valueOf failure.
		String[][] cases = {
				{"{\"request_type\":\"new_task\",\"task_name\":\"ZIP_TASK\"}",
						"Не определены параметры запуска задачи упаковки zip-архива"},
				{task("ZIP_TASK"), "Не определено наименование zip-архива"},
				{task("UNZIP_TASK"), "Не определена директория распаковки zip-архива"},
				{task("NO_SUCH_TASK"), "No enum constant socket.server.executors.NnRequestType.NO_SUCH_TASK"},
				{task("ZIP_TASK", "zip_file_name", zip, "zip_encoding", "no-such-charset"),
						"Кодировка не поддерживается no-such-charset"},
				{task("ZIP_TASK", "zip_file_name", zip) + request("ZIP_ADD", "source_path", missing),
						"Файл " + missing + " не найден"},
				{task("UNZIP_TASK", "extract_dir", dir) + request("UNZIP_FILE", "file_name", missing),
						"Файл " + missing + " не найден"},
				{task("UNZIP_TASK", "extract_dir", dir.resolve("x")) + request("DEL_DIR_RECURSIVE", "directory", dir),
						"Ошибка при удалении папки " + dir + " (папка вне директории распаковки " + dir.resolve("x") + ")"},
				{task("UNZIP_TASK", "extract_dir", dir) + request("UNZIP_GET_EXTRACTED_ITEMS"),
						"Получение списка извлеченных из zip-архива папок, а также файлов находящихся в этих папках, "
								+ "невозможно поскольку распаковка zip-архива не производилась"}};
		for (String[] c : cases) {
			try (Client client = new Client(server.getPort())) {
				JsonObject reply = client.ask(c[0]);

				assertEquals("ERROR", responseType(reply), c[0]);
				assertEquals(c[1], reply.get("message").getAsString(), c[0]);
				assertTrue(client.closedSilently(), c[0]);
			}
		}
		// After every error the server answered once and closed only that connection; the refused
		// DEL_DIR_RECURSIVE left dir in place.
		assertTrue(Files.exists(dir));
		assertTrue(server.isConnected());
	}

	@Test
	void stopServerAsRequestOrInsideATaskStopsTheServer() throws Exception {
		// STOP_SERVER stops the server both standalone and inside an open task; each case gets its
		// own server, so the shared one stays up.
		for (String stop : new String[] {request("STOP_SERVER"), task("ZIP_TASK", "zip_file_name", dir.resolve("a.zip"))
				+ request("STOP_SERVER")}) {
			JsonSocketServer stopped = start(0);
			try (Client client = new Client(stopped.getPort())) {
				client.send(stop);

				assertTrue(client.closedSilently(), stop);
			}
			waitUntilStopped(stopped);
			assertFalse(stopped.isConnected(), stop);
		}
	}

	@Test
	void silentClientGetsAnErrorAndTheServerGoesOn() throws Exception {
		// With client timeout 300, a client that sends nothing gets an ERROR carrying the socket's
		// Read timed out message, and then the connection closes. The next client is still served.
		JsonSocketServer timed = start(300);
		try {
			try (Client silent = new Client(timed.getPort())) {
				JsonObject reply = silent.in.next().getAsJsonObject();

				assertEquals("ERROR", responseType(reply));
				assertTrue(reply.get("message").getAsString().contains("Read timed out"), reply.toString());
				assertTrue(silent.closedSilently());
			}
			try (Client next = new Client(timed.getPort())) {
				assertEquals("SERVER_INFO", responseType(next.ask("{\"request_type\":\"SERVER_INFO_TASK\"}")));
			}
		} finally {
			timed.stop();
		}
	}
}
