import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Handles sound playback via JSR-135 MIDI player. Plays one sound at a time with
 * looping control, and manages loading/unloading sound resources. Also holds
 * resource reading and fixed-point math helpers.
 */
final class SoundPlayer {
	/** Shift amount taken from GameSettings.sampleShift. */
	static final int sampleShift;
	/** Fixed-point representation of 1.0 (= 1 << sampleShift). */
	static final int fixedOne;
	/** 1.0 in source scale (= 1 << fixedShift from FixedPointConfig). */
	static final int fixedScale;
	private static Random random = null;
	private static Player player = null;
	/**
	 * Five slots filled by loadSounds(). play() indexes this array, so a sound index must be below
	 * 5.
	 */
	private static byte soundData[][] = new byte[5][];
	static int pendingSound = -1;
	static int currentSound = -1;
	static boolean quietMode = false;

	static {
		sampleShift = GameSettings.sampleShift;
		fixedOne = 1 << sampleShift;
		// This is 1.0 in the FixedPointConfig scale. LayoutMetrics builds its sizes from it.
		fixedScale = 1 << FixedPointConfig.fixedShift;
	}

	/**
	 * Loads a resource package file.
	 * @param resourcePath the path of the resource file to load
	 */
	static void openResource(String resourcePath) {
		GameCanvas.loadBundle(resourcePath);
	}

	/**
	 * Sets the current screen to display.
	 * @param screenId the screen to select
	 */
	static void selectScreen(int screenId) {
		GameCanvas.setScreen(screenId);
	}

	/**
	 * Sets the current game level.
	 * @param level the level number
	 */
	static void setLevel(int level) {
		GameCanvas.setLevel(level);
	}

	/**
	 * Closes the open resource package: delegates to GameCanvas.closeBundle().
	 */
	static void closeResource() {
		GameCanvas.closeBundle();
	}

	/**
	 * Closes the open resource package. Same as closeResource.
	 */
	static void closeResourceAlt() {
		GameCanvas.closeBundle();
	}

	/**
	 * Read one unsigned byte from resource data.
	 * @return the next byte as an unsigned value (0-255)
	 */
	static int readUByte() {
		// The mask undoes byte sign extension, so 0xFF reads as 255, not -1.
		return GameCanvas.readByte() & 0xFF;
	}

	/**
	 * Read unsigned 16-bit little-endian.
	 * @return value (0-65535)
	 */
	static int readUShortLE() {
		// Java evaluates operands left to right, so the first byte read is the low byte. For
		// example, 0x34 then 0x12 gives 0x1234.
		return (GameCanvas.readByte() & 0xFF) | ((GameCanvas.readByte() & 0xFF) << 8);
	}

	/**
	 * Read signed 16-bit big-endian (sign-extended to int).
	 * @return value sign-extended to int
	 */
	static int readShortBE() {
		// Shifting left then arithmetic-right by 16 sign-extends bit 15, so 0xFFFE becomes -2.
		return readUShortBE() << 16 >> 16;
	}

	/**
	 * Read unsigned 16-bit big-endian.
	 * @return value (0-65535)
	 */
	static int readUShortBE() {
		return ((GameCanvas.readByte() & 0xFF) << 8) | (GameCanvas.readByte() & 0xFF);
	}

	/**
	 * Read 32-bit big-endian.
	 * @return the read integer value
	 */
	static int readIntBE() {
		// The result is negative whenever the first byte is 0x80 or higher.
		return ((GameCanvas.readByte() & 0xFF) << 24) | ((GameCanvas.readByte() & 0xFF) << 16) | ((GameCanvas.readByte() & 0xFF) << 8) | (GameCanvas.readByte() & 0xFF);
	}

	/**
	 * Reads a 32-bit big-endian integer directly from a byte array at a given offset.
	 * @param array the byte array to read from
	 * @param offset the offset within the array
	 * @return the integer value
	 */
	public static int getIntBE(byte[] array, int offset) {
		// Needs offset + 3 < array.length, or an ArrayIndexOutOfBoundsException is thrown.
		return (array[offset] & 0xFF) << 24 | (array[offset + 1] & 0xFF) << 16 | (array[offset + 2] & 0xFF) << 8 | array[offset + 3] & 0xFF;
	}

	/**
	 * Writes a 32-bit integer in big-endian format at a given offset in a byte array.
	 * @param array the byte array to write to
	 * @param offset the offset within the array
	 * @param value the value to write
	 */
	public static void putIntBE(byte[] array, int offset, int value) {
		array[offset + 3] = (byte) value;
		array[offset + 2] = (byte) (value >> 8);
		array[offset + 1] = (byte) (value >> 16);
		array[offset] = (byte) (value >>> 24);
	}

	/**
	 * Loads the "/1" text resource and seeds the RNG from the clock.
	 */
	static void initRandom() {
		GameCanvas.loadText("/1", 0, 1);
		// randomizeIndex() uses this generator, so it must not be called before initRandom().
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * Converts a value with 8 fractional bits to the FixedPointConfig.fixedShift scale.
	 * The second argument is not used.
	 * @return the rescaled value
	 */
	static int scaleFixed(int value, int ignored) {
		if (FixedPointConfig.fixedShift > 8) {
			// Rescales from 8 fractional bits. With a shift of 16, 256 (1.0) becomes 65536. With a
			// shift below 8, low bits are dropped.
			return value << FixedPointConfig.fixedShift - 8;
		}
		if (FixedPointConfig.fixedShift < 8) {
			return value >> 8 - FixedPointConfig.fixedShift;
		}
		return value;
	}

	/**
	 * Convert integer to fixed-point (shift left by fixedShift).
	 * @return the fixed-point value
	 */
	static int toFixed(int value) {
		return value << GameSettings.fixedShift;
	}

	/**
	 * Convert fixed-point to integer, adding half of roundOffset before shifting.
	 * @return the integer value
	 */
	static int fromFixed(int value) {
		// The + binds tighter than >>, so the offset is added before the shift. This makes the
		// conversion round instead of truncate.
		return value + (GameCanvas.roundOffset >> 1) >> GameSettings.fixedShift;
	}

	/**
	 * Fixed-point multiply.
	 * @return the product in fixed-point format
	 */
	static int mulFixed(int left, int right) {
		return GameCanvas.multiplyScaled(left, right);
	}

	/**
	 * Fixed-point divide.
	 * @return the quotient in fixed-point format
	 */
	static int divFixed(int dividend, int divisor) {
		return GameCanvas.divideScaled(dividend, divisor);
	}

	/**
	 * Check if two values have the same sign (both positive or both negative).
	 * @return true if both values have the same sign
	 */
	static boolean sameSign(int first, int second) {
		// The XOR sign bit is clear only when both signs match. Zero counts as positive, so
		// sameSign(0, -1) is false.
		if ((first ^ second) >= 0) {
			return true;
		}
		return false;
	}

	/** Convert (x, y) to an angle. */
	static int computeAngle(int x, int y) {
		return GameCanvas.atan2Scaled(x, y);
	}

	/**
	 * Fixed-point cosine via lookup table.
	 * @param angle the angle in table units
	 * @return the cosine value in fixed-point format
	 */
	static int cosLookup(int angle) {
		// Uses cos(a) = sin(quarterTurn - a).
		return GameCanvas.lookupSin(GameCanvas.quarterTurn - angle);
	}

	/** Sine lookup in table units. */
	static int sinLookup(int angle) {
		return GameCanvas.lookupSin(angle);
	}

	/** Sine from degrees. Converts degrees to table units, then looks up. */
	static int sinDegrees(int degrees) {
		// Multiplying before dividing keeps precision. The result is truncated; with 1024 units,
		// 45 degrees gives 128.
		return GameCanvas.lookupSin(degrees * GameCanvas.angleUnits / 360);
	}

	/** Cosine from degrees (cos(x) = sin(90 - x)). */
	static int cosDegrees(int degrees) {
		return sinDegrees(90 - degrees);
	}

	/**
	 * Non-linear mapping using integer division. Values up to 256 are offset
	 * from minVal, larger values are subtracted from maxVal.
	 * @return the mapped value
	 */
	private static int curveValue(int minVal, int maxVal, int value) {
		if (value <= 256) {
			// Value 0 returns minVal. Value 256 gives 256 * 256 / (1536 + 432) = 65536 / 1968 = 33
			// above minVal.
			return minVal + value * 256 / (1536 + value * 432 * value / 65536);
		}
		return maxVal - (value << 8) / (432 + value * value * 6 / 256);
	}

	/** Signed curve mapping. Positive uses (0,64), negative mirrors from 256. The first argument is not used. */
	static int signedCurve(int ignored, int value) {
		if (value > 0) {
			return curveValue(0, 64, (value << 8) / 256);
		}
		if (value == 0) {
			return 0;
		}
		// Negative input is mirrored: the result is 256 minus the curve of its magnitude. So 256
		// maps to 33 and -256 maps to 223.
		return 256 - curveValue(0, 64, -(value << 8) / 256);
	}

	/**
	* Loads the "/EN" text resource.
	* @param locale the value passed along with the resource path
	*/
	static void setLocale(int locale) {
		GameCanvas.loadText("/EN", locale);
	}

	/** Load localized text file. Same as setLocale. */
	static void setLocaleAlt(int locale) {
		GameCanvas.loadText("/EN", locale);
	}

	/**
	* Delegates to GameCanvas.flushBuffers().
	*/
	static void flushQueue() {
		GameCanvas.flushBuffers();
	}

	/**
	 * Returns a text string from the loaded resource as a character array.
	 * @param index the index of the text entry
	 * @return the text as a char array
	 */
	static char[] getTextChars(int index) {
		return GameCanvas.textAt(index).toCharArray();
	}

	/**
	 * Returns a text string from the loaded resource by index.
	 * @param index the index of the text entry
	 * @return the text string
	 */
	static String getText(int index) {
		return GameCanvas.textAt(index);
	}

	/**
	 * Load the five sound resources from "/6" into the soundData array.
	 */
	static void loadSounds() {
		GameCanvas.loadBundle("/6");
		byte j = 0;
		while (j < 5) {
			soundData[j] = GameCanvas.loadEntry(j);
			j++;
		}
		GameCanvas.closeBundle();
	}

	/**
	 * Randomizes the target index used to select the next track.
	 */
	static void randomizeIndex() {
		// The result is in 1 to tracks.length - 1, never 0. tracks must have at least two entries,
		// or the modulo throws ArithmeticException.
		GameCanvas.trackIndex = 1 + (Math.abs(random.nextInt()) % (GameCanvas.tracks.length - 1));
	}

	/**
	 * Plays the sound with the given index, optionally looping it.
	 * Checks all prerequisites (valid index, sound enabled, not already playing,
	 * etc.), releases the previous player and creates a new one if needed,
	 * sets loop count, starts playback, and sleeps 10ms.
	 * @param soundIndex the sound index to play (negative values are ignored)
	 * @param loop true to loop infinitely, false to play once
	 */
	static void play(int soundIndex, boolean loop) {
		if (soundIndex < 0) {
			return;
		}
		if (!GameCanvas.soundEnabled) {
			return;
		}
		// A sound that is already playing is never interrupted; the new request is dropped.
		if (player != null && player.getState() == Player.STARTED) {
			return;
		}
		// Sounds 1 and 2 play only in quietMode.
		if (!quietMode && (soundIndex == 1 || soundIndex == 2)) {
			return;
		}
		// quietMode is cleared after the check above, so this call still plays.
		if (quietMode && soundIndex > 3 && GameCanvas.stateId == 58) {
			quietMode = false;
		}
		// The same sound reuses its prefetched player. Any other sound rebuilds it.
		if (soundIndex != currentSound || player == null) {
			releasePlayer();
			try {
				InputStream in = new ByteArrayInputStream(soundData[soundIndex]);
				player = Manager.createPlayer(in, "audio/midi");
				// Each state change is waited out by yielding, so the player is PREFETCHED before
				// start().
				if (player.getState() == Player.UNREALIZED) {
					player.realize();
					while (player.getState() != Player.REALIZED) {
						Thread.yield();
					}
				}
				if (player.getState() == Player.REALIZED) {
					player.prefetch();
					while (player.getState() != Player.PREFETCHED) {
						Thread.yield();
					}
				}
				in.close();
			} catch (Exception ex) {
			}
		}
		currentSound = soundIndex;
		// If creation throws, releasePlayer() has already left player null, so nothing starts.
		// currentSound still records the request.
		if (player == null) {
			return;
		}
		try {
			// A loop count of -1 repeats indefinitely; 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
			Thread.sleep(10L);
		} catch (Exception ex) {
		}
	}

	/**
	 * Pauses the currently playing sound if one is playing.
	 * Stops the player if it's actively playing (STARTED), otherwise
	 * releases the player entirely.
	 */
	static void pause() {
		if (!GameCanvas.soundEnabled) {
			return;
		}
		// When nothing is playing, the player is released rather than stopped. This also resets
		// currentSound to -1, so resume() will not restart it.
		if (currentSound == -1 || player == null || player.getState() != Player.STARTED) {
			releasePlayer();
			return;
		}
		try {
			if (player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resumes the sound that was previously paused.
	 * Only restarts the player if it's not already in the playing state.
	 */
	static void resume() {
		if (!GameCanvas.soundEnabled) {
			return;
		}
		// Restarts only a player that pause() stopped. After a release, currentSound is -1 and
		// nothing happens.
		if (currentSound != -1 && player != null && player.getState() != Player.STARTED) {
			try {
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stops and deallocates the current MIDI player.
	 */
	static void releasePlayer() {
		if (player == null) {
			return;
		}
		try {
			// Steps down one state at a time, STARTED to PREFETCHED to REALIZED, waiting each time
			// before close().
			if (player.getState() == Player.STARTED) {
				player.stop();
				while (player.getState() != Player.PREFETCHED) {
					Thread.yield();
				}
			}
			if (player.getState() == Player.PREFETCHED) {
				player.deallocate();
				while (player.getState() != Player.REALIZED) {
					Thread.yield();
				}
			}
			player.close();
			player = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// currentSound is reset even when a step above throws, and in that case player stays set.
		currentSound = -1;
	}

	/**
	 * Stops all playback and releases the player.
	 */
	static void releaseAll() {
		releasePlayer();
	}
}
