/*
 * Boots HG through Game.start and checks what loading leaves behind: the loader done, 20 pictures,
 * the sound question as first screen, English labels and enough thresholds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * HG starts, loads and shows its first menu screen.
 */
public class StartTest
{
	@Test
	public void loadingEndsOnTheSoundQuestion() throws Exception
	{
		GameCanvas c = Game.start();
		assertEquals(100, c.loader.progress);
		assertEquals(20, c.levels);
		assertEquals(13, Game.firstScreen);
		assertEquals("Loading", HG.label(74));
		// prepareTables gives 160 thresholds, enough for 20 pictures of 8 pieces.
		assertTrue(c.thresholds.length >= c.levels * 8);
	}
}
