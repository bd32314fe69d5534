/*
 * Pins StepRange.alignEnd: it returns the last start + k·step that does not pass end, so (0, 1935,
 * 16) gives 120 steps, 1920. An end behind start for the step's sign comes back unchanged, and
 * step 0 throws.
 */
package math;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class StepRangeTest {
    @Test
    public void alignsEndOntoTheGridFromStart() {
        assertEquals(9, StepRange.alignEnd(0, 10, 3));
        assertEquals(1920, StepRange.alignEnd(0, 1935, 16));
        // Negative values keep to the grid: -5, -1, 3.
        assertEquals(3, StepRange.alignEnd(-5, 6, 4));
        // A negative step walks down from start: 10, 7, 4, 1.
        assertEquals(1, StepRange.alignEnd(10, 0, -3));
    }

    @Test
    public void endOnTheWrongSideOfStartIsKept() {
        assertEquals(5, StepRange.alignEnd(10, 5, 3));
        assertEquals(15, StepRange.alignEnd(10, 15, -3));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroStepIsRejected() {
        StepRange.alignEnd(0, 10, 0);
    }
}
