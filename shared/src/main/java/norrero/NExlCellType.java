package norrero;

/** Результат type ячейки
 */
public enum NExlCellType {
	/** Текст 
	 */
	TEXT,
	/** Число
	 */
	NUMERIC,
	/** Дата
	 */	
	DATA,
	/** Формула 
	 */
	FORMULA,
	/** Логическое
	 */
	BOOLEAN,
	/** Пусто
	 */
	BLANK,
	/** Ошибка
	 */
	ERROR
}
