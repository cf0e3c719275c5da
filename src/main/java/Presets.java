/**
 * Fixed-point scaled delay constants and two four-entry value tables.
 */
interface Presets {
	/**
	 * These are 2000 / 1000 and 500 / 1000, i.e. 2.0 and 0.5 in fixed-point.
	 */
	int longDelay = (2000 << FixedPointConfig.fixedShift) / 1000;
	int shortDelay = (500 << FixedPointConfig.fixedShift) / 1000;
	int easeTableA[] = { 0, 138, 128, 12 };
	int easeTableB[] = { 0, 125, 128, 13 };
}
