/*
 * Keeps a set of values defined by inclusion and exclusion: single values and closed intervals,
 * each held in its own list that is created on first use. A value belongs to the set when it
 * equals an included value or lies inside an included interval, and equals no excluded value and
 * lies in no excluded interval, so exclusion always wins. include and exclude cancel each other
 * only for single values. Intervals are dropped only by clear, which empties all four lists and
 * sets them to null.
 */
package shared.utils.range;

import java.util.ArrayList;

public class Ranges<T extends Comparable<T>> {
    protected ArrayList<T> intoList;            // включение
    protected ArrayList<T> outOfList;           // исключение
    protected ArrayList<OrderedPair<T>> intoRange;    // включение
    protected ArrayList<OrderedPair<T>> outOfRange;   // исключение

    /**
     * Both bounds are inclusive. Only includeRange and excludeRange check that from does not
     * exceed to.
     */
    protected record OrderedPair<T extends Comparable<T>>(T from, T to) {
    };

    public void clear() {
        if (intoList != null) intoList.clear();
        if (outOfList != null) outOfList.clear();
        if (intoRange != null) intoRange.clear();
        if (outOfRange != null) outOfRange.clear();
        intoList = null;
        outOfList = null;
        intoRange = null;
        outOfRange = null;
    }

    // Включение/исключение значений
    public void include(T value) {
        if (intoList == null) intoList = new ArrayList<>();
        intoList.add(value);
        if (outOfList != null) outOfList.remove(value);
    }

    public void exclude(T value) {
        if (outOfList == null) outOfList = new ArrayList<>();
        outOfList.add(value);
        // remove(Object) drops only the first equal element, so a value included twice stays in
        // intoList once; contains still returns false for it because exclusion is checked as well.
        if (intoList != null) intoList.remove(value);
    }

    // Включение/исключение диапазона значений
    public void includeRange(T from, T to) throws IllegalArgumentException {
        // Equal bounds are accepted and give a one-value interval, e.g. (5,5) covers only 5.
        if (from.compareTo(to) > 0) {
            throw new IllegalArgumentException(
                    String.format("Недопустимый диапазон значений. " +
                            "Нижняя граница диапазона значений %s не должна превышать его верхней границы %s.", from, to));
        }
        if (intoRange == null) intoRange = new ArrayList<>();
        intoRange.add(new OrderedPair<>(from, to));
    }

    public void excludeRange(T from, T to) throws IllegalArgumentException {
        if (from.compareTo(to) > 0) {
            throw new IllegalArgumentException(
                    String.format("Недопустимый диапазон значений. " +
                            "Нижняя граница диапазона значений %s не должна превышать его верхней границы %s.", from, to));
        }
        if (outOfRange == null) outOfRange = new ArrayList<>();
        outOfRange.add(new OrderedPair<>(from, to));
    }

    // Наличие/отсутствие значений в списках и диапазонах
    public boolean included(T value) {
        boolean included = false;
        if (intoList != null) included = intoList.contains(value);
        if (!included && intoRange != null) {
            for (OrderedPair<T> rng : intoRange) {
                // This is an inclusive test: for the pair (3,7), values 3 and 7 pass, while 8
                // fails because to.compareTo(8) < 0.
                if (rng.from.compareTo(value) <= 0 && rng.to.compareTo(value) >= 0) {
                    included = true;
                    break;
                }
            }
        }
        return included;
    }

    public boolean excluded(T value) {
        boolean excluded = false;
        if (outOfList != null) excluded = outOfList.contains(value);
        if (!excluded && outOfRange != null) {
            for (OrderedPair<T> rng : outOfRange) {
                if (rng.from.compareTo(value) <= 0 && rng.to.compareTo(value) >= 0) {
                    excluded = true;
                    break;
                }
            }
        }
        return excluded;
    }

    // Является ли элемент значением диапазона
    public boolean contains(T value) {
        // Example: after includeRange(1,10) and exclude(4), contains(4) is false and contains(5)
        // is true.
        if (included(value) && !excluded(value)) return true;
        return false;
    }
}
