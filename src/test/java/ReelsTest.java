/*
 * Drives the reels through Game.press and Game.step, with fullSpeed and spinAndLand bringing the
 * lanes to a known phase, then checks the canvas's score, lane and piece fields. Each test starts
 * from a new game at 100 points.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The game on the reels, the pieces, the pictures and the gallery, the codes and game over.
 */
public class ReelsTest
{
	static final int FIRE = -5;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	GameCanvas c;

	@Before
	public void newGame() throws Exception
	{
		this.c = Game.newGame();
	}

	void fullSpeed()
	{
		// FIRE starts a spin only from idle lanes; steps then run, with no limit, until the third
		// lane's state is 2.
		if (this.c.allLanesIn(0))
		{
			Game.press(FIRE);
		}
		while (this.c.laneStates[2] != 2)
		{
			Game.step();
		}
	}

	void spinAndLand()
	{
		fullSpeed();
		// A second FIRE stops the reels; at most 500 steps wait for every lane to be back in state
		// 0 or for the game to leave state 5.
		Game.press(FIRE);
		for (int i = 0; (i < 500) && (this.c.state() == 5) && (!this.c.allLanesIn(0)); i++)
		{
			Game.step();
		}
	}

	@Test
	public void spinCostsFiveAndPaysTheFirstMatchingRow()
	{
		// A spin costs 5: 100 - 5 = 95.
		Game.press(FIRE);
		assertEquals(95, this.c.score);
		assertTrue(this.c.dropping);
		spinAndLand();
		int paid = 0;
		// Repeats the payout search on the middle row, laneBlocks[lane][1]: the first row whose
		// symbols match, 9 matching any, pays. Middle symbols 0, 0, 3 miss {0, 0, 0, 50} and match
		// {0, 0, 9, 25}, for 95 + 25 = 120.
		for (int n = 0; n < HG.payouts.length; n++)
		{
			int[] row = HG.payouts[n];
			boolean match = true;
			for (int lane = 0; lane < 3; lane++)
			{
				match = match && ((row[lane] == 9) || (row[lane] == this.c.laneBlocks[lane][1]));
			}
			if (match)
			{
				paid = row[3];
				break;
			}
		}
		assertEquals(95 + paid, this.c.score);
	}

	@Test
	public void atFullSpeedTheSymbolsStayInView()
	{
		fullSpeed();
		for (int i = 0; i < 20; i++)
		{
			Game.step();
			for (int lane = 0; lane < 3; lane++)
			{
				assertTrue(this.c.laneBlocks[lane][3] - GameCanvas.halfSmallH - GameCanvas.smallIconH < GameCanvas.playTop);
			}
		}
	}

	@Test
	public void keysStopOneReelAndTheReelsStopThemselvesAfterTenSeconds()
	{
		fullSpeed();
		// Key 50 is the 2 key.
		Game.press(50);
		assertEquals(2, this.c.laneBlocks[0][5]);
		assertEquals(3, this.c.laneBlocks[1][5]);
		assertEquals(2, this.c.laneBlocks[2][5]);
		// Moving dropStartTime 11000 ms back passes the ten second limit on the next step.
		this.c.dropStartTime -= 11000L;
		Game.step();
		assertEquals(2, this.c.laneBlocks[0][5]);
		// dropAction(-1) and initLanes reset the lanes for a second spin, in which the limit alone
		// brings all three lanes to state 3.
		this.c.dropAction(-1);
		this.c.initLanes();
		fullSpeed();
		this.c.dropStartTime -= 11000L;
		Game.step();
		assertTrue(this.c.allLanesIn(3));
	}

	@Test
	public void reachingAThresholdEarnsPiecesThatArePlacedOnFreeCells()
	{
		// 1000 points lie far past the first thresholds 110, 120, ..., so one landing earns many
		// pieces and leads to state 6.
		this.c.score = 1000;
		spinAndLand();
		assertEquals(6, this.c.state());
		assertTrue(this.c.pieceIndex > 60);
		// FIRE goes to placing, state 7, with a free cell selected; a second FIRE fills it.
		Game.press(FIRE);
		assertEquals(7, this.c.state());
		int cell = this.c.selectedCell;
		assertFalse(this.c.cellFilled[cell]);
		Game.press(FIRE);
		assertTrue(this.c.cellFilled[cell]);
		assertEquals(1, this.c.placedCount);
	}

	@Test
	public void withNoPieceLeftFireReturnsToTheReels()
	{
		// One piece earned: two presses place it, and with none left FIRE returns to idle reels in
		// state 5.
		this.c.pieceIndex = 1;
		this.c.setState(6);
		Game.press(FIRE);
		Game.press(FIRE);
		assertEquals(0, this.c.pieceIndex - this.c.placedCount);
		assertEquals(7, this.c.state());
		Game.press(FIRE);
		assertEquals(5, this.c.state());
		assertTrue(this.c.allLanesIn(0));
	}

	@Test
	public void eightPiecesCompleteAPictureAndTheNextStartsWithOneCell()
	{
		// Nine pieces: eight complete picture 1 (state 8), then FIRE opens picture 2 with the
		// ninth piece to place, so exactly one of its first nine cells ends filled.
		this.c.pieceIndex = 9;
		this.c.setState(7);
		for (int i = 0; i < 8; i++)
		{
			Game.press(FIRE);
		}
		assertEquals(8, this.c.state());
		Game.press(FIRE);
		assertEquals(7, this.c.state());
		assertEquals(2, this.c.level);
		assertEquals(11, this.c.menuCursor);
		int filled = 0;
		for (int i = 0; i < 9; i++)
		{
			filled += this.c.cellFilled[i] ? 1 : 0;
		}
		assertEquals(1, filled);
	}

	@Test
	public void theGalleryBrowsesOnlyThePictures()
	{
		HG.showDialog(4);
		HG.showDialog(3);
		assertEquals(4, this.c.state());
		// The gallery cursor runs from 10 to 29, one place per picture: LEFT at 10 stays, and 25
		// presses right stop at 29.
		Game.press(LEFT);
		assertEquals(10, this.c.menuCursor);
		for (int i = 0; i < 25; i++)
		{
			Game.press(RIGHT);
		}
		assertEquals(29, this.c.menuCursor);
	}

	@Test
	public void theGalleryCoversFreeCellsAndLaterPictures()
	{
		// Cell 4 of picture 1 is placed, so the screen centre must not show the covered colour;
		// picture 2 has no pieces and shows it there.
		this.c.cellFilled[4] = true;
		HG.showDialog(4);
		HG.showDialog(3);
		Game.step();
		int[] pixel = new int[1];
		Game.frame.getRGB(pixel, 0, 1, GameCanvas.centerX, GameCanvas.centerY, 1, 1);
		assertFalse("picture 1, cell 4 placed", (pixel[0] & 0xFFFFFF) == 0x282828);
		Game.press(RIGHT);
		Game.frame.getRGB(pixel, 0, 1, GameCanvas.centerX, GameCanvas.centerY, 1, 1);
		assertEquals("picture 2 covered", 0x282828, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void codesWhilePausedTurnOnThePointKeysAndCompleteEveryPicture()
	{
		// The codes work while paused; 49, 50 and 51 are the 1, 2 and 3 keys.
		Game.press(48);
		assertTrue(this.c.pauseShown);
		// 1 2 3 three times turns on specialFlags[0]; 1 1 1 2 2 2 3 3 3 places all 160 pieces and
		// reaches level 20.
		Game.keys(new int[] { 49, 50, 51, 49, 50, 51, 49, 50, 51 });
		assertTrue(this.c.specialFlags[0]);
		Game.keys(new int[] { 49, 49, 49, 50, 50, 50, 51, 51, 51 });
		assertEquals(160, this.c.pieceIndex);
		assertEquals(160, this.c.placedCount);
		assertEquals(20, this.c.level);
		Game.press(48);
		// With the flag on, RIGHT adds 50 points and LEFT takes 50 away.
		Game.press(RIGHT);
		assertEquals(150, this.c.score);
		Game.press(LEFT);
		assertEquals(100, this.c.score);
		Game.press(48);
		// The same code again turns the flag off.
		Game.keys(new int[] { 49, 50, 51, 49, 50, 51, 49, 50, 51 });
		assertFalse(this.c.specialFlags[0]);
	}

	@Test
	public void aScoreOfZeroOrLessRestartsAtOneHundredOnTheGameOverScreen()
	{
		// -1000 minus the spin's 5 stays below zero after any payout, the largest being 500, so
		// this is game over: score back to 100 and no pieces.
		this.c.score = -1000;
		spinAndLand();
		assertEquals(9, this.c.state());
		assertEquals(100, this.c.score);
		assertEquals(0, this.c.pieceIndex);
	}
}
