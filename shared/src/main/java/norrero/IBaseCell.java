package norrero;

/** Общий интерфейс для ячейки таблицы Word и Excel
 */
public interface IBaseCell extends IBaseTextElement {
	/** Номер строки (от 0)
	 * @return
	 */
	int getRowIndex ();

	/** Номер столбца (от 0)
	 * @return
	 */
	int getColumnIndex ();
	
	/**true - ячейка входит в вертикально объединенные ячейки
	 * @return
	 */
	boolean isVerticallyMerged();
	
	/**true - ячейка является первой в  вертикально объединенной строке  (актуально после isVerticallyMerged() = true)
	 * @return
	 */
	boolean isFirstVerticallyMerged();
	
	/**true - ячейка входит в горизонтально объединенные ячейки
	 * @return
	 */
	boolean isHorizontallyMerged();
	
	/**true - ячейка является первой в  горизонтально объединенной строке (актуально после isHorizontallyMerged() = true)
	 * @return
	 */
	boolean isFirstHorizontallyMerged();
	
	/** Сколько столбцов полученная ячейка объединяет (горизонтальное объединение)
	 * @return
	 */
	int getHorizontalSpan();
}
