/*
 * Wraps one table cell of an XML Word document as a text element. The cell's paragraphs are joined
 * into one text. Bold and italic flags turn on if any run in any paragraph has that style. Merge
 * data comes from the cell properties. The caller supplies the row index and the column index,
 * which counts the grid columns taken by earlier cells.
 */
package norrero;

import java.math.BigInteger;
import java.util.List;

import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDecimalNumber;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;

public class WrdxCell extends BaseTextElement implements IBaseCell
{
  private boolean isVerticallyMerged;         // признак того, что ячейка является вертикально объединенной
  private boolean isFirstVerticallyMerged;    // признак того, что ячейка является вертикально объединенной и первой
  private int horizontalSpan;                 // количество горизонтально объединенных ячеек   
  private int columnIndex;                    // индекс ячейки в строке с учетом горизонтального объединения 
  private int rowIndex;                       // индекс строки ячейки  
  
  public
  WrdxCell (XWPFTableCell xwpfCell, int rowIndex, int columnIndex)
  {
  	this.rowIndex = rowIndex;
  	this.columnIndex = columnIndex;
  	assigCell (xwpfCell);
  }  

  private void 
  assigCell (XWPFTableCell xwpfCell)
  {
  	// Both flags start false and only ever turn true, so one bold run anywhere in the cell makes
  	// hasBold true.
  	hasBold = false;
    hasItalic = false;

    // извлекаем список абзацев из ячейки
    List<XWPFParagraph> paragraphs = xwpfCell.getParagraphs();
    
    StringBuilder sb = new StringBuilder ();
    // CRLF goes only between paragraphs, so paragraphs A and B give "A\r\nB", and a cell with no
    // paragraphs gives an empty string.
    boolean firstParagr = true;
    for (XWPFParagraph p : paragraphs)
    {	
    	// все абзацы ячейки в одно поле
    	if (firstParagr)
    		firstParagr = false;
      else
	      sb.append("\r\n");
      
      // определяем присутствие полужирного и курсивного начертаний в абзаце
      List<XWPFRun> runList = p.getRuns ();
      for (XWPFRun r : runList)
      {
      	if (r.isBold ())
        	hasBold = true;
        if (r.isItalic ())
        	hasItalic = true;
      }

      sb.append (p.getText());
    }
    
    text = sb.toString();

    assigCellMerge (xwpfCell);
  }
  
  private void assigCellMerge (XWPFTableCell xwpfCell)
  {
    // With no cell properties, the cell counts as unmerged and one column wide.
    CTTcPr tcPr = xwpfCell.getCTTc().getTcPr();
    if (tcPr == null) 
    {
      isVerticallyMerged = false;
      isFirstVerticallyMerged = false;
      horizontalSpan = 1;
    }
    else
    {
    	CTVMerge ctVMerge = tcPr.getVMerge();
    	if (ctVMerge == null)
    	{
        isVerticallyMerged = false;
        isFirstVerticallyMerged = false;	
    	}
    	else
    	{
        // A vMerge element with no value still counts as merged but not as first. Only the value
        // RESTART marks the top cell of a vertical merge.
        isVerticallyMerged = tcPr.isSetVMerge();
        if (isVerticallyMerged)
        {
        	STMerge.Enum vmType = ctVMerge.getVal();
        	if (vmType == null)
        		isFirstVerticallyMerged = false;
        	else
      	    isFirstVerticallyMerged = vmType.equals (STMerge.RESTART);
        }
        else
          isFirstVerticallyMerged = false;
    	}
      
      CTDecimalNumber gridSpan = tcPr.getGridSpan();
      if (gridSpan == null)
      	horizontalSpan = 1;
      else
      {
      	// If the span element or its value is missing, the span is 1. A span of 3 makes the caller
      	// advance its column index by 3.
      	BigInteger spanVal = gridSpan.getVal();
      	if (spanVal == null)
          horizontalSpan = 1;
      	else
      		horizontalSpan = spanVal.intValue();
      }
    }
  }
  
  @Override
  public int getRowIndex() 
  {
    return rowIndex;
  }

  @Override
  public int getColumnIndex() 
  {
    return columnIndex;
  }
  
  @Override
  public boolean isVerticallyMerged() 
  {
    return isVerticallyMerged;
  }

  /**
   * Returns true if start of vertically merged range.
   * 
   * @return true if start of vertically merged range.
   */
  @Override
  public boolean isFirstVerticallyMerged() 
  {
    return isFirstVerticallyMerged;
  }

  @Override
  public boolean isHorizontallyMerged() 
  {
    return horizontalSpan > 1;
  }

  @Override
  public boolean isFirstHorizontallyMerged() 
  {
    // Uses the same test as isHorizontallyMerged, because the spanning cell is the whole merge, so
    // any span above 1 is also its start.
    return horizontalSpan > 1;
  }

  @Override
  public int getHorizontalSpan() 
  {
    return horizontalSpan;
  }
}
