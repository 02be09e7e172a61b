package PriveVik;

import java.util.Random;

/**
 * Shared resources: the random source for dealing tiles and the text colour tables.
 */
public class ResourcePage {

	// Text colours, one entry per index: 0 is white, 1 is yellow.
	public static final int[] I_ARY_COLOR_R = { 255, 255 };
	public static final int[] I_ARY_COLOR_G = { 255, 255 };
	public static final int[] I_ARY_COLOR_B = { 255, 0 };

	public static Random R = new Random();

	/**
	 * Covers every int, negatives included, so callers must allow for the sign.
	 */
	public static int NextRandom() {
		return R.nextInt();
	}
}
