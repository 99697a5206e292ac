package norrero;

import java.math.BigInteger;
import java.util.ArrayList;

/** Состояние элементов нумерованных списков
 */
public class WrdNumberingState {

	/** Элементы, имеющие одинаковый NumId, относятся к одному списку
	 */
	BigInteger numId;

	/**
	 * Класс, хранящий номер и уровень вхождения.
	 */
	private class Counter {
		private int level;
		private long value;

		private Counter(int level) {
			this.level = level;
			this.value = 0;
		}
	}

	/**
	 * Works as a stack of counters, with the shallowest level at index 0 and the deepest at the
	 * end.
	 */
	private ArrayList<Counter> lvlCounter = new ArrayList<>(9);

	/**
	 * Очистка списка счётчиков.
	 */
	public void clear() {
		numId = null;
		lvlCounter.clear();
	}

	/**
	 * Переход к следующему значению для указанного уровня нумерации. Если
	 * значение не устанавливалось по данному уровню, устанавлвает значения в 0
	 * и возвращает 0. Если элементы относятся к разным спискам, список
	 * счётчиков очищается.
	 * 
	 * @param numId
	 *            идентификатор numbering списка.
	 * @param numberingLevel
	 *            уровень вхождения.
	 * @return null, если numId равен null; 0, если значение еще ни разу не
	 *         устанавливалось, иначе значение на 1 больше, чем в предыдущий раз
	 */
	public BigInteger nextOffset(BigInteger numId, int numberingLevel) {

		// A paragraph outside any list resets all counters and yields null.
		if (numId == null) {
			clear();
			return numId;
		}

		/*
		 * если элемент относится к другому списку (NumId), этот
		 * список будет новым и счетчик нужно сбросить
		 */
		if (this.numId != null && !numId.equals(this.numId)) {
			clear();
		}
		// сохраним текущий список
		this.numId = numId;

		/*
		 * нумерованные списки могут быть вложенными любой степени вложения,
		 * нумерованные списки с одинаковым уровнем вхождения имеют одинаковый
		 * счетчик
		 */
		for (int i = lvlCounter.size() -1 ;i>=0;i--) {
			Counter cnt = lvlCounter.get(i);
			if (numberingLevel == cnt.level) {
				return BigInteger.valueOf(++cnt.value);
			}
			if (numberingLevel >= cnt.level) {
				break;
			}
			lvlCounter.remove(i);
		}
	    {
			// такого уровня ещё не встречалось
			Counter cnt = new Counter(numberingLevel);
			lvlCounter.add(cnt);
			// The first item at a level yields 0, an offset from the list start rather than a
			// 1-based number.
			return BigInteger.valueOf(cnt.value);
		}
		
	}

	/**
	 * Получить значение счётчика для указанного уровня.
	 * 
	 * @param numberingLevel
	 *            уровень вхождения
	 * @return значение счётчика или <i>null</i>, если уровень вхождения
	 *         отсутствует
	 */
	public BigInteger getValue(int numberingLevel) {
		for (Counter cnt : lvlCounter) {				
			if (numberingLevel == cnt.level) {
				return BigInteger.valueOf(cnt.value);
			}
		}
		return null;
	}
}
