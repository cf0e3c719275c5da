import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite data: the parts (rectangles of its image), the frames (parts drawn at
 * offsets) and the animations (a frame and a duration for each element), with
 * one image of the parts for each palette.
 */
final class AnimationSequence {
	/** Each part's rectangle of the image: x, y, width, height. */
	private int parts[][];
	/** Each frame's parts: part, x offset, y offset, for each part. */
	private int frames[][];
	/** Each animation's elements: frame, duration in 66 ms ticks, for each element. */
	private int animations[][];
	/** The image of the parts in each palette. */
	private Image palettes[];
	/** The palette that draws. */
	private int palette;

	/**
	 * Reads the sprite from the open package: its first entry holds the rows
	 * (GameCanvas.readRows) of the parts, then of the frames, then of the
	 * animations; its second is the image, a PNG.
	 */
	AnimationSequence() {
		// The three row blocks follow one another in the package's first entry, and each readRows
		// call goes on from where the last one stopped, so parts, frames and animations must be
		// read in this order.
		parts = GameCanvas.readRows();
		frames = GameCanvas.readRows();
		animations = GameCanvas.readRows();
		// loadEntry finds the image by the entry offsets, not by the read position, so it does not
		// depend on the reads above.
		byte image[] = GameCanvas.loadEntry(1);
		// Only index 0 is filled, and drawElement draws from palettes[palette], so palette has to
		// stay 0.
		palettes = new Image[] { Image.createImage(image, 0, image.length) };
	}

	/**
	 * Returns how long an element of an animation shows.
	 * @param animation the animation
	 * @param element the element
	 * @return the duration in 66 ms ticks
	 */
	int durationOf(int animation, int element) {
		// Elements are stored as {frame, duration} pairs, so element 2's duration is at index 5.
		return animations[animation][element * 2 + 1];
	}

	/**
	 * Returns how many elements an animation has.
	 * @param animation the animation
	 * @return its length
	 */
	int lengthOf(int animation) {
		// A row of 6 numbers holds 3 elements.
		return animations[animation].length / 2;
	}

	/**
	 * Returns the palette that draws.
	 * @return the palette
	 */
	int getPalette() {
		return palette;
	}

	/**
	 * Sets the palette that draws.
	 * @param palette the palette
	 */
	void setPalette(int palette) {
		this.palette = palette;
	}

	/**
	 * Draws the frame that an element of an animation shows.
	 * @param g the Graphics context to draw to
	 * @param animation the animation
	 * @param element the element
	 * @param flags the transform of each part, as Sprite's TRANS_ values
	 * @param offsetX added to x
	 * @param offsetY added to y
	 */
	void drawFrameElement(Graphics g, int animation, int element, int x, int y, int flags, int offsetX, int offsetY) {
		// The element's frame is the first number of its pair, so element 2's frame is at index 4.
		drawFrame(g, animations[animation][element * 2], x + offsetX, y + offsetY, flags);
	}

	/**
	 * Draws a frame: each of its parts at its offset.
	 * @param g the Graphics context to draw to
	 * @param frame the frame
	 * @param flags the transform of each part, as Sprite's TRANS_ values
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags) {
		// Each part takes three numbers, so a frame of 9 numbers draws 3 parts.
		for (int i = 0; i < frames[frame].length; i += 3) {
			drawElement(g, frames[frame][i], x, y, flags, frames[frame][i + 1], frames[frame][i + 2]);
		}
	}

	/**
	 * Draws a part, its top left corner at the place given.
	 * @param g the Graphics context to draw to
	 * @param element the part
	 * @param flags the part's transform, as Sprite's TRANS_ values
	 * @param offsetX added to x
	 * @param offsetY added to y
	 */
	void drawElement(Graphics g, int element, int x, int y, int flags, int offsetX, int offsetY) {
		int part[] = parts[element];
		// With the TOP | LEFT anchor, the part's corner lands at x + offsetX, y + offsetY after
		// its transform.
		g.drawRegion(palettes[palette], part[0], part[1], part[2], part[3], flags, x + offsetX, y + offsetY, Graphics.TOP | Graphics.LEFT);
	}
}
