package socket.server.executors;

/**
 * Kinds of client requests, grouped by the operation they belong to.
 */
public enum NnRequestType {

	// Управление сервером
	UNDEF,
	ABORT_TASK,
	END_TASK,
	STOP_SERVER,
		
	// Информация о сервере
	SERVER_INFO_TASK,

	// Удаление директории
	DEL_DIR_RECURSIVE,
	
	// Распаковка архива
	UNZIP_TASK,
	UNZIP_FILE,
	UNZIP_GET_EXTRACTED_ITEMS,
	UNZIP_DEL_EXTRACTION_DIR,
	
	// Запись в zip архив
	ZIP_TASK,
	ZIP_ADD,
	ZIP_ADD_CONTENTS,
	ZIP_CLOSE_ARCHIVE,

	;


}
