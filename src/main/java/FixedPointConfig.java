/**
 * Static constants for fixed-point arithmetic configuration. The field fixedShift
 * holds the number of fractional bits, taken from GameSettings.fixedShift.
 */
final class FixedPointConfig {
	static final int scaledDelta;
	static final int fixedShift;

	static {
		// fixedShift is not yet assigned here, so this shifts by 0
		scaledDelta = (200 << FixedPointConfig.fixedShift) / 1000;
		// The scaled constants in other classes' static initializers are built from this shift.
		fixedShift = GameSettings.fixedShift;
	}
}
