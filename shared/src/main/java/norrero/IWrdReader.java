package norrero;

/** Общий интерфейс для классов чтения Word файлов
 */
public interface IWrdReader extends IWeReader {
	/**true - текущая строка является строкой таблицы
	 * @return
	 */
	boolean isTableRow();
	
	/**Получить последний считанный текстовый элемент (параграф или таблицу)
	 * @return
	 */
	IWrdTextElement getTextElement ();	
	
	/** Получить строку таблицы в виде текста
	 * @return
	 */
	String rowToString();	
}
