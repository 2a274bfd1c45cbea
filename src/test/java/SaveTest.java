/*
 * Checks that pausing and leaving a game save it in record 1 of HG's store and that Play continues
 * from that record; savedState reads the stored state without loading it into the canvas.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

/**
 * Saving and continuing the game.
 */
public class SaveTest
{
	static final int FIRE = -5;
	static final int ZERO = 48;
	GameCanvas c;

	@Before
	public void newGame() throws Exception
	{
		this.c = Game.newGame();
	}

	static int savedState() throws Exception
	{
		// The stored state is the int after the first 16 bytes of record 1.
		HG.openInput(1);
		HG.input.skip(16);
		return HG.input.readInt();
	}

	/**
	 * Main menu (action 4 saves), then Play.
	 */
	void leaveAndPlay()
	{
		// Action 4 saves while the game state is still set, then FIRE on item 0 runs action 1,
		// Play.
		HG.showDialog(4);
		HG.menuItem = 0;
		Game.press(FIRE);
	}

	@Test
	public void aPauseSavesTheGame() throws Exception
	{
		this.c.score = 321;
		// 0 pauses, which marks a save that the next step performs.
		Game.press(ZERO);
		this.c.score = 0;
		this.c.loadGame();
		assertEquals(321, this.c.score);
		assertEquals(5, this.c.savedState);
	}

	@Test
	public void aMenuStateDoesNotOverwriteTheSave() throws Exception
	{
		// Saves state 5, then pauses in the main menu and in the gallery; neither pause overwrites
		// record 1.
		HG.showDialog(4);
		Game.press(ZERO);
		Game.press(ZERO);
		HG.showDialog(3);
		Game.press(ZERO);
		assertEquals(5, savedState());
	}

	@Test
	public void playContinuesIntoPlacingOrAPictureCompleteAndElseIntoTheReels() throws Exception
	{
		// Saved states 7 and 8 come back as they were and state 9 enters the reels; score and
		// pieces come back in every case.
		int[] saved = { 7, 8, 9 };
		int[] entered = { 7, 8, 5 };
		for (int i = 0; i < 3; i++)
		{
			this.c.pieceIndex = 9;
			this.c.score = 200 + i;
			this.c.setState(saved[i]);
			leaveAndPlay();
			assertEquals(entered[i], this.c.state());
			assertEquals(200 + i, this.c.score);
			assertEquals(9, this.c.pieceIndex);
		}
	}

	@Test
	public void playWithNothingSavedStartsANewGame() throws Exception
	{
		HG.showDialog(4);
		// With the store deleted the load fails, so Play starts a fresh game at 100 points.
		RecordStore.deleteRecordStore(HG.storeName);
		this.c.score = 7;
		HG.showDialog(1);
		assertEquals(5, this.c.state());
		assertEquals(100, this.c.score);
	}
}
