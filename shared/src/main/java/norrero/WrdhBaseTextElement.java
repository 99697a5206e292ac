package norrero;

import org.apache.poi.hwpf.usermodel.CharacterRun;
import org.apache.poi.hwpf.usermodel.Range;

/** Абстрактный класс доступа к полям информации TextElement (так как основное поле text информации роделено в зависимости от используемого класса)
 * @param <R>
 */
public abstract class WrdhBaseTextElement<R extends Range> extends BaseTextElement {
	
	/** Конструктор
	 * @param rng задается таблица или отдельный параграф
	 */
	public WrdhBaseTextElement(R rng) {
		super();
		
		// Overridable methods are called from this constructor; overrides run before the
		// subclass's own fields are assigned, so they can use only rng and inherited fields.
		assigTextStr(rng);
		assigTextAttr(rng);				
	}
	
	/** Определение текста
	 * @param rng
	 */
	protected abstract void assigTextStr (R rng); 
	
	/** Определение атрибутов текста
	 * @param rng
	 */
	protected void assigTextAttr (R rng) {		
		hasBold = false;
		hasItalic = false;
		
		// A flag is set if any character run has the attribute.
		int chrRunCount = rng.numCharacterRuns();
		for (int i=0;i<chrRunCount;i++){			
			CharacterRun chrRun = rng.getCharacterRun(i);
			if (chrRun.isBold()) hasBold = true;
			if (chrRun.isItalic()) hasItalic = true;
		}
	}
}
