/*
 * Tests Ranges, a set of included and excluded values and ranges that is queried with contains.
 * The cases show that range bounds are inclusive, that exclusion overrides inclusion, that
 * including and excluding the same value undo each other, that clear empties everything, and that
 * a range whose lower bound is above its upper bound is refused on both include and exclude.
 */
package shared.utils.range;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RangesTest {

    @Test
    void exclusionWinsOverInclusion() {
        Ranges<Integer> ranges = new Ranges<>();
        ranges.includeRange(1, 10);
        ranges.include(20);
        // 4..5 is excluded inside 1..10, so 5 fails while the inclusive bounds 1 and 10 pass; 20
        // passes on its own inclusion.
        ranges.excludeRange(4, 5);
        ranges.exclude(7);

        assertTrue(ranges.contains(1));
        assertTrue(ranges.contains(10));
        assertTrue(ranges.contains(20));
        assertFalse(ranges.contains(5));
        assertFalse(ranges.contains(7));
        assertFalse(ranges.contains(11));
    }

    @Test
    void includeAndExcludeOfOneValueCancelEachOther() {
        Ranges<String> ranges = new Ranges<>();
        ranges.exclude("b");
        // Including b after excluding it makes it contained again.
        ranges.include("b");

        assertTrue(ranges.contains("b"));
        ranges.exclude("b");
        assertFalse(ranges.contains("b"));
        // clear also removes inclusions, so b is no longer contained.
        ranges.clear();
        assertFalse(ranges.contains("b"));
    }

    @Test
    void aRangeWithItsBoundsReversedIsRefused() {
        Ranges<Integer> ranges = new Ranges<>();

        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> ranges.includeRange(5, 1));
        assertEquals("Недопустимый диапазон значений. Нижняя граница диапазона значений 5 не должна превышать "
                + "его верхней границы 1.", e.getMessage());
        assertThrows(IllegalArgumentException.class, () -> ranges.excludeRange(5, 1));
    }
}
