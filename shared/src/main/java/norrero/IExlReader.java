package norrero;

/** Общий интерфейс для классов чтения Excel файлов
 */
public interface IExlReader extends IWeReader {
	/** Название текущей таблицы.
	 * @return
	 */
	String getTableName();	
	
	/** true - если текущая таблица скрытая
	 * @return
	 */
	boolean isHiddenTable();	
	
	/** true - если текущая строка скрытая
	 * @return
	 */
	boolean isHiddenRow ();
	
	/** Номер текущей строки
	 * @return
	 */
	int getRowNum ();	
	
	/** Получить строку таблицы в виде текста
	 * @param includeHidden
	 * @return
	 */
	String rowToString (boolean includeHidden);
}
