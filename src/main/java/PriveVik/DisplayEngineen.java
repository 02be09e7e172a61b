/*
 * Runs a tile-matching game on a full-screen canvas. It keeps a 12×8 grid of five-layer cells
 * holding 136 dealt tiles, a countdown timer, a screen state in iState and a five-row high score
 * table. Key events go through HandleKeyPressed, which moves a hand cursor, makes picks through
 * SelectCurrentCell and SelectMatchCell, and switches iState; each key then forces a repaint.
 * drawCanvas draws the screen for iState into an offscreen image and copies it out, while tick
 * runs the timer and, when it runs out, files the score and ends the game. The constructor has to
 * build the grid with InitWorld before InitNewGame deals tiles into it.
 */
package PriveVik;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * HandleKeyPressed, the selection methods, InitGame and Animator are synchronized on this canvas,
 * while tick and drawCanvas are not; Animator's wait(70) calls release the lock during each pause,
 * so another synchronized call can run between animation frames.
 */
public class DisplayEngineen extends AnimatedFullCanvas {

	/**
	 * Static, so its count is not reset by a new instance; drawCanvas adds one per logo frame and
	 * leaves the logo once it reaches 3.
	 */
	public static int iLogoTimeCounter = 0;

	/**
	 * How many 16-pixel lines the instruction page is scrolled up; the instruction page keys keep
	 * it between 0 and I_MAX_INSTRUCTION_OFFSET and reset it to 0 on leaving.
	 */
	public int iInstructionOffset = 0;
	/**
	 * At 19 the page is shifted up 304 pixels, which moves the last text line from y 403 to y 99.
	 */
	public int I_MAX_INSTRUCTION_OFFSET=19;

	/**
	 * Created in the constructor and retuned with init before each play call.
	 */
	public Sound S;
	/**
	 * Frequencies in hertz passed to Sound.init; A3 alone is also the tone for a failed pick.
	 */
	public static final int A3 = 1760;
	public static final int C3 = 2093;
	public static final int E3 = 2637;
	public static final int A4 = 3520;
	/**
	 * Played one per frame while a matched pair flashes; Animator indexes it with
	 * iAnimationCounter 0 to 3, so it needs at least four entries.
	 */
	public int [] iAryCombo1;

	/*========================================================================
	 * Fonts defination
	 */

	// Bold large font
	public static Font F_PROPORTIONAL_BOLD_LARGE = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

	// Bold medium font
	public static Font F_PROPORTIONAL_BOLD_MEDIUM = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	// Bold italic large font, for game over/pause/level clear display
	public static Font F_PROPORTIONAL_BOLDITALIC_LARGE = Font.getFont(
			Font.FACE_PROPORTIONAL, Font.STYLE_BOLD + Font.STYLE_ITALIC,
			Font.SIZE_LARGE);

	// Bold small font
	public static Font F_MONOSPACE_BOLD_SMALL = Font.getFont(
			Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

	// Plain small font
	public static Font F_MONOSPACE_PLAIN_SMALL = Font.getFont(
			Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/* ========================================================================
	 * Menu Option Position/Size definition
	 */
	// Option page title frame
	public static int iOptionRectX  = 20;
	/**
	 * Title frame of the option page, filled and then outlined with the same rectangle.
	 */
	public static int iOptionRectY  = 10;
	public static int iOptionRectWidth  = 86;
	public static int iOptionRectHeight = 20;

	// Option page "Options" title
	public static int iOptionX = 25;
	/**
	 * Only iOptionY is read, placing the title 3 pixels below it; the title is centered on
	 * iScreenWidthHalf.
	 */
	public static int iOptionY = 10;

	// Option page "Level" text
	public static int iLevelX  = 38;
	/**
	 * DrawOptionPage draws each option entry one pixel left of and one pixel below its stored
	 * point.
	 */
	public static int iLevelY  = 35;

	// Option page "Level_Field" text
	public static int iLevelFieldX  = 79;
	/**
	 * Where the current level, 1 to 9, is drawn.
	 */
	public static int iLevelFieldY  = 35;

	// Option page "Effect" text
	public static int iEffectX = 38;
	public static int iEffectY = 50;

	// Option page "Effect_Field" text
	public static int iEffectFieldX = 77;
	/**
	 * Where one of two on/off words is drawn, picked by bEffect.
	 */
	public static int iEffectFieldY = 50;

	// Option page "Highest Score" text
	public static int iHighestScoreX = 28;
	/**
	 * Only the Y values of the high score, instruction, start and exit entries are read; those
	 * entries are centered horizontally.
	 */
	public static int iHighestScoreY = 65;

	// Option page "Instruction page" text
	public static int iInstructionX = 41;
	public static int iInstructionY = 80;

	// Option page "START! " text
	public static int iStartX  = 51;
	public static int iStartY  = 95;

	// Option page "Exit" text
	public static int iExitX = 56;
	public static int iExitY = 110;

	/**
	 * Set in the constructor from iScreenWidth and used as the anchor for centered text.
	 */
	public static int iScreenWidthHalf;

	/**
	 * Capped at 9999 each time points are added, so it always fits the four-character high score
	 * string.
	 */
	public int iScore = 0;
	/**
	 * Text form of iScore, rebuilt after each change and shown on the pause and game over screens.
	 */
	public String sScore = "";

	/**
	 * Only the Y is read; the title is centered.
	 */
	public static int iHighestScoreTitleX = 4; // Highest score title text
	public static int iHighestScoreTitleY = 10;
	/**
	 * Row where the last finished game's score went, or -1 if it didn't enter; game over leads to
	 * the high score screen only when this is 0 or more, and that screen draws this row in green.
	 */
	public static int iInRecord = -1; // High score record index  

	//High score record value array
	public static int[] iAryHighestScoreValue = new int[5]; 
	//High score display position
	public static int[] iAryHighestScoreX = new int[5]; 
	/**
	 * X is the right edge of each place name; the score string starts 30 pixels to the right of
	 * it.
	 */
	public static int[] iAryHighestScoreY = new int[5];

	//High score display string
	public static String[] sAryHighestScore = new String[5]; 
	//High score name
	public static String[] sAryHighestScoreName = new String[5];

	static {
		// Values stay in descending order, which the insertion in tick relies on.
		iAryHighestScoreValue[0] = 0;
		iAryHighestScoreValue[1] = 0;
		iAryHighestScoreValue[2] = 0;
		iAryHighestScoreValue[3] = 0;
		iAryHighestScoreValue[4] = 0;

		iAryHighestScoreX[0] = 44;
		iAryHighestScoreY[0] = 40;
		iAryHighestScoreX[1] = 44;
		iAryHighestScoreY[1] = 58;
		iAryHighestScoreX[2] = 44;
		iAryHighestScoreY[2] = 76;
		iAryHighestScoreX[3] = 44;
		iAryHighestScoreY[3] = 94;
		iAryHighestScoreX[4] = 44;
		iAryHighestScoreY[4] = 112;

		sAryHighestScoreName[0] = "1st";
		sAryHighestScoreName[1] = "2nd";
		sAryHighestScoreName[2] = "3rd";
		sAryHighestScoreName[3] = "4th";
		sAryHighestScoreName[4] = "5th";

		// These strings match the zero values until the constructor loads stored scores and calls
		// ConvertHSValueTo4DigitString.
		sAryHighestScore[0] = "0000";
		sAryHighestScore[1] = "0000";
		sAryHighestScore[2] = "0000";
		sAryHighestScore[3] = "0000";
		sAryHighestScore[4] = "0000";
	}

	
	/**
	 * Each screen is drawn into BImage through GBuffer, and drawCanvas copies the whole image out
	 * at the end, so a frame shows up in one step.
	 */
	public Graphics GBuffer;
	public Image BImage;

	/**
	 * Values of iActionStage. Only NO_SELECTION and SELECTED_ONE accept a selection key; the other
	 * three are short feedback stages that Animator shows and the select methods reset.
	 */
	public static final int I_ACTION_SELECTION_ONE_INVALID = -1;
	public static final int I_ACTION_NO_SELECTION = 0;
	public static final int I_ACTION_SELECTED_ONE = 1;
	public static final int I_ACTION_SELECT_MATCH_PAIR = 2;
	public static final int I_ACTION_SELECT_PAIR_NOT_MATCH = 3;

	/**
	 * Game state variables
	 */
	public int iState;

	/**
	 * Map X/Y offset constant
	 */
	public static final int I_MAP_OFFSET_X = -2;

	/**
	 * Pixel offset of cell (0,0). With 11×13 cells and 3 pixels per layer, cell (5,3) on layer 4
	 * is drawn at x 5*11-2 = 53 and y 3*13+8-4*3 = 35.
	 */
	public static final int I_MAP_OFFSET_Y = 8;

	/**
	 * Game State variables
	 */
	public static final int I_STATE_START_PAGE = 1;

	/**
	 * Values of iState; drawCanvas picks the screen and HandleKeyPressed picks the key handling by
	 * this value.
	 */
	public static final int I_STATE_MAIN_MENU = 2;

	public static final int I_STATE_OPTION_PAGE = 3;

	public static final int I_STATE_GAME = 4;

	/**
	 * Entered only from tick, when the timer goes below 0.
	 */
	public static final int I_STATE_GAME_OVER = 5;

	/**
	 * Entered from SelectMatchCell once the last pair of the deal is removed.
	 */
	public static final int I_STATE_LEVEL_CLEAR = 6;

	public static final int I_STATE_PAUSE = 7;

	public static final int I_STATE_HIGHEST_SCORE = 8;
	
	/**
	 * Starting state set by the constructor; left after three logo frames or on any key.
	 */
	public static final int I_STATE_LOGO=9;

	public static final int I_STATE_INSTRUCTION_PAGE=10;

	/**
	 * Cell map properties constant
	 */
	public static final int I_MAP_DIMENSION_X = 12;

	/**
	 * Cells are indexed [x][y], 12 columns by 8 rows, and each holds I_CELL_LAYER layers.
	 */
	public static final int I_MAP_DIMENSION_Y = 8;

	public static final int I_CELL_DIMENSION_X = 11;

	public static final int I_CELL_DIMENSION_Y = 13;

	/**
	 * Each layer is drawn 3 pixels higher than the one below it, so stacked tiles look raised.
	 */
	public static final int I_V_DISPLACE_PER_LAYER = 3;

	/**
	 * Layers 0 to 4 exist, but InitGame only fills layers 1 to 4; layer 0 stays empty, so an
	 * iHandZ of 0 means no tile under the hand.
	 */
	public static final int I_CELL_LAYER = 5;

	/**
	 * 34 types with 4 copies each give 136 tiles, exactly the number of cells InitGame fills (68 +
	 * 48 + 16 + 4), so a level is cleared after 136 / 2 = 68 pairs.
	 */
	public static final int I_NUM_TYPE = 34;

	public static final int I_NUM_PER_TYPE = 4;

	/**
	 * Cell Class defination
	 */
	public clsCellProperties Cell2dAryWorld[][];

	/**
	 * Image Library
	 */
	public static final int I_NUM_IMAGE = 38;

	/**
	 * Tile images sit at indexes 0 to 33, the same numbers as tile types, so a cell's image ID is
	 * also its type; indexes 34 to 37 hold the menu background, the hand cursor and two more
	 * images.
	 */
	public Image imgLibrary[];

	/**
	 * Copies left per type in the current deal; InitGame refills each entry to 4 and GetRandomTile
	 * takes from it.
	 */
	public int[] iAryMarjongPack;

	public int bAnimation;

	public int iLevel;

	public boolean bDoublePress;

	/**
	 * Set around the level clear animation; a key on the level clear screen starts the next level
	 * only while this is false.
	 */
	public boolean bBlockInput; //Block input while going to next level

	//	Action code :
	//         -1=selection invalid
	//          0=no selection
	//          1=selected one image
	//          2=select match pair
	//          3=select pair not match.

	public int iHandX, iHandY, iHandZ;

	/**
	 * Shared frame counter: 0 to 3 picks the flash color and tone of a matched pair, and on the
	 * main menu it cycles 0 to 29 to blink the prompt.
	 */
	public int iAnimationCounter;

	public int iActionStage;

	/**
	 * Option page cursor: 0 level, 1 effect, 2 high score, 3 instructions, 4 start, 5 exit; the
	 * option key handling wraps it within 0 to 5.
	 */
	public int iSelectFlag;
	
	/**
	 * When false, Animator plays no tones and skips its 70 ms pauses for failed picks.
	 */
	public boolean bEffect;

	/**
	 * First pick and its tile type; the OpenType fields hold the CheckBlock results.
	 */
	public int iSelectOneX, iSelectOneY, iSelectOneZ, iSelectOneType,
	iSelectOneOpenType;

	/**
	 * Second pick, taken from the hand position when a pair is completed.
	 */
	public int iSelectTwoX, iSelectTwoY, iSelectTwoZ, iSelectTwoType,
	iSelectTwoOpenType;

	/**
	 * Pairs removed in the current deal; reaching 68 clears the level.
	 */
	public int iMatchPairCounter;

	/**
	 * Timer in units up to 100: tick takes one per call, a match adds 10 and a cleared level adds
	 * 30, both capped at 100, and going below 0 ends the game.
	 */
	public int iTimeCounter;

	/**
	 * Width in pixels of the filled part of the timer bar.
	 */
	public int iTimeDisplayFactor;

	/**
	 * Green part of the bar color, scaled from 255 at full time down toward 0, so the bar shifts
	 * from yellow toward red.
	 */
	public int iTimeColorFactor;

	/**
	 * Help uses left, 4 per new game; its value also picks which corner cell receives the moved
	 * tile.
	 */
	public int iHelpCounter;
	
	/**
	 * True while the hand sits on the help button below the board instead of on a cell.
	 */
	public boolean bHelpPanel;
	
	/**
	 * Armed help: the next valid pick moves that tile to a corner cell instead of starting a pair.
	 */
	public boolean bHelp;
	
	/**
	 * Wrapper over the record store "HS" that holds the five high scores.
	 */
	public PresistentStorage PS;

	/**
	 * Left-pads each table value with zeros to four characters, so 75 becomes "0075"; a value of
	 * four or more digits gets a pad count of 0 or less and is used as is.
	 */
	public void ConvertHSValueTo4DigitString ()
	{
		int iLeadingZeroCount;
		String sScoreText;
		for (int i=0;i<5;i++)
		{		
			sScoreText= String.valueOf(iAryHighestScoreValue[i]);
			iLeadingZeroCount=4-sScoreText.length();
			for (int j=0;j<iLeadingZeroCount;j++)
				sScoreText ="0"+sScoreText;
			
			sAryHighestScore[i]= sScoreText;
		}
	}
	
/**
 * Loads or creates the high score store, sets up the offscreen buffer and sound, then builds and
 * deals the first board. InitWorld must run before InitNewGame, because InitGame writes into the
 * grid and pack that InitWorld allocates.
 */
public DisplayEngineen() {

		iScreenWidthHalf = iScreenWidth/2;
		PS = new PresistentStorage();
		String sResult;
		
		if(PS.IsRecordStoreExist("HS"))
		{
			for (int i=0;i<5;i++)
			{
				// Table row i is read from record ID i+1.
				sResult=PS.ReadRecord("HS", i+1,1);
				iAryHighestScoreValue[i]=Integer.parseInt(sResult);
			}
		}
		else
		{
			// A new store gets five "0" records, one per table row.
			PS.CreateNewRecordStore("HS");
			for (int i=0;i<5;i++)
			{
				iAryHighestScoreValue[i]=0;
				PS.AddRecord("HS", "0",1);
			}
		}

		ConvertHSValueTo4DigitString();
		/**Initialization offscreen buffer for drawing*/
		BImage = Image.createImage(iScreenWidth, iScreenHeight);
		GBuffer = BImage.getGraphics();
		GBuffer.setClip(0, 0, iScreenWidth, iScreenHeight);
		
		// Starts the Sound at 220 Hz for 100 ms with the gain at its top value of 255.
		S =  new Sound(220, 100L);
		S.setGain(255);
		InitSound();
		

		/* ========================================================================
		 * Game Variables initialization
		 */
		bEffect=true;
		
		iLevel = 1;
		
		/*Logo*/
		iState = I_STATE_LOGO;

		// Images have to be in place before the first drawCanvas; the boolean result of LoadImage
		// is not checked here.
		LoadImage();
		InitWorld();
		InitNewGame();
	}

/**
 * Resets what carries over between levels, namely score, help uses and a full timer, then deals a
 * board. Moving to the next level calls InitGame alone, so these values persist across levels.
 */
public synchronized void InitNewGame() {

	iScore = 0;
	sScore = String.valueOf(iScore);
	iHelpCounter = 4;
	bHelp = false;
	
	// 70 pixels is the bar width at a full timer of 100.
	iTimeDisplayFactor = 70;
	iTimeColorFactor = 255;
	iTimeCounter = 100;

	InitGame();
}

/**
 * Sets the Sound's starting tone, fills the four-tone match sequence and turns tone effects on.
 */
public synchronized void InitSound() {
	S.init(A3,100L);
	iAryCombo1=new int[4];	

	iAryCombo1[0] = A3;
	iAryCombo1[1] = C3;
	iAryCombo1[2] = E3;
	iAryCombo1[3] = A4;
	bEffect=true;	
}
	/**
	 * Clears selection and help state, sets the speed value from the level, empties every layer of
	 * every cell and deals all 136 tiles into a four-layer pyramid. The pack is refilled first
	 * because each tile is drawn from it at random.
	 */
	public synchronized void InitGame() {
		// Arrangemap
		bHelpPanel=false;
		bBlockInput = false;
		iMatchPairCounter = 0;
		iActionStage = I_ACTION_NO_SELECTION;
		iHandX = 0;
		iHandY = 0;
		iHandZ = 0;

		for (int i = 0; i < I_NUM_TYPE; i++) {
			iAryMarjongPack[i] = I_NUM_PER_TYPE;
		}
		iSelectFlag=0;
		iAnimationCounter=0;
		bDoublePress=false;
		// Level 1 gives 900 and level 9 gives 100; the option page and level clear both keep
		// iLevel within 1 to 9, so this stays positive.
		MILLIS_PER_TICK = 1000 - (iLevel * 100);
		for (int i = 0; i < I_MAP_DIMENSION_X; i++) {
			for (int j = 0; j < I_MAP_DIMENSION_Y; j++) {

				for (int k = 0; k < I_CELL_LAYER; k++) {
					// -1 marks an empty layer throughout the code; without this reset the zeros
					// from InitWorld would read as tile type 0.
					Cell2dAryWorld[i][j].iAryActionCode[k] = -1;
					Cell2dAryWorld[i][j].iAryActorImgID[k] = -1;
				}
			}
		}

		// Level1
		for (int i = 2; i <= 9; i++) {
			// Layer 1: columns 2 to 9 over all 8 rows give 64 tiles, and rows 3 and 4 in columns 1
			// and 10 add 4, for 68.
			for (int j = 0; j <= 7; j++) {
				UpdateCell(i, j, 1, GetRandomTile());
			}
		}

		for (int j = 3; j <= 4; j++) {
			UpdateCell(1, j, 1, GetRandomTile());
			UpdateCell(10, j, 1, GetRandomTile());
		}

		// Level2
		for (int i = 3; i <= 8; i++) {
			// Layer 2 core: columns 3 to 8 over rows 1 to 6, 36 tiles.
			for (int j = 1; j <= 6; j++) {
				UpdateCell(i, j, 2, GetRandomTile());
			}
		}

		// 11 - i mirrors the column, so i = 1 also fills column 10 and i = 2 fills column 9; this
		// adds 8 tiles on rows 3 and 4.
		for (int i = 1; i <= 2; i++) {
			for (int j = 3; j <= 4; j++) {
				UpdateCell(i, j, 2, GetRandomTile());
				UpdateCell(11 - i, j, 2, GetRandomTile());
			}
		}

		// Four corner tiles bring layer 2 to 48.
		UpdateCell(2, 0, 2, GetRandomTile());
		UpdateCell(2, 7, 2, GetRandomTile());
		UpdateCell(9, 0, 2, GetRandomTile());
		UpdateCell(9, 7, 2, GetRandomTile());

		// Level3
		for (int i = 4; i <= 7; i++) {
			// Layer 3: a 4×4 block, 16 tiles.
			for (int j = 2; j <= 5; j++) {
				UpdateCell(i, j, 3, GetRandomTile());
			}
		}

		// Level4

		for (int i = 5; i <= 6; i++) {
			// Layer 4: a 2×2 block, 4 tiles; the total is 136, so every GetRandomTile call during
			// a deal finds a copy.
			for (int j = 3; j <= 4; j++) {
				UpdateCell(i, j, 4, GetRandomTile());
			}
		}

	}

	/**
	 * Picks a random type, then walks forward through the types, wrapping to 0, until it finds one
	 * with copies left; it takes one copy and returns that type, or -1 once it has come back to
	 * where it started. Example: start at 32 with types 32 and 33 used up, it checks 33, wraps to
	 * 0 and returns 0 if type 0 has copies.
	 */
	public synchronized int GetRandomTile() {

		int iType, iStartType, iReturn;

		iType = Math.abs( ResourcePage.NextRandom());
		// Reduces a non-negative random value to a type from 0 to 33.
		iType = iType % I_NUM_TYPE;
		iStartType = iType;
		iReturn = -1;
		boolean bCircle = false;

		boolean bEndLoop = false;

		while (!bEndLoop) {
			if (iAryMarjongPack[iType] > 0) {
				iAryMarjongPack[iType]--;
				bEndLoop = true;
				iReturn = iType;
			} else {

				iType++;
				if (iType >= I_NUM_TYPE) {
					iType = 0;
					bCircle = true;
				}

				// After wrapping, reaching the starting type again means all 34 types were seen
				// empty; with a start of 0, the wrap itself lands on 0 and ends the search.
				if ((iType >= iStartType) && (bCircle)) {
					iReturn = -1;
					bEndLoop = true;
				}
			}
		}

		return iReturn;
	}

	/**
	 * Writes an image ID, which is also the tile type, into one layer of one cell; -1 empties it.
	 */
	public synchronized void UpdateCell(int iX, int iY, int iZ, int iImgID) {
		Cell2dAryWorld[iX][iY].iAryActorImgID[iZ] = iImgID;
	}

	/**
	 * Fills the image table and returns false on the first load failure, leaving any slots not yet
	 * reached null.
	 */
	public boolean LoadImage() {
		try {
			imgLibrary = new Image[I_NUM_IMAGE];

			// This loop fills slots 1 to 9, 11 to 19 and 21 to 29.
			for (int i = 1; i <= 9; i++) {

				imgLibrary[i] = Image.createImage("/PriveVik/ban"
						+ String.valueOf(i) + ".png");

				imgLibrary[10 + i] = Image.createImage("/PriveVik/cir"
						+ String.valueOf(i) + ".png");

				imgLibrary[20 + i] = Image.createImage("/PriveVik/thou"
						+ String.valueOf(i) + ".png");
			}

			// These fill the remaining tile slots 0, 10, 20 and 30 to 33, so every tile index from
			// 0 to 33 gets an image.
			imgLibrary[0] = Image.createImage("/PriveVik/east.png");
			imgLibrary[10] = Image.createImage("/PriveVik/south.png");
			imgLibrary[20] = Image.createImage("/PriveVik/west.png");
			imgLibrary[30] = Image.createImage("/PriveVik/norht.png");
			imgLibrary[31] = Image.createImage("/PriveVik/chung.png");
			imgLibrary[32] = Image.createImage("/PriveVik/faat.png");
			imgLibrary[33] = Image.createImage("/PriveVik/white.png");

			// Image IDs below I_NUM_TYPE are mahjong tiles, so the other images follow them.
			imgLibrary[34] = Image.createImage("/PriveVik/startup_bg.png");
			imgLibrary[35] = Image.createImage("/PriveVik/hand.png");
			imgLibrary[36] = Image.createImage("/PriveVik/break.png");
			imgLibrary[37] = Image.createImage("/PriveVik/opentf.png");


			return true;
		} catch (Exception e) {
			return false;
		}

	}

	
	
	/**
	 * Allocates the tile pack and the 12×8 grid, giving each cell two five-entry arrays. The
	 * arrays start at zero, which would read as tile type 0, so InitGame has to run before any
	 * drawing.
	 */
	public void InitWorld() {

		iAryMarjongPack = new int[I_NUM_TYPE];

		Cell2dAryWorld = new clsCellProperties[I_MAP_DIMENSION_X][I_MAP_DIMENSION_Y];

		for (int i = 0; i < I_MAP_DIMENSION_X; i++) {
			for (int j = 0; j < I_MAP_DIMENSION_Y; j++) {
				Cell2dAryWorld[i][j] = new clsCellProperties();
				Cell2dAryWorld[i][j].iAryActionCode = new int[I_CELL_LAYER];
				Cell2dAryWorld[i][j].iAryActorImgID = new int[I_CELL_LAYER];
			}
		}
	}

	/**
	 * In the game state only, takes one timer unit and rescales the bar: at 50 units the bar is
	 * 68*50/100 = 34 pixels wide and its green part is 255*50/100 = 127.
	 */
	public void tick() {
		if (iState == I_STATE_GAME) {
			iTimeCounter--;
			iTimeColorFactor = 255 * iTimeCounter / 100;
			iTimeDisplayFactor = 68 * iTimeCounter / 100;
			
			// Running past 0 files the score in the table and ends the game.
			if (iTimeCounter < 0) 
			{
				boolean bEndLoop = false;
				boolean bInserted = false;
				int i, j;
				i = 0;
				j = 0;
				
				// Insert the score into the sorted high score table
				while (!bEndLoop) {
					// Slots are checked from the top; the first one not above iScore takes it, so
					// a tie goes above the old entry.
					if (iScore >= iAryHighestScoreValue[i])
					{
						// Moves rows i to 3 down by one and drops the old fifth row. Example: for
						// a table of 500, 300, 200, 100, 0 and a score of 250, i stops at 2, rows
						// 4 and 3 take 100 and 200, and 250 goes into row 2.
						for (j = 0; (4 - j) > i; j++)
						{
							iAryHighestScoreValue[4 - j] = iAryHighestScoreValue[4 - j
	
									- 1];
						}
						iAryHighestScoreValue[i] = iScore;
						bEndLoop = true;
						bInserted = true;
					}
	
					// i still advances after an insert, so the inserted row is i - 1 afterwards.
					if (++i > 4) {
						bEndLoop = true;
					}
				}
	
				// Only a filed score rebuilds the display strings; otherwise iInRecord = -1 makes
				// game over skip the high score screen.
				if (bInserted) {
					iInRecord = i - 1;
					ConvertHSValueTo4DigitString();
				} else {
					iInRecord = -1;
				}
				
				iState=I_STATE_GAME_OVER;
			} 

		}
	}
	/**
	 * Draws the scrolling instructions: it moves the origin up 16 pixels per iInstructionOffset
	 * line, draws everything at fixed positions, then undoes the shift so later drawing on the
	 * same Graphics is not offset.
	 */
	public void drawInstructionPage(Graphics g) {

		int I_INSTRUCTION_LINE_HEIGHT = 16;

		g.translate(0,-1*(I_INSTRUCTION_LINE_HEIGHT)*(iInstructionOffset));


		int I_INSTRUCTION_TEXT_X = 4;

		g.setColor(0,127,62);
		// The fill is four screens tall, so it still covers the screen when the page is scrolled
		// to its limit.
		g.fillRect(0,0,iScreenWidth,(iScreenHeight<<2));

		g.setFont(F_PROPORTIONAL_BOLD_LARGE);
		g.setColor(ResourcePage.I_ARY_COLOR_R[1],
				ResourcePage.I_ARY_COLOR_G[1],
				ResourcePage.I_ARY_COLOR_B[1]);
		// The heading is drawn inside the shifted origin, so it scrolls with the text.
		g.drawString("\u904a \u6232 \u6307 \u793a ", iScreenWidthHalf,10,Graphics.HCENTER|Graphics.TOP);

		//Instruction Page
		g.setFont(F_MONOSPACE_BOLD_SMALL);
		g.setColor(233,237,154);

		// Lines start at y 35 in steps of 16; the skipped steps 5 and 9 leave blank lines between
		// groups.
		g.drawString(" \u60a8\u8981\u5728\u6307\u5b9a\u6642\u9593\u5167",I_INSTRUCTION_TEXT_X,35,Graphics.LEFT|Graphics.TOP);
		g.drawString(" \u628a\u4e92\u76f8\u662f\u4e00\u5c0d\u7684\u724c",I_INSTRUCTION_TEXT_X,35+I_INSTRUCTION_LINE_HEIGHT,Graphics.LEFT|Graphics.TOP);
		g.drawString(" \u627e\u51fa\u4f86. \u60a8\u53ea\u53ef\u9078 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*2),Graphics.LEFT|Graphics.TOP);
		g.drawString(" \u64c7\u653e\u5728\u724c\u5c64\u908a\u7de3\u7684 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*3),Graphics.LEFT|Graphics.TOP);
		g.drawString(" \u724c . ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*4),Graphics.LEFT|Graphics.TOP);

		g.drawString(" \u60a8\u4ea6\u53ef\u9078\u64c7\"\u5e6b\u52a9\"",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*6),Graphics.LEFT|Graphics.TOP);
		g.drawString(" \u53bb\u628a\u4efb\u610f\u4e00\u53ea\u724c\u79fb ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*7),Graphics.LEFT|Graphics.TOP);
		g.drawString(" \u5230\u89d2\u843d\u8655. ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*8),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 5 /\u6309\u904a\u6232\u68d2:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*10),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u9078\u64c7\u904a\u6a19\u4e0a\u7684\u724c ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*11),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 2 /\u904a\u6232\u68d2\u4e0a:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*12),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u5f80\u4e0a\u79fb\u52d5\u904a\u6a19 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*13),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 8 /\u904a\u6232\u68d2\u4e0b:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*14),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u5f80\u4e0b\u79fb\u52d5\u904a\u6a19 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*15),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 4 /\u904a\u6232\u68d2\u5de6:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*16),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u5f80\u5de6\u79fb\u52d5\u904a\u6a19 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*17),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 6 /\u904a\u6232\u68d2\u53f3:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*18),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u5f80\u53f3\u79fb\u52d5\u904a\u6a19 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*19),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 3:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*20),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u66ab\u505c\u904a\u6232 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*21),Graphics.LEFT|Graphics.TOP);

		g.drawString("- \u6309 9:",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*22),Graphics.LEFT|Graphics.TOP);
		g.drawString("  \u56de\u4e3b\u756b\u9762 ",I_INSTRUCTION_TEXT_X,35+(I_INSTRUCTION_LINE_HEIGHT*23),Graphics.LEFT|Graphics.TOP);

		// Must mirror the translate at the top exactly, or GBuffer keeps the offset for the next
		// frame.
		g.translate(0,1*(I_INSTRUCTION_LINE_HEIGHT)*(iInstructionOffset));

	}

	/**
	 * Draws the screen for iState into GBuffer and copies the buffer to g at the end. Game over
	 * and level clear don't clear the buffer, so their text is laid over the last game frame. The
	 * logo and main menu branches also advance state and counters, so each call changes what the
	 * next one shows.
	 */
	public void drawCanvas(Graphics g) {

		if (iState == I_STATE_GAME) {
			
			// Board background, then a rounded play area 15 pixels shorter than the screen,
			// leaving a bottom strip for the timer and the help button.
			GBuffer.setColor(195,148,3);
			GBuffer.fillRect(0,0,iScreenWidth,iScreenHeight);

			GBuffer.setColor(123,57,9);
			GBuffer.fillRoundRect(1, 1, iScreenWidth - 2, iScreenHeight - 16, 12, 12);
		    // Drawn column by column, each cell from its lowest layer up, so higher layers cover
		    // lower ones within a cell.
		    for (int i = 0; i < I_MAP_DIMENSION_X; i++) {
				for (int j = 0; j < I_MAP_DIMENSION_Y; j++) {

					for (int k = 0; k < I_CELL_LAYER; k++) {
						
						if (Cell2dAryWorld[i][j].iAryActorImgID[k] != -1) {
							GBuffer
									.drawImage(
											imgLibrary[Cell2dAryWorld[i][j].iAryActorImgID[k]],
											i * I_CELL_DIMENSION_X + I_MAP_OFFSET_X,
											j * I_CELL_DIMENSION_Y + I_MAP_OFFSET_Y - k
													* I_V_DISPLACE_PER_LAYER,
											Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
			
			GBuffer.setColor(143,250,96);
			// Help button; it gets an outline while help is armed.
			GBuffer.fillRoundRect(76,114,48,13,2,2);
			
			if (bHelp) {
				GBuffer.setColor(255,255,150);
				GBuffer.drawRoundRect(76,114,47,13,2,2);
			}
			
			GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
			GBuffer.setColor(255,255,255);
			GBuffer.setColor(30,30,30);
			GBuffer.drawString("\u5e6b \u52a9x"+iHelpCounter, 82,126,Graphics.BOTTOM|Graphics.LEFT);

			// Draw Cursor
			if (iActionStage == I_ACTION_SELECTED_ONE)
			{
				// Outline around the single selected cell.
				GBuffer.setColor(255,150,0);
				GBuffer.drawRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER),
						I_CELL_DIMENSION_X, I_CELL_DIMENSION_Y);
			}
			else if((iActionStage == I_ACTION_SELECT_MATCH_PAIR) )
			{
				// Animator repaints with iAnimationCounter at 0 to 3, so both cells of a match
				// flash through four colors before they are emptied.
				if( iAnimationCounter == 0)
				{
					GBuffer.setColor(255,255,100);
					GBuffer.fillRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
					GBuffer.fillRect(iSelectTwoX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectTwoY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectTwoZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
				}
				
				if( iAnimationCounter == 1)
				{
					GBuffer.setColor(255,255,255);
					GBuffer.fillRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
					GBuffer.fillRect(iSelectTwoX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectTwoY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectTwoZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
				}				
				
				if( iAnimationCounter == 2)
				{
					GBuffer.setColor(180,150,100);
					GBuffer.fillRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
					GBuffer.fillRect(iSelectTwoX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectTwoY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectTwoZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
				}				
					
				if( iAnimationCounter == 3)
				{
					GBuffer.setColor(80,50,50);
					GBuffer.fillRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
					GBuffer.fillRect(iSelectTwoX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
							iSelectTwoY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectTwoZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
				}				
				
			}
			else if(iActionStage == I_ACTION_SELECT_PAIR_NOT_MATCH)
			{
				// A failed pair shows both cells darkened for one repaint.
				GBuffer.setColor(80,50,50);
				GBuffer.fillRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
						iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
				GBuffer.fillRect(iSelectTwoX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
						iSelectTwoY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectTwoZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
			}
			else if(iActionStage == I_ACTION_SELECTION_ONE_INVALID)
			{
				// An invalid single pick darkens only that cell.
				GBuffer.setColor(30,50,50);
				GBuffer.fillRect(iSelectOneX * I_CELL_DIMENSION_X + I_MAP_OFFSET_X, 
						iSelectOneY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y-(iSelectOneZ*I_V_DISPLACE_PER_LAYER), I_CELL_DIMENSION_X-1, I_CELL_DIMENSION_Y-1);
			}

			
			// Draw Hand
			// Check if help panel is selected
			if(bHelpPanel == false){
				// On the board the hand is inset 2 and 3 pixels into its cell and raised like a
				// tile on layer iHandZ; on the help panel it sits on the button.
				GBuffer.drawImage(imgLibrary[35], iHandX*I_CELL_DIMENSION_X+I_MAP_OFFSET_X+2,iHandY*I_CELL_DIMENSION_Y+I_MAP_OFFSET_Y+3-(iHandZ*I_V_DISPLACE_PER_LAYER),Graphics.TOP|Graphics.LEFT);
			}
			else
			{
				GBuffer.drawImage(imgLibrary[35], 95,118,Graphics.TOP|Graphics.LEFT);
			}
			
				
			// Draw Timer
			GBuffer.setColor(255,255,255);
			// Timer frame, then the empty track, then the fill whose width and color follow the
			// timer.
			GBuffer.fillRoundRect(2, 114, 70, 13, 2,2);
			
			GBuffer.setColor(50,50,255);
			GBuffer.fillRoundRect(3, 115, 68, 11,2,2);

			GBuffer.setColor(255, iTimeColorFactor, 30);
			GBuffer.fillRoundRect(3, 115, iTimeDisplayFactor, 11,2,2);

		} else if (iState == I_STATE_MAIN_MENU) {
			GBuffer.drawImage(imgLibrary[34], 0, 0,
					Graphics.TOP | Graphics.LEFT);

			// The prompt shows in 2 of every 3 frames and is hidden when the counter is 0, 3, 6
			// and so on.
			if ( (iAnimationCounter % 3) != 0) 
			{
				GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
				GBuffer.setColor(255, 0, 0);
				GBuffer.drawString("\u8acb \u6309 \u9375", iScreenWidthHalf-1, 59,
						Graphics.TOP | Graphics.HCENTER);
			}
			iAnimationCounter++;
			
			if (iAnimationCounter>=30) iAnimationCounter=0;

		}

		else if (iState == I_STATE_LOGO) {
		    
			GBuffer.setColor(255,255,255);
			GBuffer.fillRect(0,0,iScreenWidth,iScreenHeight);
			GBuffer.drawImage(imgLibrary[37], 13,37,Graphics.TOP | Graphics.LEFT);
			
			// The first logo frame sets the speed value to 1000; after the third frame the state
			// moves to the main menu.
			if (iLogoTimeCounter == 0) {
				MILLIS_PER_TICK = 1000;		
			}

			iLogoTimeCounter++;
			
			if (iLogoTimeCounter >= 3) {
				iState = I_STATE_MAIN_MENU;
			}

		}
		else if (  iState == I_STATE_INSTRUCTION_PAGE )
		{
			drawInstructionPage(GBuffer);
			
		} 
		else if (iState == I_STATE_GAME_OVER) {
			
			GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
			GBuffer.setColor(255, 0, 0);
			GBuffer.drawString("\u904a \u6232 \u7d50 \u675f", iScreenWidthHalf-1, 47,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);

			GBuffer.drawString("\u5f97\u5206: "+sScore+"   \u7d1a\u6578 ".concat(
					String.valueOf(iLevel)), iScreenWidthHalf, 67,Graphics.TOP |
							Graphics.HCENTER);

		} else if (iState == I_STATE_LEVEL_CLEAR) {

			GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
			GBuffer.setColor(0, 0, 255);
			GBuffer.drawString("\u60a8 \u904e \u95dc \u4e86!", iScreenWidthHalf-1, 47,
					Graphics.TOP | Graphics.HCENTER);
		} 

		else if (iState == I_STATE_OPTION_PAGE) {
			// DrawOptionPage receives g but draws into GBuffer, and the copy below puts the result
			// on screen.
			DrawOptionPage(g);
		}	

		else if (iState == I_STATE_PAUSE) {
			GBuffer.setColor(255, 200, 190);
			GBuffer.fillRect(0, 0, iScreenWidth, iScreenHeight);
			GBuffer.setFont(F_PROPORTIONAL_BOLDITALIC_LARGE);
			GBuffer.setColor(0, 255, 0);
			GBuffer.drawString("\u904a \u6232 \u66ab \u505c", iScreenWidthHalf-1, 47,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
			GBuffer.setColor(0, 0, 255);
			GBuffer.drawString("\u5f97\u5206: "+sScore+"   \u7d1a\u6578 ".concat(
					String.valueOf(iLevel)), iScreenWidthHalf, 67,Graphics.TOP |
							Graphics.HCENTER);

		} else if (iState == I_STATE_HIGHEST_SCORE) {
			GBuffer.setColor(255, 200, 190);
			GBuffer.fillRect(0, 0, iScreenWidth, iScreenHeight);
			GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
			GBuffer.setColor(22, 96, 10);
			GBuffer.drawString("\u6700 \u9ad8 \u5f97 \u5206", iScreenWidthHalf, iHighestScoreTitleY,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);
			GBuffer.setColor(0, 0, 255);
			for (int i = 0; i < 5; i++) {
				if (iInRecord == i) {
					GBuffer.setColor(0, 255, 0);
					GBuffer.drawString(sAryHighestScoreName[i], iAryHighestScoreX[i],
							iAryHighestScoreY[i], Graphics.TOP
							| Graphics.RIGHT);

					GBuffer.drawString(sAryHighestScore[i], iAryHighestScoreX[i]
					                                                          + 30, iAryHighestScoreY[i],
					                                                          Graphics.TOP | Graphics.LEFT);

					GBuffer.setColor(0, 0, 255);
				} else {
					GBuffer.drawString(sAryHighestScoreName[i], iAryHighestScoreX[i],
							iAryHighestScoreY[i], Graphics.TOP
							| Graphics.RIGHT);
					GBuffer.drawString(sAryHighestScore[i], iAryHighestScoreX[i]
					                                                          + 30, iAryHighestScoreY[i],
					                                                          Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		
		// Copies the finished frame to the screen in one call.
		g.drawImage(BImage, 0, 0, Graphics.TOP | Graphics.LEFT);		
			
	}

	//Draw Option Page
	public void DrawOptionPage(Graphics g)
	{
		// Clears the screen, draws the title frame and six tile images down both sides, then draws
		// five option entries in blue and the one matching iSelectFlag last in green. The final
		// else branch covers 5, the exit entry.
		GBuffer.setColor(255, 200, 190);
		GBuffer.fillRect(0, 0, iScreenWidth, iScreenHeight);
		GBuffer.setColor(251, 183, 87);
		GBuffer.fillRect(iOptionRectX, iOptionRectY, iOptionRectWidth, iOptionRectHeight);

		GBuffer.setColor(254, 146, 50);
		GBuffer.drawRect(iOptionRectX, iOptionRectY, iOptionRectWidth, iOptionRectHeight);
		GBuffer.setFont(F_PROPORTIONAL_BOLD_LARGE);
		GBuffer.setColor(22, 96, 10);
		GBuffer.drawString("\u904a\u6232\u9078\u9805", iScreenWidthHalf, iOptionY+3,
				Graphics.TOP | Graphics.HCENTER);

		GBuffer.setFont(F_MONOSPACE_BOLD_SMALL);

		// Tile images 0, 31 and 20 go at the left edge, and 10, 32 and 30 are right-aligned at x
		// 123.
		GBuffer.drawImage(imgLibrary[0], 5, 30, Graphics.TOP | Graphics.LEFT);
		GBuffer.drawImage(imgLibrary[31], 5, 60, Graphics.TOP | Graphics.LEFT);
		GBuffer.drawImage(imgLibrary[20], 5, 90, Graphics.TOP | Graphics.LEFT);
		GBuffer.drawImage(imgLibrary[10],123, 30, Graphics.TOP | Graphics.RIGHT);
		GBuffer.drawImage(imgLibrary[32],123, 60, Graphics.TOP | Graphics.RIGHT);
		GBuffer.drawImage(imgLibrary[30],123, 90, Graphics.TOP | Graphics.RIGHT);

		//Level/Effect Text
		GBuffer.setColor(100, 150, 255);
		GBuffer.drawString("\u96e3\u5ea6", iLevelX-1, iLevelY+1, Graphics.TOP
				| Graphics.LEFT);
		GBuffer.drawString("\u6548\u679c", iEffectX-1, iEffectY+1, Graphics.TOP
				| Graphics.LEFT);
		// The selected entry is drawn last, in green
		if (iSelectFlag == 0)
		{	
			// The effect field shows one of two words depending on bEffect.
			if(bEffect==true)
				GBuffer.drawString("\u958b",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			else
				GBuffer.drawString("\u95dc",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			GBuffer.drawString("\u6700\u9ad8\u5206\u6578",iScreenWidthHalf-1, iHighestScoreY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u958b\u59cb!",iScreenWidthHalf-1, iStartY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u904a\u6232\u6307\u793a",iScreenWidthHalf-1, iInstructionY+1,
					Graphics.TOP | Graphics.HCENTER);	
			GBuffer.drawString("\u96e2\u958b",iScreenWidthHalf-1, iExitY+1,
					Graphics.TOP | Graphics.HCENTER);	

			GBuffer.setColor(0, 255, 0);
			GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX-1,
					iLevelFieldY+1, Graphics.TOP | Graphics.LEFT);

		} else if (iSelectFlag == 1) {

			GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX-1,
					iLevelFieldY+1, Graphics.TOP | Graphics.LEFT);

			GBuffer.drawString("\u6700\u9ad8\u5206\u6578",iScreenWidthHalf-1, iHighestScoreY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u904a\u6232\u6307\u793a",iScreenWidthHalf-1, iInstructionY+1,
					Graphics.TOP | Graphics.HCENTER);	

			GBuffer.drawString("\u958b\u59cb!",iScreenWidthHalf-1, iStartY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u96e2\u958b",iScreenWidthHalf-1, iExitY+1,
					Graphics.TOP | Graphics.HCENTER);
			
			GBuffer.setColor(0, 255, 0);
			if(bEffect==true)
				GBuffer.drawString("\u958b",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			else
				GBuffer.drawString("\u95dc",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			

		} else if (iSelectFlag == 2) {

			GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX-1,
					iLevelFieldY+1, Graphics.TOP | Graphics.LEFT);
			if(bEffect==true)
				GBuffer.drawString("\u958b",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			else
				GBuffer.drawString("\u95dc",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);


			GBuffer.drawString("\u96e2\u958b",iScreenWidthHalf-1, iExitY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u958b\u59cb!",iScreenWidthHalf-1, iStartY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u904a\u6232\u6307\u793a",iScreenWidthHalf-1, iInstructionY+1,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setColor(0, 255, 0);
			GBuffer.drawString("\u6700\u9ad8\u5206\u6578",iScreenWidthHalf-1, iHighestScoreY+1,
					Graphics.TOP | Graphics.HCENTER);

		} else if (iSelectFlag == 3) {

			GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX-1,
					iLevelFieldY+1, Graphics.TOP | Graphics.LEFT);
			if(bEffect==true)
				GBuffer.drawString("\u958b",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			else
				GBuffer.drawString("\u95dc",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);


			GBuffer.drawString("\u96e2\u958b",iScreenWidthHalf-1, iExitY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u6700\u9ad8\u5206\u6578",iScreenWidthHalf-1, iHighestScoreY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u958b\u59cb!",iScreenWidthHalf-1, iStartY+1,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setColor(0, 255, 0);
			GBuffer.drawString("\u904a\u6232\u6307\u793a",iScreenWidthHalf-1, iInstructionY+1,
					Graphics.TOP | Graphics.HCENTER);


		} else if (iSelectFlag == 4) {

			GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX-1,
					iLevelFieldY+1, Graphics.TOP | Graphics.LEFT);
			if(bEffect==true)
				GBuffer.drawString("\u958b",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			else
				GBuffer.drawString("\u95dc",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);


			GBuffer.drawString("\u96e2\u958b",iScreenWidthHalf-1, iExitY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u6700\u9ad8\u5206\u6578",iScreenWidthHalf-1, iHighestScoreY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u904a\u6232\u6307\u793a",iScreenWidthHalf-1, iInstructionY+1,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setColor(0, 255, 0);
			GBuffer.drawString("\u958b\u59cb!",iScreenWidthHalf-1, iStartY+1,
					Graphics.TOP | Graphics.HCENTER);



		} else {

			GBuffer.drawString(String.valueOf(iLevel), iLevelFieldX-1,
					iLevelFieldY+1, Graphics.TOP | Graphics.LEFT);
			if(bEffect==true)
				GBuffer.drawString("\u958b",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);
			else
				GBuffer.drawString("\u95dc",iEffectFieldX-1, iEffectFieldY+1, Graphics.TOP
						| Graphics.LEFT);


			GBuffer.drawString("\u6700\u9ad8\u5206\u6578",iScreenWidthHalf-1, iHighestScoreY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u958b\u59cb!",iScreenWidthHalf-1, iStartY+1,
					Graphics.TOP | Graphics.HCENTER);
			GBuffer.drawString("\u904a\u6232\u6307\u793a",iScreenWidthHalf-1, iInstructionY+1,
					Graphics.TOP | Graphics.HCENTER);

			GBuffer.setColor(0, 255, 0);
			GBuffer.drawString("\u96e2\u958b",iScreenWidthHalf-1, iExitY+1,
					Graphics.TOP | Graphics.HCENTER);

		}
	}

	/**
	 * Gives feedback for the current state or action stage: the level clear bonus, a four-frame
	 * flash with rising tones for a match, or one repaint and one tone for a failed pick.
	 * serviceRepaints pushes each frame out before the pause. Any exception, including an
	 * interrupt during wait, is swallowed.
	 */
	public synchronized void Animator()
	{
		try{
			
			
			// Level-clear bonus: 500 points, with the score capped at 9999, and 30 timer units,
			// capped at 100. For example, 85 + 30 is cut to 100.
			if( iState == I_STATE_LEVEL_CLEAR)
			{
				// Resets the shared frame counter as the level clear screen comes up.
				iAnimationCounter=0;
				//Level clear bonus.
				iScore+=500;
				if( iScore >= 10000 ) iScore = 9999;
				sScore=String.valueOf(iScore);
				//Recover time counter
				iTimeCounter+=30;
				
				if (iTimeCounter>=100)
					iTimeCounter=100;
				iTimeColorFactor = 255 * iTimeCounter / 100;
				// Example: 85 units plus 30 is capped at 100, giving a bar of 70 pixels and a
				// green part of 255.
				iTimeDisplayFactor = 70 * iTimeCounter / 100;
				repaint(0, 0, iScreenWidth, iScreenHeight);
				serviceRepaints();
				// Input is re-enabled here, and SelectMatchCell clears the block again after this
				// returns.
				bBlockInput=false;		
				
			}else
			
				if( iActionStage == I_ACTION_SELECT_MATCH_PAIR)
				{
					
					iAnimationCounter=0;
					// Four frames with counters 0 to 3, each repainted, toned when bEffect is on,
					// then paused 70 ms; drawCanvas reads the same counter for the flash color,
					// and the counter ends at 4.
					while(iAnimationCounter<=3)
					{
						this.repaint(0,0,iScreenWidth,iScreenHeight);
						this.serviceRepaints();
						
						if (bEffect)
						{
							S.init(iAryCombo1[iAnimationCounter],70L);
							S.play(1);
						}
						// wait needs this object's monitor, which the synchronized method holds,
						// and it releases that monitor while pausing.
						this.wait(70);
						iAnimationCounter++;
					}
				}
			else
				if( iActionStage == I_ACTION_SELECT_PAIR_NOT_MATCH)
				{
					this.repaint(0,0,iScreenWidth,iScreenHeight);
					this.serviceRepaints();
					if (bEffect)
					{
						S.init(A3,70L);
						S.play(1);
						// The pause happens only with effects on, so in silent mode a failed pair
						// shows as a single quick repaint.
						this.wait(70);
					}
					// A failed pair is reset here, while an invalid single pick is reset by
					// SelectCurrentCell.
					iActionStage=I_ACTION_NO_SELECTION;
				}
			else
				if( iActionStage == I_ACTION_SELECTION_ONE_INVALID)
				{
					this.repaint(0,0,iScreenWidth,iScreenHeight);
					this.serviceRepaints();
					if (bEffect)
					{
						S.init(A3,70L);
						S.play(1);
						this.wait(70);
					}
				}
		}catch(Exception e)
		{
			
		}
	}

	/**
	 * Takes the hand position as the second pick, runs CheckBlock on both cells and decides
	 * whether they match. A match removes both tiles and adds points and time, and the 68th match
	 * clears the level; either way the stage ends as no selection.
	 */
	public synchronized void SelectMatchCell()
	{		
		iSelectTwoX=iHandX;
		iSelectTwoY=iHandY;
		iSelectTwoZ=iHandZ;

		iSelectOneOpenType=CheckBlock(iSelectOneX,iSelectOneY,iSelectOneZ);
		iSelectTwoOpenType=CheckBlock(iSelectTwoX,iSelectTwoY,iSelectTwoZ);
		iSelectOneType=Cell2dAryWorld[iSelectOneX][iSelectOneY].iAryActorImgID[iSelectOneZ];
		iSelectTwoType=Cell2dAryWorld[iSelectTwoX][iSelectTwoY].iAryActorImgID[iSelectTwoZ];
			
		// An empty second cell can never match.
		if( iSelectTwoType == -1)
				iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
			else
			{
				// Same type is required. After that: a blocked second cell fails; a first cell
				// open both ways (0) matches; a second cell open both ways matches unless the
				// first is blocked; otherwise both must be open in the same direction. Example:
				// first 1 and second 2 fail, first 1 and second 1 match.
				if( iSelectOneType == iSelectTwoType)
				{
					// Selecting the same cell twice is not a pair
					if( (iSelectTwoX == iSelectOneX) && (iSelectTwoY == iSelectOneY) )
						iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
					else
					{
						// Check the open directions of both cells
						if( iSelectTwoOpenType == -1) //No Way
							iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
						else
							if( iSelectOneOpenType == 0)
								if( iSelectTwoOpenType == -1) //No Way
									iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
								else
									iActionStage = I_ACTION_SELECT_MATCH_PAIR;

							else 
								if( (iSelectOneOpenType != -1) && (iSelectTwoOpenType == 0) )
									iActionStage = I_ACTION_SELECT_MATCH_PAIR;
								else									
									if( iSelectOneOpenType == iSelectTwoOpenType)
										iActionStage = I_ACTION_SELECT_MATCH_PAIR;
									else
										iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
					}
				}
				else
					iActionStage = I_ACTION_SELECT_PAIR_NOT_MATCH;
			}

		if(iActionStage == I_ACTION_SELECT_MATCH_PAIR)
		{
					//Pair Matching Process
					if( iSelectOneType == iSelectTwoType)
					{
						//Time bonus.
						iTimeCounter+=10;
						// Each match adds 10 units, capped at 100.
						if (iTimeCounter>=100)
							iTimeCounter=100;
					
						// The flash runs while both tiles are still on the board; they are emptied
						// only after it.
						Animator();
						Cell2dAryWorld[iSelectOneX][iSelectOneY].iAryActorImgID[iSelectOneZ]=-1;
						Cell2dAryWorld[iSelectTwoX][iSelectTwoY].iAryActorImgID[iSelectTwoZ]=-1;
						iMatchPairCounter++;
						iScore += 10;				
						if( iScore >= 10000 ) iScore = 9999;
						sScore=String.valueOf(iScore);
						// 136 tiles / 2 = 68 pairs clear the deal.
						if( iMatchPairCounter >= (I_NUM_TYPE*I_NUM_PER_TYPE)/2 )
						{
							// Keys are blocked while the level clear animation runs, so a key on
							// that screen can't start the next level early.
							bBlockInput=true;
							iState=I_STATE_LEVEL_CLEAR;
							Animator();
							bBlockInput=false;
						}
					}
		}
		else
			Animator();
		// Both paths end here, so a failed pair needs a fresh first pick.
		iActionStage=I_ACTION_NO_SELECTION;
	}

	/**
	 * Checks whether both horizontal neighbours on the same layer hold tiles, and the same for
	 * both vertical neighbours; layers above the cell are not looked at. A cell on a grid edge
	 * counts as open in that direction. Example: at (5,3) on layer 1 with tiles at (4,3) and (6,3)
	 * but none at (5,2), it returns 2.
	 */
	public synchronized int CheckBlock( int iX, int iY, int iZ)
	{	

		//-1 = blocked both ways
		// 0 = open left/right and top/bottom
		// 1 = open left/right only
		// 2 = open top/bottom only

		boolean bLR = true;
		boolean bTB = true;

		// Columns 0 and 11 lack a neighbour on one side, so they skip the lookup, which also keeps
		// the index inside the array.
		if( (iX != 0) && (iX != (I_MAP_DIMENSION_X -1) ))
		{
			if( ( Cell2dAryWorld[iX-1][iY].iAryActorImgID[iZ] == -1) || ( Cell2dAryWorld[iX+1][iY].iAryActorImgID[iZ] == -1) )
			{ bLR = false; }
		}
		else { bLR = false; }

		// Rows 0 and 7 are handled the same way as the edge columns.
		if( (iY != 0) && (iY != (I_MAP_DIMENSION_Y -1) ))
		{
			if( ( Cell2dAryWorld[iX][iY-1].iAryActorImgID[iZ] == -1) || ( Cell2dAryWorld[iX][iY+1].iAryActorImgID[iZ] == -1) )
			{ bTB = false; }
		}
		else{ bTB = false; }


		if( bTB == false && bLR == false)
			return 0;
		else
			if( bTB == false)
				return 2;
			else
				if( bLR == false)
					return 1;
				else
					return -1;

	}
	
	/**
	 * Makes the first pick at the hand. It needs a tile on a layer above 0 that CheckBlock does
	 * not report as blocked both ways. With help armed, the tile moves to a corner cell on layer 1
	 * and its old place is emptied; otherwise the cell becomes the selection. Invalid picks flash
	 * through Animator and go back to no selection.
	 */
	public synchronized void SelectCurrentCell()
	{
		iSelectOneX=iHandX;
		iSelectOneY=iHandY;
		iSelectOneZ=iHandZ;

		//Zero Invalid
		if( iHandZ > 0 )
		{
			//Opencellblock Check.
			if( CheckBlock( iSelectOneX,iSelectOneY,iSelectOneZ) != -1)
			{
				iSelectOneType=Cell2dAryWorld[iSelectOneX][iSelectOneY].iAryActorImgID[iSelectOneZ];
				// Corner order by uses left: 4 goes to (10,0), 3 to (1,0), 2 to (1,7) and 1 to
				// (10,7); these cells are empty on layer 1 after a deal.
				if( bHelp ) {
					//Put Tiles to Temp Area.
					if(iHelpCounter == 4)
						UpdateCell(10, 0, 1, iSelectOneType);					
					else
						if(iHelpCounter == 3)
							UpdateCell(1, 0, 1, iSelectOneType);
						else
							if(iHelpCounter == 2)
								UpdateCell(1, 7, 1, iSelectOneType);
							else
								if(iHelpCounter == 1)
									UpdateCell(10, 7, 1, iSelectOneType);
					iHelpCounter--;
					
					// The source is emptied only after the tile has been copied to its corner.
					UpdateCell(iSelectOneX, iSelectOneY, iSelectOneZ, -1);
					bHelp = false;
				}else{
					iActionStage=I_ACTION_SELECTED_ONE;
				}
			}
			else
				iActionStage=I_ACTION_SELECTION_ONE_INVALID;
		}
		else
			iActionStage=I_ACTION_SELECTION_ONE_INVALID;

		if (iActionStage==I_ACTION_SELECTION_ONE_INVALID )
		{
			this.Animator();
			iActionStage=I_ACTION_NO_SELECTION;
		}
		
	}

	/**
	 * Scans the hand's cell from layer 4 down and sets iHandZ to the topmost layer holding a tile,
	 * or 0 if it holds none. Example: tiles on layers 1 and 2 stop the scan at i = 2, so iHandZ is
	 * 2.
	 */
	public synchronized void SetHandZ( )
	{
		
		boolean bEndLoop=false;
		int i=0;
		int iResult;
		
		// Find the topmost occupied layer under the hand
		while(!bEndLoop)
		{		
			iResult=Cell2dAryWorld[iHandX][iHandY].iAryActorImgID[4-i];
			if(iResult != -1 )
			{
				iHandZ=4-i;
				bEndLoop=true;
			}
			else
			if( (++i) >= I_CELL_LAYER )
			{
				bEndLoop=true;
			}
				
		}
			
		// Reached with i equal to I_CELL_LAYER only when all five layers were empty.
		if( i==I_CELL_LAYER )
			iHandZ=0;
	}

/**
 * While GameZone.bPauseFlag is false, key 1 pauses through GameZone and other keys are handled by
 * iState: game actions from getGameAction first, then raw key codes in the default branches. When
 * the flag is set, any key calls GameZone.launchPage and forces a repaint.
 */
public synchronized void HandleKeyPressed(int iKeyCode) {
	
			if(GameZone.bPauseFlag == false)
			{
				
				if( iKeyCode==Canvas.KEY_NUM1 )//phone pause
					GameZone.pauseMidlet();
				else
				if (iState == I_STATE_GAME) {

					// Digit 3 pauses, also where the phone gives it the game action GAME_B.
					switch (iKeyCode == Canvas.KEY_NUM3 ? 0 : getGameAction(iKeyCode)) {

					// From the help panel, UP returns to the bottom row of the board.
					case UP:
						if(!bHelpPanel){
							iHandY--;
						}	
						else{
							iHandY=I_MAP_DIMENSION_Y-1;
							bHelpPanel=false;
						}
						break;
					

					case LEFT:
						iHandX--;
						break;

					case RIGHT:
						iHandX++;
						break;

					case DOWN:
						if(!bHelpPanel)
							iHandY++;
						else
						{
							iHandY=0;
							bHelpPanel=false;
						}
						break;

					case FIRE:
							// On the help panel, FIRE drops any half-made pair and toggles help
							// while uses remain; on the board it starts or completes a pair.
							if( bHelpPanel )
							{
								iActionStage=I_ACTION_NO_SELECTION;
								if(iHelpCounter >= 1)
								{
									if (bHelp)
										bHelp = false;
									else
										bHelp = true;
								}
								
							} else {									
								// No selection starts one and one selected finishes it. Other stage
								// values are ignored until they go back to no selection.
								if (iActionStage == I_ACTION_NO_SELECTION)
									SelectCurrentCell();
								else if (iActionStage == I_ACTION_SELECTED_ONE)
									SelectMatchCell();
							}
						break;

					case GAME_A:
						iState = I_STATE_OPTION_PAGE;
						break;

					case GAME_B:
						iState = I_STATE_OPTION_PAGE;
						break;

					case GAME_D:
						iState = I_STATE_OPTION_PAGE;
						break;

					case GAME_C:
						iState = I_STATE_OPTION_PAGE;
						break;
					default:
						switch (iKeyCode) {
						case -7: // right soft key
							iState = I_STATE_OPTION_PAGE;
							break;

						case -6: // left soft key
							iState = I_STATE_PAUSE; // Pause Game
							break;

						case -5: // select key
							iState = I_STATE_PAUSE; // Pause Game
							break;

						case Canvas.KEY_NUM0:
							iState = I_STATE_OPTION_PAGE;
							break;

						case Canvas.KEY_NUM2:
							if(!bHelpPanel)
								iHandY--;
							else
							{
								iHandY=I_MAP_DIMENSION_Y-1;
								bHelpPanel=false;
							}
							break;

						case Canvas.KEY_NUM4:
							iHandX--;
							break;

						case Canvas.KEY_NUM5:	
							if( bHelpPanel )
							{
								iActionStage=I_ACTION_NO_SELECTION;
								if(iHelpCounter >= 1){
									if (bHelp)
										bHelp = false;
									else
										bHelp = true;
								}
							} else {
								if (iActionStage == I_ACTION_NO_SELECTION) {
									SelectCurrentCell();
								} else if (iActionStage == I_ACTION_SELECTED_ONE) {
									SelectMatchCell();
								}
							}
							break;

						case Canvas.KEY_NUM6:	
							iHandX++;
							break;

						case Canvas.KEY_NUM8:	
							if(!bHelpPanel)
								iHandY++;
							else
							{
								iHandY=0;
								bHelpPanel=false;
							}
							break;

						case Canvas.KEY_NUM3:	
							iState = I_STATE_PAUSE; // Pause Game
							break;

						case Canvas.KEY_NUM9:	
							iState = I_STATE_OPTION_PAGE;
							break;
						}

					}
			
					// X wraps around, so moving right from column 11 lands on column 0 and left
					// from 0 lands on 11.
					if( iHandX >= I_MAP_DIMENSION_X)
						iHandX=0;

					if( iHandX < 0 )
						iHandX=I_MAP_DIMENSION_X-1;

					// Moving off the top or bottom edge selects the help panel
					if( iHandY >= I_MAP_DIMENSION_Y)
					{
						bHelpPanel=true;
						iHandY=I_MAP_DIMENSION_Y-1;
					}


					// Example: at row 0, UP makes the row -1, which selects the help panel at row
					// 0; a second UP jumps to row 7.
					if( iHandY < 0 )
					{
						bHelpPanel=true;
						iHandY=0;
					}
					
				// Recomputed after each game key, so the hand follows the top tile of its new
				// cell.
				SetHandZ();
				
				} 
				else if (  iState == I_STATE_LOGO ) 
				{
					// Any key skips the logo.
					iState=I_STATE_MAIN_MENU;		
				} 
				else if (  iState == I_STATE_MAIN_MENU ) 
				{
					
						// FIRE or 5 opens the options and 0 quits.
						switch (getGameAction(iKeyCode)) {
	
						case FIRE:
							iState = I_STATE_OPTION_PAGE;
							break;
	
						default:
							switch (iKeyCode) {
							case Canvas.KEY_NUM5:	
								iState = I_STATE_OPTION_PAGE;
								break;
							case Canvas.KEY_NUM0:	
								GameZone.quitApp();
								break;
					
							}
						
					}
				} 
				else if (  iState == I_STATE_INSTRUCTION_PAGE ) 
				{
				
					int iActionCode=getGameAction(iKeyCode);
					
					// UP or 2 and DOWN or 8 scroll within 0 to 19 lines; any other key resets the
					// scroll and returns to the options.
					if(( iActionCode==UP) || 
						(iKeyCode == Canvas.KEY_NUM2)){
						
						iInstructionOffset--;
						if(iInstructionOffset < 0 )
							iInstructionOffset=0;
					}
					else
						if(( iActionCode==DOWN) || 
							(iKeyCode == Canvas.KEY_NUM8)){
						
						iInstructionOffset++;
						if(iInstructionOffset > I_MAX_INSTRUCTION_OFFSET )
							iInstructionOffset=I_MAX_INSTRUCTION_OFFSET;
					}
					else
					{
						iInstructionOffset=0;
						iState=I_STATE_OPTION_PAGE;	
					}
						
					
				} 	
							
				else if (  iState == I_STATE_GAME_OVER ) 
				{
					// A score that entered the table shows the high score screen first.
					if (iInRecord >= 0)
					{
						iState=I_STATE_HIGHEST_SCORE;
					}
					else
					{
						iState=I_STATE_OPTION_PAGE;
					}
				} 
				else if (  iState == I_STATE_PAUSE ) 
				{
					iState=I_STATE_GAME;
				} 
				else if (  iState == I_STATE_HIGHEST_SCORE ) 
				{
						iState = I_STATE_OPTION_PAGE;
				}
			
			
				else if (  iState == I_STATE_LEVEL_CLEAR ) 
				{
					// Ignored while input is blocked; otherwise it advances the level up to 9 and
					// deals with InitGame, so score, timer and help uses carry over.
					if( !bBlockInput )
					{
						iLevel++;
						if (iLevel>9 ) iLevel=9;
						InitGame();
						iState=I_STATE_GAME;
					}
				}
				else if(iState == I_STATE_OPTION_PAGE) {

					switch (getGameAction(iKeyCode)) {
					case FIRE:
						
						// FIRE acts on the entry under the cursor; on the level or effect entry it
						// moves the cursor to start.
						if ( iSelectFlag == 5 ) //Exit
						{
							GameZone.quitApp();
						}
						else
							if ( iSelectFlag == 4 )	//Start
							{
								InitNewGame();
								iState=I_STATE_GAME;
							}
							else
								if(iSelectFlag == 3)
								{
									iState=I_STATE_INSTRUCTION_PAGE;
								}
								else
									if(iSelectFlag == 2)
									{
										iState=I_STATE_HIGHEST_SCORE;
									
									}
									else
										iSelectFlag = 4;
					
						
						break;

					case UP:
						iSelectFlag--;
						break;

					case DOWN:
						iSelectFlag++;
						break;

					// LEFT and RIGHT change the level on entry 0 and toggle effects on entry 1,
					// and do nothing elsewhere.
					case LEFT:
						if(iSelectFlag == 0)
							iLevel--;
						else
							if( iSelectFlag == 1)
								if( bEffect == true)
									bEffect = false;
								else
									bEffect =true;
						break;

					case RIGHT:
						if(iSelectFlag == 0)
							iLevel++;
						else
							if( iSelectFlag == 1)
								if( bEffect == true)
									bEffect = false;
								else
									bEffect =true;
						break;
					default:
						switch (iKeyCode) {
						case Canvas.KEY_NUM5:	
							if ( iSelectFlag == 5 ) //Exit
							{
								GameZone.quitApp();
							}
							else
								if ( iSelectFlag == 4 )	//Start
								{
									InitNewGame();
									iState=I_STATE_GAME;
								}
								else
									if(iSelectFlag == 3)
									{
										
										iState=I_STATE_INSTRUCTION_PAGE;
									}
									else
										if(iSelectFlag == 2)
										{
											iState=I_STATE_HIGHEST_SCORE;
										
										}
										else
											iSelectFlag = 4;
						
	
							break;
	
						case Canvas.KEY_NUM2:
							iSelectFlag--;
							break;
	
						case Canvas.KEY_NUM4:
							if(iSelectFlag == 0)
								iLevel--;
							else
								if( iSelectFlag == 1)
									if( bEffect == true)
										bEffect = false;
									else
										bEffect =true;
							break;
	
						case Canvas.KEY_NUM6:
							if(iSelectFlag == 0)
								iLevel++;
							else
								if( iSelectFlag == 1)
									if( bEffect == true)
										bEffect = false;
									else
										bEffect =true;
							break;
	
						case Canvas.KEY_NUM8:
							iSelectFlag++;
							break;	
					
						case Canvas.KEY_NUM0:	
							GameZone.quitApp();
							break;
						}

					}

					// Runs after any options key: the level wraps within 1 to 9 and the cursor
					// within 0 to 5, so RIGHT at level 9 gives 10 and then 1.
					if( iLevel<1 ) iLevel=9;
					if( iLevel>9 ) iLevel=1;
					if( iSelectFlag<0) iSelectFlag = 5;
						if( iSelectFlag>5) iSelectFlag = 0;

				}
			}
			
			else    
			{         
	            // Reached only while the pause flag is set.
	            GameZone.launchPage();        
	            this.repaint(0, 0, iScreenWidth, iScreenHeight);
	            this.serviceRepaints();
	        }
}

	 /**
	  * Handles the key and forces a synchronous repaint, so the result shows before the next
	  * event.
	  */
	 public void keyPressed(int iKeyCode) {
	this.HandleKeyPressed(iKeyCode);
    
	this.repaint(0, 0, iScreenWidth, iScreenHeight);
	this.serviceRepaints();
	}

	 /**
	  * Same path as a press, so a held key keeps moving the hand or cursor on each repeat event
	  * the platform sends.
	  */
	 public void keyRepeated(int iKeyCode) {
	this.HandleKeyPressed(iKeyCode);
	
    this.repaint(0, 0, iScreenWidth, iScreenHeight);
    this.serviceRepaints();
		}

}
