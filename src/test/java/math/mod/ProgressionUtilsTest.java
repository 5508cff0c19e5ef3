/*
 * Checks progressionLast: with (1, 8, 2) the terms are 1, 3, 5, 7 and the next, 9, is past 8,
 * giving 7; with (7, -6, -3) they are 7, 4, 1, -2, -5, giving -5; (1, 8, -3) must return 8, and a
 * zero step must throw IllegalArgumentException.
 */
package math.mod;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProgressionUtilsTest {
    @Test
    public void lastElementNotPastLast() {
        assertEquals(7, ProgressionUtils.progressionLast(1, 8, 2));
        assertEquals(7, ProgressionUtils.progressionLast(1, 8, 3));
        assertEquals(-5, ProgressionUtils.progressionLast(7, -6, -3));
        assertEquals(8, ProgressionUtils.progressionLast(1, 8, -3));
        assertEquals(-3, ProgressionUtils.progressionLast(-9, -1, 3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void stepZeroIsRefused() {
        ProgressionUtils.progressionLast(1, 8, 0);
    }
}
