package socket.server.executors;

/**
 * Kinds of server responses: general ones first, then per-operation values ending in _FINISH.
 */
public enum NnResponseType {

	// Обобщенные
	BEGIN,
	ERROR,
	ABORT,
	END,

	// Управление сервером
	NO_RESP_STOP_SERVER,
	NO_RESP_ABORT			,
	NO_RESP_END,

	// Информация о сервере
	SERVER_INFO,
	
	// Удаление директории
	DEL_DIR_RECURSIVE_FINISH,
	
	// Распаковка архива
	UNZIP_FILE_FINISH,
	UNZIP_GET_EXTRACTED_ITEMS_FINISH,
	UNZIP_DEL_EXTRACTION_DIR_FINISH,
	
	// Запись в zip архив
	ZIP_ADD_FINISH,
	ZIP_ADD_CONTENTS_FINISH,
	ZIP_CLOSE_ARCHIVE_FINISH,
	
	;
}
