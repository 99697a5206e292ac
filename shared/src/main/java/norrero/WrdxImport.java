package norrero;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.poi.util.IOUtils;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Reads a DOCX document as a cursor over body elements. A paragraph is one step, a table is one
 * step per row, and other element types are skipped.
 */
public class WrdxImport implements IWrdReader
{
	private String fileName;
	
	private XWPFDocument document = null;
	private List<IBodyElement> bodyElements = null;
	private int bodyElemCount = 0;
	
	private boolean isNewBlock;
	private boolean firstParag;
	private XWPFParagraph parag;        // встроенный абзац
	private int bodyElemNum;           // номер элемента тела документа может быть абзацем или таблицей
	private XWPFTable table;            // встроенная таблица
	private int tableNum;                 // номер встроенной таблицы
	private int tableRowCount;            // количество строк в таблице
	private XWPFTableRow tableRow;      // встроенная строка таблицы
	private int tableRowNum;              // номер строки таблицы
	private IWrdTextElement paragrText; // обертка абзаца и строки таблицы
	private BaseRowCells<IBaseCell> rowCells;  // обертка ячеек строки таблицы
	private WrdNumberingState numberingState = null;
	
	/**
	 * The size override is a static POI setting, so it applies to every POI parse in the process.
	 */
	public WrdxImport ()
	{
		bodyElemCount = 0;
		clear ();
    // увеличиваем максимально допустимый размер обрабатываемого документа
    IOUtils.setByteArrayMaxOverride(500000000);    
	}	
	
	public WrdxImport (InputStream docStream, String fileName)
	throws IOException
	{
		// this() must run first so that the size limit is raised before the stream is parsed.
		this ();
		
		this.fileName = fileName;
    document = new XWPFDocument (docStream);
    // извлекаем список элементов тела документа, которые могут быть параграфами или таблицами
    // следует иметь ввиду, что число элементов в списке это не число параграфов или таблиц 
    bodyElements = document.getBodyElements ();
    bodyElemCount = bodyElements.size ();
    // параметры нумерации
    numberingState = new WrdNumberingState ();
	}
	
	private void clear ()
	{
		isNewBlock = true;
  	firstParag = true;
  	parag = null; 
  	bodyElemNum = 0;
    table = null;
  	tableNum = -1;
  	tableRowCount = 0;
    tableRow = null;
    tableRowNum = 0;
    paragrText = null;
    rowCells = null;
	}
	
  /**
   * Precondition: table is set and tableRowNum is 0, so reading starts at the first row.
   */
  private void
  assignTable ()
  {
    // определяем количество строк таблицы
    tableRowCount = table.getNumberOfRows();
    
    // извлекаем строку таблицы
    tableRow = table.getRow (tableRowNum);
    
    // определяем структуру строки
    assignRowCells ();
  }
  
  private void
  assignRowCells ()
  {
    // извлекаем список ячеек строки 
    List<XWPFTableCell> xwpfCells = tableRow.getTableCells();
    
  	// The column index advances by gridSpan, so spans 1, 3, 1 give indices 0, 1, 4.
  	int columnIndex = 0;
    rowCells = new BaseRowCells<IBaseCell> (xwpfCells.size());
    for (XWPFTableCell xwpfCell : xwpfCells) 
    {
      WrdxCell cell = new WrdxCell (xwpfCell, tableRowNum, columnIndex);
      rowCells.add (cell);
      columnIndex += cell.getHorizontalSpan ();
    }
  }
	
  private void assignParagr ()
  {
    // One numbering state serves the whole opened document and is reset by first(). The binary
    // reader instead drops its state after every non-list paragraph.
    paragrText = new WrdxTextElement (parag, numberingState);
  }
  
	@Override
	public void open(String fullFileName)
	throws FileNotFoundException, IOException
	{
    // Releases any previously opened document and resets the cursor before loading the new one.
    close ();

    // Открываем входной поток документа
    File f = new File (fullFileName);
    // Missing paths and directories are reported as FileNotFoundException.
    if (f.exists() && !f.isDirectory()) 
    {
    	fileName = fullFileName;
  		FileInputStream fStream = new FileInputStream (f);

  		// Создаем экземпляр класса; при ошибке разбора файл закрываем
  		try
  		{
  			document = new XWPFDocument (fStream);
  		}
  		catch (IOException | RuntimeException e)
  		{
  			fStream.close ();
  			throw e;
  		}

      // извлекаем список элементов тела документа
      bodyElements = document.getBodyElements ();
      bodyElemCount = bodyElements.size ();
      
      // параметры нумерации
      numberingState = new WrdNumberingState ();
    } 
    else
  		throw new FileNotFoundException ("Файл "+fullFileName+" не найден");
  }

	@Override
	public void close() throws IOException
	{
    if (document != null)
    {
      document.close();
      document = null;
    }

    fileName = "";
    
    bodyElements = null;
    bodyElemCount = 0;
    numberingState = null;
    clear ();
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public boolean first()
	{
		// Resets bodyElemNum to 0 and the numbering state, so lists are numbered afresh.
		clear ();
		if (numberingState != null)
			numberingState.clear ();
		
    if (bodyElemNum < bodyElemCount)
    {
    	IBodyElement elem = bodyElements.get(bodyElemNum);
    	switch (elem.getElementType ()) 
    	{
    	  case PARAGRAPH:
    	  	parag = (XWPFParagraph)elem;
    			table = null;
    			assignParagr ();
      	  firstParag = false;
    	    return true;
    			
    	  case TABLE: 
    			parag = null;
    			table = (XWPFTable)elem;
    			tableNum ++;
    			assignTable ();
    			return true;
    			
    		// Unsupported elements are skipped by delegating to next(), which moves on from index
    		// 0.
    		default:
    			parag = null;
    		  table = null;
    			return next ();
    	}
    }
    else
      return false;
	}

	/**
	 * A table is a single body element, so no paragraphs need skipping after its last row.
	 */
	@Override
	public boolean next()
	{
  	// проверяем, выбрана ли таблица
    if (tableRowCount > 0)
    {
    	firstParag = true;
    	// проверяем является ли выбранная строка последней
    	if (++tableRowNum < tableRowCount)
    	{
    		isNewBlock = false;
        // извлекаем следующую строку таблицы
        tableRow = table.getRow (tableRowNum);
        // определяем структуру строки
        assignRowCells ();
    	  return true;
    	}
    	else
    	{
    	  isNewBlock = true;
    		// указатель таблицы обнуляем
    		table = null;
        
        // обнуляем данные таблицы
        tableRow = null;
        tableRowCount = 0;
        tableRowNum = 0;
        rowCells = null;
    	}
    }

    if (++bodyElemNum < bodyElemCount)
    {
    	IBodyElement elem = bodyElements.get(bodyElemNum);
    	switch (elem.getElementType ()) 
    	{
    	  case PARAGRAPH:
      	  // The first paragraph after a table keeps isNewBlock true, and the paragraphs after it
      	  // join its block.
      	  if (firstParag)
          	firstParag = false;
          else
          isNewBlock = false;

      	  parag = (XWPFParagraph)elem;
    			table = null;
    			assignParagr ();
    			return true;
    			
    	  case TABLE:
          // A table after paragraphs starts a new block. A table right after a table keeps the
          // flag set when the previous one ended.
          if (!firstParag)
        	  isNewBlock = true;

          parag = null;
        	table = (XWPFTable)elem;
    			tableNum ++;
    			assignTable ();
    			return true;
    			
    		// Each consecutive skipped element adds one nested call of next().
    		default:
    			parag = null;
    		  table = null;
    			return next ();
    	}
    }
    else
      return false;
	}

	@Override
	public boolean eof()
	{
    // The end is reached only when the elements are exhausted and no table row is pending.
    if (bodyElemNum >= bodyElemCount && tableRowNum >= tableRowCount)
      return true;
    else
      return false;
	}

	@Override
	public boolean isTableRow()
	{
    if (tableRowNum < tableRowCount)
      return true;
    else
      return false;
	}

	@Override
	public IWrdTextElement getTextElement()
	{
		return paragrText;
	}

	@Override
	public boolean isNewBlock()
	{
		return isNewBlock;
	}

	@Override
	public boolean nexBlock()
	{
		// Always advances at least once and stops on the next element that starts a block. Returns
		// false if the document ends first.
		do
		{
			if (!next())
				return false;
		}
		while (!isNewBlock());
		
		return true;
	}

	@Override
	public int getTableNum()
	{
		return tableNum;
	}

	@Override
	public BaseRowCells<IBaseCell> getRow()
	{
		return rowCells;
	}

	@Override
	public String rowToString()
	{
    // Null when no table row is current. Non-empty cell texts are joined by one space.
    if (rowCells == null) return null;

    StringBuilder sb = new StringBuilder (32 * (rowCells.size () + 1));
    for (IBaseCell cell : rowCells)
    {
    	String cellText = cell.getText ();
    	if (!cellText.isEmpty ()) {
    		if (sb.length () > 0)
    			sb.append ( ' ');
    		sb.append (cellText);
    	}
    }
		
		return sb.toString ();
	}

}
