package PriveVik;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It shows the game canvas and runs its tick loop. The canvas calls
 * the static members to pause, resume and quit.
 */
public class GameZone extends MIDlet {

	// Set while the MIDlet is paused from the game, so the next key resumes it.
	public static boolean bPauseFlag = false;

	public static GameZone Midlet;

	public DisplayEngineen DE;

	public void startApp() {
		Midlet = this;
		// The canvas is built once and reused on resume, so the game keeps its state.
		if (DE == null)
			DE = new DisplayEngineen();
		Display.getDisplay(this).setCurrent(DE);
		// startApp also runs on every resume, and each call starts a fresh tick thread.
		DE.start();
	}

	public void pauseApp() {
		DE.stop();
	}

	public void destroyApp(boolean bUnconditional) {
		DE.stop();
		// The five high scores go back to records 1..5 of "HS" for the next start.
		for (int i = 0; i < 5; i++)
			DE.PS.WriteRecord("HS", i + 1, String.valueOf(DisplayEngineen.iAryHighestScoreValue[i]), 1);
	}

	public static void pauseMidlet() {
		bPauseFlag = true;
		// The loop is stopped by hand because notifyPaused does not call pauseApp.
		Midlet.pauseApp();
		Midlet.notifyPaused();
	}

	public static void launchPage() {
		bPauseFlag = false;
		Midlet.startApp();
	}

	public static void quitApp() {
		// notifyDestroyed does not call destroyApp, so the scores are saved here first.
		Midlet.destroyApp(true);
		Midlet.notifyDestroyed();
	}
}
