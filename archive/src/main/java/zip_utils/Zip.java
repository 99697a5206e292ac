/*
 * Opens or creates a zip archive as a java.nio zip file system and copies files or directory trees
 * into it. The constructors either open an existing archive or, after making its parent folder
 * with createZipDir, create a new one. add keeps a directory's own name as the top folder in the
 * archive, while addContents places only that directory's contents at the archive root. Both write
 * through the shared zipfs, so close must be called after the last add for the zip provider to
 * write the archive out.
 */
package zip_utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/**
 * Класс вспомогательных методов для упаковки файлов в zip-архив
 */
public class Zip implements AutoCloseable {

    /**
     * Set by each constructor and used as the target of every copy; add and addContents need it
     * open.
     */
    FileSystem zipfs;

    public Zip(Path zipFile) throws IOException {
        // если архива нет - создаем его папку и сам архив
        if (Files.exists(zipFile)) {
            zipfs = FileSystems.newFileSystem(zipFile);
        } else {
            createZipDir(zipFile);
            // The "create" option lets the zip provider make a new, empty archive at a path that
            // does not exist yet.
            Map<String, String> env = Map.of("create", "true");
            zipfs = FileSystems.newFileSystem(zipFile, env);
        }
    }

    public Zip(Path zipFile, Charset encoding) throws IOException {
        // если архива нет - создаем его папку и сам архив
        if (Files.exists(zipFile)) {
            // The "encoding" option sets the charset for entry names; Charset.toString() gives the
            // charset's canonical name.
            Map<String, String> env = Map.of("encoding", encoding.toString());
            zipfs = FileSystems.newFileSystem(zipFile, env);
        } else {
            createZipDir(zipFile);
            Map<String, String> env = Map.of("create", "true", "encoding", encoding.toString());
            zipfs = FileSystems.newFileSystem(zipFile, env);
        }
    }

    /**
     * A bare name such as "a.zip" has no parent, so it is rejected here rather than created in the
     * working directory.
     */
    private void createZipDir(Path zipFile) throws IOException {
        var zipDir = zipFile.getParent();
        if (zipDir == null) {
            throw new IOException("Ошибка при создании папки для zip-архива " + zipFile.toString());
        }
        if (!Files.exists(zipDir)) {
            try {
                Files.createDirectories(zipDir);
            } catch (Exception e) {
                throw new IOException("Ошибка при создании папки для zip-архива " + zipFile.toString() +
                                        " (" + e.getMessage() + ")", e);
            }
        }
    }

    /**
     * Entry names are made relative to the source's parent, so /data/docs/sub/a.txt becomes
     * /docs/sub/a.txt in the archive. A plain file goes to the archive root under its own name.
     */
    public void add(Path srcPath) throws FileNotFoundException, IOException {
        if (!Files.exists(srcPath)) {
            throw new FileNotFoundException("Путь " + srcPath.toString() + " не найден");
        }
        var rootZipPath = zipfs.getPath("/");
        if (Files.isDirectory(srcPath)) {
            // убираем корневую папку из полного пути
            var srcParentPath = srcPath.getParent();
            // The source must be absolute and have a parent: a relative "docs" has no root, and
            // "/" has no parent, so both are rejected.
            if (srcPath.getRoot() != null && srcParentPath != null) {
                // walk visits every directory, srcPath included; each one is created in the
                // archive, then only its direct regular files are copied, because nested folders'
                // files are handled when walk reaches those folders.
                try (var stream = Files.walk(srcPath).filter(path -> Files.isDirectory(path))) {
                    stream.forEach(subdir -> {
                        // путь без корневой папки
                        var entryName = srcParentPath.relativize(subdir);
                        // The relative path is passed as a string, with '/' separators, because a
                        // default file system path cannot be resolved against a zip file system path.
                        var zipDirPath = rootZipPath.resolve(entryName.toString().replace(File.separatorChar, '/'));
                        try {
                            if (!Files.exists(zipDirPath)) {
                                Files.createDirectories(zipDirPath);
                            }
                            try (var stream1 = Files.list(subdir).filter(path -> Files.isRegularFile(path))) {
                                stream1.forEach(path -> {
                                    // путь без корневой папки
                                    var entryName1 = srcParentPath.relativize(path);
                                    var zipFilePath = rootZipPath.resolve(entryName1.toString().replace(File.separatorChar, '/'));
                                    try {
                                        // REPLACE_EXISTING overwrites entries left by earlier
                                        // calls, and COPY_ATTRIBUTES carries the file times into
                                        // the entry.
                                        Files.copy(path, zipFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                                    } catch (IOException e) {
                                        // forEach lambdas cannot throw checked exceptions, so
                                        // directory failures reach the caller as
                                        // UncheckedIOException, while single-file failures come as
                                        // IOException.
                                        throw new UncheckedIOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
                                    }
                                });
                            }
                        } catch (IOException e) {
                            throw new UncheckedIOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
                        }
                    });
                } catch (IOException e) {
                    throw new UncheckedIOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
                }
            } else {
              throw new IOException("Добавление в архив папки " + srcPath.toString() + " невозможно");
            }
        } else {
            var entryName = srcPath.getFileName();
            var zipFilePath = rootZipPath.resolve(entryName.toString());
            try {
                Files.copy(srcPath, zipFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                throw new IOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
            }
        }
    }

    public void addContents(Path srcPath) throws FileNotFoundException, IOException {
        if (!Files.exists(srcPath)) {
            throw new FileNotFoundException("Путь " + srcPath.toString() + " не найден");
        }
        var rootZipPath = zipfs.getPath("/");
        if (Files.isDirectory(srcPath)) {
            try (var stream = Files.walk(srcPath).filter(path -> Files.isDirectory(path))) {

                stream.forEach(subdir -> {
                    // путь без корневой папки
                    var entryName = srcPath.relativize(subdir);
                    var zipDirPath = rootZipPath.resolve(entryName.toString().replace(File.separatorChar, '/'));
                    try {
                        if (!Files.exists(zipDirPath)) {
                            Files.createDirectories(zipDirPath);
                        }
                        try (var stream1 = Files.list(subdir).filter(path -> Files.isRegularFile(path))) {
                            stream1.forEach(path -> {
                                // путь без корневой папки
                                var entryName1 = srcPath.relativize(path);
                                var zipFilePath = rootZipPath.resolve(entryName1.toString().replace(File.separatorChar, '/'));
                                try {
                                    Files.copy(path, zipFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                                } catch (IOException e) {
                                    throw new UncheckedIOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
                                }
                            });
                        }
                    } catch (IOException e) {
                        throw new UncheckedIOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
                    }
                });
            } catch (IOException e) {
                throw new UncheckedIOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
            }
        } else {
            // For a plain file this matches add: the file lands at the archive root under its own
            // name.
            var entryName = srcPath.getFileName();
            var zipFilePath = rootZipPath.resolve(entryName.toString());
            try {
                Files.copy(srcPath, zipFilePath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            } catch (IOException e) {
                throw new IOException("Ошибка записи в архив (" + e.getMessage() + ")", e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        // Closing the zip file system is the step that writes the added entries to the archive
        // file.
        if (zipfs != null) {
            zipfs.close();
        }
    }

}
