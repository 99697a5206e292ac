/*
 * Pairs each task kind with two texts: an error message and a message saying the work was not
 * completed. NONE carries a generic error and an empty second text.
 */
package socket.server.executors;

public enum NnTaskType {
	NONE 	("Ошибка", ""),
	UNZIP_TASK  ("Ошибка распаковки zip-архива", "Распаковка zip-архива не завершена"),
	ZIP_TASK ("Ошибка записи в zip-архив", "Запись в zip-архив не завершена"),
	SERVER_INFO_TASK  ("Ошибка получения информации о сервере", "Информация о сервере не получена"),
	
	;
 
 	private String errorMessage;
 	private String failMessage;
 	
 	NnTaskType(String errorMessage, String failMessage) {
 		this.errorMessage = errorMessage;
 		this.failMessage = failMessage;
 	}

 	public String getErrorMessage() {
 		return errorMessage;
 	}

 	public String getFailMessage() {
 		return failMessage;
	}

}
