package zenrotra;

import java.io.Closeable;
import java.io.IOException;

/*
* Интерфейс работы с файлами ввода-вывода (excel, csv, xml,...). В большинстве 
* случаев предполагает последовательное чтение файла. Поддерживает 
* try-with-resources.
*/
public interface IIOext extends Closeable 
{
    // Открыть файл. Если до этого был другой уже открыт, то закрываем его.
    //
    void open(String fullFileName) throws IOException;
    
    // Закрыть файл.
    //
    @Override
    void close() throws IOException;
    
    // Получить имя текущего (открытого) файла.
    //
    String getFileName();
}
