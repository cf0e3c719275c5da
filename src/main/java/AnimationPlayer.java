import javax.microedition.lcdui.Graphics;

/**
 * AnimationPlayer component. Plays animation sequences with element-by-element
 * playback and looping. tickLength is scaled from 66/1000.
 */
final class AnimationPlayer {
	AnimationSequence sequence;
	int drawX;
	int drawY;
	private int frameIndex;
	private int startOffset;
	private int elementIndex;
	private int frameTicks;
	private int tickAccumulator;
	private boolean finished = true;
	boolean looping;
	private static int tickLength;

	static {
		tickLength = (66 << FixedPointConfig.fixedShift) / 1000;
	}

	AnimationPlayer() {
		startOffset = 0;
	}

	/**
	 * Sets the animation frame to display.
	 * @param index the frame index to set
	 */
	final void setIndex(int index) {
		if (frameIndex != index || finished) {
			frameIndex = index;
			elementIndex = 0;
			frameTicks = frameIndex >= 0 ? sequence.durationOf(frameIndex, elementIndex) * tickLength : 0;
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
			int palette = sequence.getPalette();
			sequence.setPalette(0);
			if (frameIndex >= 0) {
				sequence.drawFrameElement(g, frameIndex, elementIndex, drawX, drawY, 0, 0, 0);
			} else if (frameIndex >= 0) {
				sequence.drawFrame(g, frameIndex, drawX, drawY, 0);
			} else if (elementIndex >= 0) {
				sequence.drawElement(g, elementIndex, drawX, drawY, 0, 0, 0);
			}
			sequence.setPalette(palette);
		}
	}

	/**
	 * Advances animation state by one tick, using while-loop (not if-else) to
	 * process multiple elements per frame with looping and overflow retention.
	 */
	final void update() {
		if (!finished) {
			while (frameTicks > 0 && tickAccumulator >= frameTicks) {
				tickAccumulator -= frameTicks;
				if (++elementIndex >= sequence.lengthOf(frameIndex)) {
					if (looping) {
						elementIndex = 0;
						frameTicks = frameIndex >= 0 ? sequence.durationOf(frameIndex, elementIndex) * tickLength : 0;
					} else {
						--elementIndex;
						finished = true;
					}
				} else {
					frameTicks = frameIndex >= 0 ? sequence.durationOf(frameIndex, elementIndex) * tickLength : 0;
				}
			}
			tickAccumulator += GameCanvas.tickDelta;
		}
	}
}
