import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: runs the main loop, reads the resource packages, holds the text,
 * the input, the stage's objectives and the game state that they compare, and
 * paints each frame. Every package has one format: a 16-bit big-endian count of
 * entries, then the count + 1 32-bit big-endian offsets at which each entry
 * starts and the last one ends, then the entries.
 */
final class GameCanvas extends Canvas implements Runnable {
	/** Set to -1 by GloftMSN2.destroyApp; the loop ends when it is not 0. */
	static int exitCode = 0;
	/** The milliseconds of the last frame. */
	static int timeIncrement;
	/** The time of the last frame in fixed point, the unit of AnimationPlayer's tickLength. */
	static int tickDelta;
	/** Read by UpdateTask. */
	static boolean menuFlag;
	/** Whether sound plays. */
	static boolean soundEnabled = true;
	/** The sound indices that are music; SoundPlayer.randomizeIndex picks one from index 1 on. */
	static int tracks[] = { 0, 3, 4 };
	/** The index in tracks of the current stage's music. */
	static int trackIndex;
	/** The current screen, set by setScreen. */
	static int stateId;
	/** True while a key is held, and for the frame that first evaluates a press. */
	static boolean keyDown;
	/** The presses of the current gesture, one row {key code, 1} each, the newest last. */
	static int keyTable[][] = new int[1][2];
	/** What each row of keyTable counts. */
	static int countDelta[] = new int[1];
	/** The presses in the gesture. */
	static int stepValue;
	/** The milliseconds that the newest key has been held. */
	static int holdTime;
	/** The value that objectives of type 13 compare. */
	static int currentValue;
	/** The counters that objectives of types 25, 27 and 28 compare. */
	static int counters[];
	/** The value that objectives of types 6 and 14 on value 2 compare. */
	static int timeLimit;
	/** The ticks of the stage, halved by objectives of type 20. */
	static int maxTicks;
	/** The stage being played. */
	static int currentStage;
	/** The last stage. */
	static int maxStage;
	/** One unit in fixed point, so that SoundPlayer.fromFixed rounds to the nearest integer. */
	static int roundOffset = 1 << GameSettings.fixedShift;
	/** Angle units in a full turn. */
	static int angleUnits = 360;
	/** Angle units in a quarter turn. */
	static int quarterTurn = angleUnits / 4;
	/** The open package's bytes. */
	private static byte bundleData[];
	/** The position in bundleData of the next byte that readByte returns. */
	private static int bundlePosition;
	/** Where each entry of the open package starts, then where the last one ends. */
	private static int entryOffsets[];
	/** The loaded strings, by id. */
	private static String texts[];
	/** The current stage's objectives. */
	static Criterion objectives[];
	/** The settings that the objectives are evaluated with. */
	private static GameSettings settings = new GameSettings();
	/** Whether the loop stands still. */
	private static boolean paused;
	/** How many keys are held. */
	private static int keysHeld;
	/** The MIDlet that runs the game. */
	private MIDlet midlet;
	/** The display that shows the canvas. */
	private Display display;
	/** The animation drawn under the objectives. */
	private AnimationPlayer animation = new AnimationPlayer();

	/**
	 * Keeps the MIDlet and its display.
	 * @param midlet the MIDlet that runs the game
	 * @param display the MIDlet's display
	 */
	GameCanvas(MIDlet midlet, Display display) {
		this.midlet = midlet;
		this.display = display;
	}

	/**
	 * Loads the text, the sounds and the sprite, starts the first stage, shows
	 * the canvas and starts the loop.
	 */
	void init() {
		SoundPlayer.initRandom();
		SoundPlayer.setLocale(0);
		SoundPlayer.loadSounds();
		SoundPlayer.openResource("/2");
		animation.sequence = new AnimationSequence();
		SoundPlayer.closeResource();
		SoundPlayer.setLevel(0);
		display.setCurrent(this);
		animation.drawX = getWidth() / 2;
		animation.drawY = getHeight() * 3 / 4;
		animation.setIndex(0);
		animation.looping = true;
		new Thread(this).start();
	}

	/**
	 * Shows the canvas again, lets the loop run and resumes the sound.
	 */
	void resume() {
		display.setCurrent(this);
		paused = false;
		SoundPlayer.resume();
	}

	/**
	 * Stops the loop from advancing time and pauses the sound.
	 */
	static void pause() {
		paused = true;
		SoundPlayer.pause();
	}

	/**
	 * The main loop: each frame measures its time, evaluates and updates the
	 * stage's objectives, starts the next stage once every objective of rank
	 * above 0 is met, advances the animation and paints. Releases the player
	 * when exitCode is set.
	 */
	public void run() {
		long last = System.currentTimeMillis();
		while (exitCode == 0) {
			long now = System.currentTimeMillis();
			if (!paused) {
				timeIncrement = (int) (now - last);
				// Shifting before dividing keeps the fraction of a second; with a shift of 12, a
				// 50 ms frame gives 50 * 4096 / 1000 = 204, where dividing first would give 0.
				tickDelta = (timeIncrement << FixedPointConfig.fixedShift) / 1000;
				// keyPressed and keyReleased lock the same object, so a gesture cannot change
				// while the objectives read it.
				synchronized (this) {
					if (keysHeld > 0) {
						holdTime += timeIncrement;
					}
					boolean met = true;
					for (int i = 0; i < objectives.length; ++i) {
						// evaluate comes before the rank test, so every objective is evaluated
						// each frame; an objective of rank 0 never holds back the next stage.
						if (!objectives[i].evaluate(settings) && objectives[i].rank > 0) {
							met = false;
						}
						objectives[i].update(settings);
					}
					// Set only after evaluation, so a key pressed and released between two frames
					// is still seen as down by the frame that follows.
					keyDown = keysHeld > 0;
					animation.update();
					// An empty objective list leaves met true and moves on at once; the last stage
					// never moves on.
					if (met && currentStage < maxStage) {
						SoundPlayer.setLevel(currentStage + 1);
					}
				}
				SoundPlayer.flushQueue();
			}
			// last moves on while paused too, so the first frame after a resume counts about one
			// 50 ms sleep, not the whole pause.
			last = now;
			try {
				Thread.sleep(50L);
			} catch (InterruptedException ex) {
			}
		}
		SoundPlayer.releaseAll();
	}

	/**
	 * Paints the stage's objectives, each with its label and a mark when it is
	 * met, and the animation.
	 * @param g the Graphics context to paint to
	 */
	protected void paint(Graphics g) {
		// paint does not take the loop's lock, so one read of objectives keeps a stage change
		// during painting from mixing two lists.
		Criterion stage[] = objectives;
		g.setColor(0x000000);
		g.fillRect(0, 0, getWidth(), getHeight());
		for (int i = 0; i < stage.length; ++i) {
			g.setColor(stage[i].satisfied ? 0x00FF00 : 0xFFFFFF);
			g.drawString((stage[i].satisfied ? "[x] " : "[ ] ") + new String(stage[i].label), 2, 2 + i * g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		animation.draw(g);
	}

	/**
	 * Adds a press to the gesture, or starts a new gesture when no key is held.
	 * @param keyCode the key's MIDP code
	 */
	protected synchronized void keyPressed(int keyCode) {
		// With no key down the old gesture is dropped; holding 1, then 2, then 3 gives rows {1,
		// 1}, {2, 1}, {3, 1} and stepValue 3.
		int rows = keyDown ? keyTable.length : 0;
		int table[][] = new int[rows + 1][];
		int delta[] = new int[rows + 1];
		System.arraycopy(keyTable, 0, table, 0, rows);
		System.arraycopy(countDelta, 0, delta, 0, rows);
		table[rows] = new int[] { keyCode, 1 };
		delta[rows] = 1;
		// Fresh arrays are assigned whole rather than grown in place.
		keyTable = table;
		countDelta = delta;
		stepValue = rows + 1;
		// Held time starts again with each press, so it measures only the newest key.
		holdTime = 0;
		++keysHeld;
		keyDown = true;
	}

	/**
	 * Counts a key up; the loop sees the gesture end after it has evaluated the
	 * last press.
	 * @param keyCode the key's MIDP code
	 */
	protected synchronized void keyReleased(int keyCode) {
		// An unmatched release cannot drive the count below 0.
		if (keysHeld > 0) {
			--keysHeld;
		}
	}

	/**
	 * Puts the frame that has been drawn on the screen at once.
	 */
	static void flushBuffers() {
		GloftMSN2.engine.repaint();
		GloftMSN2.engine.serviceRepaints();
	}

	/**
	 * Starts a stage: sets its game state and builds its objectives from its
	 * entry of the stages package "/3", then starts its music. The entry holds
	 * rows (see readRows): the first is currentValue, timeLimit, maxTicks and
	 * the counters; each other is an objective, as form, rank, type, comparison,
	 * label, flag, reserved, mode, then for form 2 the count and the value, for
	 * form 3 the values.
	 * @param level the stage
	 */
	static void setLevel(int level) {
		currentStage = level;
		SoundPlayer.openResource("/3");
		// The package has entryOffsets.length - 1 entries, one per stage; 4 offsets give 3 stages
		// and maxStage 2.
		maxStage = entryOffsets.length - 2;
		// The stage's rows are read from the start of its entry, and must be read before the
		// package is closed.
		bundlePosition = entryOffsets[level];
		int rows[][] = readRows();
		SoundPlayer.closeResource();
		currentValue = rows[0][0];
		timeLimit = rows[0][1];
		maxTicks = rows[0][2];
		// The first row needs at least 3 numbers; {5, 30, 600, 1, 2} gives counters {1, 2}.
		counters = new int[rows[0].length - 3];
		System.arraycopy(rows[0], 3, counters, 0, counters.length);
		Criterion stage[] = new Criterion[rows.length - 1];
		for (int i = 0; i < stage.length; ++i) {
			int row[] = rows[i + 1];
			// Form 2 takes the count and value at 8 and 9; any other form takes every number from
			// index 8 on as its values.
			if (row[0] == 2) {
				stage[i] = new Criterion(row[1], row[2], row[8], row[9], row[3], row[4], row[5] != 0, row[6], row[7]);
			} else {
				int values[] = new int[row.length - 8];
				System.arraycopy(row, 8, values, 0, values.length);
				stage[i] = new Criterion(row[1], row[2], values, row[3], row[4], row[5] != 0, row[6], row[7]);
			}
		}
		// Assigned only once every objective is built.
		objectives = stage;
		SoundPlayer.releasePlayer();
		SoundPlayer.randomizeIndex();
		SoundPlayer.play(tracks[trackIndex], true);
	}

	/**
	 * Sets the current screen.
	 * @param screenId the screen
	 */
	static void setScreen(int screenId) {
		stateId = screenId;
	}

	/**
	 * Opens a resource package and reads its table of entries; reading goes on
	 * from the start of the first entry.
	 * @param path the package's resource path
	 */
	static void loadBundle(String path) {
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte buffer[] = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
			in.close();
			bundleData = out.toByteArray();
		} catch (IOException ex) {
			throw new RuntimeException(ex.toString());
		}
		bundlePosition = 0;
		// Read from position 0: a 16-bit count, then count + 1 offsets. Offsets count from the
		// package's first byte, so with 2 entries the header is 2 + 3 * 4 = 14 bytes and entry 0
		// starts at 14.
		entryOffsets = new int[SoundPlayer.readUShortBE() + 1];
		for (int i = 0; i < entryOffsets.length; ++i) {
			entryOffsets[i] = SoundPlayer.readIntBE();
		}
	}

	/**
	 * Returns the next byte of the open package.
	 * @return the byte
	 */
	static byte readByte() {
		return bundleData[bundlePosition++];
	}

	/**
	 * Reads rows of numbers from the open package: an unsigned byte counts the
	 * rows, and each row is an unsigned byte that counts its numbers, then the
	 * numbers as signed 16-bit big-endian values.
	 * @return the rows
	 */
	static int[][] readRows() {
		// One byte per count allows at most 255 rows of at most 255 numbers, each from -32768 to
		// 32767.
		int rows[][] = new int[SoundPlayer.readUByte()][];
		for (int i = 0; i < rows.length; ++i) {
			rows[i] = new int[SoundPlayer.readUByte()];
			for (int j = 0; j < rows[i].length; ++j) {
				rows[i][j] = SoundPlayer.readShortBE();
			}
		}
		return rows;
	}

	/**
	 * Returns the bytes of one entry of the open package.
	 * @param index the entry
	 * @return a copy of its bytes
	 */
	static byte[] loadEntry(int index) {
		// index must be below the entry count, since the next offset ends the entry.
		byte entry[] = new byte[entryOffsets[index + 1] - entryOffsets[index]];
		System.arraycopy(bundleData, entryOffsets[index], entry, 0, entry.length);
		return entry;
	}

	/**
	 * Closes the open package and drops its data.
	 */
	static void closeBundle() {
		bundleData = null;
		entryOffsets = null;
		bundlePosition = 0;
	}

	/**
	 * Loads a text package from one string on, to its end.
	 * @param path the package, whose entries are its strings in UTF-8
	 * @param first the id of the first string loaded: the game passes 0
	 */
	static void loadText(String path, int first) {
		loadText(path, first, Integer.MAX_VALUE);
	}

	/**
	 * Loads some strings of a text package as the text that textAt reads; the
	 * ids before the first are left empty. SoundPlayer.initRandom loads string 0
	 * of "/1" alone.
	 * @param path the package, whose entries are its strings in UTF-8
	 * @param first the id of the first string loaded
	 * @param count how many strings are loaded, at most
	 */
	static void loadText(String path, int first, int count) {
		loadBundle(path);
		// first + min(count, entries - first): 10 entries with first 0 and count 1 give 1 string;
		// with Integer.MAX_VALUE they give 10, and min keeps the sum from overflowing.
		String strings[] = new String[first + Math.min(count, entryOffsets.length - 1 - first)];
		try {
			for (int i = first; i < strings.length; ++i) {
				strings[i] = new String(loadEntry(i), "UTF-8");
			}
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex.toString());
		}
		closeBundle();
		// The new text replaces all earlier text; ids below first are null.
		texts = strings;
	}

	/**
	 * Returns a loaded string.
	 * @param index the string's id
	 * @return the string
	 */
	static String textAt(int index) {
		return texts[index];
	}

	/**
	 * Returns a number in decimal digits.
	 * @param value the number
	 * @return its digits
	 */
	static String toDigits(int value) {
		return String.valueOf(value);
	}

	/**
	 * Returns a number with its thousands grouped by commas.
	 * @param value the number
	 * @return the grouped digits
	 */
	static String formatLong(int value) {
		String digits = toDigits(value);
		StringBuffer grouped = new StringBuffer();
		// A comma never follows the minus sign: -123 stays as it is, -1234 becomes -1,234.
		int sign = value < 0 ? 1 : 0;
		for (int i = 0; i < digits.length(); ++i) {
			// A comma goes before each digit with a multiple of 3 digits after it: "1234567" has
			// length 7, so commas go before i = 1 and i = 4.
			if (i > sign && (digits.length() - i) % 3 == 0) {
				grouped.append(',');
			}
			grouped.append(digits.charAt(i));
		}
		return grouped.toString();
	}

	/**
	 * Returns the first characters followed by the second.
	 * @param first the characters that come first
	 * @param second the characters that follow
	 * @return both, joined
	 */
	static char[] joinChars(char first[], char second[]) {
		char joined[] = new char[first.length + second.length];
		System.arraycopy(first, 0, joined, 0, first.length);
		System.arraycopy(second, 0, joined, first.length, second.length);
		return joined;
	}

	/**
	 * Puts a value in a text: in place of its first '%', or after it where it
	 * has none.
	 * @param text the text
	 * @param value the value
	 * @return the text with the value in it
	 */
	static char[] mergeChars(char text[], char value[]) {
		for (int i = 0; i < text.length; ++i) {
			if (text[i] == '%') {
				// The '%' is dropped; only the first one is replaced.
				char merged[] = new char[text.length - 1 + value.length];
				System.arraycopy(text, 0, merged, 0, i);
				System.arraycopy(value, 0, merged, i, value.length);
				System.arraycopy(text, i + 1, merged, i + value.length, text.length - i - 1);
				return merged;
			}
		}
		return joinChars(text, value);
	}

	/**
	 * Multiplies two fixed-point numbers.
	 * @return the product in fixed point
	 */
	static int multiplyScaled(int left, int right) {
		// The product is taken in long so it cannot overflow before the shift; with a shift of 12,
		// 3.0 * 2.0 is 12288 * 8192 >> 12 = 24576.
		return (int) ((long) left * right >> GameSettings.fixedShift);
	}

	/**
	 * Divides two fixed-point numbers.
	 * @return the quotient in fixed point
	 */
	static int divideScaled(int dividend, int divisor) {
		// Shifting in long keeps the dividend's high bits; a divisor of 0 throws
		// ArithmeticException.
		return (int) (((long) dividend << GameSettings.fixedShift) / divisor);
	}

	/**
	 * Returns the sine of an angle.
	 * @param angle the angle in angleUnits, any sign
	 * @return the sine in fixed point
	 */
	static int lookupSin(int angle) {
		// Adding 0.5 and flooring rounds to the nearest unit; 30 of 360 angle units give half of
		// toFixed(1).
		return (int) Math.floor(Math.sin(angle * 2 * Math.PI / angleUnits) * SoundPlayer.toFixed(1) + 0.5);
	}

	/**
	 * Returns the angle of a vector, found in the sine values by halving the
	 * quarter turn.
	 * @param x the vector's x
	 * @param y the vector's y
	 * @return the angle, from 0 to angleUnits - 1, whose sine has the sign of y and whose cosine the sign of x
	 */
	static int atan2Scaled(int x, int y) {
		// Kept in long so the products with sine values cannot overflow.
		long width = Math.abs(x);
		long height = Math.abs(y);
		int low = 0;
		int high = quarterTurn;
		// Finds the smallest angle in the first quarter whose tangent reaches height / width;
		// sin(quarterTurn - a) is cos(a). x = 0 gives quarterTurn and (0, 0) gives 0.
		while (low < high) {
			int middle = (low + high) >> 1;
			if (height * lookupSin(quarterTurn - middle) > width * lookupSin(middle)) {
				low = middle + 1;
			} else {
				high = middle;
			}
		}
		// Mirrors into the right quadrant: (-3, -3) gives 180 + 45 = 225, five eighths of a turn.
		if (x < 0) {
			low = angleUnits / 2 + (y < 0 ? low : -low);
		} else if (y < 0 && low > 0) {
			low = angleUnits - low;
		}
		return low;
	}
}
