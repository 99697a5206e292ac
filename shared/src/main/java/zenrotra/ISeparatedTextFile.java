package zenrotra;

import solvozo.InvalidDataException;

import java.io.IOException;
import java.util.List;

/*
 * Интерфейс для работы с текстовыми файлами, в которых строки делятся 
 * на поля (например скв., tab и пр.).
 */
public interface ISeparatedTextFile extends IIOext 
{
    // Начать чтение с первой строки. 
    // Вернуть: 
    //   false - строк нет.
    //
    public boolean first() throws InvalidDataException,IOException;
    
    // Перейти к следующей строке  и прочитать в лист. 
    // Вернуть: 
    //   false - отсутствует следующая строка
    //
    public boolean next() throws InvalidDataException,IOException;
    
    // Признак конца файла
    //
    public boolean eof();
    
    // Получить последнюю считанную в лист строку. 
    //
    public List<String> getFields();
}
