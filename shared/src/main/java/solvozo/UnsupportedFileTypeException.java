package solvozo;

import java.io.IOException;

/**
 * Проверочное исключение, унаследованное от java.io.IOException, для обработки 
 * ошибок в типе файла ввода-вывода.
 *
 */
public class UnsupportedFileTypeException extends IOException {
    
    /**
     * This is a fixed serialization id. As an IOException subclass, this exception is also caught
     * by handlers for IOException.
     */
    private static final long serialVersionUID = -6484082616209079636L;
    
    // имя файла с неправильным типом
    private String fileName;
    
    
    
    /**
     *  Неправильный тип файла ввода-вывода.
     *  
     * @param fileName имя файла что вызвало исключение
     */
    public UnsupportedFileTypeException(String fileName) {
        // There is no message here, so getMessage() returns null and the file name is available
        // only through getFileName().
        super();
        
        // сохранение имени файла, вызвавшего ошибку
        this.fileName = fileName;
    }
    
    
    
    /**
     *  Неправильный тип файла ввода-вывода.
     *  
     * @param fileName имя файла что вызвало исключение
     * @param message сообщение для пользователя
     */
    public UnsupportedFileTypeException(String fileName, String message) {
        super(message);
        
        // сохранение имени файла, вызвавшего ошибку
        this.fileName = fileName;
    }
    
    
    
    /**
     *  Неправильный тип файла ввода-вывода.
     *  
     * @param fileName имя файла что вызвало исключение
     * @param cause причина ошибки
     */
    public UnsupportedFileTypeException(String fileName, Throwable cause) {
        // With a non-null cause, Throwable takes the message from cause.toString().
        super(cause);
        
        // сохранение имени файла, вызвавшего ошибку
        this.fileName = fileName;
    }
    
    
    
    /**
     *  Неправильный тип файла ввода-вывода.
     *  
     * @param fileName имя файла что вызвало исключение
     * @param message сообщение для пользователя
     * @param cause причина ошибки
     */
    public UnsupportedFileTypeException(String fileName, String message, Throwable cause) {
        super(message, cause);
        
        // сохранение имени файла, вызвавшего ошибку
        this.fileName = fileName;
    }
    
    
    
    /**
     * Определение имени файла с неправильным типом.
     * 
     * @return имя файла что вызвало исключение
     */
    public String getFileName() {
        
        // The name is returned exactly as passed, possibly null.
        return fileName;
    }
}
