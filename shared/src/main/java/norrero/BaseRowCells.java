package norrero;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

// Лист ячеек одно строки Excel (или подобн). Позволяет  итерировать ячейки (через for ячейка:лист, пример
// // for (ExlCell cell : textRows),

public class BaseRowCells<T extends IBaseCell> extends ArrayList<T> 
{
    private static final long serialVersionUID=-6404552174659443040L;
	
    public BaseRowCells()
    {
        super();
    }

    public BaseRowCells(int initialCapacity)
    {
        super(initialCapacity);
    }

    public BaseRowCells(Collection<? extends T> c)
    {
        super(c);
    }
            
    // Получить ячейку по номеру столбца. 
    // Вернуть:
    //   ячейка если она есть, null если ячейки нет.
    // 
    public T cellAtCol(int columnIndex)
    {
        // The scan compares the stored column index, not the list position, because rows may skip
        // empty cells. The first match wins.
        for (T cell: this) 
        {
            if (cell.getColumnIndex()==columnIndex)
            {
                return(cell);
            }
        }
        return(null);
    }
}
