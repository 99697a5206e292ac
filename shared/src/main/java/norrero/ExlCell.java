/*
 * Takes a snapshot of one Apache POI spreadsheet cell. The constructor reads the cell's type,
 * indices, displayed text, typed value, bold and italic flags, fill colour and the merged region
 * that contains it, and no later method goes back to the POI cell. The typed getters check the
 * derived NExlCellType and throw IllegalAccessException when it does not match. The merge queries
 * all answer from the one stored CellRangeAddress. The sheet and workbook taken from the cell are
 * kept so that fonts, hidden columns and formulas can be resolved while the fields are filled.
 */
package norrero;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRichTextString;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class ExlCell extends BaseTextElement implements IBaseCell {
	// атрибуты
	private boolean isHiddenColumn;
	/**
	 * Derived in assigTextStr from the POI type: a numeric cell with a date format becomes DATA,
	 * and POI types not listed in the switch fall back to TEXT.
	 */
	private NExlCellType cellType;
	/**
	 * Set for NUMERIC, DATA and FORMULA cells; for a date it holds the raw spreadsheet number, not
	 * the Date.
	 */
	private double doubleValue;
	/**
	 * Text form of doubleValue produced by formatDoubleValue; it does not depend on the cell's
	 * display format.
	 */
	private String textDoubleValue;
	private boolean booleanValue;
	private Date dateValue;
	private Workbook workbook;
	private Sheet sheet;
	private CellType nativeCellType;
	private int columnIndex; 
	private int rowIndex; 
	/**
	 * Stays null when the cell belongs to no merged region.
	 */
	CellRangeAddress mergedRegion;
	/**
	 * Filled only on the cell-style path of assigTextAttr. It stays null for string cells whose
	 * flags came from rich-text runs, for cells with no style or fill colour, and for colour
	 * classes other than XSSF and HSSF.
	 */
	private int[] rgbForeground;	
	
	/** Конструктор..
	 * @param cell
	 * @param sheetMergedRegions
	 */
	public ExlCell(Cell cell, List<CellRangeAddress> sheetMergedRegions) {
		super();
		
		// The sheet, workbook, nativeCellType and indices must be set before the assig* calls
		// below, which use them for formula evaluation, font lookup, the hidden-column check and
		// the merge search.
		sheet = cell.getSheet();
		workbook = sheet.getWorkbook();
		
		nativeCellType = cell.getCellType();
		columnIndex = cell.getColumnIndex();
		rowIndex = cell.getRowIndex();
		assigTextStr(cell);
		assigTextAttr(cell);
		assigCellMerge(cell,sheetMergedRegions);
	}
	
	/**
	 true - столбец с ячейкой скрыт
	 * @return
	 */
	public boolean isHiddenCol() {
		return isHiddenColumn;
	}
	
	/** Тип ExcelCell
	 * @return
	 */
	public NExlCellType getType() {
		return cellType;	
	}
	
	/**RGB (24 бит) 3 числа из диапазона 0..255
	  * @return null если нет RGB
	 */
	public int[] getForegroundRGB() {
		return rgbForeground;	
	}
	
	/** Получить числовое значение из ячейки, у которой cellType = NUMERIC, DATA или FORMULA
	 * @return
	 * @throws IllegalAccessException
	 */
	public double getDoubleValue() throws IllegalAccessException {
		// A DATA cell also passes this check, because its date is stored as a number too.
		if (cellType==NExlCellType.NUMERIC||cellType==NExlCellType.DATA||cellType==NExlCellType.FORMULA) {
			return doubleValue;
		} else {
			throw new IllegalAccessException("Данные ячейки ("+getText()+") не соответствуют типу \"ЧИСЛО\"");
		}
	}

	/** Получить числовое значение double из ячейки, у которой cellType = NUMERIC, DATA или FORMULA
	 * в виде строки
	 * @return
	 * @throws IllegalAccessException
	 */
	public String getTextDoubleValue () throws IllegalAccessException {
		if (cellType==NExlCellType.NUMERIC||cellType==NExlCellType.DATA||cellType==NExlCellType.FORMULA) {
			return textDoubleValue;
		} else {
			throw new IllegalAccessException("Данные ячейки ("+getText()+") не соответствуют типу \"ЧИСЛО\"");
		}
	}	
	
	/** Получить логическое значение
	 * @return
	 * @throws IllegalAccessException
	 */
	public boolean getBooleanValue() throws IllegalAccessException {
		if (cellType==NExlCellType.BOOLEAN) {
			return booleanValue;
		} else {
			throw new IllegalAccessException("Данные ячейки ("+getText()+") не соответствуют типу \"ЛОГИЧЕСкИЙ\"");
		}
	}
	
	/** Получить дату
	 * @return
	 * @throws IllegalAccessException
	 */
	public Date getDateValue() throws IllegalAccessException {
		if (cellType==NExlCellType.DATA) {
			return dateValue;
		} else {
			throw new IllegalAccessException("Данные ячейки ("+getText()+") не соответствуют типу \"ДАТА\"");
		}
	}
	
	/** Номер строки (от 0)
	 * @return
	 */
	@Override
	public int getRowIndex() {
		return rowIndex;
	}
	
	/** Номер столбца (от 0)
	 * @return
	 */
	@Override
	public int getColumnIndex() {
		return columnIndex;
	}
	
	/** Установка атрибутов ячейки
	 * @param cell
	 */
	private void assigTextAttr(Cell cell) {
		int colNum = cell.getColumnIndex();
		if (sheet.isColumnHidden(colNum)) isHiddenColumn = true;
		else isHiddenColumn = false;
		
		hasBold = false;
		hasItalic = false;
		
		// For string cells, rich-text runs decide bold and italic: any bold or italic run sets the
		// flag. The early returns then skip the cell-style font and the fill colour entirely.
		if (nativeCellType==CellType.STRING) {
			RichTextString richText = cell.getRichStringCellValue();
			int formatCount = richText.numFormattingRuns();
			if (formatCount >0) {
				if (richText instanceof HSSFRichTextString) {
					HSSFRichTextString hssfText = (HSSFRichTextString) richText;
			        for(int i = 0; i < formatCount; i++){
			            // An HSSF run gives a font index at the run's start character, so the
			            // index is resolved through the workbook; the XSSF loop below gets the
			            // Font directly.
			            int formatPos = hssfText.getIndexOfFormattingRun(i);
			            int fntIndex = hssfText.getFontAtIndex(formatPos);
			            Font fnt = workbook.getFontAt(fntIndex);
			            if (fnt!=null) {
			            	if (fnt.getBold()) hasBold = true;
			            	if (fnt.getItalic()) hasItalic = true;
			            }
			        }
			        return;
				}
				if (richText instanceof XSSFRichTextString) {
					XSSFRichTextString xssfText = (XSSFRichTextString) richText;
			        for(int i = 0; i < formatCount; i++){
			            Font fnt = xssfText.getFontOfFormattingRun(i);
			            if (fnt!=null) {
			            	if (fnt.getBold()) hasBold = true;
			            	if (fnt.getItalic()) hasItalic = true;
			            }
			        }
			        return;
				}
			}
		}
		CellStyle cellStyle = cell.getCellStyle();
		if (cellStyle!=null) {
			int fntIndex = cellStyle.getFontIndex();
            Font fnt = workbook.getFontAt(fntIndex);

            Color fillColor = cellStyle.getFillForegroundColorColor();
            rgbForeground = null;
            if (fillColor!=null) {
            	if (fillColor instanceof XSSFColor) {
            		XSSFColor xssfColor= (XSSFColor) fillColor;
            		byte[] triplet = xssfColor.getRGB();
           			// Java bytes are signed, so each one is widened as unsigned: a stored 0xFF
           			// reads as -1 and becomes 255.
           			rgbForeground = new int[triplet.length];
           			for (int i=0;i<triplet.length;i++){
           				rgbForeground[i] = Byte.toUnsignedInt(triplet[i]);
           			}
            	} else if (fillColor instanceof HSSFColor) {
            		HSSFColor hssfColor= (HSSFColor) fillColor;
            		short[] triplet = hssfColor.getTriplet();
           			rgbForeground = new int[triplet.length];
           			for (int i=0;i<triplet.length;i++){
           				rgbForeground[i] = Short.toUnsignedInt(triplet[i]);
           			}
            	}
            }            
            
            // Reached only when neither rich-text loop returned, so the style's font decides both
            // flags here.
            if (!hasBold) hasBold = fnt.getBold();
            if (!hasItalic) hasItalic = fnt.getItalic(); 
		}
	}		
	
	/** Установка текстовых данных ячейки
	 * @param cell
	 */
	private void assigTextStr(Cell cell) {
		switch (nativeCellType) {
		case NUMERIC:
			doubleValue = cell.getNumericCellValue();
			textDoubleValue = formatDoubleValue(doubleValue);
				
			// DateUtil decides by the number format, not by the value: the same serial number
			// becomes NUMERIC under a general format and DATA under a date format. In both cases
			// text is the value as displayed, built by DataFormatter.
			if (!DateUtil.isCellDateFormatted(cell)) {
			    DataFormatter dataFormat = new DataFormatter();
			    text = dataFormat.formatCellValue(cell);

			    cellType = NExlCellType.NUMERIC;
			} else {
				dateValue = cell.getDateCellValue();	    
			    DataFormatter dataFormat = new DataFormatter();
			    text = dataFormat.formatCellValue(cell);
	
			    cellType = NExlCellType.DATA;
			}
			break;
		case STRING:
			text = cell.getStringCellValue();
			cellType = NExlCellType.TEXT;
			break;
		case FORMULA:
			// A new evaluator is created for each cell. The number comes from the evaluated
			// result, and the text is formatted with the same evaluator, so text shows the
			// computed value rather than the formula.
			FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		    DataFormatter dataFormat = new DataFormatter();
			doubleValue = evaluator.evaluate(cell).getNumberValue();
			textDoubleValue = formatDoubleValue(doubleValue);
			text = dataFormat.formatCellValue(cell, evaluator);	        
			cellType = NExlCellType.FORMULA;
			break;
		case BLANK:
			// Blank, boolean and error cells take their text from Cell.toString instead of
			// DataFormatter.
			text = cell.toString();
			cellType = NExlCellType.BLANK;
			break;
		case BOOLEAN:
			booleanValue = cell.getBooleanCellValue();
			text = cell.toString();
			cellType = NExlCellType.BOOLEAN;
			break;
		case ERROR:
			text = cell.toString();
			cellType = NExlCellType.ERROR;
			break;
		default:
			text = cell.toString();
			cellType = NExlCellType.TEXT;
			break;		
		}
	}

	/** Определение принадлежности ячейки объединенной области (если принадлежит то mergedRegion не null)
	 * @param cell
	 * @param sheetMergedRegions
	 */
	private void assigCellMerge(Cell cell, List<CellRangeAddress> sheetMergedRegions) {
		mergedRegion = null;
		if (sheetMergedRegions!=null) {
			for (CellRangeAddress region:sheetMergedRegions) {
				// Bounds are inclusive on both axes and the first matching region wins; for
				// example, a region over rows 1..3 and columns 1..2 contains the cell at row 2,
				// column 2.
				if (region.getFirstColumn() <=columnIndex&&region.getLastColumn() >=columnIndex) {
					if (region.getFirstRow() <=rowIndex&&region.getLastRow() >=rowIndex) {
						mergedRegion = region;
						break;
					}
				}
			}
		}
	}

	
	/** Форматирование double в строку
	 * @param doubleValue
	 * @return
	 */
	private String formatDoubleValue(double doubleValue) {
		
		double unsignedVal = Math.abs(doubleValue);
		// Zero is returned directly because it would otherwise fall below 1e-13 and be printed in
		// exponent form.
		if (unsignedVal==0) return "0"; 
		// Very large or very small magnitudes use exponent notation with ten fraction digits, so
		// 2.5e14 gives 2.5000000000e+14; the decimal separator follows the default locale.
		if (unsignedVal> 1e13||unsignedVal<1e-13) {
		    try(Formatter formatter = new Formatter()) {
		        formatter.format("%1.10e", doubleValue);
		        return formatter.toString();
		   }
		}
			
		// Gives up to 14 fraction digits, drops trailing zeros and uses no grouping, so 1234.50
		// gives 1234.5. The pattern requires no integer digit, so 0.25 gives .25.
		DecimalFormat decimalFormat = new DecimalFormat("#.##############" );
		return decimalFormat.format(doubleValue);
	}
	
	/**true - ячейка входит в вертикально объединенные ячейки
	 * @return
	 */
	@Override
	public boolean isVerticallyMerged() {
		if (mergedRegion!=null) {
			// A region spanning more than one row counts as vertically merged even when it also
			// spans several columns.
			if (mergedRegion.getLastRow() -mergedRegion.getFirstRow()>0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}
	
	/**true - ячейка вертикально объединенных ячеек является первой в объединении  (актуально после isVerticallyMerged() = true)
	 * @return
	 */
	@Override
	public boolean isFirstVerticallyMerged() {
		if (isVerticallyMerged()) {
			// Only a cell in the region's top row counts as first; the cells below it in the
			// region get false.
			if (mergedRegion.getFirstRow()==rowIndex) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**true - ячейка входит в горизонтально объединенные ячейки
	 * @return
	 */
	@Override
	public boolean isHorizontallyMerged() {
		if (mergedRegion!=null) {
			if (mergedRegion.getLastColumn() -mergedRegion.getFirstColumn()>0) {
				return true;
			} else {
				return false;
			}			
		}
		return false;
	}	
	
	/**true - ячейка является первой в  горизонтально объединенной строке (актуально после isHorizontallyMerged() = true)
	 * @return
	 */
	@Override
	public boolean isFirstHorizontallyMerged() {
		if (isHorizontallyMerged()) {
			// Only the cell in the region's leftmost column counts as first.
			if (mergedRegion.getFirstColumn()==columnIndex) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/** Сколько столбцов полученная ячейка объединяет (горизонтальное объединение)
	 * @return
	 */
	@Override
	public int getHorizontalSpan() {
		if (mergedRegion!=null) {
			// Counts from this cell to the region's right edge, so only the first column gets the
			// full width: for columns 1..3, column 1 gives 3 and column 2 gives 2. A single-column
			// vertical region gives 1.
			return mergedRegion.getLastColumn() -columnIndex+1;
		}
		return 1;
	}	
	
}
