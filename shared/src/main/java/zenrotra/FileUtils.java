package zenrotra;

import java.io.File;

public class FileUtils {
    // Получить расширение файла. Расширение берется, начиная с последней точки,
    // но если позже слеша. Включая точку. При отсутствии расширения возвращается
    // пустая строка.
    //
    public static String getFileExt(String fullFileName)
    {
        // A null name throws NullPointerException; an empty one gives "".
        if (!fullFileName.isEmpty())
        {
            int lastDotPos=fullFileName.lastIndexOf('.');
            int lastSepPos=fullFileName.lastIndexOf(File.separatorChar);
            // The dot must come after the last File.separatorChar, and a dot at index 0 gives no
            // extension. "a.txt" gives ".txt", ".txt" gives "", and with '/' as separator "d.x/f"
            // gives "".
            if (lastSepPos<lastDotPos && lastDotPos>0)
            {
                return fullFileName.substring(lastDotPos);
            }
        }
        return "";
    }
    // Изменить расширение файла. 
    // На вход передается полное имя файла.  следующие варианты типов файлов:
    // С расширением - без пути
    // С расширением - с путём (от корня)
    // Без расширения - без пути
    // Без расширения - с путём (от корня)
    //
    public static String changeFileExt(String fullFileName, String newFileExt)
    {
        if (fullFileName.isEmpty()) 
        {
            return "";
        }
        
        String oldFileExt=getFileExt(fullFileName);
        if (oldFileExt.isEmpty())
        {
            if (newFileExt.isEmpty())
            {
                return fullFileName;
            } else
            {
                // A leading dot is optional, so "csv" and ".csv" give the same name.
                if (newFileExt.charAt(0)=='.')
                {
                    return fullFileName+newFileExt;
                } else
                {
                    return fullFileName+"."+newFileExt;
                }
            }
        } else
        {
            // This cuts exactly the old extension's length. "b.txt" has ".txt" of length 4, so "b"
            // remains.
            String nameWoExt=fullFileName.substring(0, fullFileName.length()-oldFileExt.length());

            if (newFileExt.isEmpty())
            {
                return nameWoExt;
            } else
            {
                if (newFileExt.charAt(0)=='.')
                {
                    return nameWoExt + newFileExt;
                } else
                {
                    return nameWoExt + "."+newFileExt;
                }
            }
        }
    }
}
