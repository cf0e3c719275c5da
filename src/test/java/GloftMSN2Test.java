import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * The MIDlet starts in the host, its loop runs, stands still while the MIDlet
 * is paused, and ends after destroyApp. It ends the loop, so it has a
 * JVM of its own.
 */
public class GloftMSN2Test {
	/**
	 * Starts, pauses, resumes and destroys the MIDlet.
	 */
	@Test
	public void startsPausesResumesAndEnds() throws Exception {
		// destroyApp ends the loop for good, so this test needs its own JVM.
		Headless.main(new String[] { "--appclassloader", "system", "GloftMSN2" });
		Thread.sleep(300L);
		assertTrue(GameCanvas.tickDelta > 0);
		GloftMSN2.instance.pauseApp();
		Thread.sleep(100L);
		// The paused loop never writes timeIncrement, so the 0 set here stays.
		GameCanvas.timeIncrement = 0;
		Thread.sleep(200L);
		assertEquals(0, GameCanvas.timeIncrement);
		GloftMSN2.instance.startApp();
		Thread.sleep(200L);
		assertTrue(GameCanvas.timeIncrement > 0);
		assertTrue(SoundPlayer.currentSound >= 0);
		GloftMSN2.instance.destroyApp(true);
		Thread.sleep(300L);
		// releaseAll runs after the loop ends and leaves no current sound.
		assertEquals(-1, SoundPlayer.currentSound);
	}
}
