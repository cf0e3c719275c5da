/**
 * UI layout constants defining spacing, sizing, and offsets for all UI elements.
 * Most values are scaled to fixed-point.
 */
final class LayoutMetrics {
	/**
	 * Each multiplication runs before the division by 36, so the fraction is kept; if fixedScale
	 * were 256, 45 * 256 * 10 = 115200 and / 36 = 3200. The products must fit in an int.
	 */
	static final int smallStep = 45 * SoundPlayer.fixedScale * 10 / 36;
	static final int mediumStep = 75 * SoundPlayer.fixedScale * 10 / 36;
	static final int baseUnit = 10 * SoundPlayer.fixedScale;
	static final int doubleBaseUnit = SoundPlayer.fixedScale << 1;
	static final int largeStep = 400 * SoundPlayer.fixedScale * 10 / 36;
	static final int tinyStep = 230 * SoundPlayer.fixedScale * 10 / 36;
	/**
	 * Scales 0.6 into fixed point and truncates, so with fixedScale 256 this is 153, not 153.6.
	 */
	private static int minBarWidth = 600 * SoundPlayer.fixedScale / 1000;
	private static int maxBarWidth = 1500 * SoundPlayer.fixedScale / 1000;
	/**
	 * Copied once when the class initialises, so a later change to minBarWidth does not reach
	 * defaultBarWidth or fullBarWidth.
	 */
	private static int defaultBarWidth = minBarWidth;
	static final int fullBarWidth = minBarWidth;
	static final int barLength = 1500 * SoundPlayer.fixedScale / 1000;
	static final int iconSize = 400 * SoundPlayer.fixedScale / 1000;
	static final int padding = 30 * SoundPlayer.fixedScale / 100;
	/**
	 * These three are plain ints with no fixed-point scaling, and they can be reassigned at run
	 * time.
	 */
	static int counterStart = 121;
	static int timerStart = 50;
	static int timerLimit = 81;
	static final int tileSizeLarge = 60 * SoundPlayer.fixedScale;
	static final int tileSizeMedium = 40 * SoundPlayer.fixedScale;
	static final int borderSmall = 5 * SoundPlayer.fixedScale;
	static final int borderLarge = 60 * SoundPlayer.fixedScale;
	static final int cellSize = 45 * SoundPlayer.fixedScale;
	static final int cellSizeSmall = 25 * SoundPlayer.fixedScale;
	static final int cellSizeMid = 35 * SoundPlayer.fixedScale;
	static final int offsetTiny = 6 * SoundPlayer.fixedScale;
	static final int offsetSmall = 12 * SoundPlayer.fixedScale;
	static final int offsetMedium = 30 * SoundPlayer.fixedScale;
	static final int offsetSmallest = 5 * SoundPlayer.fixedScale;
	static final int fontSize = 200 * SoundPlayer.fixedScale / 1000;
	static final int lineGap = 2 * SoundPlayer.fixedScale;
	/**
	 * Multiplying and then dividing by 1000 leaves exactly fixedScale, and thickLine is exactly
	 * ten times fixedScale; 10000 * fixedScale must still fit in an int.
	 */
	static final int thinLine = 1000 * SoundPlayer.fixedScale / 1000;
	static final int thickLine = 10000 * SoundPlayer.fixedScale / 1000;
	/**
	 * Each table holds two 24-bit RGB colours with no alpha byte.
	 */
	static final int[] colorsPrimary = new int[] { 0xFFFFFF, 0xFAFDF2 };
	static final int[] colorsSecondary = new int[] { 0xC7E1FB, 0xF9EDE2 };
	static final int[] colorsAccent = new int[] { 0xCDE1EB, 0xF4DFD1 };
}
