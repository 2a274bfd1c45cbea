/*
 * Drives one shared HG instance for all tests. start boots it once under MicroEmulator's headless
 * host, waits for the first menu screen, then stops and joins the canvas thread so that the test
 * thread alone advances frames with step. press and keys send key events and run the passes they
 * need. mainMenu and newGame put the shared instance back to a known screen, since every test
 * reuses it.
 */
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts HG once in MicroEmulator's headless host with the handset profile, waits for the first
 * menu screen, then stops the canvas's loop and runs its frames one by one, painting each.
 */
class Game
{
	static GameCanvas canvas;
	static Image frame;
	static int firstScreen;

	static GameCanvas start() throws Exception
	{
		if (canvas == null)
		{
			Headless.main(new String[] { "--device", "org/microemu/device/default/handset.xml", "--appclassloader", "system", "HG" });
			long end = System.currentTimeMillis() + 30000L;
			// Waits for a canvas in state 2 with the overlay up; after 30 seconds it goes on with
			// whatever state was reached.
			while (((HG.canvas == null) || (HG.canvas.state() != 2) || (!HG.overlayShown)) && (System.currentTimeMillis() < end))
			{
				Thread.sleep(20L);
			}
			firstScreen = HG.dialogAction;
			canvas = HG.canvas;
			// running is cleared and the thread joined before any step, so no two threads touch
			// the canvas.
			canvas.running = false;
			canvas.gameThread.join();
			frame = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
		return canvas;
	}

	/**
	 * One pass of GameCanvas.run.
	 */
	static void step()
	{
		// Same order as the loop: input, then the update unless the pause screen is up, then a
		// pending save, then painting into frame.
		canvas.handleInput();
		if (!canvas.pauseShown)
		{
			canvas.updateState();
		}
		if (HG.pendingSave)
		{
			HG.flushPending();
		}
		canvas.paint(frame.getGraphics());
	}

	/**
	 * A key acts in the pass after the one that reads it.
	 */
	static void press(int keyCode)
	{
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		step();
		step();
	}

	static void keys(int[] keyCodes)
	{
		for (int i = 0; i < keyCodes.length; i++)
		{
			press(keyCodes[i]);
		}
	}

	/**
	 * The main menu, with the sound question answered no.
	 */
	static GameCanvas mainMenu() throws Exception
	{
		start();
		// Action 9 answers the sound question no, turning music and sound off, and action 4 then
		// gives the main menu in state 2.
		HG.showDialog(9);
		HG.showDialog(4);
		return canvas;
	}

	/**
	 * A fresh game on idle reels, entered from the main menu.
	 */
	static GameCanvas newGame() throws Exception
	{
		mainMenu();
		// Action 7 resets score and lanes and enters state 5.
		HG.showDialog(7);
		return canvas;
	}
}
