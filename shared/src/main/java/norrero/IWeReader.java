package norrero;

import zenrotra.IIOext;

/** Общий интерфейс для классов чтения Excel, Word и прочих файлов с табличной информацией 
 */
public interface IWeReader extends IIOext {	
	/** Перейти к первой строке
	 * @return true при успешном переходе к началу файла 
	 */
	boolean first();
	
	/** Перейти к следующей строке
	 * @return true при успешном переходе к следующей строки
	 */
	boolean next();	
	
	/**true - при позиции после конца
	 * @return true при позиции после конца
	 */
	public boolean eof();	
	
	/** Начинается ли блок
	 * @return true если текущая строка относится к началу нового блока
	 */
	boolean isNewBlock();	
	
	/** Переход к следующему блоку, если текущая строка является последней в блоке
	 * @return false - если следующий блок отсутствует
	 */
	boolean nexBlock();	
	
	/** Получить (порядковый) номер текущей таблицы для чтения (от 0)
	 * @return
	 */
	int getTableNum();
		
	/** Получить(прочитать) строку
	 * @return
	 */
	BaseRowCells<? extends IBaseCell> getRow();
}
