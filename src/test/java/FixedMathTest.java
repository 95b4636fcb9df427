/*
 * Checks FixedMath's integer helpers against java.lang.Math. sqrt must give the floor root. sin
 * and cos take degrees and return values scaled so that 1 is 1024. normalize must rescale a vector
 * to length 1024 without turning it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

// FixedMath as the game uses it: sqrt (track lengths, aiming guide), sin/cos (shots, shooter), normalize (track normals)
public class FixedMathTest
{
	@Test
	public void sqrtIsTheFloorRoot()
	{
		// n takes every value up to 300000, then steps of n/3000 (1000 at n = 3000000). n is a
		// long, so the step past Integer.MAX_VALUE ends the loop instead of wrapping.
		for (long n = 0; n <= Integer.MAX_VALUE; n += n < 300000 ? 1 : n / 3000)
			assertEquals("sqrt " + n, (long) Math.sqrt(n), FixedMath.sqrt((int) n));
	}

	@Test
	public void sinCosFollowTheCircleInEveryQuadrant()
	{
		for (int a = -720; a <= 720; a++)
		{
			double r = Math.toRadians(a);
			// Two full turns each way, so negative angles and angles beyond 360 must reduce; 4.5
			// out of 1024 allows under half a percent.
			assertEquals("sin " + a, 1024 * Math.sin(r), FixedMath.sin(a), 4.5);
			assertEquals("cos " + a, 1024 * Math.cos(r), FixedMath.cos(a), 4.5);
		}
		assertEquals(1024, FixedMath.sin(90));
		assertEquals(-1024, FixedMath.sin(-90));
		assertEquals(-1024, FixedMath.cos(180));
		assertEquals(0, FixedMath.sin(360));
	}

	@Test
	public void normalizeKeepsTheDirectionAtLength1024()
	{
		for (int len = 1024; len < 1000000; len = len * 3 / 2)
			for (int a = 0; a < 360; a++)
			{
				int[] v = { (int) (len * Math.cos(Math.toRadians(a))), (int) (len * Math.sin(Math.toRadians(a))), 0 };
				int[] n = FixedMath.normalize(new int[3], v);
				// The cross product, bounded by 5% of 1024 times len, keeps the angle between n
				// and v under about 3 degrees. The positive dot product rules out the opposite
				// direction.
				assertEquals(1024, Math.hypot(n[0], n[1]), 32);
				// parallel and the same way round
				assertEquals(0, (long) n[0] * v[1] - (long) n[1] * v[0], 0.05 * 1024 * len);
				assertTrue((long) n[0] * v[0] + (long) n[1] * v[1] > 0);
			}
		// A zero vector gives all zeros, even though the array passed first held 5s.
		assertArrayEquals(new int[3], FixedMath.normalize(new int[] { 5, 5, 5 }, new int[3]));
	}
}
