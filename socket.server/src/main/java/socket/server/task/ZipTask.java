/*
 * Builds a zip archive by following a stream of JSON requests from one client session. The
 * constructor reads the archive path and an optional entry encoding from the start arguments.
 * excute then reads request objects from the shared parser and can add a file, add a folder's
 * contents, delete a directory or close the archive. After each completed step it writes a short
 * JSON reply carrying the session number. The archive is opened on the first add. It is closed on
 * a close request, before deleting a directory that contains it, on any error, and when excute
 * exits.
 */
package socket.server.task;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonStreamParser;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

import socket.server.executors.NnRequestType;
import socket.server.executors.NnResponseType;

import zip_utils.Zip;

/**
 * Задача упаковки zip-архива	
 */
public class ZipTask implements IJsonTaskExecutor {

	/**
	 * Parser and writer belong to the connection; this task reads and writes through them but does
	 * not close them.
	 */
	private JsonStreamParser parser;
	private PrintWriter out;
	/**
	 * Non-null after construction, because the constructor throws otherwise.
	 */
	private Path zipFile;
	/** Кодировка zip-архива */
	private Charset zip_encoding;
	
	/**
	 * Null while no archive is open; after a close it is reset to null, so a later add creates a
	 * new Zip on the same path.
	 */
	private Zip zip;
	private final int session;
	
	/**
	 * If args is not a JSON object, or zip_file_name is missing or not a string, zipFile stays
	 * null and the check at the end throws; zip_encoding is optional.
	 */
	public ZipTask(int session,JsonStreamParser parser,PrintWriter out, JsonElement args) throws IllegalArgumentException, IOException {
		this.session = session;
		this.parser = parser;
		this.out = out;
		if (args == null) {
			throw new IllegalArgumentException("Не определены параметры запуска задачи упаковки zip-архива");
		}
		if (args.isJsonObject()) {
			JsonObject obj = args.getAsJsonObject();
			JsonElement elemZipFileName = obj.get("zip_file_name");
			if (elemZipFileName != null && elemZipFileName.isJsonPrimitive()) {
				JsonPrimitive prZipFileName = elemZipFileName.getAsJsonPrimitive();
				if (prZipFileName.isString()) {
					String sZipFileName = prZipFileName.getAsString();
					try {
						zipFile = Paths.get(sZipFileName);
					} catch (InvalidPathException e) {
						throw new IllegalArgumentException("Недопустимое наименование zip-архива  "+sZipFileName);
					}
					
				}
			}
			JsonElement elemZipEncoding = obj.get("zip_encoding");
			if(elemZipEncoding != null && elemZipEncoding.isJsonPrimitive()) {
				JsonPrimitive prZipEncoding = elemZipEncoding.getAsJsonPrimitive();
				if (prZipEncoding.isString()) {
					String sZipEncoding = prZipEncoding.getAsString();
					try {
						// A malformed name makes isSupported throw IllegalCharsetNameException,
						// caught below; a well-formed but unknown name gets the unsupported
						// message instead.
						if(!Charset.isSupported(sZipEncoding)) {
							throw new IllegalArgumentException("Кодировка не поддерживается "+sZipEncoding);
						}
						zip_encoding = Charset.forName(sZipEncoding);
						
					} catch (IllegalCharsetNameException e) {
						throw new IllegalArgumentException("Недопустимый тип кодировки "+sZipEncoding);
						
					}
				}
			}
			
		}
		if (zipFile == null) {
			throw new IllegalArgumentException("Не определено наименование zip-архива");
		}
		
		
	}

	/**
	 * Writes with no line separator, e.g. {"session":7,"response_type":"ZIP_ADD_FINISH"}; the
	 * flush makes the reply reach the client before the next request is read.
	 */
	private void response(PrintWriter out,NnResponseType responseType) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("session", session);
		jsonObject.addProperty("response_type",responseType.toString());
		out.print(jsonObject.toString());
		out.flush();
	}
	
	@Override
	public NnResponseType excute() throws IllegalArgumentException, SocketTimeoutException, IOException {
		try {
			// Elements that are not objects, or that lack a string request_type, are skipped
			// silently; the loop ends only on a terminating request, an exception or the end of
			// the stream.
			while (parser.hasNext()) {
				JsonElement element = parser.next();
				if (element.isJsonObject()) {
					JsonObject obj = element.getAsJsonObject();
					// Тип запроса
					JsonElement elemRequestType = obj.get("request_type");
					if (elemRequestType != null && elemRequestType.isJsonPrimitive()) {
						JsonPrimitive prRequestType = elemRequestType.getAsJsonPrimitive();
						if (prRequestType.isString()) {
							String sRequestType = prRequestType.getAsString();
							// An unknown name makes valueOf throw IllegalArgumentException, which
							// ends the task through the catch below.
							NnRequestType requestType = NnRequestType.valueOf(sRequestType);
							switch (requestType) {
							// These returns still pass through finally, which closes an open
							// archive.
							case END_TASK:
								return NnResponseType.NO_RESP_END;
							case ABORT_TASK:
								return NnResponseType.NO_RESP_ABORT;
							case STOP_SERVER:
								return NnResponseType.NO_RESP_STOP_SERVER;
						
							case DEL_DIR_RECURSIVE:
								JsonElement elemDirectory = obj.get("directory");
								if (elemDirectory != null && elemDirectory.isJsonPrimitive()) {
									JsonPrimitive prDirectory = elemDirectory.getAsJsonPrimitive();
									if (prDirectory.isString()) {
										String sDirectory = prDirectory.getAsString();
										if (sDirectory != null && !sDirectory.isEmpty()) {
											try {
												File dir = new File(sDirectory);
												// A path that does not exist or is not a directory
												// is not an error; the finish reply is still sent.
												if(dir.exists() && dir.isDirectory()) {
													Path path = dir.toPath();
													// Path.startsWith compares name elements, so
													// out/a.zip matches directory out, but a relative
													// zip path never matches an absolute directory path.
													if(zip != null && zipFile.startsWith(path)) {
														zip.close();
														zip = null;
													}
													FileUtils.forceDelete(dir);
												}
											}catch (Exception e) {
												throw new IOException("Ошибка при удалении папки "+sDirectory+" ("+e.getMessage()+")");
											}
											response(out, NnResponseType.DEL_DIR_RECURSIVE_FINISH);
											break;
										}
									}
								}
								// Reached when directory is missing, not a string, or empty.
								throw new IllegalArgumentException("Не указана директория которую необходимо удалить");

							
							case ZIP_ADD:
							case ZIP_ADD_CONTENTS:
								JsonElement elemSourcePath = obj.get("source_path");
								if (elemSourcePath != null && elemSourcePath.isJsonPrimitive()) {
									JsonPrimitive prSourcePath = elemSourcePath.getAsJsonPrimitive();
									if (prSourcePath.isString()) {
										String sSourcePath = prSourcePath.getAsString();
										Path sourcePath;
										try {
											sourcePath = Paths.get(sSourcePath);
										}catch (InvalidPathException e) {
											throw new IllegalArgumentException("Ошибка в пути "+sSourcePath);
										}
										// A trailing separator only picks the folder wording of
										// the message; both cases fail the same way.
										if(!Files.exists(sourcePath)) {
											if(sSourcePath.endsWith(File.separator)) {
												throw new IOException("Папка "+sSourcePath+" не найдена");
											}else {
												throw new IOException("Файл "+sSourcePath+" не найден");
											}
											
										}
										if(zip == null) {											
											// Without zip_encoding the Zip constructor's own
											// default encoding is used.
											if(zip_encoding == null) {
												zip = new Zip(zipFile);
											}else {												
												zip = new Zip(zipFile,zip_encoding);
											}
										}
										if(requestType == NnRequestType.ZIP_ADD_CONTENTS) {
											zip.addContents(sourcePath);
											response(out, NnResponseType.ZIP_ADD_CONTENTS_FINISH);
										}else {
											zip.add(sourcePath);
											response(out, NnResponseType.ZIP_ADD_FINISH);
										}
										break;
									}
								}
								// Reached when source_path is missing or not a string.
								throw new IllegalArgumentException("Не определены данные предназначенные для записи в zip-архив");
								
							case ZIP_CLOSE_ARCHIVE:
								try {
									// Closing when no archive is open still sends the finish
									// reply.
									if(zip != null) {
										zip.close();
										zip = null;
									}
								}catch (Exception e) {
									throw new IOException("Ошибка закрытия zip-архива "+"("+e.getMessage()+")");
								}
								response(out, NnResponseType.ZIP_CLOSE_ARCHIVE_FINISH);
								break;
								
							default:
								throw new IllegalArgumentException("Не определены параметры необходимые для упаковки zip-архива");

							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			// ошибка закрытия архива не скрывает исходную ошибку
			if(zip != null) {
				// A failure while closing is attached as suppressed, so the original error is the
				// one rethrown.
				try {
					zip.close();
				}catch (Exception e2) {
					e.addSuppressed(e2);
				}
				zip = null;
			}
			throw e;
		} finally {
			// Runs after a normal end, a return or a rethrow; here a close failure becomes an
			// IOException that replaces the return value.
			try {
				if(zip != null) {
					zip.close();
					zip = null;
				}
			}catch (Exception e) {
				throw new IOException(e.getMessage(),e);
			}
		}
		// Reached only when the request stream ends without a terminating request.
		return NnResponseType.END;
	}

}
