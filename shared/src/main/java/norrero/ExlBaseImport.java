package norrero;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.SheetVisibility;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.util.IOUtils;

/**
 * Чтение файла Excel (.xls или .xlsx) с упором на сохранности 
 * форматирования текстовых данных. <br>
 * Для чтения используется Apache POI. <br>
 * Объемные ячейки таблицы могут быть объединены как по 
 * строкам, так и по колонкам. <br>
 * Пустые ячейки возвращаются как null.
 * 
 */
public abstract class ExlBaseImport implements IExlReader
{
    // Имя текущего документа
    protected String fileName;	
    // Открытый документ 
    protected Workbook workbook=null;
    // Текущий лист
    protected Sheet sheet;
    // Количество листов в файле (в том числе скрытых)
    protected int sheetCount=0;
    // Список объединённых ячеек листа
    protected List<CellRangeAddress> sheetMergedRegions;
    // Признак перехода на новую таблицу (лист)
    private boolean isNewBlock;
    // Номер текущей таблицы (листа)
    private int sheetNum;
    // Итератор строк текущего листа
    private Iterator<Row> rowIterator;
    // Текущая строка
    private Row row;
    // Лист ячеек текущей строки
    private BaseRowCells<ExlCell> rowCells;
	
    // Конструктор
    //
    public ExlBaseImport()
    {
        // Очистка переменных класса
        clear();

        // Для возможности загрузки больших файлов
        // Увеличиваем максимальный размер массива байтов для данных на входе
        IOUtils.setByteArrayMaxOverride(500000000);
    }
	
    // Сброс остальных переменных класса
    private void clear()
    {
        // A new block is flagged so the first row read counts as the start of a table. Workbook,
        // fileName and sheetCount are left to open() and close().
        isNewBlock=true;
        sheet=null;
        sheetNum=0;
        sheetMergedRegions=null;
        rowIterator=null;
        row=null;
        rowCells=null;
    }

    // Заполнение rowCells ячейками текущей строки.
    //
    private void assignRowCells()
    {
        // getLastCellNum is one past the last cell. Cells at columns 2..4 give 5-2=3, and a row
        // without cells gives -1-(-1)=0.
        this.rowCells=new BaseRowCells<ExlCell>(this.row.getLastCellNum()-this.row.getFirstCellNum());
        // Итератор строки возвращает только существующие ячейки (не null)
        for (Cell cell:this.row) 
        {
            // Merged regions are passed so each cell can tell whether it lies in a merged area.
            ExlCell excl=new ExlCell(cell,this.sheetMergedRegions);
            this.rowCells.add(excl);
        }
    }
    
    // Открытие xls(x)-файла.
    //   fullFileName - полное имя файла
    // Генерирует: 
    //    FileNotFoundException - файл не найден
    //    IOException - ошибка чтения файла
    //
    @Override
    public abstract void open(String fullFileName) throws FileNotFoundException,IOException;
	
    // Закрытие xlsx-файла (или xls).
    //
    @Override
    public void close() throws IOException
    {
        // Если есть открытый Workbook, закрываем его и сбрасываем ссылку на Workbook
        if (this.workbook!=null)
        {
            this.workbook.close();
            this.workbook=null;
        }
		
        this.fileName="";
        this.sheetCount=0;
		
        // Очистка переменных класса
        clear();
    }

    // Получение имени текущего файла.
    //
    @Override
    public String getFileName()
    {
        return this.fileName;
    }

    // Начать чтение с первой строки  первого листа.
    // Вернуть: 
    //   false - ни на одном листе нет строк
    //
    @Override
    public boolean first()
    {
        // Reading restarts at sheet 0 and skips sheets without rows; with sheetCount 0 it returns
        // false. An open workbook is required.
        clear();

        while (this.sheetNum<this.sheetCount)
        {
            this.sheet=this.workbook.getSheetAt(this.sheetNum);

            this.sheetMergedRegions=this.sheet.getMergedRegions(); //объединенные ячейки листа
        	
            this.rowIterator=this.sheet.iterator();
                if (this.rowIterator.hasNext())
            {
                this.row=this.rowIterator.next();
                assignRowCells();
                return true;
            }
            this.sheetNum++;
        }
		
        return false;
    }

    // Перейти к следующей строке 
    // Вернуть: 
    //   false - следующей строки нет
    //
    @Override
    public boolean next()
    {
        // A successful first() is required, since rowIterator is null before it.
        if (this.rowIterator.hasNext())
        {
            this.isNewBlock=false;
            this.row=this.rowIterator.next();
            assignRowCells();
            return true;
        }

        // The flag is set before searching, so the first row of the next non-empty sheet, or the
        // end, reports a new block.
        this.isNewBlock=true;
        this.sheetNum++;
        while (this.sheetNum<this.sheetCount)
        {
            this.sheet=this.workbook.getSheetAt(this.sheetNum);

            this.sheetMergedRegions=this.sheet.getMergedRegions(); //объединенные ячейки листа
            this.rowIterator=this.sheet.iterator();
            if (this.rowIterator.hasNext())
            {
                this.row=this.rowIterator.next();
                assignRowCells();
                return true;
            }
            // Empty sheets are skipped.
            this.sheetNum++;
        }
		
        return false;
    }

    // Признак конца файла
    //
    @Override
    public boolean eof()
    {
        // True only past the last sheet: after next() or nexBlock() ran out, or with no sheets.
        // On the last sheet its current row is still to be read.
        int lastSheetNum=this.sheetCount-1;
        if (lastSheetNum>this.sheetNum)
        {
            return false;
        } else if (lastSheetNum<this.sheetNum)
        {
            return true;
        }

        return false;
    }

    // Признак перехода на новую таблицу (лист).
    //
    @Override
    public boolean isNewBlock()
    {
        return this.isNewBlock;
    }

    // Переход на новую таблицу (лист).
    //		
    @Override
    public boolean nexBlock()
    {
        // The rest of the current sheet is skipped. On success the first row of the new sheet is
        // already current, so read it before calling next().
        this.isNewBlock=true;
        this.sheetNum++;
        while (this.sheetNum<this.sheetCount)
        {
            this.sheet=this.workbook.getSheetAt(this.sheetNum);

            this.sheetMergedRegions=this.sheet.getMergedRegions(); //объединенные ячейки листа
            this.rowIterator=this.sheet.iterator();
            if (this.rowIterator.hasNext())
            {
                this.row=this.rowIterator.next();
                assignRowCells();
                return true;
            }
            this.sheetNum++;
        }
		
        return false;
    }
	
    // Получить номер текущего листа (таблицы), нумерация с 0. 
    // Вернуть:
    //   номер таблицы (с 0).
    //
    @Override
    public int getTableNum()
    {
        // After reading past the end, this can equal sheetCount.
        return this.sheetNum;
    }
	
    // Получить название текущей таблицы. 
    // Вернуть:
    //   название таблицы.
    //
    @Override
    public String getTableName()
    {
        return this.sheet.getSheetName();
    }
	
    // Таблица скрыта?
    // Вернуть:
    //   true если скрыта
    //
    @Override
    public boolean isHiddenTable()
    {
        // Both HIDDEN and VERY_HIDDEN count as hidden.
        if (this.workbook.getSheetVisibility(this.sheetNum)!=SheetVisibility.VISIBLE)
        {
            return true;
        }
        return false;
    }
	
    // Получить номер текущей строки (нумерация с 0). 
    // Вернуть:
    //   номер строки.
    //
    @Override
    public int getRowNum()
    {
        // Sheet iteration yields only rows present in the file, so numbers may jump over blank
        // rows.
        return this.row.getRowNum();
    }

    // Строка скрыта?
    // Вернуть:
    //   true если скрыта
    //
    @Override
    public boolean isHiddenRow()
    {
        // A row counts as hidden when it has zero height.
        return this.row.getZeroHeight();
    }
	
    // Получить лист ячеек текущей строки. 
    // Вернуть:
    //   rowCells.
    //
    @Override
    public BaseRowCells<ExlCell> getRow()
    {
        // This returns the list itself; a new list replaces it on each move.
        return this.rowCells;
    }
	
    // Получить текстовое представление текущей строки. 
    // Вернуть:
    //   текст строки
    //
    @Override
    public String rowToString(boolean skipHiddenCells)
    {
        // null means no row is loaded (before first() or after close()), as opposed to "" for a
        // skipped hidden row.
        if (this.rowCells==null)
        {
            return null;
        }
        
        if (skipHiddenCells && (isHiddenRow() || isHiddenTable()))
        {
            return "";
        }
        
        // The capacity assumes about 32 characters per cell.
        StringBuilder sb=new StringBuilder((rowCells.size()+1)*32);
        String cellText;
		
        for (ExlCell cell:rowCells) 
        {
            cellText=cell.getText();
            // Empty texts are dropped so cells join with single spaces: "A", "", "B" give "A B".
            if (!cellText.isEmpty() && (!skipHiddenCells || !cell.isHiddenCol()))
            {
                if (sb.length()>0)
                {
                    sb.append(' ');
                }
                sb.append(cellText);
            }
        }
		
        return sb.toString();
    }
}
