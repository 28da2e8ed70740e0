package game;
import com.nokia.mid.ui.FullCanvas;

public final class GameCanvas extends FullCanvas implements Runnable {

	// ==================== Variaveis ====================
	char[] board;
	int phase2;
	int lastEvent;
	int dirty;
	int baseY;
	private GameMidlet midlet;
	public long frameElapsed;
	public long frameDelay2;
	int flags;
	public long frameStart;

	// ==================== Metodos handlers ====================

	protected final void showNotify() {
		flags &= ~0x4; // clear bit 4
		phase2 = 0;
		resetState();
		lastEvent = -1;
	}

	public final void run() {

		Thread.currentThread();

		// Repaint loop, waiting out the rest of each frame up to frameDelay2 ms
		while (midlet.state != 0) {

			if (!isShown())
				continue;

			midlet.canvasCreated = 1;

			frameStart = System.currentTimeMillis();

			repaint();
			// serviceRepaints blocks until painting finishes, so frameElapsed counts drawing time.
			serviceRepaints();

			frameElapsed = System.currentTimeMillis() - frameStart;

			if (frameElapsed < frameDelay2) {
				try {
					synchronized (this) {
						// Sleeps only the remainder: a 15 ms draw with frameDelay2 of 40 waits 25
						// ms.
						wait(frameDelay2 - frameElapsed);
					}
					frameElapsed = System.currentTimeMillis() - frameStart;
				} catch (Exception e) {
				}
			}

			Thread.yield();
		}

		// Reached once midlet.state is 0; cleanup runs before the MIDlet is destroyed.
		resetAll();
		this.midlet.destroyApp(false);
		this.midlet.notifyDestroyed();
	}

}
