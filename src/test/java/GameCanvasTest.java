import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The packages, text, music, stages, animation and fixed point, on the MIDlet
 * running in the host.
 */
public class GameCanvasTest {
	/**
	 * Starts the MIDlet in the host, inside this JVM.
	 */
	@BeforeClass
	public static void start() throws Exception {
		// With the system class loader the MIDlet uses the same classes as the test, so the test
		// reads the running game's statics.
		Headless.main(new String[] { "--appclassloader", "system", "GloftMSN2" });
		// Gives the loop time to start stage 0 and run some frames.
		Thread.sleep(300L);
	}

	/**
	 * The sprite package's numbers, signed ones too, and its image entry.
	 */
	@Test
	public void readsPackages() {
		SoundPlayer.openResource("/2");
		// The first block of entry 0 has 3 part rows; the first has 4 numbers, a 16 by 16
		// rectangle at 0, 0. The value 16 reads the same whether signed or unsigned.
		assertEquals(3, SoundPlayer.readUByte());
		assertEquals(4, SoundPlayer.readUByte());
		assertEquals(0, SoundPlayer.readShortBE());
		assertEquals(0, SoundPlayer.readShortBE());
		assertEquals(16, SoundPlayer.readUShortBE());
		assertEquals(16, SoundPlayer.readShortBE());
		// A PNG entry starts with 0x89504E47.
		assertEquals(0x89504E47, SoundPlayer.getIntBE(GameCanvas.loadEntry(1), 0));
		SoundPlayer.closeResource();
	}

	/**
	 * "/1" and "/EN" load, and labels are built from "/EN" with key names and counts.
	 */
	@Test
	public void loadsText() {
		SoundPlayer.initRandom();
		assertEquals("GloftMSN2", SoundPlayer.getText(0));
		SoundPlayer.setLocale(0);
		assertEquals("Hold 1-2-3 in turn", new String(new Criterion(1, 8, new int[] { Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3 }, 0, 232, false, 0, 0).label));
		assertEquals("Any key 3 times", new String(new Criterion(1, 14, 3, 1, 1, 200, false, 0, 0).label));
	}

	/**
	 * The stage's music plays, pauses with the MIDlet and starts again;
	 * another sound closes the player before.
	 */
	@Test
	public void playsStageMusic() throws Exception {
		Field field = SoundPlayer.class.getDeclaredField("player");
		field.setAccessible(true);
		assertEquals(GameCanvas.tracks[GameCanvas.trackIndex], SoundPlayer.currentSound);
		assertEquals(Player.STARTED, ((Player) field.get(null)).getState());
		GloftMSN2.instance.pauseApp();
		assertEquals(Player.PREFETCHED, ((Player) field.get(null)).getState());
		GloftMSN2.instance.startApp();
		assertEquals(Player.STARTED, ((Player) field.get(null)).getState());
		Player previous = (Player) field.get(null);
		GloftMSN2.instance.pauseApp();
		SoundPlayer.play(GameCanvas.tracks[0], true);
		assertEquals(Player.CLOSED, previous.getState());
		GloftMSN2.instance.startApp();
	}

	/**
	 * Keys meet stage 0's objectives, each press seen even when released
	 * before the next frame; in stage 1's sequence a wrong key starts it again.
	 */
	@Test
	public void playsStagesWithKeys() throws Exception {
		GameCanvas canvas = GloftMSN2.engine;
		assertEquals(0, GameCanvas.currentStage);
		canvas.keyPressed(Canvas.KEY_NUM4);
		// Released before any frame runs, yet keyDown stays true until the loop has evaluated the
		// press.
		canvas.keyReleased(Canvas.KEY_NUM4);
		// 200 ms covers several 50 ms frames.
		Thread.sleep(200L);
		canvas.keyPressed(Canvas.KEY_NUM6);
		canvas.keyReleased(Canvas.KEY_NUM6);
		Thread.sleep(200L);
		assertTrue(GameCanvas.objectives[0].satisfied);
		assertFalse(GameCanvas.objectives[1].satisfied);
		canvas.keyPressed(Canvas.KEY_NUM5);
		canvas.keyReleased(Canvas.KEY_NUM5);
		Thread.sleep(200L);
		assertEquals(1, GameCanvas.currentStage);
		// The 5 in the middle breaks the order, so the sequence starts again.
		int wrong[] = { Canvas.KEY_NUM1, Canvas.KEY_NUM5, Canvas.KEY_NUM2, Canvas.KEY_NUM3 };
		for (int i = 0; i < wrong.length; ++i) {
			// All keys go down before any comes up, making one gesture of four presses.
			canvas.keyPressed(wrong[i]);
		}
		for (int i = 0; i < wrong.length; ++i) {
			canvas.keyReleased(wrong[i]);
		}
		Thread.sleep(200L);
		assertFalse(GameCanvas.objectives[0].satisfied);
		for (int i = Canvas.KEY_NUM1; i <= Canvas.KEY_NUM3; ++i) {
			canvas.keyPressed(i);
		}
		for (int i = Canvas.KEY_NUM1; i <= Canvas.KEY_NUM3; ++i) {
			canvas.keyReleased(i);
		}
		Thread.sleep(200L);
		assertTrue(GameCanvas.objectives[0].satisfied);
	}

	/**
	 * The key rules at a gesture's end: held time adds up once a gesture,
	 * and an empty or absent key table resets what is pending.
	 */
	@Test
	public void evaluatesKeyRulesAtGestureEnd() {
		GameSettings settings = new GameSettings();
		// Holding the engine's lock keeps the loop from evaluating or changing the key state while
		// the test sets it.
		synchronized (GloftMSN2.engine) {
			int table[][] = GameCanvas.keyTable;
			Criterion hold = new Criterion(1, 15, 2, Canvas.KEY_NUM5, 1, 220, false, 0, 0);
			for (int i = 0; i < 2; ++i) {
				GameCanvas.keyDown = true;
				GameCanvas.keyTable = new int[][] { { Canvas.KEY_NUM5, 1 } };
				hold.evaluate(settings);
				GameCanvas.keyDown = false;
				GameCanvas.holdTime = 1000;
				// Held time counts only once keyDown is false, and a second evaluation at the same
				// gesture end adds nothing more.
				assertEquals(i == 1, hold.evaluate(settings));
				assertEquals(i == 1, hold.evaluate(settings));
			}
			Criterion empty = new Criterion(1, 15, 2, Canvas.KEY_NUM5, 1, 220, false, 0, 0);
			GameCanvas.keyDown = true;
			empty.evaluate(settings);
			GameCanvas.keyDown = false;
			// A table of one all-zero row.
			GameCanvas.keyTable = new int[1][2];
			assertFalse(empty.evaluate(settings));
			Criterion pair = new Criterion(1, 11, new int[] { Canvas.KEY_NUM4, Canvas.KEY_NUM6 }, 0, 220, false, 0, 0);
			Criterion times = new Criterion(1, 14, 3, 1, 1, 200, false, 0, 0);
			GameCanvas.keyDown = true;
			times.update(settings);
			GameCanvas.keyDown = false;
			GameCanvas.keyTable = null;
			assertFalse(pair.evaluate(settings));
			times.update(settings);
			// Restores the game's key table for the other tests.
			GameCanvas.keyTable = table;
		}
	}

	/**
	 * The label rules: placeholders, appending, and grouped thousands.
	 */
	@Test
	public void mergesAndFormatsLabels() {
		assertEquals("a 1 b %", new String(GameCanvas.mergeChars("a % b %".toCharArray(), "1".toCharArray())));
		assertEquals("a1", new String(GameCanvas.mergeChars("a".toCharArray(), "1".toCharArray())));
		assertEquals("1,234,567", GameCanvas.formatLong(1234567));
		assertEquals("-1,234", GameCanvas.formatLong(-1234));
		assertEquals("999", GameCanvas.formatLong(999));
	}

	/**
	 * A non-looping animation, run to its end, stays on its last element;
	 * a player set to no animation updates and draws its element.
	 */
	@Test
	public void animationEndsOnLastElement() throws Exception {
		SoundPlayer.openResource("/2");
		AnimationPlayer player = new AnimationPlayer();
		player.sequence = new AnimationSequence();
		SoundPlayer.closeResource();
		player.setIndex(0);
		// Far more updates than the animation has elements.
		for (int i = 0; i < 100; ++i) {
			player.update();
		}
		Field field = AnimationPlayer.class.getDeclaredField("elementIndex");
		field.setAccessible(true);
		assertEquals(player.sequence.lengthOf(0) - 1, field.getInt(player));
		player.setIndex(-1);
		player.update();
		player.draw(Image.createImage(16, 16).getGraphics());
	}

	/**
	 * Sines, products, quotients, rounding and angles in each quadrant.
	 */
	@Test
	public void computesFixedPoint() {
		// 2048 is half of toFixed(1), 4096.
		assertEquals(2048, SoundPlayer.sinDegrees(30));
		assertEquals(2048, SoundPlayer.cosDegrees(60));
		assertEquals(-4096, SoundPlayer.sinDegrees(-90));
		assertEquals(SoundPlayer.toFixed(6), SoundPlayer.mulFixed(SoundPlayer.toFixed(3), SoundPlayer.toFixed(2)));
		assertEquals(6144, SoundPlayer.divFixed(SoundPlayer.toFixed(3), SoundPlayer.toFixed(2)));
		// 7.5 rounds up to 8.
		assertEquals(8, SoundPlayer.fromFixed(SoundPlayer.toFixed(7) + 2048));
		assertEquals(GameCanvas.quarterTurn, SoundPlayer.computeAngle(0, 5));
		assertEquals(2 * GameCanvas.quarterTurn, SoundPlayer.computeAngle(-5, 0));
		assertEquals(GameCanvas.angleUnits * 5 / 8, SoundPlayer.computeAngle(-3, -3));
		assertEquals(GameCanvas.angleUnits * 7 / 8, SoundPlayer.computeAngle(3, -3));
	}
}
