package PriveVik;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameZone as MicroEmulator does, headless and in this JVM, and presses keys on its canvas.
 */
public class GameZoneTest {

	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	GameZone zone;
	DisplayEngineen de;

	@Before
	public void start() {
		DisplayEngineen.iLogoTimeCounter = 0;
		GameZone.bPauseFlag = false;
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "PriveVik.GameZone" });
		zone = GameZone.Midlet;
		de = zone.DE;
	}

	@After
	public void quit() {
		if (MIDletBridge.getCurrentMIDlet() == zone)
			GameZone.quitApp();
	}

	void press(int... iAryKeys) {
		for (int k : iAryKeys)
			de.keyPressed(k);
	}

	boolean waitFor(java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 100 && !c.call(); i++)
			Thread.sleep(50);
		return c.call();
	}

	/** From the logo, through the options page, into play, with the tick loop stopped. */
	void startGame() {
		press(FIRE, FIRE, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, FIRE);
		assertEquals(DisplayEngineen.I_STATE_GAME, de.iState);
		de.stop();
	}

	int tiles(int iLayer) {
		int n = 0;
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 8; j++)
				if (de.Cell2dAryWorld[i][j].iAryActorImgID[iLayer] != -1)
					n++;
		return n;
	}

	@Test
	public void logoTurnsToBlinkingMainMenuThenOptions() throws Exception {
		assertEquals(DisplayEngineen.I_STATE_LOGO, de.iState);
		assertTrue(waitFor(() -> de.iState == DisplayEngineen.I_STATE_MAIN_MENU));
		assertEquals(1000, de.MILLIS_PER_TICK);
		int iFrame = de.iAnimationCounter;
		assertTrue(waitFor(() -> de.iAnimationCounter != iFrame));
		press(Canvas.KEY_NUM5);
		assertEquals(DisplayEngineen.I_STATE_OPTION_PAGE, de.iState);
	}

	@Test
	public void startDealsBoardAndTimerRunsDown() throws Exception {
		press(FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, Canvas.KEY_NUM5);
		assertEquals(DisplayEngineen.I_STATE_GAME, de.iState);
		assertEquals(136, tiles(1) + tiles(2) + tiles(3) + tiles(4));
		assertTrue(waitFor(() -> de.iTimeCounter < 100));
	}

	@Test
	public void handMovesAndSelects() {
		startGame();
		press(RIGHT, RIGHT, Canvas.KEY_NUM6, DOWN, Canvas.KEY_NUM8, LEFT, Canvas.KEY_NUM4, UP, Canvas.KEY_NUM2,
				Canvas.KEY_NUM8);
		assertEquals(1, de.iHandX);
		assertEquals(1, de.iHandY);
		press(Canvas.KEY_NUM6, Canvas.KEY_NUM5);
		assertEquals(DisplayEngineen.I_ACTION_SELECTED_ONE, de.iActionStage);
		assertEquals(2, de.iSelectOneX);
	}

	@Test
	public void phonePauseStopsTimerAndNextKeyResumes() throws Exception {
		startGame();
		de.start();
		press(Canvas.KEY_NUM1);
		assertTrue(GameZone.bPauseFlag);
		int iTime = de.iTimeCounter;
		Thread.sleep(1500);
		assertEquals(iTime, de.iTimeCounter);
		press(Canvas.KEY_NUM6);
		assertFalse(GameZone.bPauseFlag);
		assertEquals(0, de.iHandX);
		assertTrue(waitFor(() -> de.iTimeCounter < iTime));
	}

	@Test
	public void zeroOnMainMenuQuits() throws Exception {
		press(FIRE);
		// Nothing repaints a destroyed MIDlet, so the key's serviceRepaints never returns.
		Thread t = new Thread(() -> press(Canvas.KEY_NUM0));
		t.setDaemon(true);
		t.start();
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != zone));
		assertNull(de.TLoop);
	}

	@Test
	public void highScoresAreKeptOnQuit() {
		startGame();
		de.iScore = 120;
		de.iTimeCounter = 0;
		de.tick();
		GameZone.quitApp();
		DisplayEngineen.iAryHighestScoreValue[0] = 0;
		new DisplayEngineen();
		assertEquals(120, DisplayEngineen.iAryHighestScoreValue[0]);
		assertEquals("0120", DisplayEngineen.sAryHighestScore[0]);
	}
}
