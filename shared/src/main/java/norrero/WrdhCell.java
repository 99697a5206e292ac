package norrero;

import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.TableCell;

/** Класс чтения ячейки Word таблицы
 */
public class WrdhCell extends WrdhBaseTextElement<TableCell> implements IBaseCell {
	private int[] tableCellEdges;
	private boolean isVerticallyMerged;
	private boolean isFirstVerticallyMerged;
	private int horizontalSpan;
	private int columnIndex;
	private int rowIndex;	
	
		
	/** Конструктор.
	 * @param tableCell указывается объект таблицы
	 * @param tableCellEdges границы столбцов таблицы используется для определения принадлежности к горизонтально объединенным ячейкам
	 * @param rowIndex
	 * @param columnIndex
	 */
	public WrdhCell(TableCell tableCell, int[] tableCellEdges, int rowIndex, int columnIndex) {
		super(tableCell);
		
		this.tableCellEdges = tableCellEdges;
		this.rowIndex =rowIndex;
		this.columnIndex =columnIndex;
		assigCellMerge(tableCell);		
	}
	
	/** Определение текста
	 * @param rng
	 */
	@Override
	protected void assigTextStr (TableCell rng) {
		int paragrCount = rng.numParagraphs();
		
		StringBuilder sb = new StringBuilder();			

		// extract paragraphs
		for (int i=0;i<paragrCount;i++){
			Paragraph paragr = rng.getParagraph(i);				
			String paragrText = paragr.text();
			sb.append(paragrText);
			if (paragrText.endsWith("\r")) {
				sb.append("\n");
			}
		}
		                     
		text = sb.toString();
		// символ конца ячейки
		if (text.endsWith("\u0007")) {
			text = text.substring(0, text.length() - 1);
		}		
	}	
	
	private void assigCellMerge(TableCell tableCell) {
		isVerticallyMerged = tableCell.isVerticallyMerged();
		isFirstVerticallyMerged = tableCell.isFirstVerticallyMerged();
		if (tableCellEdges!=null&&tableCellEdges.length>=3) {
			int leftEdge = tableCell.getLeftEdge();
			int rightEdge = leftEdge + tableCell.getWidth();
			
			int indLeftEdge = -1;
			int indRightEdge = -1;
			int indEdge = 0;
			for (int edge:tableCellEdges) {
				if (edge ==leftEdge) indLeftEdge = indEdge;
				if (edge ==rightEdge) indRightEdge = indEdge;
				indEdge++;
			}
			
			if (indLeftEdge >=0&&indRightEdge >indLeftEdge) horizontalSpan = indRightEdge - indLeftEdge;
			else horizontalSpan = 1;
		} else {
			horizontalSpan = 1;
		}
		

	}

	/** Номер строки (от 0)
	 * 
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

	/**true - ячейка входит в вертикально объединенные ячейки
	 * @return
	 */
	@Override
	public boolean isVerticallyMerged() {
		return isVerticallyMerged;
	}
	
	/**true - ячейка является первой в  вертикально объединенной строке  (актуально после isVerticallyMerged() = true)
	 * @return
	 */	
	@Override
	public boolean isFirstVerticallyMerged() {
		return isFirstVerticallyMerged;
	}
	
	/**true - ячейка входит в горизонтально объединенные ячейки
	 * @return
	 */		
	@Override
	public boolean isHorizontallyMerged() {
		if (horizontalSpan>1) return true;
		return false;
	}	

	/**true - ячейка является первой в  горизонтально объединенной строке (актуально после isHorizontallyMerged() = true)
	 * @return
	 */		
	@Override
	public boolean isFirstHorizontallyMerged() {
		if (horizontalSpan>1) return true;
		else return false;
	}	
	
	/** Сколько столбцов полученная ячейка объединяет (горизонтальное объединение)
	 * @return
	 */
	@Override
	public int getHorizontalSpan() {
		return horizontalSpan;
	}	
	
}
