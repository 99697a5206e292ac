package norrero;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.TreeSet;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.converter.AbstractWordUtils;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;

/**
 * Reads a binary Word document as a cursor. An ordinary paragraph is one step and a table is one
 * step per row. first() positions on the first element, next() moves on, and both return false
 * once nothing is left.
 */
public class WrdhImport implements IWrdReader
{
	private String fileName;
	
  private HWPFDocument document = null;
  private Range docRange = null;
  private int paragCount = 0;                   // количество параграфов (включая таблицы)
  
  private boolean isNewBlock;                   // признак того, что выбранный параграф является блоком
  private boolean firstParag;                   // признак первого абзаца в ячейке таблицы
  private Paragraph parag;                      // встроенный абзац
  private int paragNum;                         // номер встроенного абзаца (и параграфа)
  private Table table;                          // встроенная таблица
  private int[] tableCellEdges;                 // упорядоченные координаты границ ячеек
  private int tableNum;                         // номер встроенной таблицы
  private int tableRowCount;                    // количество строк в таблице
  private TableRow tableRow;                    // встроенная строка таблицы
  private int tableRowNum;                      // номер строки таблицы
  private IWrdTextElement paragrText;           // обертка абзаца и строки таблицы
  private BaseRowCells<IBaseCell> rowCells;     // обертка ячеек строки таблицы
  private AbstractWordUtils.NumberingState numberingState;
  

  
  /**
   * The size override is a static POI setting, so it applies to every POI parse in the process,
   * not only to this reader.
   */
  public WrdhImport ()
  {
  	clear ();
  	// увеличиваем максимально допустимый размер обрабатываемого документа
    IOUtils.setByteArrayMaxOverride(500000000);    
  }
  
  public WrdhImport (InputStream docStream, String fileName)
  throws IOException
  {
  	// this() must run first so that the size limit is raised before the stream is parsed.
  	this ();

  	this.fileName = fileName;
    // Открываем входной поток документа 
    POIFSFileSystem pfs = new POIFSFileSystem (docStream);
    // Создаем экземпляр класса
    document = new HWPFDocument (pfs);
    
    // Выбираем весь документ в рабочую область
    docRange = document.getRange ();
    
    // Определяем количество абзацев
    paragCount = docRange.numParagraphs ();
  }
  
  private void clear ()
	{
		isNewBlock = true;
  	firstParag = true;
  	parag = null; 
  	paragNum = 0;
  	table = null;
  	tableCellEdges = null;
  	tableNum = -1;
  	tableRowCount = 0;
    tableRow = null;
    tableRowNum = 0;
    paragrText = null;
    rowCells = null;
    numberingState = null;
	}
  
  /**
   * Precondition: parag is a paragraph inside a table and tableRowNum is 0, so reading starts on
   * the table's first row.
   */
  private void
  assignTable ()
  {
  	// извлекаем таблицу
    table = docRange.getTable (parag);
    
    // определяем количество строк таблицы
    tableRowCount = table.numRows ();
    
    // извлекаем строку таблицы
    tableRow = table.getRow (tableRowNum);
    
    // согласуем вертикальные границы всех ячеек
    assignTableCellEdges ();
    // определяем структуру строки
    assignRowCells ();
  }
  
  /**
   * Collects every distinct left and right cell edge over all rows, in sorted order, so that
   * WrdhCell can place cells on one grid even when rows split the width differently. Example: a
   * row with cells 0–100 and 100–300 and another row with one cell 0–300 give edges {0, 100, 300}.
   * A table without cells leaves the array null.
   */
  private void
  assignTableCellEdges ()
  {
  	// находим все уникальные координаты левых и правых границ ячеек
  	Set<Integer> edges = new TreeSet<Integer> ();
    for (int r = 0; r < tableRowCount; r++) 
    {
      TableRow tableRow = table.getRow (r);

      for (int c = 0; c < tableRow.numCells (); c++) 
      {        
        TableCell tableCell = tableRow.getCell (c);
        
        int leftEdge = tableCell.getLeftEdge ();
        int rightEdge = leftEdge + tableCell.getWidth ();

        edges.add (leftEdge);
        edges.add (rightEdge);
      }
    }

    // упорядоченные координаты границ
    // по ним будем определять номера столбцов с учетом горизонтального объединения
    Integer[] sorted = edges.toArray (new Integer[0]);
    if (sorted.length > 0)
    {
      tableCellEdges = new int[sorted.length];
      for (int i = 0; i < sorted.length; i++) 
        tableCellEdges[i] = sorted[i];
    }
    else
      tableCellEdges = null;
  }
  
  /**
   * The column index advances by each cell's span, so spans 2, 1, 1 give indices 0, 2, 3.
   */
  private void
  assignRowCells ()
  {
  	int colCount = tableRow.numCells ();
  	int columnIndex = 0;
    rowCells = new BaseRowCells<IBaseCell> (colCount);    
    for (int col = 0; col < colCount; col++) 
    {
    	TableCell tableCell = tableRow.getCell (col);
      WrdhCell cell = new WrdhCell (tableCell, tableCellEdges, tableRowNum, columnIndex);
      rowCells.add (cell);
      columnIndex += cell.getHorizontalSpan ();
    }
  }
  
  /**
   * The numbering state lives only for a run of consecutive list paragraphs. It is created on the
   * first one and dropped on any non-list paragraph, so the next list starts afresh. Table rows
   * leave it untouched.
   */
  private void assignParagr ()
  {
  	if (parag.isInList ())
  	{
  		if (numberingState == null) 
  			numberingState = new AbstractWordUtils.NumberingState();
  	}
  	else
  	  numberingState = null;
  		
    paragrText = new WrdhTextElement (parag, numberingState);
  }
  
  @Override
	public void open (String fullFileName)
  throws FileNotFoundException, IOException
	{
    // Releases any previously opened document and resets the cursor before loading the new one.
    close ();

    // Открываем входной поток документа
    File f = new File (fullFileName);
    // Missing paths and directories are reported as FileNotFoundException before any stream is
    // opened.
    if (f.exists() && !f.isDirectory()) 
    {
    	fileName = fullFileName;
  		FileInputStream fStream = new FileInputStream (f);
  		BufferedInputStream inpStream =
      new BufferedInputStream (fStream,4096);
  		POIFSFileSystem pfs = new POIFSFileSystem (inpStream);
  		
  		// Создаем экземпляр класса
  		document = new HWPFDocument (pfs);
  		
  		// Выбираем весь документ в рабочую область
      docRange = document.getRange();
      
      // Определяем количество абзацев
      paragCount = docRange.numParagraphs();
    } 
    else
  		throw new FileNotFoundException ("Файл "+fullFileName+" не найден");
	}

  @Override
  public void close () throws IOException
	{
    if (document != null)
    {
      document.close();
      document = null;
    }

    // After close the file name is the empty string, not null.
    fileName = "";
    
    docRange = null;
    paragCount = 0;
    clear ();
	}

	@Override
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public boolean first ()
	{
		// Resets the cursor to paragraph 0. When that paragraph lies in a table, parag is cleared
		// and the table's first row becomes current.
		clear ();
		
    // проверяем наличие абзацев
    if (paragNum < paragCount)
    {
    	parag = docRange.getParagraph (paragNum);
    	if (parag.isInTable ())
    	{
    		tableNum ++;
    		assignTable ();
    		parag = null;
    	}
    	else
    	{
    		assignParagr ();
      	firstParag = false;
    	}
      return true;
    }
    else
      return false;
	}

	@Override
	public boolean next ()
	{
  	// проверяем, выбрана ли таблица
    if (tableRowCount > 0)
    {
    	// Lets the element that follows a table keep the isNewBlock value set when the table
    	// ended.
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
    	  // пропускаем абзацы таблицы, переходя к последнему из них
        int tableParagCount = table.numParagraphs () ;
        // paragNum still points at the table's first paragraph. Moving it to the table's last
        // paragraph lets the increment below land just after the table. Example: a table at
        // paragraph 5 with 6 paragraphs sets paragNum to 10, so paragraph 11 is read next.
        if (tableParagCount > 0)
          paragNum += tableParagCount - 1;

        isNewBlock = true;
        
    		// указатель таблицы обнуляем
    		table = null;
        tableCellEdges = null;
        
        // обнуляем данные таблицы
        tableRow = null;
        tableRowCount = 0;
        tableRowNum = 0;
        rowCells = null;
    	}
    }

    if (++paragNum < paragCount)
    {
    	parag = docRange.getParagraph (paragNum);
    	if (parag.isInTable ())
    	{
    	  // A table after ordinary paragraphs starts a new block. A table right after another
    	  // table keeps the flag already set when the previous one ended.
    	  if (!firstParag)
    	  	isNewBlock = true;

    	  // tableNum increments on every table, here and in first(), so the first table is number 0.
    	  tableNum ++;
    		assignTable ();
    		parag = null;
    	}
    	else
    	{
    		// The first paragraph after a table keeps isNewBlock true, and the paragraphs after it
    		// join its block.
    		if (firstParag)
        	firstParag = false;
        else
        isNewBlock = false;
        
    		assignParagr ();
    	}
      return true;
    }
    else
      return false;
	}

	@Override
	public boolean eof ()
	{
    // The end is reached only when the paragraphs are exhausted and no table row is pending.
    if (paragNum >= paragCount && tableRowNum >= tableRowCount)
      return true;
    else
      return false;
	}

	@Override
	public boolean isNewBlock ()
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
	public BaseRowCells<IBaseCell> getRow()
	{
		return rowCells;
	}

	@Override
	public String rowToString()
	{
    // Null when no table row is current.
    if (rowCells == null) return null;

    // Reserves 32 chars per cell plus one extra slot, so 3 cells reserve 128.
    StringBuilder sb = new StringBuilder (32*(rowCells.size() + 1));
    for (IBaseCell cell : rowCells)
    {
    	String cellText = cell.getText();
    	// Empty cells are skipped, so no doubled spaces appear. The other texts are joined by one
    	// space. Cell text must not be null.
    	if (!cellText.isEmpty()) {
    		if (sb.length () > 0)
    			sb.append  (' ');
    		sb.append (cellText);
    	}
    }
		
		return sb.toString();
	}
}
