package norrero;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/** Класс импорта xls таблиц (формата Excel)
 */
public class ExlhImport extends ExlBaseImport{
	
	/** Конструктор по умолчанию
	 */
	public ExlhImport() {
		super();
	}	
	
	/** Конструктор чтения файла из InputStream
	 * @param docStream
	 * @param fileName
	 * @throws IOException
	 */
	public ExlhImport(InputStream docStream, String fileName) throws IOException {
		this();
		
		this.fileName = fileName;
	       
		// POIFSFileSystem accepts only the OLE2 container, so this constructor reads .xls streams
		// but not .xlsx.
		POIFSFileSystem pfs = new POIFSFileSystem(docStream);
		workbook= WorkbookFactory.create(pfs);
		
	    sheetCount = workbook.getNumberOfSheets();
	}
	
	/** Открыть файл для чтения (*.xls)
	 * @param fullFileName полный путь к файлу
	 * @throws FileNotFoundException если файл не найден 
	 */
	@Override
	public void open(String fullFileName) throws FileNotFoundException, IOException {
		// close() is called before the path is checked, so it runs even when the open then fails.
		close();		
		
		File f = new File(fullFileName);
	    if (!f.exists()||f.isDirectory()) {
	    	throw new FileNotFoundException("Файл "+fullFileName +" не найден");
	    }
	    // fileName changes only after the file is found to exist.
	    fileName = fullFileName;
	    
	    FileInputStream fStream = new FileInputStream(f);
	    BufferedInputStream inpStream = new BufferedInputStream(fStream,4096);
	    
		POIFSFileSystem pfs = new POIFSFileSystem(inpStream);
	    workbook= WorkbookFactory.create(pfs);
	    
	    sheetCount = workbook.getNumberOfSheets();
	}	
}
