/*
 * Runs a zip-extraction session over a JSON stream. The constructor reads the target directory,
 * the timestamp flag and an optional entry charset from the task arguments. Then excute reads
 * request objects one after another from the shared parser and answers each on the shared writer.
 * An UNZIP_FILE request extracts an archive and keeps the resulting Unzip object, which a later
 * UNZIP_GET_EXTRACTED_ITEMS request needs, so extraction must come first. Other requests delete a
 * folder inside the target directory or the whole directory, or end the loop with a no-response
 * code, after which the Unzip object is closed if one exists.
 */
package socket.server.task;

import com.google.gson.JsonArray;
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
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

import socket.server.executors.NnRequestType;
import socket.server.executors.NnResponseType;

import zalnovik.Unzip;

public class UnzipTask implements IJsonTaskExecutor {
	
	private JsonStreamParser parser;
	private PrintWriter out;
	/**
	 * Always non-null after construction; it is both the extraction target and the boundary that
	 * DEL_DIR_RECURSIVE deletions must stay inside.
	 */
	private Path extractionPath;
	private boolean restoreTime;
	/**
	 * Null means no zip_encoding was given, and unzipFile then uses the Unzip constructor without
	 * a charset.
	 */
	private Charset zip_encoding;
	/**
	 * Holds the most recent extraction; responseUnzipItems reads it and the finally block in
	 * excute closes it.
	 */
	private Unzip unzip;
	private final int session;
	
	/**
	 * Args that are not a JSON object, or that lack a string extract_dir, leave extractionPath
	 * null and end in the final IllegalArgumentException.
	 */
	public UnzipTask(int session, JsonStreamParser parser, PrintWriter out, JsonElement args) throws IllegalArgumentException {
		this.session = session;
		this.parser = parser;
		this.out = out;
		// Default used when restore_time is absent or not a boolean.
		restoreTime = true;
		
		if (args == null)
			throw new IllegalArgumentException("Не определены параметры запуска задачи распаковки zip-архива");
		
		if (args.isJsonObject()) {
			JsonObject obj = args.getAsJsonObject();
			JsonElement elemExtractDir = obj.get("extract_dir");
			if ((elemExtractDir != null) && (elemExtractDir.isJsonPrimitive())) {
				JsonPrimitive prExtractDir = elemExtractDir.getAsJsonPrimitive();
				if (prExtractDir.isString()) {
					String sExtractPath = prExtractDir.getAsString();
					try {
						extractionPath = Paths.get(sExtractPath); 
					}
					catch (InvalidPathException e) {
						throw new IllegalArgumentException("Выбор директории " + sExtractPath + " для распаковки zip-архива не возможен");
					}
				}
			}
			JsonElement elemRestoreTime = obj.get("restore_time");
			if ((elemRestoreTime != null) && (elemRestoreTime.isJsonPrimitive())) {
				JsonPrimitive prRestoreTime = elemRestoreTime.getAsJsonPrimitive();
				if (prRestoreTime.isBoolean()) {
					restoreTime = prRestoreTime.getAsBoolean();
				}
			}
			JsonElement elemZipEncoding = obj.get("zip_encoding");
			if ((elemZipEncoding != null) && (elemZipEncoding.isJsonPrimitive())) {
				JsonPrimitive prZipEncoding = elemZipEncoding.getAsJsonPrimitive();
				if (prZipEncoding.isString()) {
					String sZipEncoding = prZipEncoding.getAsString();
					try {
						// A malformed name makes isSupported throw IllegalCharsetNameException,
						// which is caught below; a well-formed but unknown name takes the else
						// branch.
						if (Charset.isSupported(sZipEncoding))
							zip_encoding = Charset.forName(sZipEncoding);						
						else
							throw new IllegalArgumentException("Кодировка не поддерживается " + sZipEncoding);
					}
					catch (IllegalCharsetNameException e2) {
						throw new IllegalArgumentException("Недопустимый тип кодировки " + sZipEncoding);
					}
				}
			}
		}
		
		if (extractionPath == null)
			throw new IllegalArgumentException("Не определена директория распаковки zip-архива");
	}

	/**
	 * Writes one JSON object such as {"session":5,"response_type":"UNZIP_FILE_FINISH"} with no
	 * line break, and flushes so the client sees it at once.
	 */
	private void response(PrintWriter out, NnResponseType responseType) {
		JsonObject jsonObject = new JsonObject();
		jsonObject.addProperty("session", session);
		jsonObject.addProperty("response_type", responseType.toString());
		out.print(jsonObject.toString());
		out.flush();
	}
	
	/**
	 * Each call replaces unzip, so a later listing describes only the last archive extracted.
	 */
	private void unzipFile(Path zipFile) throws IOException {
		if (zip_encoding == null)
			unzip = new Unzip(Files.newInputStream(zipFile), restoreTime);
		else 
			unzip = new Unzip(Files.newInputStream(zipFile), zip_encoding, restoreTime);
		unzip.extractToDir(extractionPath.toString());
	}
	
	private void responseUnzipItems() {
		String unzipPath = unzip.getUnzipPath().toString();
		ArrayList<Path> pathlist = unzip.getPathList();
		// The trailing separator lets the client build a full folder path by appending folder_name
		// to root_path, e.g. "/data/out" becomes "/data/out/".
		if (!(unzipPath.endsWith(File.separator)))
			unzipPath += File.separator;
    	JsonObject jsonObject = new JsonObject();
    	jsonObject.addProperty("session", session);
    	jsonObject.addProperty("response_type", NnResponseType.UNZIP_GET_EXTRACTED_ITEMS_FINISH.toString());
    	jsonObject.addProperty("path_delimiter", File.separator);
    	jsonObject.addProperty("root_path", unzipPath);
    	JsonArray jsonFolders;
    	if (pathlist.size() > 0)
    		jsonFolders = new JsonArray(pathlist.size());
    	else 
    		jsonFolders = new JsonArray(1);
    	for(Path path : pathlist) {
    		JsonObject jsonFolder = new JsonObject();
    		String relativePath = unzip.getRelativePath(path).toString();
    		// An empty relative path stays empty so that root_path alone names that folder; "a/b"
    		// becomes "a/b/".
    		if (!(relativePath.isEmpty()) && !(relativePath.endsWith(File.separator)))
    			relativePath += File.separator;
    		jsonFolder.addProperty("folder_name", relativePath);  			
    		Path[] files = unzip.getFileList(path);
    		// With a null file list the folder is still reported, and its "files" value is written
    		// as JSON null.
    		if (files != null) {
	    		JsonArray jsonFiles = new JsonArray(files.length);
	        	for(Path file : files) {
	        		String fileName = file.getFileName().toString(); 
	        		jsonFiles.add(fileName);
	        	}
	    		jsonFolder.add("files", jsonFiles);
    		}
    		else 
        		jsonFolder.add("files", null);        		
    		jsonFolders.add(jsonFolder);
    	}
    	jsonObject.add("folders", jsonFolders);
    	out.print(jsonObject.toString());
		out.flush();
	}

	@Override
	public NnResponseType excute() throws IllegalArgumentException, SocketTimeoutException, IOException {
		NnResponseType responseType = NnResponseType.END;
		try {
			while(parser.hasNext()) {
				JsonElement element = parser.next();
				if (element.isJsonObject()) {	
					JsonObject obj = element.getAsJsonObject();
					JsonElement elemRequestType = obj.get("request_type");
					if ((elemRequestType != null) && (elemRequestType.isJsonPrimitive())) {
						JsonPrimitive prRequestType = elemRequestType.getAsJsonPrimitive();
						if (prRequestType.isString()) {
							String sRequestType = prRequestType.getAsString();
							NnRequestType requestType = NnRequestType.valueOf(sRequestType);
							switch (requestType) {
							// These three requests return at once without writing any response;
							// the finally block still runs.
							case ABORT_TASK: responseType = NnResponseType.NO_RESP_ABORT;
								return responseType;
							case END_TASK: responseType = NnResponseType.NO_RESP_END;
								return responseType;
							case STOP_SERVER: responseType = NnResponseType.NO_RESP_STOP_SERVER;
								return responseType;
							case DEL_DIR_RECURSIVE: {
								JsonElement elemDirectory = obj.get("directory");
								if ((elemDirectory != null) && (elemDirectory.isJsonPrimitive())) {
									JsonPrimitive prDirectory = elemDirectory.getAsJsonPrimitive();
									if (prDirectory.isString()) {
										String sDirectory = prDirectory.getAsString();
										if ((sDirectory != null) && (!sDirectory.isEmpty())) {										
											try {												
												// Both paths are made absolute and normalized, and
												// startsWith compares whole name elements. With
												// extraction dir "/data/out", "/data/out/../x"
												// becomes "/data/x" and is rejected, as is
												// "/data/out2". The extraction dir itself passes.
												// The IllegalArgumentException thrown here is caught
												// below and rethrown as IOException.
												File dir = new File(sDirectory);											
												// удаляется только папка внутри директории распаковки
												if (!dir.toPath().toAbsolutePath().normalize().startsWith(extractionPath.toAbsolutePath().normalize()))
													throw new IllegalArgumentException("папка вне директории распаковки " + extractionPath);
												// A missing path or a regular file is not an error;
												// the FINISH response is still sent.
												if (dir.exists() && dir.isDirectory()) {
													FileUtils.forceDelete(dir);
												}
											}
											catch(Exception e) {
												throw new IOException("Ошибка при удалении папки " + sDirectory + " (" + e.getMessage() + ")");
											}
											response(out, NnResponseType.DEL_DIR_RECURSIVE_FINISH);
											// Skips the error below; only a non-empty string
											// directory reaches this point.
											continue;
										}											
									}
								}
								// Reached when "directory" is absent, not a string, or empty.
								throw new IllegalArgumentException("Не указана директория которую необходимо удалить");
							}
							case UNZIP_FILE: {
								JsonElement elemFileName = obj.get("file_name");
								if ((elemFileName != null) && (elemFileName.isJsonPrimitive())) {
									JsonPrimitive prFileName = elemFileName.getAsJsonPrimitive();
									if (prFileName.isString()) {
										String sFileName = prFileName.getAsString();
										Path zipPath;
										try {
											zipPath = Paths.get(sFileName); 
										}
										catch (InvalidPathException e) {
											throw new IllegalArgumentException("Ошибка в пути к zip-архиву " + sFileName);
										}
										// Existence is checked first so that a missing file gives
										// a clear message rather than a failure inside
										// Files.newInputStream.
										if (!Files.exists(zipPath) || Files.isDirectory(zipPath))
											throw new IOException("Файл " + sFileName + " не найден");										
										unzipFile(zipPath);										
										response(out, NnResponseType.UNZIP_FILE_FINISH);
										continue;
									}
								}
								throw new IllegalArgumentException("Не определен файл zip-архива");
							}
							case UNZIP_GET_EXTRACTED_ITEMS: {
								if (extractionPath == null)
									throw new IllegalArgumentException("Не определена директория распаковки zip-архива");
								// unzip stays null until an UNZIP_FILE request in this session has
								// been handled.
								if (unzip == null)
									throw new IllegalArgumentException(
											"Получение списка извлеченных из zip-архива папок, а также файлов находящихся в этих папках, невозможно поскольку распаковка zip-архива не производилась");																
								responseUnzipItems();
								break;
							}	
							case UNZIP_DEL_EXTRACTION_DIR: {
								if (extractionPath == null)
									throw new IllegalArgumentException("Не определена директория распаковки zip-архива");
								// A missing extraction directory counts as already deleted, and
								// the FINISH response is still sent.
								if (Files.exists(extractionPath)) {										
									try {												
										File dir = extractionPath.toFile();
										FileUtils.forceDelete(dir);
									}
									catch(Exception e) {
										throw new IOException("Ошибка при удалении папки " + extractionPath.toString() + " (" + e.getMessage() + ")");
									}
								}
								response(out, NnResponseType.UNZIP_DEL_EXTRACTION_DIR_FINISH);
								break;
							}						
							// Also covers request types that are valid enum names but have no
							// meaning for this task.
							default:
								throw new IllegalArgumentException("Не определены параметры необходимые для распаковки zip-архива");							
							}
						}						
					}
				}
			}
		}
	    finally {
	    	// Runs on every exit path, including the early returns and any thrown exception.
	    	if (unzip != null)
	  		  unzip.close();
	    }
		return responseType;
	}
}
