/*
 * Starts the real MIDlet headless in MicroEmulator and plays it by calling keyPressed and tick()
 * directly and reading or setting DisplayEngineen's public fields. Every test begins at the logo
 * after @Before resets the static state and launches the MIDlet. @After quits it unless the test
 * already did. The helpers build on each other: startGame reaches play with the tick loop stopped,
 * startEmpty then clears every layer, and put, at, handTo and pair let a test lay out tiles and
 * select them without relying on the random deal.
 */
package PriveVik;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameZone as MicroEmulator does, headless and in this JVM, and presses keys on its canvas.
 * Where time must pass in play, the tick loop is stopped and tick() is called by hand.
 */
public class GameZoneTest {

	// MicroEmulator's key codes: FIRE, the arrows, the soft keys and the digits
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT1 = -6, SOFT2 = -7;
	static final int K0 = '0', K1 = '1', K2 = '2', K3 = '3', K4 = '4', K5 = '5', K6 = '6', K8 = '8', K9 = '9';

	GameZone zone;
	DisplayEngineen de;

	@Before
	public void start() {
		// These fields are static, so they keep their values from the previous test in this JVM
		// and are reset before the launch.
		DisplayEngineen.iLogoTimeCounter = 0;
		GameZone.bPauseFlag = false;
		// "--rms memory" keeps record stores in memory rather than in files. The next line reads
		// the field startApp sets, so it relies on startApp having run when main returns.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "PriveVik.GameZone" });
		zone = GameZone.Midlet;
		de = zone.DE;
	}

	@After
	public void quit() {
		// Tests that quit on their own leave zone no longer current, and this check keeps quitApp
		// from running a second time.
		if (MIDletBridge.getCurrentMIDlet() == zone)
			GameZone.quitApp();
	}

	/**
	 * Keys are handled on the calling thread, so a test can assert the resulting state right after
	 * press returns.
	 */
	void press(int... iAryKeys) {
		for (int k : iAryKeys)
			de.keyPressed(k);
	}

	/**
	 * Polls up to 100 times at 50 ms, about five seconds, then checks once more, so a timeout
	 * returns false rather than throwing.
	 */
	boolean waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 100 && !c.call(); i++)
			Thread.sleep(50);
		return c.call();
	}

	void assertState(int iState) {
		assertEquals(iState, de.iState);
	}

	/** From the logo, through the options page, into play, with the tick loop stopped. */
	void startGame() {
		// FIRE leaves the logo, FIRE opens options, and four K8 presses move to item 4, which
		// starts the game.
		press(FIRE, FIRE, K8, K8, K8, K8);
		// The loop is stopped before play begins, so iTimeCounter moves only when a test calls
		// tick(), as timeOutEndsGameAndShowsMarkedHighScore relies on.
		de.stop();
		press(FIRE);
		assertState(DisplayEngineen.I_STATE_GAME);
	}

	/** Starts play on an empty board. */
	void startEmpty() {
		startGame();
		// The board is 12 columns by 8 rows by 5 layers, and -1 marks an empty layer.
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 8; j++)
				for (int k = 0; k < 5; k++)
					put(i, j, k, -1);
	}

	void put(int iX, int iY, int iZ, int iType) {
		de.Cell2dAryWorld[iX][iY].iAryActorImgID[iZ] = iType;
	}

	int at(int iX, int iY, int iZ) {
		return de.Cell2dAryWorld[iX][iY].iAryActorImgID[iZ];
	}

	void handTo(int iX, int iY) {
		de.iHandX = iX;
		de.iHandY = iY;
		// Setting the hand fields skips the key handling, so SetHandZ is called to place the hand
		// on the cell's layer.
		de.SetHandZ();
	}

	/** Selects the top tiles of two cells, one after the other. */
	void pair(int iX1, int iY1, int iX2, int iY2) {
		handTo(iX1, iY1);
		press(FIRE);
		handTo(iX2, iY2);
		press(K5);
	}

	int tiles(int iLayer) {
		int n = 0;
		for (int i = 0; i < 12; i++)
			for (int j = 0; j < 8; j++)
				if (at(i, j, iLayer) != -1)
					n++;
		return n;
	}

	@Test
	public void logoTurnsToBlinkingMainMenuThenOptions() throws Exception {
		assertState(DisplayEngineen.I_STATE_LOGO);
		assertTrue(waitFor(() -> de.iState == DisplayEngineen.I_STATE_MAIN_MENU));
		// The logo counter has stopped at 3 once the main menu shows, and the menu ticks every
		// 1000 ms.
		assertEquals(3, DisplayEngineen.iLogoTimeCounter);
		assertEquals(1000, de.MILLIS_PER_TICK);
		int iFrame = de.iAnimationCounter;
		assertTrue(waitFor(() -> de.iAnimationCounter != iFrame));
		press(K5);
		assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
	}

	@Test
	public void anyKeySkipsLogoAndFireOpensOptions() {
		press('7');
		assertState(DisplayEngineen.I_STATE_MAIN_MENU);
		press(FIRE);
		assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
	}

	@Test
	public void optionsMoveWrapAndChangeLevelAndEffect() {
		// UP on item 0 wraps to item 5, and K8 from 5 wraps back to 0.
		press(FIRE, FIRE, UP);
		assertEquals(5, de.iSelectFlag);
		press(K8, DOWN, K2);
		assertEquals(0, de.iSelectFlag);
		// LEFT on the level item wraps level 1 to 9, and the next three keys go 9 to 1 to 2 to 1.
		press(LEFT);
		assertEquals(9, de.iLevel);
		press(K6, RIGHT, K4);
		assertEquals(1, de.iLevel);
		press(DOWN, LEFT);
		assertFalse(de.bEffect);
		press(K6);
		assertTrue(de.bEffect);
		press(FIRE);
		assertEquals(4, de.iSelectFlag);
		press(UP, UP, UP, UP, K5);
		assertEquals(4, de.iSelectFlag);
		assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
	}

	@Test
	public void instructionsScrollWithinBoundsAndGoBack() {
		press(FIRE, FIRE, DOWN, DOWN, DOWN, FIRE);
		assertState(DisplayEngineen.I_STATE_INSTRUCTION_PAGE);
		press(K2);
		assertEquals(0, de.iInstructionOffset);
		// Twenty-five K8 presses stop at offset 19, and leaving the page resets it to 0.
		for (int i = 0; i < 25; i++)
			press(K8);
		assertEquals(19, de.iInstructionOffset);
		press(K2);
		assertEquals(18, de.iInstructionOffset);
		press(K5);
		assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
		assertEquals(0, de.iInstructionOffset);
	}

	@Test
	public void highScorePageOpensAndAnyKeyGoesBack() {
		press(FIRE, FIRE, K8, K8, K5);
		assertState(DisplayEngineen.I_STATE_HIGHEST_SCORE);
		press(K4);
		assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
	}

	@Test
	public void startDealsBoardAndTimerRunsDown() throws Exception {
		press(FIRE, FIRE, DOWN, DOWN, DOWN, DOWN, K5);
		assertState(DisplayEngineen.I_STATE_GAME);
		assertEquals(0, tiles(0));
		// 136 tiles is 34 types times 4. Layer 0 stays empty, and every pack count has been drawn
		// down to zero.
		assertEquals(136, tiles(1) + tiles(2) + tiles(3) + tiles(4));
		for (int i = 0; i < 34; i++)
			assertEquals(0, de.iAryMarjongPack[i]);
		// 900 ms at level 1. The level clear test shows 800 at level 2.
		assertEquals(900, de.MILLIS_PER_TICK);
		assertTrue(waitFor(() -> de.iTimeCounter < 100));
	}

	@Test
	public void handWrapsVisitsHelpPanelAndStandsOnTopTile() {
		startGame();
		press(LEFT);
		assertEquals(11, de.iHandX);
		press(K6);
		assertEquals(0, de.iHandX);
		// UP from row 0 enters the help panel, K2 from the panel lands on row 7, and DOWN from row
		// 7 wraps to row 0 without the panel.
		press(UP);
		assertTrue(de.bHelpPanel);
		press(K2);
		assertFalse(de.bHelpPanel);
		assertEquals(7, de.iHandY);
		press(K8, DOWN);
		assertFalse(de.bHelpPanel);
		assertEquals(0, de.iHandY);
		press(K2, UP);
		assertEquals(7, de.iHandY);
		press(DOWN, K8);
		assertFalse(de.bHelpPanel);
		assertEquals(0, de.iHandY);
		press(RIGHT, K6, K6, K6, K6, K8, K8, DOWN);
		assertEquals(5, de.iHandX);
		assertEquals(3, de.iHandY);
		assertEquals(4, de.iHandZ);
	}

	@Test
	public void freePairOfOneTypeIsRemoved() {
		startEmpty();
		put(3, 3, 1, 5);
		put(6, 3, 1, 5);
		// 95 plus the 5 a pair gives makes 100, and the score rises by 10.
		de.iTimeCounter = 95;
		pair(3, 3, 6, 3);
		assertEquals(-1, at(3, 3, 1));
		assertEquals(-1, at(6, 3, 1));
		assertEquals(10, de.iScore);
		assertEquals(100, de.iTimeCounter);
		assertEquals(1, de.iMatchPairCounter);
	}

	@Test
	public void wrongPairsAndRefusedTilesLeaveBoard() {
		startEmpty();
		put(3, 3, 1, 5);
		put(6, 3, 1, 6);
		pair(3, 3, 6, 3); // other type
		pair(3, 3, 3, 3); // same tile twice
		pair(3, 3, 8, 6); // empty cell
		assertEquals(5, at(3, 3, 1));
		assertEquals(6, at(6, 3, 1));
		assertEquals(0, de.iScore);
		assertEquals(0, de.iActionStage);
		handTo(8, 6); // layer 0
		press(FIRE);
		assertEquals(0, de.iActionStage);
		put(2, 3, 1, 7);
		put(4, 3, 1, 7);
		put(3, 2, 1, 7);
		put(3, 4, 1, 7);
		// Neighbours on both axes block the tile, so FIRE selects nothing. The free tile at (6,3)
		// is still selected, which sets stage 1.
		handTo(3, 3); // blocked on both axes
		press(FIRE);
		assertEquals(0, de.iActionStage);
		handTo(6, 3);
		press(FIRE);
		assertEquals(1, de.iActionStage);
	}

	@Test
	public void helpMovesTilesToCornersInTurn() {
		startEmpty();
		// Each use sends the tile to the next corner in this order, and iHelpCounter falls from 4.
		// Once it reaches 0, help no longer turns on.
		int[][] iAryCorner = { { 10, 0 }, { 1, 0 }, { 1, 7 }, { 10, 7 } };
		for (int i = 0; i < 4; i++) {
			put(5, 0, 1, 20 + i);
			handTo(5, 0);
			press(UP, FIRE);
			assertTrue(de.bHelp);
			press(DOWN, FIRE);
			assertEquals(20 + i, at(iAryCorner[i][0], iAryCorner[i][1], 1));
			assertEquals(-1, at(5, 0, 1));
			assertEquals(3 - i, de.iHelpCounter);
		}
		press(UP, FIRE);
		assertFalse(de.bHelp);
	}

	@Test
	public void timeOutEndsGameAndShowsMarkedHighScore() {
		startGame();
		de.tick();
		assertEquals(99, de.iTimeCounter);
		de.iScore = 70;
		// From 1, one tick reaches 0 and play goes on. The next tick ends the game. The table is
		// cleared first, so 70 lands in row 0 and shows padded as "0070".
		de.iTimeCounter = 1;
		de.tick();
		assertState(DisplayEngineen.I_STATE_GAME);
		java.util.Arrays.fill(DisplayEngineen.iAryHighestScoreValue, 0);
		de.tick();
		assertState(DisplayEngineen.I_STATE_GAME_OVER);
		assertEquals(0, DisplayEngineen.iInRecord);
		assertEquals("0070", DisplayEngineen.sAryHighestScore[0]);
		press(K5);
		assertState(DisplayEngineen.I_STATE_HIGHEST_SCORE);
	}

	/** Clears a board of one pair with 67 pairs already taken, from the time given. */
	void clearLevel(int iTime) {
		startEmpty();
		put(3, 3, 1, 9);
		put(6, 3, 1, 9);
		// 67 taken plus this pair makes 68, half of 136, which clears the level.
		de.iMatchPairCounter = 67;
		de.iTimeCounter = iTime;
		pair(3, 3, 6, 3);
		assertState(DisplayEngineen.I_STATE_LEVEL_CLEAR);
	}

	@Test
	public void levelClearGivesBonusAndDealsNextLevel() {
		de.iScore = 0;
		clearLevel(40);
		assertEquals(510, de.iScore);
		// With 40 left the clear leaves 80. Later, with 80 left, it leaves 100.
		assertEquals(80, de.iTimeCounter);
		press(K5);
		assertState(DisplayEngineen.I_STATE_GAME);
		assertEquals(2, de.iLevel);
		assertEquals(800, de.MILLIS_PER_TICK);
		assertEquals(136, tiles(1) + tiles(2) + tiles(3) + tiles(4));
		assertEquals(510, de.iScore);
		de.iLevel = 9;
		clearLevel(80);
		assertEquals(100, de.iTimeCounter);
		press(K5);
		// Level 9 is the last, so clearing it deals level 9 again.
		assertEquals(9, de.iLevel);
	}

	@Test
	public void pausePageHoldsTimerAndOptionKeysLeavePlay() {
		startGame();
		// During the pause a tick leaves the timer at 100, and K4 resumes play.
		int[] iAryPauseKeys = { K3, SOFT1 };
		for (int k : iAryPauseKeys) {
			press(k);
			assertState(DisplayEngineen.I_STATE_PAUSE);
			de.tick();
			assertEquals(100, de.iTimeCounter);
			press(K4);
			assertState(DisplayEngineen.I_STATE_GAME);
		}
		int[] iAryOptionKeys = { K0, K9, SOFT2 };
		for (int k : iAryOptionKeys) {
			press(k);
			assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
			press(FIRE, FIRE);
			assertState(DisplayEngineen.I_STATE_GAME);
		}
	}

	@Test
	public void phonePauseStopsTimerAndNextKeyResumes() throws Exception {
		startGame();
		// The loop is restarted to show that the timer holds still while the phone pause is on.
		de.start();
		press(K1);
		assertTrue(GameZone.bPauseFlag);
		int iTime = de.iTimeCounter;
		Thread.sleep(1500);
		assertEquals(iTime, de.iTimeCounter);
		// The resuming key does nothing else, so K6 leaves the hand at column 0.
		press(K6);
		assertFalse(GameZone.bPauseFlag);
		assertEquals(0, de.iHandX);
		assertTrue(waitFor(() -> de.iTimeCounter < iTime));
	}

	@Test
	public void zeroOnMainMenuQuits() throws Exception {
		press(FIRE);
		// Nothing repaints a destroyed MIDlet, so the key's serviceRepaints never returns.
		Thread t = new Thread(() -> press(K0));
		t.setDaemon(true);
		t.start();
		assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != zone));
		// destroyApp stopped the loop, which cleared TLoop.
		assertNull(de.TLoop);
	}

	@Test
	public void highScoresAreKeptOnQuit() {
		startGame();
		de.iScore = 120;
		de.iTimeCounter = 0;
		de.tick();
		GameZone.quitApp();
		// The value is cleared in memory, and a new engine reloads it from the "HS" store that
		// destroyApp wrote.
		DisplayEngineen.iAryHighestScoreValue[0] = 0;
		new DisplayEngineen();
		assertEquals(120, DisplayEngineen.iAryHighestScoreValue[0]);
		assertEquals("0120", DisplayEngineen.sAryHighestScore[0]);
	}

	@Test
	public void checkBlockAnswersByNeighbours() {
		startEmpty();
		put(5, 3, 1, 1);
		// 0 means both axes are open, 2 means left and right are taken, -1 means both axes are
		// blocked, and 1 means only top and bottom are taken.
		assertEquals(0, de.CheckBlock(5, 3, 1));
		put(4, 3, 1, 1);
		put(6, 3, 1, 1);
		assertEquals(2, de.CheckBlock(5, 3, 1));
		put(5, 2, 1, 1);
		put(5, 4, 1, 1);
		assertEquals(-1, de.CheckBlock(5, 3, 1));
		put(4, 3, 1, -1);
		assertEquals(1, de.CheckBlock(5, 3, 1));
		// Edge cells are open on that axis whatever lies beside them
		put(0, 3, 1, 1);
		put(1, 3, 1, 1);
		put(0, 2, 1, 1);
		put(0, 4, 1, 1);
		// Column 0 is open on the horizontal axis, so only the vertical neighbours count, giving
		// 1. The corner (11,0) is open on both axes.
		assertEquals(1, de.CheckBlock(0, 3, 1));
		put(11, 0, 1, 1);
		put(10, 0, 1, 1);
		put(11, 1, 1, 1);
		assertEquals(0, de.CheckBlock(11, 0, 1));
	}

	@Test
	public void pairsNeedFittingOpenDirections() {
		startEmpty();
		// (3,2) opens left/right only, (8,5) top/bottom only, (5,0) both ways
		put(3, 1, 1, 30);
		put(3, 3, 1, 30);
		put(7, 5, 1, 31);
		put(9, 5, 1, 31);
		put(3, 2, 1, 4);
		put(8, 5, 1, 4);
		// One tile opens only horizontally and the other only vertically, so the pair is refused.
		pair(3, 2, 8, 5);
		assertEquals(4, at(3, 2, 1));
		put(5, 0, 1, 4);
		// A tile open both ways matches either kind, and two tiles that open horizontally also
		// match.
		pair(8, 5, 5, 0);
		assertEquals(-1, at(8, 5, 1));
		put(10, 2, 1, 4);
		put(10, 1, 1, 30);
		put(10, 3, 1, 30);
		pair(3, 2, 10, 2);
		assertEquals(-1, at(3, 2, 1));
		assertEquals(20, de.iScore);
	}

	@Test
	public void highScoreInsertionShiftsLowerRows() {
		startGame();
		int[][] iAryCase = { // score, row it lands in, table after
				{ 95, 0, 95, 90, 70, 50, 50 }, { 50, 2, 90, 70, 50, 50, 50 }, { 40, 4, 90, 70, 50, 50, 40 },
				{ 10, -1, 90, 70, 50, 50, 30 } };
		for (int[] c : iAryCase) {
			int[] iAryTable = { 90, 70, 50, 50, 30 };
			System.arraycopy(iAryTable, 0, DisplayEngineen.iAryHighestScoreValue, 0, 5);
			de.iState = DisplayEngineen.I_STATE_GAME;
			de.iScore = c[0];
			de.iTimeCounter = 0;
			de.tick();
			assertEquals(c[1], DisplayEngineen.iInRecord);
			for (int i = 0; i < 5; i++)
				assertEquals(c[2 + i], DisplayEngineen.iAryHighestScoreValue[i]);
		}
		// With no row marked, K5 leads to options rather than the high score page.
		press(K5);
		assertState(DisplayEngineen.I_STATE_OPTION_PAGE);
	}

	@Test
	public void emptyPackGivesNoTile() {
		startGame();
		// After the deal the pack is empty, so -1. One filled entry is returned once, then -1
		// again.
		assertEquals(-1, de.GetRandomTile());
		for (int i = 0; i < 20; i++) {
			de.iAryMarjongPack[i % 34] = 1;
			assertEquals(i % 34, de.GetRandomTile());
			assertEquals(-1, de.GetRandomTile());
		}
	}
}
