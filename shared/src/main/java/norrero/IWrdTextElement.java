package norrero;

/**Интерфейс с дополнительным полем информации из абзаца (номер и текст маркированного списка)
 */
public interface IWrdTextElement extends IBaseTextElement {
	/**Маркированный список находится в начале параграфа
	 * @return
	 */
	String getBulletText();

	/**
	 * Возвращает уровень нумерации текущего абзаца
	 * @return уровень нумерации
	 */
	int getNumberingLevel();
}
