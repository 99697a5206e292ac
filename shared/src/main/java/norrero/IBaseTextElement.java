package norrero;

/** Общий интерфейс для текстовых элементов (абзацев и ячеек таблиц)
 */
public interface IBaseTextElement {
	/** Очистка объекта. Важно вызывать если изменен исходный файл из которого производилось чтение 
	 */
	void clear();
	
	/**Вся поступившая в функцию текстовая информация
	 * @return
	 */
	String getText();
	
	/**true - есть хоть одна буква жирным шрифтом в тексте, возвращаемом функцией getText
	 * @return
	 */
	boolean hasBoldFont();

	/**true - есть хоть одна буква курсивом в тексте, возвращаемом функцией getText
	 * @return
	 */
	boolean hasItalicFont();
}
