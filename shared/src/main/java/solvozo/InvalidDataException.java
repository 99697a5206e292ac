package solvozo;

/**
 * Проверочное исключение, унаследованное от java.lang.Exception, для обработки 
 * ошибок в данных.
 *
 */
public class InvalidDataException extends Exception {
    
    /**
     * This is a fixed serialization id; it should change only when the serialized form is meant to
     * change.
     */
    private static final long serialVersionUID = -1561822785567065605L;
    
    // ошибочные данные
    private String invalidData;
    
    
    
    /**
     * Constructors without invalidData leave it null, so hasInvalidData() returns false.
     */
    public InvalidDataException() {
        super();
    }
    
    
    
    public InvalidDataException(String message) {
        super(message);
    }
    
    
    
    /**
     * The offending data comes first and the message second. With a single String argument, the
     * text is the message only.
     */
    public InvalidDataException(String invalidData, String message) {
        super(message);
        
        // ошибочные данные
        this.invalidData = invalidData;
    }
    
    
    
    public InvalidDataException(String invalidData, Throwable cause) {
        super(cause);
        
        // ошибочные данные
        this.invalidData = invalidData;
    }
    
    
    
    public InvalidDataException(String invalidData, String message, Throwable cause) {
        super(message, cause);
        
        // ошибочные данные
        this.invalidData = invalidData;
    }
    
    
    
    public InvalidDataException(String invalidData, String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
        
        // ошибочные данные
        this.invalidData = invalidData;
    }
    
    
    
    /**
     * Имеется ли информация об ошибочных данных.
     * 
     * @return есть/нет ошибочные данные
     */
    public boolean hasInvalidData() {
        
        // Any non-null value counts as present, whatever its content.
        if( invalidData != null ) {
            return true;
        }
        
        return false;
    }
    
    
    
    /**
     * Получение ошибочных данных.
     * 
     * @return ошибочные данные или null, если их нет
     */
    public String getInvalidData() {
        
        return invalidData;
    }
}
