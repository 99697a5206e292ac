package zalnovik;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Класс вспомогательных методов для распаковки zip-архивов
 */
public class Unzip implements Closeable {

    // файловый поток архива
    private ZipInputStream zipStream;
    // следует ли восстанавливать дату/время last modification файлов из архива?
    private boolean restoreTime;
    // путь для распаковки
    private Path tmpUnzipPath;
    // размер буфера байтового потока при извлечении файла из архива
    private final int outBuffSize = 4096;
    // List с полными путями распакованных папок
    private ArrayList<Path> pathList = new ArrayList<>();

    /**
     * Конструктор класса на базе потока архива
     *
     * @param inpStream файловый поток архива
     * @param cs кодировка, в которой хранятся имена вхождений; может потребоваться
     *           устанавливать исходя из того, как был создан архив
     * @param restoreTime следует ли восстанавливать дату/время last modification файлов из архива
     */
    public Unzip(InputStream inpStream, Charset cs, boolean restoreTime) {
        zipStream = new ZipInputStream(inpStream, cs);
        this.restoreTime = restoreTime;
    }

    /**
     * Конструктор класса на базе потока архива - кодировка по умолчанию cp866 (DOS Codepage 866)
     *
     * @param inpStream файловый поток архива
     * @param restoreTime следует ли восстанавливать дату/время last modification файлов из архива
     */
    public Unzip(InputStream inpStream, boolean restoreTime) {
        // The archive entry names are decoded as cp866 unless a charset is passed.
        this(inpStream, Charset.forName("cp866"), restoreTime);
    }

    /**
     * Конструктор класса на базе потока архива - время файлов восстанавливается
     *
     * @param inpStream файловый поток архива
     * @param cs кодировка, в которой хранятся имена вхождений; может потребоваться
     *           устанавливать исходя из того, как был создан архив
     */
    public Unzip(InputStream inpStream, Charset cs) {
        this(inpStream, cs, true);
    }

    /**
     * Конструктор класса на базе потока архива - время файлов восстанавливается,
     * кодировка по умолчанию cp866 (DOS Codepage 866)
     *
     * @param inpStream файловый поток архива
     */
    public Unzip(InputStream inpStream) {
        this(inpStream, Charset.forName("cp866"), true);
    }

    /**
     * Распаковываем zip-архив в указанную папку
     * Если она не существует, то создаем ее
     * Необходимо понимать, что файлы распаковываются в указанную папку
     * во вложенную временную папку z_XXX
     * Если требуется распаковка в конкретную папку, то используем метод extractToDir
     *
     * @param rootFolderName корневая папка распаковки
     * @throws InvalidPathException        некорректное имя папки
     * @throws IOException                 при проблемах с созданием каталога распаковки, доступа к zip-файлу и т.п.
     */
    public void extractTo(String rootFolderName) throws InvalidPathException, IOException {
        pathList.clear();
        // Выполняем проверку существования каталога распаковки - если его нет,
        // то создаем системными средствами
        var rootPath = Paths.get(rootFolderName);
        try {
            if (!Files.exists(rootPath)) {
                rootPath = Files.createDirectories(rootPath);
            }
        } catch (IOException e) {
            throw new IOException("Ошибка при создании папки " + rootFolderName , e);
        }
        // Создаем в корне нужной папки временную
        tmpUnzipPath = Files.createTempDirectory(rootPath, "z_");
        // The unzip root is always the first element of the path list; directory entries are
        // appended after it.
        pathList.add(tmpUnzipPath);
        // Распаковываем zip в созданную temp папку
        try {
            extractZipEntries();
        } finally {
            // The stream is closed even when extraction fails, so each instance can extract only
            // once; a second call reads an already closed stream.
            close();
        }

    }

    /**
     * Распаковываем zip-архив в точно указанную папку
     * Если она не существует, то создаем ее
     *
     * @param tmpFolderName папка распаковки
     * @throws InvalidPathException        некорректное имя папки
     * @throws IOException                 при проблемах с созданием каталога распаковки, доступа к zip-файлу и т.п.
     */
    public void extractToDir(String tmpFolderName) throws InvalidPathException, IOException {
        pathList.clear();
        // Путь для распаковки zip-файла
        tmpUnzipPath = Paths.get(tmpFolderName);
        // Выполняем проверку существования каталога распаковки - если его нет,
        // то создаем системными средствами
        try {
            if (!Files.exists(tmpUnzipPath)) {
                tmpUnzipPath = Files.createDirectories(tmpUnzipPath);
            }
        } catch (IOException e) {
            throw new IOException("Ошибка при создании папки " + tmpFolderName , e);
        }
        pathList.add(tmpUnzipPath);
        // Распаковываем zip в созданную папку
        try {
            extractZipEntries();
        } finally {
            close();
        }
    }

    @Override
    public void close() throws IOException {
        // закрываем общий поток ZIP-архива
        if (zipStream != null) {
            zipStream.close();
        }
    }

    /**
     * Распаковка содержимого zip-архива
     * @throws IOException при проблемах с каталогом распаковки, доступом к zip-файлу или распаковкой
     */
    private void extractZipEntries() throws IOException {
        ZipEntry ze = zipStream.getNextEntry();
        byte[] data = new byte[outBuffSize];
        // Normalized once so each entry path below is compared against the same absolute form.
        var rootPath = tmpUnzipPath.toAbsolutePath().normalize();
        // перебираем все вхождения zip-архива
        while (ze != null) {
            final String entryName = ze.getName();
            var entryPath = tmpUnzipPath.resolve(entryName);
            // вхождение не должно выходить за пределы папки распаковки
            if (!entryPath.toAbsolutePath().normalize().startsWith(rootPath)) {
                throw new IOException("Недопустимый путь вхождения архива " + entryName);
            }
            if (ze.isDirectory()) {
                // если путь папки отсутствует - надо создать!
                try {
                    if (!Files.exists(entryPath)) {
                        entryPath = Files.createDirectories(entryPath);
                    }
                    // Directory entries are recorded in archive order; folders created for a file
                    // entry below are recorded when they are created.
                    pathList.add(entryPath);
                } catch (IOException e) {
                    throw new IOException("Ошибка при создании папки " + entryPath.toString(), e);
                }
            } else {
                // Папки файла могут не иметь своих вхождений в архиве - создаем их и тоже
                // добавляем в список
                var dirPath = entryPath.getParent();
                int dirIndex = pathList.size();
                while (!Files.exists(dirPath)) {
                    pathList.add(dirIndex, dirPath);
                    dirPath = dirPath.getParent();
                }
                Files.createDirectories(entryPath.getParent());
                int dataLen = 0;
                // Files.newOutputStream truncates an existing file, so a repeated entry name keeps
                // the last copy.
                try (var os = new BufferedOutputStream(Files.newOutputStream(entryPath), outBuffSize)) {
                    // ZipInputStream.read returns -1 at the end of the current entry, not the
                    // whole archive, so this loop copies exactly one entry.
                    while ((dataLen = zipStream.read(data)) > 0) {
                        if (dataLen == outBuffSize) {
                            // пишем буфер целиком
                            os.write(data);
                        } else {
                            // пишем часть буфера
                            os.write(data, 0, dataLen);
                        }
                    }
                }
                // Times are set only after the output stream above is closed, otherwise the final
                // writes would replace the restored modification time.
                if (restoreTime) {
                    //считываем оригинальное время файла (в zip архиве)
                    //и устанавливаем его распакованному файлу
                    var last_mod = ze.getLastModifiedTime();
                    var created = ze.getCreationTime();
                    var accessed = ze.getLastAccessTime();
                    if (last_mod != null) {
                        Files.setLastModifiedTime(entryPath, last_mod);
                    }
                    // Creation time is set only when both the entry carries one and the file
                    // system reports one.
                    BasicFileAttributes attr = Files.readAttributes(entryPath, BasicFileAttributes.class);
                    if (created != null && attr.creationTime() != null) {
                        BasicFileAttributeView basic_view_attr = Files.getFileAttributeView(entryPath,
                                BasicFileAttributeView.class);
                        if (basic_view_attr != null) {
                            // A null argument leaves that timestamp unchanged, so missing
                            // last-modified or access times in the entry are skipped.
                            basic_view_attr.setTimes(last_mod, accessed, created);
                        }
                    }
                }
            }
            ze = zipStream.getNextEntry();
        }
    }

    /**
     * Удаление папки распаковки вместе со всем ее содержимым
     * Если папка распаковки отсутствует по какой-то причине - метод молча отработает
     *
     * @throws IOException при проблемах с удалением папки распаковки
     */
    public void delUnzipFiles() throws IOException {
        // For extractToDir this deletes the given folder itself, together with anything it held
        // before extraction.
        if (tmpUnzipPath != null) {
            if (Files.exists(tmpUnzipPath)) {
                var dir = tmpUnzipPath.toFile();
                FileUtils.forceDelete(dir);
            }
        }
    }

    /**
     * Полные пути созданных при распаковке папок
     *
     * @return пути созданных папок
     */
    public ArrayList<Path> getPathList() {
        // Returns the live list; it is cleared by the next extraction call.
        return pathList;
    }

    /**
     * Список полных путей файлов определенного типа в указанной папке
     * (без рекурсивной структуры подпапок)
     *
     * @param path путь, в котором анализируются по заданной маске вхождения файлов
     * @param fileExt массив типов файлов для анализа
     * @return полный путь файлов определенного типа в указанной папке или null, в случае
     * невозможности чтения папки или отсутствии файлов
     */
    public Path[] getFileList(Path path, final String... fileExt) {
        if (path != null) {
            if (Files.exists(path) && Files.isDirectory(path)) {
                var dir = path.toFile();
                FileFilter filter;
                // With no extensions every regular file is returned; subdirectories are never
                // included.
                if (fileExt.length == 0) {
                    // без фильтра - берем все
                    filter = file -> file.isFile();
                } else {
                    filter = file -> {
                        if (file.isFile()) {
                            // Matching is a case-insensitive suffix test on the whole path, so
                            // "xml" matches both "a.XML" and "axml".
                            String fName = file.getPath().toLowerCase();
                            for (String ext : fileExt) {
                                if (fName.endsWith(ext.toLowerCase())) {
                                    return true;
                                }
                            }
                        }
                        return false;
                    };
                }
                File[] files = dir.listFiles(filter);
                if (files != null && files.length > 0) {
                    Path[] paths = new Path[files.length];
                    for (int i = 0; i < files.length; i++) {
                        paths[i] = files[i].toPath();
                    }
                    return paths;
                }
            }
        }
        // No matches, a missing folder or a null path all give null, never an empty array.
        return null;
    }

    /**
     * Список полных путей вхождений в указанной папке, за исключением
     * файлов с заданными расширениями (без рекурсивной структуры подпапок)
     *
     * @param path путь, в котором анализируются по заданной маске вхождения файлов
     * @param fileExtToIgnore массив типов файлов для исключения из анализа
     * @return полный путь вхождений в указанной папке или null, в случае
     * невозможности чтения папки или отсутствии файлов
     */
    public Path[] getFileListIgnoringExt(Path path, final String... fileExtToIgnore) {
        if (path != null) {
            if (Files.exists(path) && Files.isDirectory(path)) {
                var dir = path.toFile();
                FileFilter filter;
                if (fileExtToIgnore.length == 0) {
                    // без фильтра - берем все файлы
                    filter = file -> file.isFile();
                } else {
                    // Anything that is not a regular file, including subdirectories, passes this
                    // filter, while with no extensions given only files pass.
                    filter = file -> {
                        if (file.isFile()) {
                            String fName = file.getPath().toLowerCase();
                            for (String ext : fileExtToIgnore) {
                                if (fName.endsWith(ext.toLowerCase())) {
                                    return false;
                                }
                            }
                        }
                        return true;
                    };
                }
                File[] files = dir.listFiles(filter);
                if (files != null && files.length > 0) {
                    Path[] paths = new Path[files.length];
                    for (int i = 0; i < files.length; i++) {
                        paths[i] = files[i].toPath();
                    }
                    return paths;
                }
            }
        }
        return null;
    }

    /**
     * Определение полного пути конкретного файла в определенном каталоге
     *
     * @param path путь, в котором ищется файл
     * @param fileName имя файла
     * @return полный путь к файлу или null, в случае отсутствия файла
     */
    public Path getFile(Path path, String fileName) {
        // Returns null both when nothing exists there and when the name is a directory.
        Path filePath = path.resolve(fileName);
        if (!Files.exists(filePath) || Files.isDirectory(filePath)) {
            return null;
        } else {
            return filePath;
        }

    }

    /**
     * Получение относительного пути файла/папки внутри папки распаковки
     *
     * @param fullPath полный путь к файлу/папке в системе
     * @return относительный путь файла в папке
     */
    public Path getRelativePath(Path fullPath) {
        // Valid only after an extraction has set the unzip path; before that the path is null.
        return tmpUnzipPath.relativize(fullPath);
    }

    /**
     * Путь к основной папке распаковки
     *
     * @return путь к папке распаковки
     */
    public Path getUnzipPath() {
        return tmpUnzipPath;
    }

}
