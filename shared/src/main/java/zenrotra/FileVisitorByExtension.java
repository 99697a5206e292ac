package zenrotra;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;

// Класс обхода дерева каталогов с выборкой по заданным расширениям.
// для использования: сначала создаем объект класса, указывая список
// расширений файлов (точка не обязательна), например, 
//    FileVisitorByExtension fleVisitor= new FileVisitorByExtension("doc","docx");
//
// далее используем метод Files.walkFileTree. Посе того как дерево каталогов 
// будет обойдено, можно получить список найденных файлов в виде списка файлов 
// getFileList() или массива getFileArray().
//
public class FileVisitorByExtension extends SimpleFileVisitor<Path> {
    private String[] fileExtLower;
    private ArrayList<Path> fileArray;
    
    /**
     * Extensions are matched as lower-case suffixes of the whole path. A dot is therefore
     * optional, but "doc" without one also matches "x.mdoc".
     */
    public FileVisitorByExtension(String... fileExtension)
    {
        super();
        fileArray=new ArrayList<Path>();
        if (fileExtension.length!=0)
        {
            fileExtLower=new String[fileExtension.length];
            for(int i = 0; i < fileExtension.length; i++) 
            {
                fileExtLower[i]=fileExtension[i].toLowerCase();
            }
        } else 
        {
            // null means no filter, so every visited file is collected.
            fileExtLower=null;
        }
    }
    
    @Override
    public FileVisitResult visitFile(Path file,BasicFileAttributes attrs) throws IOException
    {
        if (fileExtLower!=null)
        {
            // Lower-casing both sides makes the match case-insensitive.
            String fleNameLower=file.toString().toLowerCase();
            for (String ext : fileExtLower) 
            {
                if (fleNameLower.endsWith(ext))
                {
                    fileArray.add(file);
                    // Matching stops at the first hit, so a file is added once even if several
                    // extensions fit.
                    break;
                }
            }
        } else
        {
            fileArray.add(file);
        }
        return FileVisitResult.CONTINUE;
    }

    public ArrayList<Path> getFileList()
    {
        // This returns the internal list itself. It is never cleared, so a second walk with the
        // same visitor appends to it.
        return fileArray;
    }

    public File[] getFileArray()
    {
        // The array keeps the files in visiting order.
        File[] array=new File[fileArray.size()];
        int index=0;
        for (Path path : fileArray) 
        {
            array[index++]=path.toFile();
        }
        return array;
    }
}
