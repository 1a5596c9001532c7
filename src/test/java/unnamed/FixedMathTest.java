/*
 * Checks FixedMath's integer square root against Math.sqrt, and its vector length and quadratic
 * solver, using the 10-bit fixed-point scale where 1024 stands for 1.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FixedMathTest
{
    @Test
    public void isqrtIsTheWholeSquareRootInEachOfItsTableRanges()
    {
        // Every value below 2^21 is checked, then a stride of 9973 samples the range up to 2^30.
        for(int v = 0; v < 1 << 21; v++)
            assertEquals("isqrt(" + v + ")", (int) Math.sqrt(v), FixedMath.isqrt(v));
        for(long v = 1 << 21; v < 1 << 30; v += 9973)
            assertEquals("isqrt(" + v + ")", (int) Math.sqrt(v), FixedMath.isqrt((int) v));
        // The vector (30, -16) has length sqrt(900 + 256) = sqrt(1156) = 34, scaled by 1024.
        assertEquals(34 << 10, FixedMath.length(new int[] { 30 << 10, -(16 << 10) }));
    }

    @Test
    public void solveQuadraticGivesBothRootsTheLinearRootOrNone()
    {
        int[] roots = new int[2];
        // x^2 - 3x + 2 = 0
        assertTrue(FixedMath.solveQuadratic(roots, 1024, -3 * 1024, 2 * 1024));
        // The larger root, 2 (2048), comes first, then 1 (1024).
        assertEquals(2048, roots[0]);
        assertEquals(1024, roots[1]);
        // 2x - 1 = 0
        assertTrue(FixedMath.solveQuadratic(roots, 0, 2048, -1024));
        // With a zero quadratic term, the single root 0.5 (512) fills both slots.
        assertEquals(512, roots[0]);
        assertEquals(512, roots[1]);
        // x^2 + 1 = 0, and no x at all
        assertFalse(FixedMath.solveQuadratic(roots, 1024, 0, 1024));
        assertFalse(FixedMath.solveQuadratic(roots, 0, 0, 1024));
    }
}
