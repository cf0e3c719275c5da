/**
 * Range tables: base values, value pairs, delay constants, and fixed-point
 * scaled copies of the first three pairs.
 */
final class RangeTables {
	static int baseIndex = 0;
	static int speedLimit = 70;
	static int threshold = 55;
	/**
	 * Each pair has two entries, and in every pair the first is smaller than the second.
	 */
	static int pairA[] = { 14, 20 };
	static int pairB[] = { 4, 6 };
	static int pairC[] = { 11, 13 };
	static int pairD[] = { 45, 60 };
	static int pairE[] = { 30, 40 };
	static int pairF[] = { 102, 108 };
	static int pairG[] = { 90, 95 };
	static int pairH[] = { 70, 80 };
	static int delayA = 7;
	static int delayB = 8;
	static int delayC = 6;
	static int delayD = 8;
	static int delayE = 8;
	static int delayF = 9;
	/**
	 * Built once from the current pair values when the class initialises, so later writes to
	 * pairA..pairC do not change these copies. The shift runs before * 10 / 36, so with a shift of
	 * 8, 14 becomes 3584 * 10 / 36 = 995.
	 */
	static final int scaledPairA[] = { (pairA[0] << FixedPointConfig.fixedShift) * 10 / 36, (pairA[1] << FixedPointConfig.fixedShift) * 10 / 36 };
	static final int scaledPairB[] = { (pairB[0] << FixedPointConfig.fixedShift) * 10 / 36, (pairB[1] << FixedPointConfig.fixedShift) * 10 / 36 };
	static final int scaledPairC[] = { (pairC[0] << FixedPointConfig.fixedShift) * 10 / 36, (pairC[1] << FixedPointConfig.fixedShift) * 10 / 36 };
}
