/*
 * Checks StepAligner.alignToStep on forward, negative and backward steps, for example start 2, end
 * 10, step 3 visits 5 and 8 and returns 8, and checks that a zero step throws.
 */
package math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StepAlignerTest {

    @Test
    public void alignsEndToTheLastReachableStep() {
        assertEquals(8, StepAligner.alignToStep(2, 10, 3));
        assertEquals(-1, StepAligner.alignToStep(-7, 0, 3));
        // A negative step counts down: 10, 7, 4, so 4.
        assertEquals(4, StepAligner.alignToStep(10, 2, -3));
        assertEquals(3, StepAligner.alignToStep(5, 3, 2));
    }

    @Test(expected = IllegalArgumentException.class)
    public void zeroStepIsRejected() {
        StepAligner.alignToStep(0, 5, 0);
    }
}
