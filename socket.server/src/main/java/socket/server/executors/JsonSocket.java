/*
 * Serves one accepted client connection. It reads a single JSON request from the socket and turns
 * it into a request type, a task kind and an optional read timeout. It then runs a zip or unzip
 * task or answers directly, writing JSON responses tagged with the session number. call drives the
 * whole exchange, getRequestInfo and readTaskInfo only parse, and the response helpers only write.
 * The socket is closed when call ends, and the Boolean result tells the caller whether the server
 * should keep running, which is false after a stop request.
 */
package socket.server.executors;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonStreamParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;

import socket.server.task.IJsonTaskExecutor;
import socket.server.task.UnzipTask;
import socket.server.task.ZipTask;

class JsonSocket implements Callable<Boolean> {
	private Socket socket;
	private Charset charset;
	/**
	 * Starts as NONE and is set back to NONE when call ends; call only reads a request while it is
	 * NONE.
	 */
	private NnTaskType taskType;
	/**
	 * Read timeout in milliseconds for Socket.setSoTimeout, where zero means no timeout; a request
	 * may replace it, while def_client_timeout keeps the constructor value for the server info
	 * reply.
	 */
	private int client_timeout;
	private final int def_client_timeout;
	private final int server_timeout;
	private final int session;

	JsonSocket(int session, Socket socket, Charset charset, int client_timeout, int server_timeout) {
		this.taskType = NnTaskType.NONE;
		this.client_timeout = 0;
		this.session = session;
		this.socket = socket;
		this.client_timeout = client_timeout;
		this.def_client_timeout = client_timeout;
		this.server_timeout = server_timeout;
		// A null charset falls back to the platform default, which is then used for both reading
		// and writing.
		if (charset == null) {
			this.charset = Charset.defaultCharset();
		} else {
			this.charset = charset;
		}

	}

	/**
	 * Parses one JSON value, and a non-object or a missing or non-string request_type gives UNDEF.
	 * For "new_task" the string task_name names the enum constant instead, so
	 * {"request_type":"new_task","task_name":"ZIP_TASK","args":{...},"client_timeout":5000} yields
	 * ZIP_TASK, 5000 and the args. Enum.valueOf throws IllegalArgumentException for a name that is
	 * not a constant.
	 */
	private RequestInfo getRequestInfo(JsonElement element) throws IllegalArgumentException {
		NnRequestType requestType = NnRequestType.UNDEF;
		JsonElement taskArgs = null;
		// -1 means no timeout was given; a non-numeric client_timeout leaves it at -1, and a
		// negative number is rejected.
		int new_client_timeout = -1;

		if (element.isJsonObject()) {
			JsonObject obj = element.getAsJsonObject();
			JsonElement elemRequestType = obj.get("request_type");
			if (elemRequestType != null && elemRequestType.isJsonPrimitive()) {
				JsonPrimitive prRequestType = elemRequestType.getAsJsonPrimitive();
				if (prRequestType.isString()) {
					String sRequestType = prRequestType.getAsString();
					if (sRequestType.equals("new_task")) {
						JsonElement elemTaskName = obj.get("task_name");
						if (elemTaskName != null && elemTaskName.isJsonPrimitive()) {

							JsonPrimitive prTaskName = elemTaskName.getAsJsonPrimitive();
							if (prTaskName.isString()) {
								String sTaskName = prTaskName.getAsString();
								requestType = Enum.valueOf(NnRequestType.class, sTaskName);
								taskArgs = obj.get("args");
								JsonElement elemClientTimeout = obj.get("client_timeout");
								if (elemClientTimeout != null && elemClientTimeout.isJsonPrimitive()) {
									JsonPrimitive prClientTimeout = elemClientTimeout.getAsJsonPrimitive();
									if (prClientTimeout.isNumber()) {
										new_client_timeout = prClientTimeout.getAsInt();
										if (new_client_timeout < 0)
											throw new IllegalArgumentException("Недопустимый таймаут операций чтения/записи " + new_client_timeout);
									}
								}
							}
						} else {
							// When task_name is absent or not a primitive, the request_type text
							// itself is looked up instead.
							requestType = Enum.valueOf(NnRequestType.class, sRequestType);
						}
					} else {
						requestType = Enum.valueOf(NnRequestType.class, sRequestType);
					}
				}
			}

		}
		return new RequestInfo(requestType, new_client_timeout, taskArgs);
	}

	/**
	 * Reads at most one JSON value from the stream. If the stream has none, UNDEF and NONE are
	 * returned. Request types other than the three task kinds map to NONE and drop their args.
	 */
	private TaskInfo readTaskInfo(JsonStreamParser parser) throws IllegalArgumentException, SocketTimeoutException {
		NnRequestType requestType = NnRequestType.UNDEF;
		NnTaskType tsk_type = NnTaskType.NONE;
		int new_client_timeout = -1;
		JsonElement taskArgs = null;
		if (parser.hasNext()) {
			JsonElement element = parser.next();
			RequestInfo requestInfo = getRequestInfo(element);
			requestType = requestInfo.requestType();
			new_client_timeout = requestInfo.new_client_timeout();
			switch (requestType) {
			case NnRequestType.SERVER_INFO_TASK:
				tsk_type = NnTaskType.SERVER_INFO_TASK;
				taskArgs = requestInfo.taskArgs();
				break;
			case NnRequestType.UNZIP_TASK:
				tsk_type = NnTaskType.UNZIP_TASK;
				taskArgs = requestInfo.taskArgs();
				break;
			case NnRequestType.ZIP_TASK:
				tsk_type = NnTaskType.ZIP_TASK;
				taskArgs = requestInfo.taskArgs();
				break;
			default:
				tsk_type = NnTaskType.NONE;
			}
		}
		return new TaskInfo(requestType, tsk_type, new_client_timeout, taskArgs);
	}

	/**
	 * Each response is one JSON object, printed without a separator and flushed at once, that
	 * carries the session number.
	 */
	private void responseAbortTask(PrintWriter out) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("session", session);
		jsonObject.addProperty("response_type", NnResponseType.ABORT.toString());
		out.print(jsonObject.toString());
		out.flush();
	}

	private void responseEndTask(PrintWriter out) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("session", session);
		jsonObject.addProperty("response_type", NnResponseType.END.toString());
		out.print(jsonObject.toString());
		out.flush();
	}

	/**
	 * Reports the local port, the server timeout, the timeout given at construction rather than
	 * any per-request one, and the charset name.
	 */
	private void responseServerInfo(PrintWriter out) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("session", session);
		jsonObject.addProperty("response_type", NnResponseType.SERVER_INFO.toString());
		jsonObject.addProperty("port", socket.getLocalPort());
		jsonObject.addProperty("server_timeout", server_timeout);
		jsonObject.addProperty("def_client_timeout", def_client_timeout);
		jsonObject.addProperty("json_charset", charset.toString());
		out.print(jsonObject.toString());
		out.flush();
	}

	private void responseError(PrintWriter out, String message) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("session", session);
		jsonObject.addProperty("response_type", NnResponseType.ERROR.toString());
		jsonObject.addProperty("message", message);
		out.print(jsonObject.toString());
		out.flush();
	}

	@Override
	public Boolean call() throws Exception {

		try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
			PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), charset), true)) {

				JsonStreamParser parser = new JsonStreamParser(in);
				JsonElement taskArgs = null;
				IJsonTaskExecutor task = null;
				boolean canRunning = true;
				// The timeout must be set before the first read, so that a silent client ends in
				// SocketTimeoutException instead of blocking forever.
				socket.setSoTimeout(client_timeout);
				if (taskType == NnTaskType.NONE) {
					try {
						TaskInfo taskInfo  = readTaskInfo(parser);
						taskType = taskInfo.taskType();
						taskArgs = taskInfo.taskArgs();
						// A request timeout is applied only when it is zero or more and differs
						// from the current one; it then governs the task's later reads on the same
						// parser.
						if (taskInfo.new_client_timeout() >= 0 && client_timeout != taskInfo.new_client_timeout()) {
							client_timeout = taskInfo.new_client_timeout();
							socket.setSoTimeout(client_timeout);
						}
						// STOP_SERVER gets no reply and makes call return false; ABORT_TASK and
						// END_TASK also get no reply but leave the result true.
						if (taskInfo.requestType() == NnRequestType.STOP_SERVER) {
							canRunning = false;
						} else if (taskInfo.requestType() != NnRequestType.ABORT_TASK
								&& taskInfo.requestType() != NnRequestType.END_TASK) {
							switch (taskType) {
								case NnTaskType.NONE -> responseError(out, "Не определен тип задачи");
								case NnTaskType.ZIP_TASK -> task = new ZipTask(session, parser, out, taskArgs);
								case NnTaskType.UNZIP_TASK -> task = new UnzipTask(session, parser, out, taskArgs);
								case NnTaskType.SERVER_INFO_TASK -> responseServerInfo(out);
								default -> {
								}
							}
							// Task failures are sent to the client and not rethrown, so call still
							// returns canRunning.
							if (task != null) {
								try {
									switch (task.excute()) {
										case ERROR -> responseError(out, taskType.getErrorMessage());
										case ABORT -> responseAbortTask(out);
										case END -> responseEndTask(out);
										// No response is written for these outcomes.
										case NO_RESP_ABORT, NO_RESP_END -> canRunning = true;
										case NO_RESP_STOP_SERVER -> canRunning = false;
										default -> responseError(out, taskType.getFailMessage());
									}
								} catch (Exception ex) {
									responseError(out, ex.getMessage());
								}
							}
						}
					} catch (SocketTimeoutException stEx) {
						// Timeouts and connection errors are sent to the client, then rethrown
						// with the same text so the caller sees why the session ended.
						String msg = "Превышено допустимое время ожидания команды сервером. " + stEx.getMessage();
						responseError(out, msg);
						throw new SocketTimeoutException(msg);
					} catch (SocketException sEx) {
						String msg = "Ошибка соединения. " + sEx.getMessage();
						responseError(out, msg);
						throw new SocketException(msg);
					} catch (JsonIOException jEx) {
						// A JsonIOException caused by a SocketException is reported as a
						// connection error; any other JsonIOException is reported with its own
						// message.
						if (jEx.getCause() instanceof SocketException) {
							String msg = "Ошибка соединения. " + jEx.getMessage();
							responseError(out, msg);
							throw new JsonIOException(msg);
						}
						responseError(out, jEx.getMessage());
						throw jEx;
					} catch (Exception ex) {
						// Other exceptions caused by a read timeout are swallowed without a reply,
						// so call returns canRunning, which is still true.
						if (!(ex.getCause() instanceof SocketTimeoutException)) {
							responseError(out, ex.getMessage());
							throw ex;
						}
					}
				}
				return canRunning;

		} finally {
			// Resetting to NONE lets a later call on the same object read a new request.
			taskType = NnTaskType.NONE;
			try {
				socket.close();
			} catch (IOException ioEx) {
				throw new IOException("Ошибка при закрытии сокета. " + ioEx.getMessage());
			}
		}
	}

	/**
	 * Holds the parsed request, the task kind, the requested timeout (-1 if none) and the raw args
	 * element, which may be null.
	 */
	private record TaskInfo(NnRequestType requestType, NnTaskType taskType, int new_client_timeout, JsonElement taskArgs) {
	}

	private record RequestInfo(NnRequestType requestType, int new_client_timeout, JsonElement taskArgs) {
	}
}
