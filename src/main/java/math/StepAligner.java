/*
 * Moves a range end onto the step grid that starts at start: down for a positive step, up for a
 * negative one, to the nearest value congruent to start modulo the step.
 */
package math;

public final class StepAligner
{

    private static final int positiveMod(int value, int modulus)
    {
        int mod = value % modulus;
        // Java's % keeps the dividend's sign, so -1 % 3 is -1, and adding 3 turns it into 2.
        return mod < 0 ? mod + modulus : mod;
    }

    // Returns the last value reachable from start towards end with the given step.
    public static final int alignToStep(int start, int end, int step)
	{
        if (step > 0) {
            if (start < end) {
                // With start 2, end 10 and step 3 the residues are 1 and 2, positiveMod(-1, 3) is
                // 2, and end becomes 8, which is on the grid 2, 5, 8.
                end -= positiveMod(positiveMod(end, step) - positiveMod(start, step), step);
            }
        } else if (step >= 0) {
            throw new IllegalArgumentException("Step is zero.");
        } else {
            if (start > end) {
                int positiveStep = -step;
                return end + positiveMod(positiveMod(start, positiveStep) - positiveMod(end, positiveStep), positiveStep);
            }
        }
        return end;
    }
}
