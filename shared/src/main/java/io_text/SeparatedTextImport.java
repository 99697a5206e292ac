package io_text;

import solvozo.InvalidDataException;

import zenrotra.ISeparatedTextFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.stream.Stream;

/*
 * Класс для работы с текстовыми файлами, в которых строки делятся 
 * на поля (например скв., tab и пр.).
 */
public class SeparatedTextImport implements ISeparatedTextFile 
{
	private String fileName;
        // Разделитель полей
        private final String chSeparator;
        
        // Кодировка текстового файла
        private Charset charset;
	
	// Поток-итератор по строкам, считанным из файла перед обработкой
	private Stream<String> rows;
	// Итератор строк, извлеченных из rows
	private Iterator<String> rowItr; 
	// Лист полей (колонок) в строке
	private ArrayList<String> fields;
	
	// Конструктор класса с символом-разделителем \t и стандартной кодировкой для текущей JVM
	//
        public SeparatedTextImport() throws IllegalArgumentException, UnsupportedEncodingException
	{
            this('\t',null);
	}
	
	// Конструктор класса с заданным символом-разделителем и кодировкой текущей 
        // JVM (Charset.defaultCharset()).
	//
        public SeparatedTextImport(char chSeparator) throws IllegalArgumentException, UnsupportedEncodingException
	{
            this(chSeparator,null);
	}
        
	// Конструктор класса с символом-разделителем \t и заданной кодировкой.
	//
        public SeparatedTextImport(String encoding) throws IllegalArgumentException, UnsupportedEncodingException
	{
            this('\t',encoding);
	}
	
	// Конструктор класса с заданным символом-разделителем и кодировкой.
	//
        public SeparatedTextImport(char chSeparator,String encoding) throws IllegalArgumentException, UnsupportedEncodingException
	{
            // CR, LF, double quote and NUL are refused as separators.
            if ("\r\n\"\0".indexOf(chSeparator)>=0)
            {
                throw new IllegalArgumentException(" Недопустимый разделитель полей текстового файла");
            }
            fields=new ArrayList<String>(32);
            // The separator is kept as a String because StringTokenizer takes delimiters as a
            // string, and next() compares tokens against it.
            this.chSeparator=String.valueOf(chSeparator);
            if (encoding==null)
            {
                this.charset=Charset.defaultCharset();
            } else
            {
                // This is checked first so an unknown name raises UnsupportedEncodingException. A
                // malformed name still throws IllegalArgumentException from Charset.
                if (!Charset.isSupported(encoding))
                {
                    throw new UnsupportedEncodingException(" Недопустимая кодировка текстового файла");
                }
                
                this.charset=Charset.forName(encoding);
            }
	}
	
	// Метод для открытия текстового файла с установками по умолчанию.
	//
	@Override
	public void open(String fullFileName) throws IOException
	{
            // Any previous file is closed first, so a failed open leaves nothing open.
            close();
            Path filePath=null;
            try
            {
                filePath = Paths.get(fullFileName);
            } catch (InvalidPathException e)
            {
                // InvalidPathException is rethrown with the file name in the message.
                throw new IllegalArgumentException(" Недопустимое имя файла:\n"+fullFileName);
            }
		
            // A directory is reported the same way as a missing file.
            if (Files.notExists(filePath) || Files.isDirectory(filePath))
            {
                throw new FileNotFoundException(" Файл "+fullFileName+" не найден.");
            }
		
            this.fileName=fullFileName;
            // Files.lines reads lazily and holds the file open until the stream is closed.
            // Decoding errors appear while iterating, as UncheckedIOException.
            this.rows=Files.lines(filePath,this.charset);
	}
	
	// Закрытие и обнуление всех установок
	//
	@Override
	public void close() throws IOException
	{
		// This does nothing if no file is open; fileName becomes "" only after a real close.
		if (this.rows != null)
		{
                    this.rows.close();
                    this.fields.clear();
                    this.fileName="";
                    this.rowItr=null;
                    this.rows=null;
		}
	}

	@Override
	public String getFileName() 
	{
		return fileName;
	}
	
	// Начать чтение с первой строки. 
        // Вернуть: 
        //   false - строк нет
        //
	@Override
	public boolean first() throws InvalidDataException, IOException 
	{
            // A Stream can be iterated only once, so a repeated first() reopens the file to
            // restart.
            if (this.rowItr!=null)
            {
		open(this.fileName);
            }
            // open() must have been called first; otherwise rows is null.
            this.rowItr = this.rows.iterator();

            return next();
	}

	@Override
	public boolean next() throws InvalidDataException, IOException 
	{
            // first() must have been called first; rowItr is null until then.
            if (this.rowItr.hasNext())
            {
                String row=this.rowItr.next();

                // Separators come back as tokens so that empty fields can be seen. With a tab
                // separator, "a\t\tb" gives [a, "", b], "\ta" gives ["", a], and "a\t" gives
                // [a, ""].
                StringTokenizer st=new StringTokenizer(row,this.chSeparator,true);
                boolean prevIsText=false;

                // The same list is refilled for each row, so callers holding getFields() see it
                // change.
                this.fields.clear();
                while (st.hasMoreTokens())
                {
                    String field=st.nextToken();

                    if (field.equals(this.chSeparator))
                    {
                        // A separator right after text only ends that field; a second separator in
                        // a row means an empty field.
                        if (prevIsText)
                        {
                            prevIsText=false;
                            continue;
                        }
                        else
                        {
                            this.fields.add("");
                        }
                    } 
                    else
                    {
                        this.fields.add(field);
                        prevIsText=true;
                    }
                }
                // Строка заканчивается разделителем - последнее поле пустое
                if (!prevIsText && !row.isEmpty())
                {
                    this.fields.add("");
                }

                return true;
            } 
		
            // At the end, the fields of the last row stay in place.
            return false;
        }

	@Override
	public boolean eof() 
	{
            if (this.rowItr!=null)
            {
                return !this.rowItr.hasNext();
            }
		
            // Before first() has been called, eof is false.
            return false;
	}

	@Override
	public List<String> getFields() 
	{
		return this.fields;
	}
}
