package math;

/**
 * {@link StepRange} contains a set of math functions for a range with defined step.
 */
public abstract class StepRange {

    /**
     * Returns (a - b) mod m, always in [0, m). m must be positive; zero throws
     * ArithmeticException.
     */
    private final static int modDistance(int a, int b, int m)
    {
        return positiveMod(positiveMod(a, m) - positiveMod(b, m), m);
    }

    private final static int positiveMod(int x, int m)
    {
        // Java's % keeps the sign of x, so -7 % 3 is -1; adding m gives 2.
        int r = x % m;
        return (r < 0) ? (r + m) : r;
    }

    /**
     * Align the <code>end</code> to be a closest value of <code>start</code> plus integer multiply the <code>step</code>.
     * If the <code>start</code> is bigger then <code>end</code> and <code>step</code> is positive, the result is the same with <code>end</code>.
     * If the <code>start</code> is smaller then <code>end</code> and <code>step</code> is negative, the result is the same with <code>end</code>.
     * @param start The first value of the range.
     * @param end The origin end value of the range.
     * @param step The step of the range.
     * @throws IllegalArgumentException <code>step</code> is zero.
     */

    public final static int alignEnd(int start, int end, int step) {
        if(step > 0)
        {
            // Pulls end back onto the grid from start: start 0, end 10, step 3 gives 9.
            end = (start < end) ? end - modDistance(end, start, step) : end;
        }
        else if(step < 0)
        {
            // Same rule mirrored: start 10, end 0, step -3 gives 1, since 10, 7, 4, 1.
            end = (start > end) ? end + modDistance(start, end, -step) : end;
        }
        else
        {
            throw new IllegalArgumentException("Step is zero.");
        }
        return end;
    }
}
