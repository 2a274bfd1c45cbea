/*
 * Checks the menus through key codes sent by Game.press, reading HG's screen stack, highlighted
 * item and options and the canvas state after each key. Each test starts from Game.mainMenu or
 * Game.newGame, so the shared instance is put back on a known screen first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * HG's menus overlay, driven by keys.
 */
public class MenuTest
{
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	/**
	 * Soft key codes of the handset profile; in these tests the left one answers yes, the right
	 * one no or back.
	 */
	static final int LEFT_SOFT = -202;
	static final int RIGHT_SOFT = -203;
	/**
	 * Character code of the 0 key.
	 */
	static final int ZERO = 48;

	static int screen()
	{
		return HG.dialogAction;
	}

	@Test
	public void theSoundQuestionSetsMusicAndSoundAndLeadsToTheMainMenu() throws Exception
	{
		// Clearing canPlay and the stack and setting state 2 brings back the sound question,
		// screen 13.
		GameCanvas c = Game.mainMenu();
		HG.canPlay = false;
		HG.stack.removeAllElements();
		c.setState(2);
		assertEquals(13, screen());
		// Left soft answers yes: music and sound 1, then the main menu.
		Game.press(LEFT_SOFT);
		assertEquals(1, HG.options[1]);
		assertEquals(1, HG.options[2]);
		assertEquals(0, screen());
		HG.canPlay = false;
		HG.stack.removeAllElements();
		c.setState(2);
		// Right soft answers no: both 0, with the main menu alone on the stack.
		Game.press(RIGHT_SOFT);
		assertEquals(0, HG.options[1]);
		assertEquals(0, HG.options[2]);
		assertEquals(0, screen());
		assertEquals(1, HG.stack.size());
	}

	@Test
	public void theMainMenuMovesAndKeepsItselfOnBack() throws Exception
	{
		Game.mainMenu();
		// Five items: two presses down give 2, and three presses up from 2 give 1, 0, then 4 by
		// wrapping.
		Game.press(DOWN);
		Game.press(DOWN);
		assertEquals(2, HG.menuItem);
		Game.press(UP);
		Game.press(UP);
		Game.press(UP);
		assertEquals(4, HG.menuItem);
		Game.press(RIGHT_SOFT);
		assertEquals(0, screen());
		assertTrue(HG.overlayShown);
	}

	void select(int item)
	{
		// Sets the highlight directly, then fires its action.
		HG.menuItem = item;
		Game.press(FIRE);
	}

	@Test
	public void mainMenuItemsOpenTheirScreens() throws Exception
	{
		// Items 1, 3 and 4 of screen 0 hold actions 2, 6 and 8, which push screens 14, 15 and 12.
		int[] screens = { 14, 15, 12 };
		int[] items = { 1, 3, 4 };
		for (int i = 0; i < 3; i++)
		{
			Game.mainMenu();
			select(items[i]);
			assertEquals(screens[i], screen());
			Game.press(RIGHT_SOFT);
			assertEquals(0, screen());
			assertEquals(2, Game.canvas.state());
		}
		// Item 0 is action 1, which loads the save and enters the reels.
		select(0);
		assertEquals(5, Game.canvas.state());
		assertFalse(HG.overlayShown);
	}

	@Test
	public void optionsToggleMusicAndSound() throws Exception
	{
		Game.mainMenu();
		select(3);
		// mainMenu leaves music and sound off, so FIRE on item 0 of the options screen flips music
		// to 1.
		Game.press(FIRE);
		assertEquals(1, HG.options[1]);
		assertEquals(0, HG.options[2]);
		Game.press(DOWN);
		// LEFT_SOFT on item 1 flips sound just as FIRE does.
		Game.press(LEFT_SOFT);
		assertEquals(1, HG.options[2]);
		Game.press(FIRE);
		assertEquals(0, HG.options[2]);
		Game.press(UP);
		Game.press(FIRE);
		assertEquals(0, HG.options[1]);
	}

	@Test
	public void theNewGameQuestionStartsAFreshGameOnYes() throws Exception
	{
		GameCanvas c = Game.newGame();
		// A changed score, saved by action 4, must not survive New game: item 1 opens question 14
		// and FIRE answers yes with action 7, giving 100 points.
		c.score = 40;
		HG.showDialog(4);
		select(1);
		Game.press(FIRE);
		assertEquals(5, c.state());
		assertEquals(100, c.score);
		assertTrue(c.allLanesIn(0));
		assertFalse(HG.overlayShown);
	}

	@Test
	public void theGalleryOpensAndLeavesToTheMainMenu() throws Exception
	{
		GameCanvas c = Game.mainMenu();
		select(2);
		assertEquals(4, c.state());
		assertFalse(HG.overlayShown);
		Game.press(RIGHT_SOFT);
		assertEquals(2, c.state());
		assertTrue(HG.overlayShown);
		assertEquals(1, HG.stack.size());
		assertEquals(0, screen());
	}

	@Test
	public void theGameMenuContinuesOrLeavesForTheMainMenu() throws Exception
	{
		GameCanvas c = Game.newGame();
		// In a game the right soft key opens screen 10 over the pause screen; FIRE on item 0,
		// action 12, continues.
		Game.press(RIGHT_SOFT);
		assertEquals(10, screen());
		assertTrue(c.pauseShown);
		Game.press(FIRE);
		assertFalse(HG.overlayShown);
		assertFalse(c.pauseShown);
		// The first press opens the menu and the second goes back, which leaves the pause screen
		// without the overlay.
		Game.press(RIGHT_SOFT);
		Game.press(RIGHT_SOFT);
		assertFalse("back shows the pause screen", HG.overlayShown);
		assertTrue(c.pauseShown);
		Game.press(RIGHT_SOFT);
		// Item 1 of screen 10 is action 4, the main menu.
		Game.press(DOWN);
		Game.press(FIRE);
		assertEquals(2, c.state());
		assertEquals(0, screen());
		assertFalse(c.pauseShown);
	}

	@Test
	public void pauseFromMenusAndGameResumesWithZero() throws Exception
	{
		GameCanvas c = Game.mainMenu();
		// 0 pauses from a menu too, hiding the overlay, and a second 0 brings the overlay back.
		Game.press(ZERO);
		assertTrue(c.pauseShown);
		assertFalse(HG.overlayShown);
		Game.press(ZERO);
		assertFalse(c.pauseShown);
		assertTrue(HG.overlayShown);
		HG.showDialog(7);
		// hideNotify pauses the game like the 0 key.
		c.hideNotify();
		assertTrue(c.pauseShown);
		Game.press(ZERO);
		assertFalse(c.pauseShown);
		assertFalse(HG.overlayShown);
	}

	@Test
	public void gameOverLeadsToTheMainMenu() throws Exception
	{
		GameCanvas c = Game.newGame();
		c.setState(9);
		Game.press(RIGHT_SOFT);
		assertEquals(2, c.state());
		assertEquals(0, screen());
		assertTrue(HG.overlayShown);
	}

	@Test
	public void theExitQuestionEndsTheMidletOnYes() throws Exception
	{
		GameCanvas c = Game.mainMenu();
		// Item 4 opens the exit question, screen 12: no returns to the main menu, and yes, action
		// 5, gives state 10 and stops the loop.
		select(4);
		Game.press(RIGHT_SOFT);
		assertEquals(0, screen());
		assertEquals(2, c.state());
		select(4);
		Game.press(LEFT_SOFT);
		assertEquals(10, c.state());
		assertFalse(c.running);
	}

	@Test
	public void aFailedSaveShowsANoticeThatLeadsToTheExitQuestion() throws Exception
	{
		GameCanvas c = Game.newGame();
		// A null store name makes the save on pause fail; finally restores it because HG's fields
		// are static and shared with later tests.
		HG.storeName = null;
		try
		{
			Game.press(ZERO);
			assertEquals(11, screen());
			assertTrue(HG.overlayShown);
			Game.press(RIGHT_SOFT);
			assertFalse(HG.overlayShown);
			assertTrue(c.pauseShown);
			// While paused the right soft key shows the notice again, and FIRE there leads to the
			// exit question, screen 12.
			Game.press(RIGHT_SOFT);
			assertEquals(11, screen());
			Game.press(FIRE);
			assertEquals(12, screen());
		}
		finally
		{
			HG.storeName = "HG";
		}
	}
}
