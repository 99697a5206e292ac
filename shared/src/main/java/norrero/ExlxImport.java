package norrero;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Класс импорта таблиц (формата Excel)
 */
public class ExlxImport extends ExlBaseImport{
	
	/** Конструктор по умолчанию
	 */
	public ExlxImport() {
		super();
	}	
	
	/** Конструктор чтения файла из InputStream
	 * @param docStream
	 * @param fileName
	 * @throws IOException
	 */
	public ExlxImport(InputStream docStream, String fileName) throws IOException {
		this();
		
		this.fileName = fileName;
		
		// WorkbookFactory.create peeks at the stream header, which needs mark/reset; streams
		// without it are wrapped in a 4096-byte BufferedInputStream.
		if (docStream.markSupported()||docStream instanceof BufferedInputStream) {
            // BufferedInputStream already supports mark/reset.
			workbook= WorkbookFactory.create(docStream);
        } else {
        	BufferedInputStream inpStream = new BufferedInputStream(docStream,4096);
        	workbook= WorkbookFactory.create(inpStream);
        }

	    sheetCount = workbook.getNumberOfSheets();
	}
	
	/** Открыть файл для чтения
	 * @param fullFileName полный путь к файлу
	 * @throws FileNotFoundException если файл не найден 
	 */
	@Override
	public void open(String fullFileName) throws FileNotFoundException, IOException {
		close();		
		
		File f = new File(fullFileName);
	    
	    // A directory path is reported the same way as a missing file.
	    if (!f.exists()||f.isDirectory()) {
	    	throw new FileNotFoundException("Файл "+fullFileName +" не найден");
	    }	    
	    
	    fileName = fullFileName;
	    
	    // create(File) detects the format from the file content, so both .xls and .xlsx paths open
	    // here.
	    workbook= WorkbookFactory.create(f);
	    sheetCount = workbook.getNumberOfSheets();
	}	
}
