package PriveVik;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas with a tick loop. While the loop runs, it calls tick() and repaints once
 * every MILLIS_PER_TICK ms. paint hands on to drawCanvas.
 */
public abstract class AnimatedFullCanvas extends Canvas implements Runnable {

	public int iScreenWidth, iScreenHeight;

	/**
	 * Read before every sleep, so a new value takes effect from the next tick.
	 */
	public int MILLIS_PER_TICK = 1000;

	// The loop runs while this holds its own thread, so stop() only clears it.
	public Thread TLoop;

	public AnimatedFullCanvas() {
		// Full-screen mode is set before reading the size so the width and height cover the whole
		// screen.
		setFullScreenMode(true);
		iScreenWidth = getWidth();
		iScreenHeight = getHeight();
	}

	public void start() {
		TLoop = new Thread(this);
		TLoop.start();
	}

	public void stop() {
		TLoop = null;
	}

	public void run() {
		Thread tThis = Thread.currentThread();
		// A new start() or stop() replaces TLoop, so the old thread ends after its current tick
		// and sleep.
		while (TLoop == tThis) {
			tick();
			repaint();
			try {
				Thread.sleep(MILLIS_PER_TICK);
			} catch (InterruptedException e) {
			}
		}
	}

	public void paint(Graphics g) {
		drawCanvas(g);
	}

	public abstract void tick();

	public abstract void drawCanvas(Graphics g);
}
