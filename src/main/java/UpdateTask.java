/**
 * Runnable whose run() does nothing.
 */
final class UpdateTask implements Runnable {
	private static int lastIndex = -1;
	private static final int effectSize;
	private static boolean active;

	static {
		// Read once when the class initialises; this bounds the loop in runPass, and a value of
		// zero or less means the loop body never runs.
		effectSize = GameSettings.settingSoftFrame;
		active = false;
	}

	/**
	 * Returns at once when settingSoftEcho is off; otherwise does nothing either.
	 */
	static void onTick(int index) {
		if (!GameSettings.settingSoftEcho) {
			return;
		}
	}

	public final void run() {
	}

	/** Reads settings into unused locals; has no effect. */
	static void runPass() {
		// Nothing happens unless settingSoftWave is set, and the empty catch below swallows any
		// exception from the body.
		if (GameSettings.settingSoftWave) {
			try {
				// Runs effectSize times, and each pass only assigns locals.
				for (int index = 0; index < effectSize; ++index) {
					int copy = index;
					if (GameSettings.settingSoftEcho) {
						int firstCount = 4;
						int firstIndex = index;
						int firstFrom = -1;
						int firstTo = firstFrom;
						int firstLow = firstTo;
						int firstHigh = firstLow;
						int secondCount = 4;
						int secondIndex = copy;
						int secondFrom = -1;
						int secondTo = secondFrom;
						int secondLow = secondTo;
						int secondHigh = secondLow;
						int thirdCount = secondCount;
						int thirdIndex = copy;
					}
				}
				if (!GameSettings.settingSoftCursor) {
					if (GameSettings.settingSoftCursor) {
					}
				} else {
					boolean menuFlag = GameCanvas.menuFlag;
				}
				// menuFlag is read here only when settingSoftCursor is true, the same case as the
				// else branch above.
				if (GameSettings.settingSoftCursor) {
					boolean menuFlag = GameCanvas.menuFlag;
				}
			} catch (Exception ex) {
			}
		}
	}
}
