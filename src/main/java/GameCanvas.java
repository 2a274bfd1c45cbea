/*
 * Runs a full-screen game on its own thread. Each loop pass handles input, steps the current state
 * and repaints, and each pass lasts at least 100 ms. Key events set per-slot flags that
 * refreshKeyStates turns into per-action states, and handleInput reads those states. State changes
 * go through setState, which clears stateReady, switches state and runs enterState. Loading runs
 * on a LoadTask thread, and its progress field moves the state from 1 to 0 to 2. In play, three
 * lanes of symbols spin and stop, and the middle row is scored against a payout table. Crossing
 * score thresholds earns pieces, which the player places into a 3x3 grid over a picture for each
 * level. Layout values are static fields worked out from image frame sizes and font heights, and
 * progress is saved and loaded as a fixed sequence of ints through HG.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable
{
	/**
	 * The run loop keeps going while this is true; clearing it ends run after the current pass.
	 */
	boolean running = true;
	/**
	 * While true, paint draws the pause screen last, run skips updateState and handleInput takes
	 * its paused branch.
	 */
	boolean pauseShown = false;
	/**
	 * Records that an overlay was open when pauseGame hid it, so finishPause can show it again.
	 */
	boolean overlayHidden = false;
	long lastFrameTime;
	Thread gameThread = null;
	/**
	 * Set in the constructor after full-screen mode is on, so it holds the full-screen size that
	 * initScreen copies into the layout fields.
	 */
	static int screenWidth = 0;
	static int screenHeight = 0;
	/**
	 * Index 0 is used for text and lines, index 1 for full-screen background fills, and index 2
	 * for the top and bottom bars.
	 */
	int[] colors;
	Font[] fonts;
	LoadTask loader;
	/**
	 * Starts at -1, so the inactivity check in run cannot fire before the first pass has stored a
	 * time.
	 */
	long lastInputTime = -1L;
	/**
	 * Stays -1 until the first setState.
	 */
	int state = -1;
	/**
	 * False while a state change is in progress; updateState and paint's per-state drawing do
	 * nothing until enterState sets it again.
	 */
	boolean stateReady = false;

	/* Each row: action id, repeat mode (15 = also active while held), then the key slots that trigger it. */
	static final byte[][] keyMap =
	{
		{5, 0, 4, 10}, {10, 0, 17}, {15, 0, 1, 9}, {20, 0, 2, 11}, {25, 0, 6}, {30, 0, 7}, {35, 0, 8}, {40, 0, 5}, {50, 0, 17},
		{55, 0, 0, 7}, {60, 0, 3, 13}, {65, 0, 4, 10, 18}, {85, 0, 17}
	};
	/**
	 * Several actions share key slots: slot 17 drives actions 10, 50 and 85, and slot 4 drives
	 * both 5 and 65. One press can therefore satisfy more than one isKeyActive check in the same
	 * pass.
	 */
	int keyCount = keyMap.length;
	/**
	 * Per keyMap row: 0 idle, 5 freshly pressed, 10 held only.
	 */
	byte[] keyStates = new byte[keyCount];
	/**
	 * One byte per key slot (0 to 18): 20 marks a fresh press, 30 a key still held after one pass,
	 * and 10 a key that has been let go.
	 */
	byte[] keyDownFlags = new byte[19];
	/**
	 * A 10 here is a release that has not been applied yet; refreshKeyStates moves it into
	 * keyDownFlags and clears it.
	 */
	byte[] keyUpFlags = new byte[19];
	/**
	 * Six shorts per text slot, giving 10 slots: x, y, width, height, mode bits, and a visible
	 * flag (1 or 0).
	 */
	short[] spriteRects = new short[60];
	/**
	 * Three shorts per text slot: per-paint x step, per-paint y step, and the current scroll
	 * amount.
	 */
	short[] spriteExtras = new short[30];
	/**
	 * Per slot, the result of the vertical clamp in drawTextLines: 0 inside the range, 1 held at
	 * the bottom limit, 2 held at the top limit.
	 */
	short[] textScroll = new short[10];
	/**
	 * Reused one-element array for text that is not wrapped, so drawing one line does not allocate
	 * an array.
	 */
	String[] lineBuffer = new String[1];
	/**
	 * Layout fields stay -1 until loadStage runs initScreen, initLayoutA and initLayoutB, in that
	 * order. B reads the bar heights A sets, and both read the canvas size from initScreen.
	 */
	static int canvasWidth = -1;
	static int canvasHeight = -1;
	static int centerX = -1;
	static int centerY = -1;
	static int rowGap = -1;
	static int bottomBarHeight = -1;
	static int bottomBarY = -1;
	static int menuGap = -1;
	static int hudY = -1;
	static int rightColumnX = -1;
	static int topBarHeight = -1;
	static int playTop = -1;
	static int playHeight = -1;
	static int smallIconW = -1;
	static int smallIconH = -1;
	static int mediumIconW = -1;
	static int mediumIconH = -1;
	static int menuIconW = -1;
	static int menuIconH = -1;
	static int cellGapX = -1;
	static int cellGapY = -1;
	static int nextIconW = -1;
	static int nextIconH = -1;
	static int gridW = -1;
	static int gridH = -1;
	static int boardIconW = -1;
	static int boardIconH = -1;
	/**
	 * Height of the top band that image and text clips are pushed below while HG.overlayShown is
	 * true.
	 */
	static int clipBottom = -1;
	static int halfSmallW = -1;
	static int halfSmallH = -1;
	static int halfMediumW = -1;
	static int halfMediumH = -1;
	static int halfMenuW = -1;
	static int halfMenuH = -1;
	static int halfCellX = -1;
	static int halfCellY = -1;
	static int halfGridW = -1;
	static int halfGridH = -1;
	static int halfBoardW = -1;
	static int leftLaneX = -1;
	static int midLaneX = -1;
	static int rightLaneX = -1;
	static int laneStartY = -1;
	static int laneEndY = -1;
	static int laneEndY2 = -1;
	static int gridOriginX = -1;
	static int gridOriginY = -1;
	/**
	 * Per lane, the cycle of image ids the lane scrolls through; filled from HG in loadStage.
	 */
	int[][] blockPatterns = null;
	/**
	 * Each row holds three required middle-row image ids, where 9 matches any symbol, and at index
	 * 3 the score it adds.
	 */
	int[][] payoutTable = null;
	/**
	 * thresholds[n] is the score needed to earn piece n; pieceIndex is the next one to reach.
	 */
	int[] thresholds;
	static int payoutCount = -1;
	static int patternLength = -1;
	/**
	 * Per lane: 0 stopped or about to spin, 1 idle and ready, 2 at full speed and stoppable.
	 * advanceRotation uses it to pick the frame of image 30 drawn under each lane.
	 */
	int[] laneStates = new int[3];
	/**
	 * Frame numbers of image 30 drawn under the lanes; advanceRotation rewrites them every frame.
	 */
	int[] laneTargets = new int[3];
	/**
	 * Eight ints per lane: [0..2] image ids above, at and below the middle row; [3] the middle
	 * symbol's y; [4] the pattern index of [0]; [5] the motion phase (0 idle, 1 speeding up, 2
	 * full speed, 3 slowing, 4 landed); [6] the speed; [7] the speed change per frame.
	 */
	int[][] laneBlocks = new int[3][8];
	/**
	 * Copy of one lane's row, so recycleLane can shift its entries while still reading the old
	 * values.
	 */
	int[] blockScratch = new int[8];
	/**
	 * State read from the save; loadGame puts it here and leaves state unchanged.
	 */
	int savedState = -1;
	/**
	 * Offsets 0 to 2 added to frame 21 in mode 1 of advanceRotation; each offset repeats twice, so
	 * each frame shows for two passes.
	 */
	int[] moveOrder = { 0, 0, 1, 1, 2, 2 };
	int moveIndex = this.moveOrder[0];
	/**
	 * Offsets added to each lane's base frame in mode 0 of advanceRotation, one step per pass,
	 * wrapping through nextIndex.
	 */
	int[] rotateOrder = { 0, 0, 0, 0, 0, 1, 2, 2, 1 };
	int rotateIndex = this.rotateOrder[0];
	boolean leavingToMenu = false;
	boolean hasMore = false;
	boolean allFlag = true;
	/**
	 * Stays -1 until resetGame sets 100 or loadGame reads the saved value.
	 */
	int score = -1;
	/**
	 * True from the first spin until finishPlacement; paint then shows the score instead of the
	 * next threshold.
	 */
	boolean dropping = false;
	/**
	 * Start of the current spin; updateLanes stops all lanes once 10 s have passed at full speed.
	 */
	long dropStartTime = -1L;
	/**
	 * Counts pictures 10 to 29 that loaded. Each level has 8 pieces, so levels * 8 caps both
	 * pieceIndex and placedCount.
	 */
	int levels = 0;
	/**
	 * Total cells placed over all levels.
	 */
	int placedCount = 0;
	/**
	 * Total pieces earned over all levels, which is also the index of the next threshold in
	 * thresholds.
	 */
	int pieceIndex = 0;
	int level = 1;
	int prevPieceIndex = 0;
	boolean canMoveDown = false;
	boolean canMoveUp = false;
	/**
	 * Holds an image id: 9 + level gives the picture for that level, so it runs from 10 to 9 +
	 * levels.
	 */
	int menuCursor = -1;
	int selectedCell = 0;
	/**
	 * Screen center of the selected cell, set by updateCellCursor.
	 */
	int cursorX = -1;
	int cursorY = -1;
	/**
	 * Row of cellSequences the placement cursor follows, chosen at random by pickGroup.
	 */
	int selectedGroup = 0;
	int selectedIndex = 0;
	/**
	 * Each row lists all nine cells 0 to 8, each three times in a row and in a different order.
	 * advanceCellGroup takes one entry per pass, so the cursor stays on each cell for three passes
	 * and visits the whole grid in 27.
	 */
	byte[][] cellSequences =
	{
		{ 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 7, 7, 7, 8, 8, 8 },
		{ 6, 6, 6, 3, 3, 3, 0, 0, 0, 1, 1, 1, 4, 4, 4, 7, 7, 7, 8, 8, 8, 5, 5, 5, 2, 2, 2 },
		{ 6, 6, 6, 3, 3, 3, 0, 0, 0, 1, 1, 1, 2, 2, 2, 5, 5, 5, 8, 8, 8, 7, 7, 7, 4, 4, 4 },
		{ 0, 0, 0, 2, 2, 2, 8, 8, 8, 6, 6, 6, 4, 4, 4, 1, 1, 1, 5, 5, 5, 7, 7, 7, 3, 3, 3 }
	};
	/**
	 * The nine cells of the current picture. paint covers only unfilled cells with image 34, so a
	 * filled cell shows the picture.
	 */
	boolean[] cellFilled = new boolean[9];
	/**
	 * Each row is {image id, frame columns, frame rows}, passed to loadImage; image 35 is cut into
	 * 9 frames and image 30 into 3 x 8 = 24.
	 */
	byte[][] iconSpecsA =
	{
		{ 31, 1, 1 }, {36, 1, 1}, {35, 9, 1 }
	};
	byte[][] iconSpecsB =
	{
		{ 0, 1, 1}, {1, 1, 1 }, {2, 1, 1}, {3, 1, 1}, {4, 1, 1}, {5, 1, 1}, {6, 1, 1}, {7, 1, 1}, {8, 1, 1}, {9, 1, 1},
		{30, 3, 8 },
		{ 32, 1, 1}
	};
	byte[][] iconSpecsC =
	{
		{ 33, 1, 1 }, {34, 1, 1}
	};
	byte[][] iconSpecsD =
	{
		{ 10, 1, 1 }, {11, 1, 1}, {12, 1, 1}, {13, 1, 1}, {14, 1, 1}, {15, 1, 1}, {16, 1, 1}, {17, 1, 1}, {18, 1, 1}, {19, 1, 1},
		{ 20, 1, 1}, {21, 1, 1}, {22, 1, 1}, {23, 1, 1}, {24, 1, 1}, {25, 1, 1}, {26, 1, 1}, {27, 1, 1}, {28, 1, 1}, {29, 1, 1 }
	};
	/**
	 * Filled from HG.label in loadLabels.
	 */
	String labelPress = "";
	String labelLevel = "";
	String labelAllEarned = "";
	String labelScore = "";
	String labelPicture = "";
	String labelGameOver = "";
	String labelPoints = "";
	String labelNext = "";
	String labelNextPieceAt = "";
	String labelPaused = "";
	String labelSubtitle = "";
	String labelHint = "";
	int smallFontH = -1;
	int mediumFontH = -1;
	int menuFontH = -1;
	int gridFontH = -1;
	int iconFontH = -1;
	int boldFontH = -1;
	Font smallFont = null;
	Font mediumFont = null;
	Font menuFont = null;
	Font gridFont = null;
	Font iconFont = null;
	Font boldFont = null;
	/**
	 * These record which music applyOptions last started, so it restarts music only when the
	 * choice changes.
	 */
	boolean menuTuneOn = false;
	boolean gameTuneOn = false;
	boolean effectsOnly = false;
	/**
	 * Entries are the values 1 to 3 that handleCode produces from actions 25, 30 and 35. A full
	 * match on row 0 toggles specialFlags[0], and on row 1 it calls completeAllLevels.
	 */
	byte[][] codeSequences =
	{
		{ 1, 2, 3, 1, 2, 3, 1, 2, 3 }, {1, 1, 1, 2, 2, 2, 3, 3, 3 }
	};
	/**
	 * specialFlags[0], while set, lets actions 20 and 15 add or take away 50 points in state 5.
	 */
	boolean[] specialFlags = new boolean[this.codeSequences.length];
	/**
	 * Digits entered so far; it grows by one each entry and is set back to null after a match.
	 */
	byte[] inputBuffer;
	/**
	 * Scratch values for loadImage's frame grid.
	 */
	int cellCount = 0;
	int cellW = 0;
	int cellH = 0;
	int index = 0;
	/**
	 * Indexed by image id 0 to 36; an entry stays null if its file failed to load.
	 */
	Image[] images = null;
	int[][] imageSizes = null;
	/**
	 * Per image id, four ints per frame (x, y, width, height), numbered row by row; frame 0's
	 * width and height sit at [2] and [3].
	 */
	int[][] imageRects = null;

	/**
	 * The state is cleared, changed and then re-entered in that order. stateReady is false in
	 * between, so a paint or update running at the same time skips the half-set state.
	 */
	public void setState(int newState)
	{
		exitState();
		this.state = newState;
		enterState();
	}

	public int state()
	{
		return this.state;
	}

	public void enterState() 
	{
		this.stateReady = false;
		// Sets up each state on entry; states without a case only get stateReady set again.
		switch (this.state) 
		{
		case 0:
			HG.overlayShown = false;
			break;

		case 1:
			// Loading runs on its own thread; updateState polls the loader's progress field each
			// pass to move on.
			this.loader = new LoadTask(HG.canvas, 1);
			new Thread(this.loader).start();
			break;

		case 2:
			// HG.canPlay chooses which HG screen opens.
			if (HG.canPlay) {
				HG.switchTo(0);
				if (HG.statusOf(0) != 0)applyOptions(2);

			} else {
				HG.switchTo(13);
			}

			break;

		case 4:
			startMenu();
			break;

		case 6:
			// Starts the middle target at frame 21; mode 1 of advanceRotation then cycles it
			// through frames 21 to 23.
			this.laneTargets[1] = 21;
			break;

		case 7:
			startGame();
			break;

		case 8:
			setMenuCursorMax();
			break;
		}
		this.stateReady = true;
	}

	public void exitState()
	{
		this.stateReady = false;
	}

	public void updateState()
	{
		if (this.stateReady)
		{
			// Called once per unpaused pass from run.
			switch (this.state)
			{
			case 0:
				if ((this.loader != null) && (this.loader.progress >= 100))
				{
					setState(2);
					HG.overlayShown = true;
				}
				break;
			case 1:
				// loadStage sets progress to 10 right after loadFonts, so by state 0 the fonts
				// used by drawProgress are set.
				if ((this.loader != null) && (this.loader.progress >= 10))
				{
					setState(0);
				}
				break;
			case 2:
				// Starts the menu tune once HG.statusOf(0) reports 2, music is on and the tune has
				// not been started yet.
				if ((HG.options[1] == 1) && (HG.canPlay) && (!this.menuTuneOn) && (HG.statusOf(0) == 2))
				{
					applyOptions(2);
				}
				break;
			case 4:
				if ((HG.options[1] == 1) && (HG.canPlay) && (!this.menuTuneOn) && (HG.statusOf(0) == 2))
				{
					applyOptions(2);
				}
				break;
			case 5:
				// In play, lane targets animate, and lanes move, stop and get scored every pass.
				advanceRotation(0);
				updateLanes();
				break;
			case 6:
				advanceRotation(1);
				break;
			case 7:
				advanceRotation(1);
				advanceCellGroup();
				break;
			case 8:
				advanceRotation(1);
				break;
			case 10:
				HG.midlet.destroyApp(false);
				break;
			}
		}
	}

	/**
	 * 20 marks a fresh press in the key's slot.
	 */
	protected synchronized void keyPressed(int keyCode)
	{
		// Maps each device key code to a fixed slot in keyDownFlags; codes not listed here are
		// ignored.
		switch (keyCode)
		{
		case -2:
			this.keyDownFlags[3] = 20;
			break;
		case -1:
			this.keyDownFlags[0] = 20;
			break;
		case -5:
			this.keyDownFlags[4] = 20;
			break;
		case -4:
			this.keyDownFlags[2] = 20;
			break;
		case -3:
			this.keyDownFlags[1] = 20;
			break;
		case KEY_STAR:
			this.keyDownFlags[16] = 20;
			break;
		case KEY_POUND:
			this.keyDownFlags[15] = 20;
			break;
		case KEY_NUM0:
			this.keyDownFlags[5] = 20;
			break;
		case KEY_NUM1:
			this.keyDownFlags[6] = 20;
			break;
		case KEY_NUM2:
			this.keyDownFlags[7] = 20;
			break;
		case KEY_NUM3:
			this.keyDownFlags[8] = 20;
			break;
		case KEY_NUM4:
			this.keyDownFlags[9] = 20;
			break;
		case KEY_NUM5:
			this.keyDownFlags[10] = 20;
			break;
		case KEY_NUM6:
			this.keyDownFlags[11] = 20;
			break;
		case KEY_NUM7:
			this.keyDownFlags[12] = 20;
			break;
		case KEY_NUM8:
			this.keyDownFlags[13] = 20;
			break;
		case KEY_NUM9:
			this.keyDownFlags[14] = 20;
			break;
		case -202:
			this.keyDownFlags[18] = 20;
			break;
		case -203:
			this.keyDownFlags[17] = 20;
		}
	}

	protected void keyRepeated(int keyCode) {}

	/**
	 * Releases only set a pending flag here; refreshKeyStates applies them after it has read the
	 * press, so a fast tap is not lost.
	 */
	protected synchronized void keyReleased(int keyCode)
	{
		switch (keyCode)
		{
		case -2:
			this.keyUpFlags[3] = 10;
			break;
		case -1:
			this.keyUpFlags[0] = 10;
			break;
		case -5:
			this.keyUpFlags[4] = 10;
			break;
		case -4:
			this.keyUpFlags[2] = 10;
			break;
		case -3:
			this.keyUpFlags[1] = 10;
			break;
		case KEY_STAR:
			this.keyUpFlags[16] = 10;
			break;
		case KEY_POUND:
			this.keyUpFlags[15] = 10;
			break;
		case KEY_NUM0:
			this.keyUpFlags[5] = 10;
			break;
		case KEY_NUM1:
			this.keyUpFlags[6] = 10;
			break;
		case KEY_NUM2:
			this.keyUpFlags[7] = 10;
			break;
		case KEY_NUM3:
			this.keyUpFlags[8] = 10;
			break;
		case KEY_NUM4:
			this.keyUpFlags[9] = 10;
			break;
		case KEY_NUM5:
			this.keyUpFlags[10] = 10;
			break;
		case KEY_NUM6:
			this.keyUpFlags[11] = 10;
			break;
		case KEY_NUM7:
			this.keyUpFlags[12] = 10;
			break;
		case KEY_NUM8:
			this.keyUpFlags[13] = 10;
			break;
		case KEY_NUM9:
			this.keyUpFlags[14] = 10;
			break;
		case -202:
			this.keyUpFlags[18] = 10;
			break;
		case -203:
			this.keyUpFlags[17] = 10;
		}
	}

	/**
	 * Per action: 5 if any of its slots was freshly pressed, else 10 if one is held, else 0. The
	 * action states are taken before the flags age, so a press and release inside one frame still
	 * gives one active frame. Key events wait for a whole pass, so none lands between the two.
	 */
	synchronized void refreshKeyStates()
	{
		for (int i = 0; i < this.keyCount; i++)
		{
			byte[] row = keyMap[i];
			// Action ids in keyMap are all different, so this finds row i itself.
			int rowIndex = keyIndex(row[0]);
			int len = row.length;
			boolean pressed = false;
			boolean heldOnly = false;
			// Entries 0 and 1 of a row are the action id and repeat mode; key slots start at index
			// 2.
			for (int j = 2; j < len; j++)
			{
				int code = row[j];
				if (this.keyDownFlags[code] == 20)
				{
					pressed = true;
				}
				else if (this.keyDownFlags[code] == 30)
				{
					heldOnly = true;
				}
			}
			if (pressed)
			{
				this.keyStates[rowIndex] = 5;
			}
			else if (heldOnly)
			{
				this.keyStates[rowIndex] = 10;
			}
			else
			{
				this.keyStates[rowIndex] = 0;
			}
		}
		// Flags age after the states are taken: 20 becomes 30, and a pending release sets the slot
		// to 10 and clears it. For a tap within one pass, the slot goes from 20 and 10 to 5 for
		// the action, then to slot value 10, which is neither pressed nor held on the next pass.
		for (int i = 0; i < this.keyDownFlags.length; i++)
		{
			if (this.keyDownFlags[i] == 20)
			{
				this.keyDownFlags[i] = 30;
			}
			if ((this.keyUpFlags[i] == 10) || (this.keyUpFlags[i] == 40))
			{
				this.keyDownFlags[i] = 10;
				this.keyUpFlags[i] = 0;
			}
		}
	}

	/**
	 * Linear search over keyMap; returns -1 when no row has this action id.
	 */
	int keyIndex(int actionId)
	{
		int found = -1;
		for (int i = 0; i < this.keyCount; i++)
		{
			if (actionId == keyMap[i][0])
			{
				found = i;
				break;
			}
		}
		return found;
	}

	/**
	 * Every keyMap row has repeat mode 0, so only a fresh press (state 5) counts here; a held key
	 * never does.
	 */
	boolean isKeyActive(int actionId)
	{
		boolean active = false;
		int rowIndex = keyIndex(actionId);
		if (rowIndex >= 0)
		{
			active = this.keyStates[rowIndex] == 5;
			if (!active)
			{
				byte[] row = keyMap[rowIndex];
				boolean heldOnly = this.keyStates[rowIndex] == 10;
				if (heldOnly)
				{
					active = row[1] == 15;
				}
			}
		}
		return active;
	}

	/**
	 * While the overlay is up, a clip starting at or above clipBottom is moved down to clipBottom,
	 * keeping text out of that band; the clip height is kept.
	 */
	public void drawClippedString(String text, int x, int y, int slot, Graphics g)
	{
		short clipX = this.spriteRects[(slot * 6 + 0)];
		short clipY = this.spriteRects[(slot * 6 + 1)];
		short clipW = this.spriteRects[(slot * 6 + 2)];
		short clipH = this.spriteRects[(slot * 6 + 3)];
		if ((HG.overlayShown) && (clipY <= clipBottom))
		{
			g.setClip(clipX, clipBottom, clipW, clipH);
		}
		else
		{
			g.setClip(clipX, clipY, clipW, clipH);
		}
		g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void setSpriteVisible(int slot, boolean visible)
	{
		if (visible)
		{
			this.spriteRects[(slot * 6 + 5)] = 1;
		}
		else
		{
			this.spriteRects[(slot * 6 + 5)] = 0;
		}
	}

	/**
	 * Stores the slot's rectangle and mode bits and makes it visible; drawText and drawTextLines
	 * draw nothing for a hidden slot.
	 */
	public void setSprite(int slot, int x, int y, int w, int h, int mode)
	{
		this.spriteRects[(slot * 6 + 0)] = (short)x;
		this.spriteRects[(slot * 6 + 1)] = (short)y;
		this.spriteRects[(slot * 6 + 2)] = (short)w;
		this.spriteRects[(slot * 6 + 3)] = (short)h;
		this.spriteRects[(slot * 6 + 4)] = (short)mode;
		setSpriteVisible(slot, true);
	}

	/**
	 * The step values are added to the scroll after each paint, and the scroll goes back to 0.
	 * Calls such as setTextOffset(7, -2, 0) therefore restart slot 7's text from its start.
	 */
	public void setTextOffset(int slot, int offsetX, int offsetY)
	{
		this.spriteExtras[(slot * 3 + 0)] = (short)offsetX;
		this.spriteExtras[(slot * 3 + 1)] = (short)offsetY;
		this.spriteExtras[(slot * 3 + 2)] = 0;
	}

	public void drawText(String text, int slot, Font font, Graphics g)
	{
		if (this.spriteRects[(slot * 6 + 5)] == 1)
		{
			// Mode bit 0x20 wraps the text to the slot width through HG.wrapText; without it the
			// text is drawn as one line.
			boolean wrapText = (this.spriteRects[(slot * 6 + 4)] & 0x20) == 32;
			String[] lines;
			if (wrapText)
			{
				lines = HG.wrapText(text, font, this.spriteRects[(slot * 6 + 2)], 0);
			}
			else
			{
				lines = this.lineBuffer;
				lines[0] = text;
			}
			drawTextLines(lines, slot, font, g);
		}
	}

	public void drawTextLines(String[] lines, int slot, Font font, Graphics g)
	{
		if (this.spriteRects[(slot * 6 + 5)] == 1)
		{
			// Mode bits: 0x1 left, 0x2 right, 0x4 centered, 0x10 checks for overflow and wraps the
			// scroll, 0x40 clamps a vertical scroll. layoutSprites uses 17 (left with scroll) and
			// 20 (centered with scroll).
			short align = this.spriteRects[(slot * 6 + 4)];
			short rectX = this.spriteRects[(slot * 6 + 0)];
			short rectY = this.spriteRects[(slot * 6 + 1)];
			short rectW = this.spriteRects[(slot * 6 + 2)];
			short rectH = this.spriteRects[(slot * 6 + 3)];
			int lineHeight = font.getHeight();
			int totalHeight = lines.length * lineHeight;
			int firstWidth = font.stringWidth(lines[0]);
			boolean alignLeft = (align & 0x1) == 1;
			boolean alignRight = (align & 0x2) == 2;
			boolean alignCenter = (align & 0x4) == 4;
			boolean scrollX = (align & 0x10) == 16;
			boolean scrollY = (align & 0x40) == 64;
			int drawX = 0;
			boolean hasOffset = this.spriteExtras[(slot * 3 + 0)] != 0;
			short offsetX = this.spriteExtras[(slot * 3 + 0)];
			short offsetY = this.spriteExtras[(slot * 3 + 1)];
			boolean overflow = false;
			int secondPage = -1;
			if (scrollX)
			{
				int slack = rectW - firstWidth - 20;
				short scroll = this.spriteExtras[(slot * 3 + 2)];
				int slackAbs = Math.abs(slack);
				int scrollAbs = Math.abs(scroll);
				if (firstWidth > rectW)
				{
					overflow = true;
					if (scrollAbs >= slackAbs)
					{
						secondPage = firstWidth + 20;
					}
					if (scrollAbs >= firstWidth + 20)
					{
						this.spriteExtras[(slot * 3 + 2)] = offsetX;
					}
				}
				else
				{
					// A line that fits goes back to scroll 0 when there is no y step, as in every
					// setTextOffset call here, so fitting text stays still.
					if (offsetY == 0)
					{
						this.spriteExtras[(slot * 3 + 2)] = 0;
					}
				}
				// Text taller than the slot also counts as overflow; the scroll jumps to rectH
				// once it has passed the full height.
				if (totalHeight > rectH)
				{
					overflow = true;
					if (totalHeight <= scrollAbs)
					{
						this.spriteExtras[(slot * 3 + 2)] = (short)rectH;
					}
				}
				else
				{
					if (offsetX == 0)
					{
						this.spriteExtras[(slot * 3 + 2)] = 0;
					}
				}
			}
			// With bit 0x40, an overflowing scroll is held between rectH - totalHeight and 0, and
			// textScroll records which limit was hit.
			if ((scrollY) && (overflow))
			{
				short scroll = this.spriteExtras[(slot * 3 + 2)];
				int cap = rectH - totalHeight;
				this.textScroll[slot] = 0;
				if (scroll < cap)
				{
					this.spriteExtras[(slot * 3 + 2)] = (short)cap;
					this.textScroll[slot] = 1;
				}
				if (scroll < 0)
				{
					this.spriteExtras[(slot * 3 + 2)] = 0;
					this.textScroll[slot] = 2;
				}
			}
			g.setFont(font);
			for (int i = 0; i < lines.length; i++)
			{
				int lineWidth = font.stringWidth(lines[i]);
				if (alignLeft)
				{
					drawX = rectX;
				}
				else if (alignRight)
				{
					drawX = rectX + (rectW - lineWidth);
				}
				else if (alignCenter)
				{
					// The shift applies to the whole difference, so the line is centered in the
					// slot. A line wider than the slot would get a negative gap, so it is pinned
					// to the left edge.
					drawX = rectX + (rectW - lineWidth >> 1);
					if (drawX < this.spriteRects[(slot * 6 + 0)]) {
						drawX = this.spriteRects[(slot * 6 + 0)];
					}
				}
				int drawY = rectY;
				// With a nonzero x step, the scroll moves text sideways; otherwise it moves it
				// down.
				if (hasOffset)
				{
					offsetX = this.spriteExtras[(slot * 3 + 0)];
					if (offsetX != 0 )
					{
						drawX += this.spriteExtras[(slot * 3 + 2)];
					}
				}
				else
				{
					drawY += this.spriteExtras[(slot * 3 + 2)];
				}
				drawClippedString(lines[i], drawX, drawY + i * lineHeight, slot, g);
				if (secondPage > 0)
				{
					drawClippedString(lines[i], drawX + secondPage, drawY + i * lineHeight, slot, g);
				}
			}
			// The scroll advances by one step per paint while the text overflows, e.g. 2 px left
			// per frame with the -2 step used here. Clamped vertical scrolling does not move on
			// its own.
			if (overflow)
			{
				if (!scrollY)
				{
					if (offsetX != 0)
					{
						this.spriteExtras[(slot * 3 + 2)] += offsetX;
					}
					else
					{
						this.spriteExtras[(slot * 3 + 2)] += offsetY;
					}
				}
			}
		}
	}

	public void initScreen()
	{
		canvasWidth = screenWidth;
		canvasHeight = screenHeight;
		// Halves by shift; an odd width such as 175 gives 87.
		centerX = canvasWidth >> 1;
		centerY = canvasHeight >> 1;
	}

	public void initLayoutA()
	{
		// Index [2] and [3] are frame 0's size, so image 35's values are one ninth of the image
		// width because it is cut into 9 frames.
		nextIconW = this.imageRects[35][2];
		nextIconH = this.imageRects[35][3];
		boardIconW = this.imageRects[36][2];
		boardIconH = this.imageRects[36][3];
		halfBoardW = boardIconW >> 1;
		// The band kept clear under the overlay is the board image's height plus 5 px.
		clipBottom = boardIconH + 5;
		bottomBarHeight = mediumFontH + 2;
		bottomBarY = canvasHeight - bottomBarHeight;
		// The shift applies to the difference, centering the icon in the bar. Example: bar 20 and
		// icon 12 give a 4 px gap.
		menuGap = bottomBarHeight - nextIconH >> 1;
		hudY = bottomBarY + menuGap;
		rightColumnX = canvasWidth - nextIconW - 1;
		topBarHeight = smallFontH + 2;
	}

	public void initLayoutB()
	{
		smallIconW = this.imageRects[0][2];
		smallIconH = this.imageRects[0][3];
		mediumIconW = this.imageRects[32][2];
		mediumIconH = this.imageRects[32][3];
		menuIconW = this.imageRects[30][2];
		menuIconH = this.imageRects[30][3];
		cellGapX = this.imageRects[33][2];
		cellGapY = this.imageRects[33][3];
		gridW = this.imageRects[10][2];
		gridH = this.imageRects[10][3];
		halfSmallW = smallIconW >> 1;
		halfSmallH = smallIconH >> 1;
		halfMediumW = mediumIconW >> 1;
		halfMediumH = mediumIconH >> 1;
		halfMenuW = menuIconW >> 1;
		halfMenuH = menuIconH >> 1;
		halfCellX = cellGapX >> 1;
		halfCellY = cellGapY >> 1;
		halfGridW = gridW >> 1;
		halfGridH = gridH >> 1;
		// Vertical space left after both bars, the top icon row and the target row is split into
		// three equal gaps.
		rowGap = (canvasHeight - mediumIconH - menuIconH - bottomBarHeight - topBarHeight) / 3;
		midLaneX = centerX;
		// The shift applies to the difference, putting the left lane halfway between the screen
		// edge and the middle lane. Example: width 176 and halfSmallW 10 give (88 - 10) / 2 = 39,
		// and rightLaneX becomes 137.
		leftLaneX = centerX - halfSmallW >> 1;
		rightLaneX = canvasWidth - leftLaneX;
		laneStartY = topBarHeight + rowGap + halfMediumH;
		laneEndY = canvasHeight - bottomBarHeight - rowGap - halfMenuH;
		laneEndY2 = canvasHeight - bottomBarHeight - halfMenuH;
		// One gap left and up from the center, so cell 4 (column 1, row 1) lands on the screen
		// center.
		gridOriginX = centerX - cellGapX;
		gridOriginY = centerY - cellGapY;
		playHeight = mediumIconH;
		// The lane clip band is one medium icon tall and centered on laneStartY.
		playTop = laneStartY - halfMediumH;
	}

	public void loadImage(int id, int c, int r)
	{
		if (this.images == null)
		{
			this.images = new Image[37];
			this.imageSizes = new int[37][];
		}
		String path = "/images/";
		// Ids below 10 get a leading zero, so id 5 loads "/images/05.png" and id 31 loads
		// "/images/31.png".
		if (id < 10)
		{
			path = new StringBuffer().append("/images/").append("0").toString();
		}
		String file = new StringBuffer().append(path).append(id).append(".png").toString();
		try
		{
			Image img = Image.createImage(file);
			this.images[id] = img;
			this.imageSizes[id] = new int[2];
			this.imageSizes[id][0] = img.getWidth();
			this.imageSizes[id][1] = img.getHeight();
		}
		catch (Exception e) {}
		if (this.imageRects == null) {
			this.imageRects = new int[37][];
		}
		try
		{
			this.cellCount = (c * r);
			this.cellW = (this.imageSizes[id][0] / c);
			this.cellH = (this.imageSizes[id][1] / r);
			this.imageRects[id] = new int[this.cellCount * 4];
			this.index = 0;
			// Frames are numbered row by row. For image 30 (3 columns, 8 rows), frame k sits at
			// column k % 3 and row k / 3. Integer division drops any leftover pixels at the right
			// or bottom edge.
			for (int j = 0; j < r; j++)
			{
				for (int i = 0; i < c; i++)
				{
					int slot = this.index * 4;
					this.imageRects[id][(slot + 0)] = (i * this.cellW);
					this.imageRects[id][(slot + 1)] = (j * this.cellH);
					this.imageRects[id][(slot + 2)] = this.cellW;
					this.imageRects[id][(slot + 3)] = this.cellH;
					this.index += 1;
				}
			}
			// Each picture with an id from 10 to 29 that loaded adds one level.
			if ((id > 9) && (id < 30))
			{
				this.levels += 1;
			}
		}
		catch (Exception e) {}
	}

	public void loadImages(byte[][] items)
	{
		for (int i = 0; i < items.length; i++)
		{
			loadImage(items[i][0], items[i][1], items[i][2]);
		}
	}

	/**
	 * Draws one frame: the whole image is shifted so the frame's corner lands on (x, y), and the
	 * clip cuts away the rest. While the overlay is up, the clip top is pushed down to clipBottom.
	 */
	public void drawImageInClip(Graphics g, int id, int frame, int x, int y)
	{
		Image img = this.images[id];
		if (img != null)
		{
			int[] rect = this.imageRects[id];
			int slot = frame * 4;
			int clipX = rect[(slot + 0)];
			int clipY = rect[(slot + 1)];
			int clipW = rect[(slot + 2)];
			int clipH = rect[(slot + 3)];
			int drawX = x - clipX;
			int drawY = y - clipY;
			if (HG.overlayShown)
			{
				g.setClip(x, Math.max(clipBottom, y), clipW, clipH);
			}
			else
			{
				g.setClip(x, y, clipW, clipH);
			}
			g.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * The clip uses the size of frame 0. Without clip, the caller's current clip still applies.
	 */
	public void drawImageAt(Graphics g, int id, int x, int y, boolean clip, boolean center)
	{
		Image img = this.images[id];
		if (img != null)
		{
			int[] rect = this.imageRects[id];
			int clipW = rect[2];
			int clipH = rect[3];
			if ((clip) && (!center))
			{
				g.setClip(x, y, clipW, clipH);
			}
			else if ((clip) && (center))
			{
				// In centered mode the clip is the frame-0 box centered on (x, y), matching the
				// HCENTER | VCENTER anchor below.
				g.setClip(x - clipW / 2, y - clipH / 2, clipW, clipH);
			}
			if (!center)
			{
				g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(img, x, y, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
	}

	/**
	 * Pause screen: a filled background, the paused label just above the center and a scrolling
	 * prompt in text slot 7.
	 */
	public void drawTitle(Graphics g)
	{
		g.setFont(this.mediumFont);
		g.setColor(this.colors[1]);
		g.setClip(0, 0, canvasWidth, canvasHeight);
		g.fillRect(0, 0, canvasWidth, canvasHeight);
		g.setColor(this.colors[0]);
		g.drawString(this.labelPaused, centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
		drawText(new StringBuffer().append(this.labelPress).append(" ").append(this.labelSubtitle).toString(), 7, this.mediumFont, g);
	}

	public void drawProgress(Graphics g, int progress)
	{
		// This local center shadows the static field, because the progress screen is drawn before
		// initScreen has set it.
		int centerX = screenWidth >> 1;
		g.setFont(this.boldFont);
		String text = HG.label(74);
		int bgColor = this.colors[1];
		int lineColor = this.colors[0];
		int textColor = this.colors[0];
		int top = screenHeight / 2;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(textColor);
		g.drawString(text, centerX, top - this.boldFontH, Graphics.TOP | Graphics.HCENTER);
		top += 5;
		g.setColor(lineColor);
		g.drawRect(centerX - 50, top, 100, 15);
		// The fill grows with progress across the 100 px frame. Example: progress 50 gives 97 * 50
		// / 100 = 48 px.
		g.fillRect(centerX + 2 - 50, top + 2, 97 * progress / 100, 12);
	}

	/**
	 * Draws the background for every state once loading is complete; paint calls it before the
	 * state's own drawing.
	 */
	public void drawSplash(Graphics g)
	{
		if (this.loader.progress >= 100)
		{
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setFont(this.mediumFont);
			g.setColor(this.colors[1]);
			g.fillRect(0, 0, screenWidth, screenHeight);
			drawImageAt(g, 31, centerX, centerY, false, true);
			if (HG.overlayShown)
			{
				drawImageAt(g, 36, centerX - halfBoardW, 0, true, false);
			}
		}
	}

	public void layoutSprites()
	{
		// Text slot 6 is the top line between the outer lanes, and slot 7 is the bottom bar
		// between the two corner icons. Every slot scrolls left 2 px per paint when its text
		// overflows.
		setSprite(6, leftLaneX - halfMediumW, 1, canvasWidth - (leftLaneX - halfMediumW) * 2, smallFontH, 17);
		setTextOffset(6, -2, 0 );
		setSprite(7, 2 + nextIconW, bottomBarY + 1, canvasWidth - (2 + nextIconW) * 2, this.mediumFontH, 20);
		setTextOffset(7, -2, 0 );
		setSprite(8, 0, bottomBarY + 1, canvasWidth, this.mediumFontH, 20);
		setTextOffset(8, -2, 0 );
		setSprite(1, 1, 0, canvasWidth, this.menuFontH, 17);
		setTextOffset(1, -2, 0 );
		setSprite(2, 1, 0, canvasWidth, this.menuFontH, 17);
		setTextOffset(2, -2, 0 );
		setSprite(3, 1, 0, canvasWidth, this.menuFontH, 17);
		setTextOffset(3,  -2, 0 );
		setSprite(4, 25, 0, canvasWidth - 20 + 5, this.gridFontH, 17);
		setTextOffset(4, -2, 0 );
		setSprite(5, 0, 0, canvasWidth, this.iconFontH, 20);
		setTextOffset(5, -2, 0 );
	}

	public void loadFonts()
	{
		// Only fonts[0] to fonts[2] are read; the heights below feed the bar and text-slot sizes.
		this.smallFont = this.fonts[0];
		this.mediumFont = this.fonts[2];
		this.menuFont = this.fonts[1];
		this.gridFont = this.fonts[1];
		this.iconFont = this.fonts[1];
		this.boldFont = this.fonts[2];
		this.smallFontH = this.smallFont.getHeight();
		this.mediumFontH = this.mediumFont.getHeight();
		this.menuFontH = this.menuFont.getHeight();
		this.gridFontH = this.gridFont.getHeight();
		this.iconFontH = this.iconFont.getHeight();
		this.boldFontH = this.boldFont.getHeight();
	}

	public void loadLabels()
	{
		this.labelPress = HG.label(75);
		this.labelLevel = HG.label(11);
		this.labelAllEarned = HG.label(13);
		this.labelScore = HG.label(17);
		this.labelPicture = HG.label(15);
		this.labelGameOver = HG.label(41);
		this.labelPoints = HG.label(12);
		this.labelNext = HG.label(16);
		this.labelNextPieceAt = HG.label(14);
		this.labelPaused = HG.label(56);
		this.labelSubtitle = HG.label(25);
		this.labelHint = HG.label(30);
	}

	/**
	 * Each lane takes the first three pattern entries, sits at laneStartY in phase 0 and is marked
	 * ready (state 1).
	 */
	public void initLanes()
	{
		for (int lane = 0; lane < 3; lane++)
		{
			for (int pos = 0; pos < 3; pos++)
			{
				this.laneBlocks[lane][pos] = this.blockPatterns[lane][pos];
			}
			this.laneBlocks[lane][3] = laneStartY;
			this.laneBlocks[lane][4] = 0;
			this.laneBlocks[lane][5] = 0;
			this.laneBlocks[lane][6] = 0;
			this.laneBlocks[lane][7] = 0;
			this.laneStates[lane] = 1;
		}
	}

	/**
	 * Moves every lane's middle symbol back onto the rest line without changing which symbols are
	 * shown.
	 */
	public void resetLanes()
	{
		for (int lane = 0; lane < 3; lane++)
		{
			this.laneBlocks[lane][3] = laneStartY;
		}
	}

	/**
	 * One pass of the spin: speed up lanes, stop all of them after 10 s at full speed, mark
	 * stoppable lanes, slow down stopping ones, then recycle symbols that have scrolled past.
	 */
	public void updateLanes()
	{
		for (int lane = 0; lane < 3; lane++)
		{
			if ((this.laneBlocks[lane][5] == 1) || (this.laneBlocks[lane][5] == 2))
			{
				stepLane(lane);
			}
		}
		// Auto-stop after 10 s at full speed. stopLane moves the lanes to phase 3, so the check
		// below no longer finds them all in phase 2.
		if ((System.currentTimeMillis() - this.dropStartTime > 10000L) && (allLanesIn(2)))
		{
			for (int lane = 0; lane < 3; lane++)
			{
				stopLane(lane);
				this.laneStates[lane] = 0;
			}
		}
		// Lanes become stoppable (state 2) only once all three have reached full speed.
		if (allLanesIn(2))
		{
			for (int lane = 0; lane < 3; lane++)
			{
				this.laneStates[lane] = 2;
			}
		}
		for (int lane = 0; lane < 3; lane++)
		{
			if (this.laneBlocks[lane][5] == 3)
			{
				this.laneStates[lane] = 0;
				fallLane(lane);
			}
		}
		checkLanes();
	}

	/**
	 * When all three lanes are idle, a spin starts and costs 5 points. While spinning, a lane
	 * index stops just that lane if it is at full speed, and -1 stops every lane that is.
	 */
	public void dropAction(int lane)
	{
		if (allLanesIn(0))
		{
			this.score -= 5;
			this.dropping = true;
			startDrop();
			this.dropStartTime = System.currentTimeMillis();
			for (int j = 0; j < 3; j++)
			{
				// State 0 keeps the lanes unstoppable and shows frames 0 to 2 under them until
				// updateLanes marks them stoppable.
				this.laneStates[j] = 0;
			}
		}
		else if ((lane >= 0) && (this.laneStates[lane] == 2))
		{
			stopLane(lane);
			this.laneStates[lane] = 0;
		}
		else if (lane < 0)
		{
			for (int i = 0; i < 3; i++)
			{
				if (this.laneStates[i] == 2)
				{
					this.laneStates[i] = 0;
					stopLane(i);
				}
			}
		}
	}

	/**
	 * Recycles while the middle y reaches playTop + halfSmallH + smallIconH, i.e. once for each full
	 * symbol that has scrolled past, as a frame at full speed can move a lane by more than one.
	 */
	public void checkLanes()
	{
		for (int n = 0; n < 3; n++)
		{
			while (this.laneBlocks[n][3] - halfSmallH - smallIconH >= playTop)
			{
				recycleLane(n);
			}
		}
	}

	/**
	 * Shifts the lane down one symbol: the middle becomes the bottom, the top becomes the middle,
	 * and the previous pattern entry becomes the top. y moves back up by one symbol height so the
	 * picture does not jump.
	 */
	public void recycleLane(int index)
	{
		for (int j = 0; j < 8; j++)
		{
			this.blockScratch[j] = this.laneBlocks[index][j];
		}
		this.laneBlocks[index][1] = this.blockScratch[0];
		this.laneBlocks[index][2] = this.blockScratch[1];
		int i = this.blockScratch[4] - 1;
		
		// Wraps to the end of the pattern: a top symbol at index 0 is replaced by index
		// patternLength - 1.
		if (i == -1) 
		{
			i = this.patternLength - 1;
		}
		this.laneBlocks[index][0] = this.blockPatterns[index][i];
		this.laneBlocks[index][3] = (this.blockScratch[3] - smallIconH);
		this.laneBlocks[index][4] = i;
	}

	public void startDrop()
	{
		for (int i = 0; i < 3; i++)
		{
			// Each lane gets its own random speed-up step from HG.randomInt(1, 5), so the lanes
			// reach full speed at different times.
			this.laneBlocks[i][7] = HG.randomInt(1, 5);
			this.laneBlocks[i][5] = 1;
		}
	}

	/**
	 * Speed grows by the step each pass until it would reach 30; then it is set to 30 and the lane
	 * enters phase 2. Example with step 4: 4, 8, ..., 28, and next 32, so it becomes 30.
	 */
	public void stepLane(int index)
	{
		if (this.laneBlocks[index][6] + this.laneBlocks[index][7] < 30)
		{
			this.laneBlocks[index][6] += this.laneBlocks[index][7];
			this.laneBlocks[index][3] += this.laneBlocks[index][6];
		}
		else
		{
			this.laneBlocks[index][5] = 2;
			this.laneBlocks[index][6] = 30;
			this.laneBlocks[index][3] += this.laneBlocks[index][6];
		}
	}

	public void stopLane(int index)
	{
		// A new random slow-down step; updateLanes then calls fallLane every pass while the lane
		// is in phase 3.
		this.laneBlocks[index][7] = HG.randomInt(1, 3);
		this.laneBlocks[index][5] = 3;
	}

	/**
	 * Slows down by the step while the speed stays above 1. Then the lane moves 1 px per pass
	 * toward laneStartY: back up if it is within half a symbol below it, otherwise onward, which
	 * checkLanes turns into a recycle. Example: speed 30 and step 3 go 27, 24, ..., 3, then
	 * creeping starts.
	 */
	public void fallLane(int index)
	{
		if (this.laneBlocks[index][5] == 3)
		{
			if (this.laneBlocks[index][6] - this.laneBlocks[index][7] > 1)
			{
				this.laneBlocks[index][6] -= this.laneBlocks[index][7];
				this.laneBlocks[index][3] += this.laneBlocks[index][6];
			}
			else if (this.laneBlocks[index][3] != laneStartY)
			{
				if ((this.laneBlocks[index][3] - halfSmallH <= laneStartY) && (this.laneBlocks[index][3] >= laneStartY) )
				{
					this.laneBlocks[index][3] -= 1;
				}
				else
				{
					this.laneBlocks[index][3] += 1;
				}
			}
			else
			{
				this.laneBlocks[index][5] = 4;
				// When the last lane lands, the result is scored once.
				if (allLanesIn(4))
				{
					onLanded();
				}
			}
		}
	}

	public void onLanded()
	{
		// Rows are tried in order and the first match wins, so a specific row must come before a
		// wildcard row that also matches.
		for (int n = 0; n < payoutCount; n++)
		{
			if (((this.payoutTable[n][0] == this.laneBlocks[0][1]) || (this.payoutTable[n][0] == 9)) && ((this.payoutTable[n][1] == this.laneBlocks[1][1]) || (this.payoutTable[n][1] == 9)) && ((this.payoutTable[n][2] == this.laneBlocks[2][1]) || (this.payoutTable[n][2] == 9)))
			{
				if (HG.options[2] == 1)
				{
					HG.playMusic(5);
				}
				this.score += this.payoutTable[n][3];
				break;
			}
		}
		awardPieces();
		// At zero or below, the game is reset before state 9 shows, so the next game starts from
		// 100 points.
		if (this.score <= 0)
		{
			HG.stopMusic();
			if (HG.options[2] == 1) {
				HG.playMusic(4);
			}
			resetGame();
			HG.canvas.setState(9);
		}
	}

	/**
	 * Counts how many thresholds the score has now reached, stopping at the first one it has not
	 * or at levels * 8. Example: pieceIndex 2, score 350 and thresholds[2] = 300 but thresholds[3]
	 * = 400 give pieceIndex 3.
	 */
	public void awardPieces()
	{
		this.hasMore = false;
		this.prevPieceIndex = this.pieceIndex;
		do
		{
			if (this.pieceIndex < this.levels * 8)
			{
				if (this.score >= this.thresholds[this.pieceIndex])
				{
					this.pieceIndex += 1;
					this.hasMore = true;
				}
				else
				{
					this.hasMore = false;
				}
			}
			else
			{
				this.hasMore = false;
			}
		} while (this.hasMore);
		// New pieces lead to state 6; otherwise the lanes go back to idle and ready for the next
		// spin.
		if (this.pieceIndex > this.prevPieceIndex)
		{
			setState(6);
			setTextOffset(7, -2, 0);
		}
		else
		{
			for (int n = 0; n < 3; n++)
			{
				this.laneBlocks[n][5] = 0;
				this.laneBlocks[n][6] = 0;
				this.laneStates[n] = 1;
			}
		}
	}

	/**
	 * True only when all three lanes are in the given phase.
	 */
	public boolean allLanesIn(int state)
	{
		this.allFlag = true;
		for (int i = 0; i < 3; i++)
		{
			if (this.laneBlocks[i][5] != state)
			{
				this.allFlag = false;
			}
		}
		return this.allFlag;
	}

	/**
	 * The new level's grid starts with one random cell already filled, and play goes to the
	 * placement state.
	 */
	public void nextLevel()
	{
		this.level += 1;
		pickRandomCell();
		setState(7);
		setTextOffset(7, -2, 0);
	}

	public void pickRandomCell()
	{
		for (int n = 0; n < this.cellFilled.length; n++)
		{
			this.cellFilled[n] = false;
		}
		// Clears the grid and fills exactly one cell at random.
		this.cellFilled[HG.randomInt(0, this.cellFilled.length - 1)] = true;
	}

	/**
	 * Runs on entering state 7: shows the current level's picture, picks a random path and puts
	 * the cursor on its first open cell.
	 */
	public void startGame()
	{
		setMenuCursorMax();
		pickGroup();
		updateCellCursor();
	}

	public void startMenu()
	{
		// Starts on the first picture, whose image id is 10.
		this.menuCursor = 10;
		updateCursorFlags();
	}

	public void pickGroup()
	{
		this.selectedIndex = 0;
		this.selectedGroup = HG.randomInt(0, 3);
		this.selectedCell = this.cellSequences[this.selectedGroup][this.selectedIndex];
	}

	/**
	 * Points at the current level's picture, capped at the last loaded one. Example: levels 3 and
	 * level 4 give 9 + 3 = 12.
	 */
	public void setMenuCursorMax()
	{
		if (this.level > this.levels)
		{
			this.menuCursor = (9 + this.levels);
		}
		else
		{
			this.menuCursor = (9 + this.level);
		}
		updateCursorFlags();
	}

	public void updateCursorFlags()
	{
		// The cursor can move within 10 to 9 + levels.
		this.canMoveDown = (this.menuCursor < 9 + this.levels);
		this.canMoveUp = (this.menuCursor > 10);
	}

	public void moveCursorDown()
	{
		if (this.canMoveDown)
		{
			this.menuCursor += 1;
			this.canMoveUp = true;
			this.canMoveDown = this.menuCursor < 9 + this.levels;
		}
	}

	public void moveCursorUp()
	{
		if (this.canMoveUp)
		{
			this.menuCursor -= 1;
			this.canMoveDown = true;
			this.canMoveUp = this.menuCursor > 10;
		}
	}

	/**
	 * Moves one step along the chosen path and wraps to the start after the 27th entry.
	 */
	public void advanceCellGroup()
	{
		if (this.selectedIndex + 1 < this.cellSequences[this.selectedGroup].length)
		{
			this.selectedCell = this.cellSequences[this.selectedGroup][(++this.selectedIndex)];
		}
		else
		{
			this.selectedIndex = 0;
			this.selectedCell = this.cellSequences[this.selectedGroup][this.selectedIndex];
		}
		updateCellCursor();
	}

	/**
	 * pieceIndex - placedCount is the number of earned cells not yet placed. Filled cells are
	 * skipped by stepping along the sequence until an unfilled one comes up. Cell n sits at column
	 * n % 3, row n / 3.
	 */
	public void updateCellCursor()
	{
		if (this.pieceIndex - this.placedCount > 0)
		{
			if (!this.cellFilled[this.selectedCell])
			{
				this.cursorX = (gridOriginX + this.selectedCell % 3 * cellGapX );
				this.cursorY = (gridOriginY + this.selectedCell / 3 * cellGapY );
			}
			else
			{
				advanceCellGroup();
			}
		}
	}

	/**
	 * Places one earned cell. The level ends once 8 * level cells are placed and enough was earned
	 * for the next. E.g. level 1 with pieceIndex 9 ends when placedCount reaches 8. With nothing
	 * to place, or every level done, play returns to spinning.
	 */
	public void fillCell()
	{
		if (this.placedCount < this.levels * 8)
		{
			if (this.pieceIndex - this.placedCount > 0)
			{
				this.cellFilled[this.selectedCell] = true;
				this.placedCount += 1;
				if (this.pieceIndex - this.placedCount == 0)
				{
					setTextOffset(7, -2, 0);
				}
				if ((this.pieceIndex / 8 + 1 > this.level) && (this.placedCount == 8 * this.level))
				{
					setState(8);
					setTextOffset(7, -2, 0);
				}
			}
			else
			{
				finishPlacement();
			}
		}
		else
		{
			finishPlacement();
		}
	}

	/**
	 * Sends the lanes back to idle and ready, ends the spin display and returns to state 5 with
	 * both text slots restarted.
	 */
	public void finishPlacement()
	{
		for (int n = 0; n < 3; n++)
		{
			this.laneBlocks[n][5] = 0;
			this.laneBlocks[n][6] = 0;
			this.laneStates[n] = 1;
		}
		this.dropping = false;
		setState(5);
		setTextOffset(6, -2, 0);
		setTextOffset(7, -2, 0);
	}

	public void confirmSelect()
	{
		setState(7);
		setTextOffset(7, -2, 0);
	}

	/**
	 * Writes 42 ints: six counters, nine cell flags, then nine per lane (three image ids, five
	 * motion values and the lane state). loadGame must read them in exactly this order. A failure
	 * opens HG dialog 11.
	 */
	public void saveGame()
	{
		try
		{
			HG.openOutput();
			HG.output.writeInt(this.placedCount);
			HG.output.writeInt(this.pieceIndex);
			HG.output.writeInt(this.score);
			HG.output.writeInt(this.level);
			HG.output.writeInt(state());
			HG.output.writeInt(boolToInt(this.dropping));
			for (int i = 0; i < this.cellFilled.length; i++)
			{
				HG.output.writeInt(boolToInt(this.cellFilled[i]));
			}
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					HG.output.writeInt(this.laneBlocks[i][j]);
				}
				HG.output.writeInt(this.laneBlocks[i][3]);
				HG.output.writeInt(this.laneBlocks[i][4]);
				HG.output.writeInt(this.laneBlocks[i][5]);
				HG.output.writeInt(this.laneBlocks[i][6]);
				HG.output.writeInt(this.laneBlocks[i][7]);
				HG.output.writeInt(this.laneStates[i]);
			}
			HG.commit(1);
		}
		catch (Exception e)
		{
			HG.showDialog(11);
		}
	}

	public void loadGame()
	{
		try
		{
			// Reads the ints in the order saveGame writes them. Lane y values read here are later
			// replaced by resetLanes in loadStage.
			HG.openInput(1);
			this.placedCount = HG.input.readInt();
			this.pieceIndex = HG.input.readInt();
			this.score = HG.input.readInt();
			this.level = HG.input.readInt();
			// The saved state goes to savedState, not back into state.
			this.savedState = HG.input.readInt();
			this.dropping = intToBool(HG.input.readInt());
			for (int i = 0; i < this.cellFilled.length; i++)
			{
				this.cellFilled[i] = intToBool(HG.input.readInt());
			}
			for (int i = 0; i < 3; i++)
			{
				for (int j = 0; j < 3; j++)
				{
					this.laneBlocks[i][j] = HG.input.readInt();
				}
				this.laneBlocks[i][3] = HG.input.readInt();
				this.laneBlocks[i][4] = HG.input.readInt();
				this.laneBlocks[i][5] = HG.input.readInt();
				this.laneBlocks[i][6] = HG.input.readInt();
				this.laneBlocks[i][7] = HG.input.readInt();
				this.laneStates[i] = HG.input.readInt();
			}
			// Restarts the 10 s full-speed limit from load time.
			this.dropStartTime = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			// Any read failure falls back to a new game; values read before the failure are kept.
			resetGame();
		}
	}

	public void resetGame()
	{
		this.placedCount = 0;
		this.pieceIndex = 0;
		// A new game starts with 100 points and level 1, with one cell of the first grid already
		// filled.
		this.score = 100;
		this.level = 1;
		pickRandomCell();
	}

	public int boolToInt(boolean value)
	{
		if (value) {
			return 1;
		}
		return 0;
	}

	public boolean intToBool(int value)
	{
		if (value == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Mode 0 picks a frame of image 30 for each lane n (1 to 3) from its state. State 0 shows
	 * frame n - 1; state 1 shows n * 3 plus the offset, e.g. lane 2 gives 6 to 8; state 2 shows (n
	 * + 3) * 3 plus the offset, e.g. lane 3 gives 18 to 20. Mode 1 cycles the middle target
	 * through frames 21 to 23.
	 */
	public void advanceRotation(int mode)
	{
		switch (mode)
		{
		case 0:
			for (int n = 1; n <= 3; n++)
			{
				if (this.laneStates[(n - 1)] == 0)
				{
					this.laneTargets[(n - 1)] = (n - 1);
				}
				else if (this.laneStates[(n - 1)] == 1)
				{
					this.laneTargets[(n - 1)] = (n * 3 + this.rotateOrder[this.rotateIndex]);
				}
				else if (this.laneStates[(n - 1)] == 2)
				{
					this.laneTargets[(n - 1)] = ((n + 3) * 3 + this.rotateOrder[this.rotateIndex]);
				}
			}
			this.rotateIndex = nextIndex(this.rotateOrder, this.rotateIndex);
			break;
		case 1:
			this.laneTargets[1] = (21 + this.moveOrder[this.moveIndex]);
			this.moveIndex = nextIndex(this.moveOrder, this.moveIndex);
			break;
		}
	}

	/**
	 * Returns the next index, or 0 after the last one.
	 */
	public int nextIndex(int[] list, int current)
	{
		if (current < list.length - 1)
		{
			current += 1;
			return current;
		}
		return 0;
	}

	/**
	 * The flags record which music was started, so it restarts only on a change; otherwise
	 * HG.resumeMusic(true) is called.
	 */
	public void applyOptions(int state)
	{
		switch (state)
		{
		// The menu cases differ only in that case 2 also requires HG.canPlay before starting the
		// tune.
		case 2:
			if ((HG.options[1] == 1) && (HG.canPlay))
			{
				if (!this.menuTuneOn)
				{
					HG.resumeMusic(false);
					HG.stopMusic();
					HG.playMusic(1);
					this.menuTuneOn = true;
				}
				else
				{
					HG.resumeMusic(true);
				}
			}
			else
			{
				HG.resumeMusic(false);
				if (this.menuTuneOn)
				{
					HG.stopMusic();
					this.menuTuneOn = false;
				}
			}
			break;
		case 4:
			if (HG.options[1] == 1)
			{
				if (!this.menuTuneOn)
				{
					HG.resumeMusic(false);
					HG.stopMusic();
					HG.playMusic(1);
					this.menuTuneOn = true;
				}
				else
				{
					HG.resumeMusic(true);
				}
			}
			else
			{
				HG.resumeMusic(false);
				if (this.menuTuneOn)
				{
					HG.stopMusic();
					this.menuTuneOn = false;
				}
			}
			break;
		default:
			// With HG.options[1] on, music 2 plays. With only HG.options[2] on, music is stopped
			// once and effectsOnly is noted. With both off, music stops if either flag was set.
			if ((HG.options[2] == 1) || (HG.options[1] == 1))
			{
				if (HG.options[1] == 1)
				{
					if (!this.gameTuneOn)
					{
						HG.resumeMusic(false);
						HG.stopMusic();
						HG.playMusic(2);
						if (this.effectsOnly)
						{
							this.effectsOnly = false;
						}
						this.gameTuneOn = true;
					}
					else
					{
						HG.resumeMusic(true);
					}
				}
				else if (!this.effectsOnly)
				{
					HG.resumeMusic(false);
					HG.stopMusic();
					if (this.gameTuneOn)
					{
						this.gameTuneOn = false;
					}
					this.effectsOnly = true;
				}
				else
				{
					HG.resumeMusic(true);
				}
			}
			else if ((this.gameTuneOn) || (this.effectsOnly))
			{
				HG.resumeMusic(false);
				this.gameTuneOn = false;
				this.effectsOnly = false;
				HG.stopMusic();
			}
			break;
		}
	}

	/**
	 * Clearing all three makes the next applyOptions call restart music from scratch.
	 */
	public void clearFlags()
	{
		this.menuTuneOn = false;
		this.gameTuneOn = false;
		this.effectsOnly = false;
	}

	/**
	 * Marks every level done: pieceIndex and placedCount set to levels * 8, and all cells filled.
	 */
	public void completeAllLevels()
	{
		this.pieceIndex = this.levels * 8;
		this.placedCount = this.pieceIndex;
		this.level = this.levels;
		for (int i = 0; i < this.cellFilled.length; i++)
		{
			this.cellFilled[i] = true;
		}
	}

	public void handleCode()
	{
		// Actions 25, 30 and 35 become the values 1, 2 and 3; passes with none of them add
		// nothing.
		int value = 0;
		if (isKeyActive(25))
		{
			value = 1;
		}
		else if (isKeyActive(30))
		{
			value = 2;
		}
		else if (isKeyActive(35))
		{
			value = 3;
		}
		if (value != 0)
		{

			if (this.inputBuffer == null)
			{
				this.inputBuffer = new byte[1];
				this.inputBuffer[0] = (byte)value;
			}
			else
			{
				byte[] temp = new byte[this.inputBuffer.length + 1];
				for (int j = 0; j < this.inputBuffer.length; j++)
				{
					temp[j] = this.inputBuffer[j];
				}
				temp[this.inputBuffer.length] = (byte)value;
				this.inputBuffer = temp;
			}
			// A sequence matches only when the buffer is at least as long as it and every entry is
			// equal. Example: row 0 matches on the ninth entry of 1,2,3,1,2,3,1,2,3.
			for (int i = 0; i < this.codeSequences.length; i++)
			{
				boolean match = true;
				for (int j = 0; j < this.codeSequences[i].length; j++)
				{
					if (j < this.inputBuffer.length)
					{
						if (this.codeSequences[i][j] != this.inputBuffer[j])
						{
							match = false;
							break;
						}
					}
					else
					{
						match = false;
						break;
					}
				}
				if (match) {
					switch (i)
					{
					case 0:
						if (this.specialFlags[0])
						{
							this.specialFlags[0] = false;
						}
						else
						{
							this.specialFlags[0] = true;
						}
						break;
					case 1:
						completeAllLevels();
					}
					this.inputBuffer = null;
					return;
				}
			}
		}
	}

	public GameCanvas(HG core)
	{
		// Full-screen mode is switched on before the size is read, so screenWidth and screenHeight
		// cover the whole display.
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public void paint(Graphics g)
	{
		// Game drawing is skipped while a state is changing or an HG overlay is up. The overlay
		// and then the pause screen are drawn on top afterwards.
		if ((this.stateReady) && (!HG.overlayShown))
		{
			drawSplash(g);
			switch (this.state)
			{
			case 0:
				drawProgress(g, this.loader.progress);
				break;
			case 4:
				drawImageAt(g, this.menuCursor, centerX, centerY, true, true);
				// The current level's picture is covered on unfilled cells only. Later pictures
				// are fully covered, and earlier ones show whole. Example at level 2: cursor 11
				// shows it partly, 12 is fully covered and 10 is fully shown.
				if (this.menuCursor == this.level + 10 - 1)
				{
					for (int i = 0; i < this.cellFilled.length; i++)
					{
						if (!this.cellFilled[i])
						{
							drawImageAt(g, 34, gridOriginX + i % 3 * cellGapX  - halfCellX, gridOriginY + i / 3 * cellGapY  - halfCellY, true, false);
						}
					}
				}
				else if (this.menuCursor > this.level + 10 - 1)
				{
					for (int i = 0; i < this.cellFilled.length; i++)
					{
						drawImageAt(g, 34, gridOriginX + i % 3 * cellGapX  - halfCellX, gridOriginY + i / 3 * cellGapY  - halfCellY, true, false);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(this.colors[2]);
				g.fillRect(0, 0, canvasWidth, bottomBarHeight);
				g.fillRect(0, bottomBarY, canvasWidth, bottomBarHeight);
				g.drawRect(centerX - halfGridW, centerY - halfGridH, gridW, gridH);
				g.setColor(this.colors[0]);
				g.drawString(new StringBuffer().append(this.labelPicture).append(":").toString(), centerX, 1, Graphics.TOP | Graphics.RIGHT);
				g.drawString(new StringBuffer().append("").append(this.menuCursor - 10 + 1).toString(), centerX, 1, Graphics.TOP | Graphics.LEFT);
				if (this.canMoveUp)
				{
					// Frames 7 and 8 of image 35 are shown only when the cursor can move that way.
					drawImageInClip(g, 35, 7, 1, menuGap);
				}
				if (this.canMoveDown)
				{
					drawImageInClip(g, 35, 8, rightColumnX, menuGap);
				}
				drawImageInClip(g, 35, 2, rightColumnX, hudY);
				break;
			case 5:
				g.setColor(this.colors[0]);
				// The clip limits the lanes to the play band, so symbols scrolled above or below
				// it are hidden. Each lane draws three symbols one symbol height apart, centered
				// on its middle y.
				g.setClip(0, playTop, canvasWidth, playHeight);
				drawImageAt(g, this.laneBlocks[0][0], leftLaneX, this.laneBlocks[0][3] - smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[0][1], leftLaneX, this.laneBlocks[0][3], false, true);
				drawImageAt(g, this.laneBlocks[0][2], leftLaneX, this.laneBlocks[0][3] + smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[1][0], midLaneX, this.laneBlocks[1][3] - smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[1][1], midLaneX, this.laneBlocks[1][3], false, true);
				drawImageAt(g, this.laneBlocks[1][2], midLaneX, this.laneBlocks[1][3] + smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[2][0], rightLaneX, this.laneBlocks[2][3] - smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[2][1], rightLaneX, this.laneBlocks[2][3], false, true);
				drawImageAt(g, this.laneBlocks[2][2], rightLaneX, this.laneBlocks[2][3] + smallIconH, false, true);
				drawImageAt(g, 32, leftLaneX, laneStartY, true, true);
				drawImageAt(g, 32, midLaneX, laneStartY, true, true);
				drawImageAt(g, 32, rightLaneX, laneStartY, true, true);
				drawImageInClip(g, 30, this.laneTargets[0], leftLaneX - halfMenuW, laneEndY - halfMenuH);
				drawImageInClip(g, 30, this.laneTargets[1], midLaneX - halfMenuW, laneEndY - halfMenuH);
				drawImageInClip(g, 30, this.laneTargets[2], rightLaneX - halfMenuW, laneEndY - halfMenuH);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(this.colors[2]);
				g.fillRect(0, 0, canvasWidth, topBarHeight);
				g.fillRect(0, bottomBarY, canvasWidth, bottomBarHeight);
				g.setColor(this.colors[0]);
				// The top line shows the score during a spin, otherwise the next threshold, and
				// once every piece is earned the all-earned label.
				if (this.dropping)
				{
					drawText(new StringBuffer().append(this.labelScore).append(": ").append(this.score).toString(), 6, this.smallFont, g);
				}
				else if (this.pieceIndex < this.levels * 8)
				{
					drawText(new StringBuffer().append(this.labelNextPieceAt).append(" ").append(this.thresholds[this.pieceIndex]).append(" ").append(this.labelPoints).toString(), 6, this.smallFont, g);
				}
				else
				{
					drawText(this.labelAllEarned, 6, this.smallFont, g);
				}
				drawImageInClip(g, 35, 3, rightColumnX, hudY);
				break;
			case 6:
				g.setColor(this.colors[0]);
				g.setClip(0, playTop, canvasWidth, playHeight);
				drawImageAt(g, this.laneBlocks[0][0], leftLaneX, this.laneBlocks[0][3] - smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[0][1], leftLaneX, this.laneBlocks[0][3], false, true);
				drawImageAt(g, this.laneBlocks[0][2], leftLaneX, this.laneBlocks[0][3] + smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[1][0], midLaneX, this.laneBlocks[1][3] - smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[1][1], midLaneX, this.laneBlocks[1][3], false, true);
				drawImageAt(g, this.laneBlocks[1][2], midLaneX, this.laneBlocks[1][3] + smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[2][0], rightLaneX, this.laneBlocks[2][3] - smallIconH, false, true);
				drawImageAt(g, this.laneBlocks[2][1], rightLaneX, this.laneBlocks[2][3], false, true);
				drawImageAt(g, this.laneBlocks[2][2], rightLaneX, this.laneBlocks[2][3] + smallIconH, false, true);
				drawImageAt(g, 32, leftLaneX, laneStartY, true, true);
				drawImageAt(g, 32, midLaneX, laneStartY, true, true);
				drawImageAt(g, 32, rightLaneX, laneStartY, true, true);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(this.colors[2]);
				g.fillRect(0, 0, canvasWidth, topBarHeight);
				g.fillRect(0, bottomBarY, canvasWidth, bottomBarHeight);
				g.setColor(this.colors[0]);
				drawText(new StringBuffer().append(this.labelScore).append(": ").append(this.score).toString(), 6, this.smallFont, g);
				drawText(new StringBuffer().append(this.labelNext).append(" ").append(this.labelPress).append(" ").append(this.labelHint).toString(), 7, this.mediumFont, g);
				drawImageInClip(g, 30, this.laneTargets[1], midLaneX - halfMenuW, laneEndY - halfMenuH);
				drawImageInClip(g, 35, 3, rightColumnX, hudY);
				break;
			case 7:
				drawImageAt(g, this.menuCursor, centerX, centerY, true, true);
				if (this.menuCursor == this.level + 10 - 1)
				{
					for (int i = 0; i < this.cellFilled.length; i++)
					{
						if (!this.cellFilled[i]) {
							drawImageAt(g, 34, gridOriginX + i % 3 * cellGapX - halfCellX, gridOriginY + i / 3 * cellGapY  - halfCellY, true, false);
						}
					}
					// The cursor and the remaining count appear only while earned pieces are still
					// waiting to be placed.
					if (this.pieceIndex - this.placedCount > 0)
					{
						drawImageAt(g, 33, this.cursorX, this.cursorY, true, true);
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(this.colors[2]);
				g.fillRect(0, 0, canvasWidth, bottomBarHeight);
				g.fillRect(0, bottomBarY, canvasWidth, bottomBarHeight);
				g.drawRect(centerX - halfGridW, centerY - halfGridH, gridW, gridH);
				g.setColor(this.colors[0]);
				if (this.pieceIndex - this.placedCount > 0)
				{
					drawImageInClip(g, 35, 6, centerX, menuGap);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.drawString(new StringBuffer().append("").append(this.pieceIndex - this.placedCount).toString(), centerX, 1, Graphics.TOP | Graphics.RIGHT);
				}
				drawText(new StringBuffer().append(this.labelPress).append(" ").append(this.labelHint).toString(), 7, this.mediumFont, g);
				drawImageInClip(g, 30, this.laneTargets[1], midLaneX - halfMenuW, laneEndY2 - halfMenuH);
				drawImageInClip(g, 35, 3, rightColumnX, hudY);
				break;
			case 8:
				drawImageAt(g, this.menuCursor, centerX, centerY, true, true);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(this.colors[2]);
				g.fillRect(0, 0, canvasWidth, bottomBarHeight);
				g.fillRect(0, bottomBarY, canvasWidth, bottomBarHeight);
				g.drawRect(centerX - halfGridW, centerY - halfGridH, gridW, gridH);
				g.setColor(this.colors[0]);
				drawText(new StringBuffer().append(this.labelLevel).append(" ").append(this.labelPress).append(" ").append(this.labelHint).toString(), 7, this.mediumFont, g);
				drawImageInClip(g, 30, this.laneTargets[1], midLaneX - halfMenuW, laneEndY2 - halfMenuH);
				drawImageInClip(g, 35, 3, rightColumnX, hudY);
				break;
			case 9:
				g.setFont(this.mediumFont);
				g.setColor(this.colors[0]);
				g.drawString(this.labelGameOver, centerX, centerY, Graphics.BOTTOM | Graphics.HCENTER);
				g.setColor(this.colors[2]);
				g.fillRect(0, bottomBarY, canvasWidth, bottomBarHeight);
				g.fillRect(0, 0, canvasWidth, bottomBarHeight);
				drawImageInClip(g, 35, 3, rightColumnX, hudY);
				drawText(new StringBuffer().append(this.labelLevel).append(" ").append(this.labelPress).append(" ").append(this.labelHint).toString(), 7, this.mediumFont, g);
				break;
			}
		}
		if (HG.overlayShown)
		{
			HG.drawOverlay(g);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		if ((this.pauseShown) && (!HG.overlayShown))
		{
			drawTitle(g);
		}
	}

	/**
	 * Input follows one of three branches: overlay up, playing, or paused. refreshKeyStates runs
	 * last, so the checks here read action states from the previous pass.
	 */
	void handleInput()
	{
		if (HG.overlayShown)
		{
			// While the overlay is up, actions 60, 55, 65 and 85 move through HG's menu and
			// confirm or cancel, depending on HG.dialogAction.
			if (isKeyActive(60))
			{
				HG.menuUp();
			}
			if (isKeyActive(55))
			{
				HG.menuDown();
			}
			if (isKeyActive(65)) {
				switch (HG.dialogAction)
				{
				case 11:
					HG.switchTo(12);
					break;
				case 12:
					HG.showDialog(5);
					break;
				case 13:
					HG.showDialog(10);
					break;
				case 14:
					HG.showDialog(7);
					break;
				default:
					HG.showDialog();
				}
			}
			if (isKeyActive(85)) {
				switch (HG.dialogAction)
				{
				case 11:
					HG.hideDialog();
					break;
				case 12:
					HG.showDialog(4);
					break;
				case 13:
					HG.showDialog(9);
					break;
				case 14:
					HG.hideDialog();
					break;
				default:
					HG.hideDialog();
				}
			}
			if (isKeyActive(40))
			{
				if ((state() == 2) && (state() > 1))
				{
					pauseGame();
				}
			}
		}
		else if (!this.pauseShown)
		{
			// Only the first matching branch runs, so a pause press wins over leaving or state
			// input in the same pass.
			if (isKeyActive(40))
			{
				if (state() > 1)
				{
					pauseGame();
				}
			}
			else if ((isKeyActive(50)) && ((state() == 5) || (state() == 6) || (state() == 7) || (state() == 8)))
			{
				exitToMenu();
			}
			else if ((isKeyActive(50)) && (state() == 9))
			{
				HG.showDialog(4);
			}
			else if ((isKeyActive(10)) && (state() == 4))
			{
				setState(2);
				HG.overlayShown = true;
				HG.hideDialog();
			}
			else
			{
				switch (this.state)
				{
				case 4:
					if (isKeyActive(20)) {
						moveCursorDown();
					}
					if (isKeyActive(15)) {
						moveCursorUp();
					}
					break;
				case 5:
					if (isKeyActive(5)) {
						dropAction(-1);
					}
					if (isKeyActive(25)) {
						dropAction(0);
					}
					if (isKeyActive(30)) {
						dropAction(1);
					}
					if (isKeyActive(35)) {
						dropAction(2);
					}
					// While specialFlags[0] is set, actions 20 and 15 change the score by 50
					// points during spinning.
					if (this.specialFlags[0])
					{
						if (isKeyActive(20)) {
							this.score += 50;
						}
						if (isKeyActive(15)) {
							this.score -= 50;
						}
					}
					break;
				case 6:
					if (isKeyActive(5)) {
						confirmSelect();
					}
					break;
				case 7:
					if (isKeyActive(5)) {
						fillCell();
					}
					break;
				case 8:
					if (isKeyActive(5)) {
						nextLevel();
					}
					break;
				}
			}
		}
		else if (isKeyActive(40))
		{
			finishPause();
		}
		else if ((isKeyActive(50)) && (state() != 2) && (state() != 4) && (state() != 9) && (state() != 0))
		{
			this.leavingToMenu = true;
			exitToMenu();
		}
		else if ((isKeyActive(50)) && (state() == 9))
		{
			HG.showDialog(4);
		}
		else if (state() == 5)
		{
			handleCode();
		}
		refreshKeyStates();
	}

	/**
	 * After loading, the game is paused first. Then HG's screen stack is cleared and HG screen 10
	 * opens over the game.
	 */
	public void exitToMenu()
	{
		if (state() > 1)
		{
			pauseGame();
		}
		HG.stack.removeAllElements();
		HG.switchTo(10);
		HG.overlayShown = true;
	}

	/**
	 * Pauses when the canvas is hidden, but only once loading is done (state above 1).
	 */
	public void hideNotify()
	{
		if (state() > 1) {
			pauseGame();
		}
	}

	public void showNotify() {}

	/**
	 * leavingToMenu, set when leaving to the menu, skips reapplying options.
	 */
	public void finishPause()
	{
		if (!this.leavingToMenu) {
			applyOptions(state());
		}
		if (this.overlayHidden)
		{
			HG.overlayShown = true;
		}
		else
		{
			HG.overlayShown = false;
		}
		this.overlayHidden = false;
		this.pauseShown = false;
	}

	/**
	 * Hides an open overlay and notes it in overlayHidden so finishPause restores it.
	 */
	public void pauseGame()
	{
		if (HG.overlayShown)
		{
			this.overlayHidden = true;
			HG.overlayShown = false;
		}
		setTextOffset(7, -2, 0);
		this.pauseShown = true;
		HG.pauseGame();
	}

	public void run()
	{
		while (running)
		{
			handleInput();
			if (!this.pauseShown) {
				updateState();
			}
			if (HG.pendingSave)
			{
				HG.flushPending();
			}
			// lastInputTime is updated every pass, so this pauses when more than 3 s pass between
			// two passes (after loading). It cannot fire on the first pass, when the field is
			// still -1.
			if ((this.lastInputTime > 0L) && (!this.pauseShown) && (System.currentTimeMillis() - this.lastInputTime > 3000L) && (state() > 1))
			{
				pauseGame();
			}
			this.lastInputTime = System.currentTimeMillis();
			repaint();
			try
			{
				serviceRepaints();
			}
			catch (Exception e) {}
			// Sleeps the rest of a 100 ms frame. Example: 30 ms of work gives a 70 ms sleep;
			// passes longer than 100 ms do not sleep.
			long elapsed = System.currentTimeMillis() - this.lastFrameTime;
			if (elapsed < 100L)
			{
				try
				{
					Thread.sleep(100L - elapsed);
				}
				catch (Exception e) {}
			}
			this.lastFrameTime = System.currentTimeMillis();
		}
		// After the loop ends, fresh presses are marked as held.
		for (int i = 0; i < this.keyCount; i++)
		{
			int idx = keyIndex(keyMap[i][0]);
			if (this.keyStates[idx] == 5)
			{
				this.keyStates[idx] = 10;
			}
		}
	}
	
	public void loadStage(int stage)
	{
		HG.initCore();
		// The device locale is uppercased before it goes to HG; a missing locale is passed as
		// null.
		String locale = System.getProperty("microedition.locale");
		if (locale != null) {
			locale = locale.toUpperCase();
		}
		HG.setLocale(locale);
		switch (stage)
		{
		// Loads fonts, images, tables, labels and the save in order, raising the loader's progress
		// to 99. updateState watches this progress to leave the loading states.
		case 1:
			loadFonts();
			this.loader.progress = 10;
			HG.prepareAssets();
			this.loader.progress = 15;
			loadImages(this.iconSpecsA);
			this.loader.progress = 30;
			loadImages(this.iconSpecsB);
			this.loader.progress = 40;
			loadImages(this.iconSpecsC);
			loadImages(this.iconSpecsD);
			this.loader.progress = 50;
			HG.prepareTables();
			this.loader.progress = 75;
			loadLabels();
			this.blockPatterns = HG.blockPatterns();
			this.patternLength = HG.patternLength();
			this.payoutTable = HG.payoutTable();
			this.payoutCount = HG.payoutCount();
			this.thresholds = HG.thresholds();
			this.loader.progress = 85;
			loadGame();
			this.loader.progress = 99;
			break;
		}
		// Layout waits for the image frame sizes and font heights set above. resetLanes comes last
		// because laneStartY is known only after initLayoutB.
		if ((this.loader != null) && (this.loader.progress >= 99))
		{
			initScreen();
			initLayoutA();
			initLayoutB();
			layoutSprites();
			resetLanes();
		}
	}
}
