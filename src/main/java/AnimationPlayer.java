import javax.microedition.lcdui.Graphics;

/**
 * AnimationPlayer component. Plays animation sequences with element-by-element
 * playback and looping. tickLength is scaled from 66/1000.
 */
final class AnimationPlayer {
	AnimationSequence sequence;
	int drawX;
	int drawY;
	private int animationIndex;
	private int startOffset;
	private int elementIndex;
	private int frameTicks;
	private int tickAccumulator;
	private boolean finished = true;
	boolean looping;
	private static int tickLength;

	static {
		// 66 in the source unit, scaled to fixed-point. For example, with a shift of 16, (66 <<
		// 16) / 1000 = 4325376 / 1000 = 4325.
		tickLength = (66 << FixedPointConfig.fixedShift) / 1000;
	}

	AnimationPlayer() {
		startOffset = 0;
	}

	/**
	 * Sets the animation to play.
	 * @param index the animation's index
	 */
	final void setIndex(int index) {
		// Selecting the same index while it plays keeps its position. A finished animation always
		// restarts from element 0.
		if (animationIndex != index || finished) {
			animationIndex = index;
			elementIndex = 0;
			// A negative index gives frameTicks 0, which stops update() from ever advancing
			// elements.
			frameTicks = animationIndex >= 0 ? sequence.durationOf(animationIndex, elementIndex) * tickLength : 0;
			// Looping is cleared on every restart, so set it after calling setIndex.
			looping = false;
			finished = false;
		}
	}

	/**
	 * Renders the animation frame to the Graphics context.
	 * Handles three cases: with elements, single frame, or single element.
	 * @param g the Graphics context to render to
	 */
	final void draw(Graphics g) {
		if (sequence != null) {
			// The palette is saved and restored so drawing here leaves the shared sequence's
			// palette as it was.
			int palette = sequence.getPalette();
			sequence.setPalette(0);
			if (animationIndex >= 0) {
				sequence.drawFrameElement(g, animationIndex, elementIndex, drawX, drawY, 0, 0, 0);
			} else if (animationIndex >= 0) {
				sequence.drawFrame(g, animationIndex, drawX, drawY, 0);
			} else if (elementIndex >= 0) {
				sequence.drawElement(g, elementIndex, drawX, drawY, 0, 0, 0);
			}
			sequence.setPalette(palette);
		}
	}

	/**
	 * Advances animation state by the last frame's time, past as many elements
	 * as that time covers, with looping and overflow retention.
	 */
	final void update() {
		if (!finished) {
			// Skips as many whole elements as the accumulated time covers. The remainder stays in
			// tickAccumulator, so timing does not drift.
			while (frameTicks > 0 && tickAccumulator >= frameTicks) {
				tickAccumulator -= frameTicks;
				if (++elementIndex >= sequence.lengthOf(animationIndex)) {
					if (looping) {
						elementIndex = 0;
						frameTicks = animationIndex >= 0 ? sequence.durationOf(animationIndex, elementIndex) * tickLength : 0;
					} else {
						// A non-looping animation stays on its last element instead of running
						// past the end.
						--elementIndex;
						finished = true;
					}
				} else {
					frameTicks = animationIndex >= 0 ? sequence.durationOf(animationIndex, elementIndex) * tickLength : 0;
				}
			}
			// Time is added after advancing, so a frame's delta takes effect on the next update.
			tickAccumulator += GameCanvas.tickDelta;
		}
	}
}
