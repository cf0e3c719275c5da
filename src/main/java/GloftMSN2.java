import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. Creates the singleton GameCanvas engine and manages
 * application lifecycle (start, pause, destroy).
 */
public final class GloftMSN2 extends MIDlet {
	/** Singleton reference to this MIDlet instance. */
	public static GloftMSN2 instance;
	/** The game canvas engine that runs the main loop and renders frames. */
	public static GameCanvas engine;

	/**
	 * Constructor - stores the singleton instance reference.
	 */
	public GloftMSN2() {
		// Set in the constructor so static code can reach the MIDlet before startApp runs.
		instance = this;
	}

	/**
	 * Called when the application starts or resumes.
	 * Lazy-initializes the GameCanvas on first call, then resumes the engine.
	 */
	public final void startApp() {
		// startApp runs again after every pause, so the engine is built and initialised once.
		// Later calls only resume it.
		if (engine == null) {
			engine = new GameCanvas(this, Display.getDisplay(this));
			engine.init();
		}
		engine.resume();
	}

	/**
	 * Called when the application is paused (e.g. phone call, app switch).
	 * Delegates to GameCanvas.pause().
	 */
	public final void pauseApp() {
		GameCanvas.pause();
	}

	/**
	 * Called when the application is being destroyed.
	 * Sets the exit code to -1 once the engine exists.
	 */
	public final void destroyApp(boolean force) {
		if (engine != null) {
			// Only flags the exit code and releases nothing itself. Without an engine it does
			// nothing.
			GameCanvas.exitCode = -1;
		}
	}
}
