/*
 * Checks which tune HG plays for the menu, the game, a pause and resume, a win and a game over,
 * with music and sound switched on before each test.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * Music and sound effects: HG's current tune and statusOf(0), 1 playing, 2 ready.
 */
public class MusicTest
{
	static final int ZERO = 48;
	GameCanvas c;

	@Before
	public void soundOn() throws Exception
	{
		this.c = Game.mainMenu();
		// Action 10 turns music and sound on; the step lets the canvas start the menu tune, 1.
		HG.showDialog(10);
		Game.step();
	}

	void assertTune(int tune, int status)
	{
		assertEquals(tune, HG.tune);
		assertEquals(status, HG.statusOf(0));
	}

	@Test
	public void menuAndGameTunesPauseAndResume()
	{
		assertTune(1, 1);
		HG.showDialog(7);
		assertTune(2, 1);
		Game.press(ZERO);
		assertTune(2, 2);
		Game.press(ZERO);
		assertTune(2, 1);
		HG.showDialog(4);
		Game.step();
		assertTune(1, 1);
	}

	@Test
	public void aWinAndAGameOverPlayTheirTunes()
	{
		HG.showDialog(7);
		for (int lane = 0; lane < 3; lane++)
		{
			// Symbol 8 in every lane's middle row matches payout row {8, 8, 8, 500}, a win, which
			// plays tune 5.
			this.c.laneBlocks[lane][1] = 8;
		}
		this.c.onLanded();
		assertTune(5, 1);
		// A score far below zero makes the next landing a game over, which plays tune 4.
		this.c.score = -1000;
		this.c.onLanded();
		assertTune(4, 1);
	}

	@Test
	public void musicOffStopsItAndSoundOffStartsNothing()
	{
		// Opens options, screen 15, and fires item 0, action 13, turning music off: no tune,
		// status 2.
		HG.showDialog(6);
		HG.showDialog();
		Game.step();
		assertTune(0, 2);
		// Action 9 turns sound off as well, so a landing starts no tune.
		HG.showDialog(9);
		Game.step();
		HG.showDialog(7);
		this.c.onLanded();
		assertTune(0, 2);
	}
}
