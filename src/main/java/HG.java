/*
 * Runs the MIDlet's lifecycle and the menus overlay for GameCanvas, which startApp creates and the
 * menu code drives through setState, clearFlags and applyOptions. Menu screens live in the screens
 * table and a stack of screen ids: dialogAction and menuItem pick the current screen and item, and
 * showDialog turns an item's action number into a stack change, a canvas state or an option
 * toggle. Saves share one buffer: openOutput, then writes to output, then commit; reads go through
 * openInput and then input. Music keeps one current Player and at most one paused Player, and does
 * nothing until prepareAssets has loaded every tune.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet and the game's core: start, labels, tables, the menus overlay, saves and music.
 */
public class HG extends MIDlet
{
	/**
	 * Set by the constructor so static code can reach the running instance.
	 */
	static HG midlet;
	static GameCanvas canvas;
	/**
	 * True while drawOverlay's screens are up; actions 4 and 11 set it, while enterGame, action 3
	 * and an emptied stack in hideDialog clear it.
	 */
	static boolean overlayShown = false;
	/**
	 * Becomes true only when the sound question is answered, through action 9 or 10.
	 */
	static boolean canPlay = false;
	/**
	 * [1] music on, [2] sound effects on.
	 */
	static int[] options = new int[3];
	/**
	 * The screens shown, the current one last.
	 */
	static Vector stack = new Vector();
	/**
	 * Id of the current screen, an index into screens, or -1 when the stack is empty; case 4 of
	 * showDialog also reads it to learn whether the notice screen 11 was up.
	 */
	static int dialogAction = -1;
	/**
	 * Index of the highlighted item, from 0 to itemCount() - 1; every screen change sets it back
	 * to 0.
	 */
	static int menuItem = 0;
	/**
	 * Set by pauseGame and cleared by flushPending, which then saves.
	 */
	static boolean pendingSave = false;
	/**
	 * Name of the RecordStore used by commit and openInput; a null name makes every save and load
	 * fail.
	 */
	static String storeName = "HG";
	/**
	 * Shared by all writers: openOutput replaces it, so a save must reach commit before the next
	 * openOutput.
	 */
	static ByteArrayOutputStream buffer;
	static DataOutputStream output;
	/**
	 * Set by openInput to the bytes of one record; each later call replaces it.
	 */
	static DataInputStream input;
	static String[] labels;
	static Random random = new Random();
	/**
	 * Players by tune number; prepareAssets fills slots 1, 2, 4 and 5, while slots 0 and 3 stay
	 * null.
	 */
	static Player[] tunes = new Player[6];
	static Player current = null;
	/**
	 * The tune pauseGame stopped, kept until resumeMusic starts or drops it.
	 */
	static Player paused = null;
	/**
	 * Number of the tune playMusic started last, 0 after stopMusic.
	 */
	static int tune = 0;
	/**
	 * True only once all four tunes have loaded; until then playMusic does nothing and statusOf
	 * returns 0.
	 */
	static boolean musicReady = false;
	/**
	 * Per screen id: the title label, then label and action pairs for a list, or the text label
	 * of a question.
	 */
	static final int[][] screens =
	{
		{ 0, 1, 1, 2, 2, 3, 3, 4, 6, 5, 8 }, null, null, null, null, null, null, null, null, null,
		{ 28, 6, 12, 7, 4 }, {29, 23}, {5, 24}, {0, 26}, {2, 27},
		{ 4, 8, 13, 9, 14 }
	};
	/**
	 * The three reel strips, symbol ids 0 to 9.
	 */
	static final int[][] reels =
	{
		{ 0, 1, 2, 0, 3, 4, 9, 1, 5, 0, 2, 6, 3, 7, 9, 8 },
		{ 0, 2, 1, 3, 0, 5, 9, 4, 1, 6, 0, 3, 7, 2, 9, 8 },
		{ 0, 3, 2, 1, 0, 9, 5, 1, 4, 0, 7, 2, 6, 3, 9, 8 }
	};
	/**
	 * Left, middle and right symbol (9 matches any), then the points. A spin is worth about 5.9
	 * points on average, against its cost of 5.
	 */
	static final int[][] payouts =
	{
		{ 0, 0, 0, 50 }, {1, 1, 1, 60}, {2, 2, 2, 80}, {3, 3, 3, 100}, {4, 4, 4, 150}, {5, 5, 5, 200},
		{ 6, 6, 6, 250 }, {7, 7, 7, 300}, {8, 8, 8, 500},
		{ 0, 0, 9, 25 }, {9, 0, 0, 25}, {0, 9, 9, 10}, {9, 9, 0, 10}, {9, 0, 9, 5}
	};
	/**
	 * Score thresholds built by prepareTables and handed out by thresholds().
	 */
	static int[] levelScores;

	public HG()
	{
		midlet = this;
	}

	/**
	 * startApp runs again after every resume, so the null check makes the canvas, its display and
	 * its thread exactly once; state 1 is set before the thread starts, so the thread never sees
	 * the canvas without it.
	 */
	public void startApp()
	{
		if (canvas == null)
		{
			canvas = new GameCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
			canvas.setState(1);
			canvas.gameThread = new Thread(canvas);
			canvas.gameThread.start();
		}
	}

	public void pauseApp() {}

	/**
	 * Saves first, while the canvas still holds its game state, then stops the tune and clears
	 * running, which ends the canvas thread's loop.
	 */
	public void destroyApp(boolean unconditional)
	{
		saveGame();
		stopMusic();
		canvas.running = false;
		notifyDestroyed();
	}

	/**
	 * colors[0] is the text colour and colors[2] the colour of the highlight bar and the bottom
	 * bar in drawOverlay; fonts run small plain, medium plain, medium bold.
	 */
	static void initCore()
	{
		canvas.colors = new int[] { 0xFFFFFF, 0x102040, 0x304880 };
		canvas.fonts = new Font[] { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
	}

	/**
	 * Reads /lang/LOCALE.txt, label n on line n; a missing locale falls back to English.
	 */
	static void setLocale(String locale)
	{
		// A null locale skips straight to the English file.
		InputStream in = null;
		if (locale != null)
		{
			in = HG.class.getResourceAsStream(new StringBuffer().append("/lang/").append(locale).append(".txt").toString());
		}
		if (in == null)
		{
			in = HG.class.getResourceAsStream("/lang/EN.txt");
		}
		// Any failure, including no English file at all, leaves labels as it was.
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			// The whole resource is read before decoding, so multi-byte UTF-8 sequences are
			// decoded in one piece.
			while ((b = in.read()) >= 0)
			{
				bytes.write(b);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			Vector lines = new Vector();
			int start = 0;
			int end;
			// Only text ended by a newline becomes a label, so the file's last label needs a
			// trailing newline; a file with k newlines gives labels 0 to k-1.
			while ((end = text.indexOf('\n', start)) >= 0)
			{
				lines.addElement(text.substring(start, end));
				start = end + 1;
			}
			labels = new String[lines.size()];
			lines.copyInto(labels);
		}
		catch (Exception e) {}
	}

	/**
	 * n must be below the number of lines setLocale read.
	 */
	static String label(int n)
	{
		return labels[n];
	}

	/**
	 * Breaks text at spaces into the lines that fit width.
	 */
	static String[] wrapText(String text, Font font, int width, int start)
	{
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		// start is the index of the next word; a start at or past the end gives one empty line.
		while (start < text.length())
		{
			int end = text.indexOf(' ', start);
			if (end < 0)
			{
				end = text.length();
			}
			String word = text.substring(start, end);
			// A word goes on the current line unless the line already has text and a space plus
			// the word would pass width, so a single word wider than width still gets a line of
			// its own.
			if ((line.length() > 0) && (font.stringWidth(new StringBuffer().append(line.toString()).append(" ").append(word).toString()) > width))
			{
				lines.addElement(line.toString());
				line.setLength(0);
			}
			if (line.length() > 0)
			{
				line.append(' ');
			}
			line.append(word);
			start = end + 1;
		}
		// The last line is always added: for "ab cd ef" where only "ab cd" fits, the result is
		// {"ab cd", "ef"}.
		lines.addElement(line.toString());
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Thresholds 110, 120, ... for 8 pieces in each of 20 pictures.
	 */
	static void prepareTables()
	{
		// 160 entries, from levelScores[0] = 110 up to levelScores[159] = 110 + 159 * 10 = 1700.
		levelScores = new int[160];
		for (int i = 0; i < levelScores.length; i++)
		{
			levelScores[i] = 110 + i * 10;
		}
	}

	/**
	 * Returns the reels table itself, not a copy.
	 */
	static int[][] blockPatterns()
	{
		return reels;
	}

	/**
	 * All three strips have 16 symbols, so the first one's length stands for all.
	 */
	static int patternLength()
	{
		return reels[0].length;
	}

	static int[][] payoutTable()
	{
		return payouts;
	}

	static int payoutCount()
	{
		return payouts.length;
	}

	static int[] thresholds()
	{
		return levelScores;
	}

	/**
	 * Both ends included.
	 */
	static int randomInt(int low, int high)
	{
		// nextInt needs a positive bound, so high must be at least low; randomInt(1, 3) returns 1,
		// 2 or 3.
		return low + random.nextInt(high - low + 1);
	}

	static void switchTo(int screen)
	{
		// Pushes the screen and makes it current with its first item highlighted; nothing is
		// popped, so back returns to the screen below.
		stack.addElement(new Integer(screen));
		dialogAction = screen;
		menuItem = 0;
	}

	/**
	 * Goes back one screen; the main menu of state 2 stays. With no screen left the overlay closes.
	 */
	static void hideDialog()
	{
		// In state 2 a lone main menu is never popped: with stack [0, 14] back leaves [0] showing
		// screen 0, and with [0] it stays. In other states the last screen goes too, which empties
		// the stack.
		if ((stack.size() > 1) || (canvas.state() != 2))
		{
			stack.removeElementAt(stack.size() - 1);
		}
		menuItem = 0;
		if (stack.isEmpty())
		{
			dialogAction = -1;
			overlayShown = false;
		}
		else
		{
			dialogAction = ((Integer)stack.lastElement()).intValue();
		}
	}

	static int itemCount()
	{
		// Screen 0 has 11 entries, so (11 - 1) / 2 = 5 items; a question such as screen 11 {29,
		// 23} gives 0, its second entry being text rather than an item's label.
		return (screens[dialogAction].length - 1) / 2;
	}

	static void menuUp()
	{
		if (itemCount() > 0)
		{
			// Moves to the next index and wraps: 4 goes to 0 on five items.
			menuItem = (menuItem + 1) % itemCount();
		}
	}

	static void menuDown()
	{
		if (itemCount() > 0)
		{
			// Adding itemCount() - 1 steps back without a negative remainder: 0 becomes (0 + 4) %
			// 5 = 4.
			menuItem = (menuItem + itemCount() - 1) % itemCount();
		}
	}

	static void showDialog()
	{
		// The highlighted item's action sits at 2 + menuItem * 2: on screen 0, item 3 reads
		// screens[0][8] = 6, which opens screen 15.
		showDialog(screens[dialogAction][2 + menuItem * 2]);
	}

	static void showDialog(int action)
	{
		switch (action)
		{
		case 1:
			// Set to -1 before loading so a load that fails leaves -1 behind, which starts a fresh
			// game through action 7.
			canvas.savedState = -1;
			canvas.loadGame();
			if (canvas.savedState == -1)
			{
				showDialog(7);
			}
			else if ((canvas.savedState >= 6) && (canvas.savedState <= 8))
			{
				// Saved states 6 to 8 are entered as they were; any other saved state, 5 and 9
				// included, enters the reels in state 5.
				enterGame(canvas.savedState);
			}
			else
			{
				enterGame(5);
			}
			break;
		case 2:
			switchTo(14);
			break;
		case 3:
			overlayShown = false;
			canvas.setState(4);
			break;
		case 4:
			// The save runs before setState(2), since saveGame skips every state outside 5 to 9,
			// and the notice check is read before anything else changes.
			saveGame();
			boolean failed = dialogAction == 11;
			canvas.pauseShown = false;
			canvas.leavingToMenu = false;
			stack.removeAllElements();
			canvas.clearFlags();
			canvas.setState(2);
			overlayShown = true;
			// Coming from the notice screen 11, the notice is shown again after the switch to the
			// main menu.
			if (failed)
			{
				showDialog(11);
			}
			break;
		case 5:
			canvas.setState(10);
			break;
		case 6:
			switchTo(15);
			break;
		case 7:
			canvas.resetGame();
			// Resets score and lanes, then lets enterGame put the canvas into state 5.
			canvas.initLanes();
			canvas.dropping = false;
			enterGame(5);
			break;
		case 8:
			switchTo(12);
			break;
		case 9:
		case 10:
			// Action 9 sets music and sound to 0 and action 10 sets them to 1; the stack then
			// holds only the main menu, screen 0.
			options[1] = action - 9;
			options[2] = action - 9;
			canPlay = true;
			stack.removeAllElements();
			switchTo(0);
			break;
		case 11:
			switchTo(11);
			overlayShown = true;
			break;
		case 12:
			canvas.finishPause();
			canvas.leavingToMenu = false;
			break;
		case 13:
		case 14:
			// Action 13 flips options[1] and action 14 flips options[2], each between 0 and 1;
			// turning music off stops the tune, while turning it on starts nothing here.
			options[action - 12] = 1 - options[action - 12];
			canvas.clearFlags();
			if (options[1] == 0)
			{
				stopMusic();
			}
			break;
		}
	}

	static void enterGame(int state)
	{
		// Clears the stack, overlay and flags before setState, then applies the options for the
		// state just set.
		stack.removeAllElements();
		overlayShown = false;
		canvas.clearFlags();
		canvas.setState(state);
		canvas.applyOptions(state);
	}

	/**
	 * The current screen over the backdrop: title, then the items with the highlighted one on a
	 * bar, or the question; the soft keys' texts at the bottom.
	 */
	static void drawOverlay(Graphics g)
	{
		GameCanvas c = canvas;
		int[] screen = screens[dialogAction];
		int width = GameCanvas.canvasWidth;
		// Layout runs top down from 4 pixels under clipBottom: a title row of iconFontH, a gap of
		// the same height, then items gridFontH + 4 apart.
		int y = GameCanvas.clipBottom + 4;
		c.drawSplash(g);
		g.setColor(c.colors[0]);
		c.setSprite(5, 0, y, width, c.iconFontH, 20);
		c.drawText(label(screen[0]), 5, c.iconFont, g);
		y += c.iconFontH * 2;
		if (itemCount() == 0)
		{
			// A question has no items, so its text fills a box from y down to the bottom bar.
			c.setSprite(3, 4, y, width - 8, GameCanvas.bottomBarY - y, 0x24);
			c.drawText(label(screen[1]), 3, c.menuFont, g);
		}
		for (int i = 0; i < itemCount(); i++)
		{
			int action = screen[2 + i * 2];
			StringBuffer text = new StringBuffer().append(label(screen[1 + i * 2]));
			// The option items, actions 13 and 14, add their state: label 10 when the option is 1,
			// label 18 when it is 0.
			if ((action == 13) || (action == 14))
			{
				text.append(": ").append(label((options[action - 12] == 1) ? 10 : 18));
			}
			// The highlight bar is drawn before the item's text, so the text lies on top of it.
			if (i == menuItem)
			{
				g.setClip(0, 0, width, GameCanvas.canvasHeight);
				g.setColor(c.colors[2]);
				g.fillRect(20, y - 1, width - 40, c.gridFontH + 2);
				g.setColor(c.colors[0]);
			}
			c.setSprite(4, 25, y, width - 50, c.gridFontH, 17);
			c.drawText(text.toString(), 4, c.gridFont, g);
			y += c.gridFontH + 4;
		}
		// Soft key labels are 21 and 22 on lists and 19 and 20 on questions; the notice screen 11
		// has label 5 on the left and 22 on the right.
		int left = 21;
		int right = 22;
		if (dialogAction == 11)
		{
			left = 5;
		}
		else if (itemCount() == 0)
		{
			left = 19;
			right = 20;
		}
		g.setClip(0, 0, width, GameCanvas.canvasHeight);
		g.setColor(c.colors[2]);
		g.fillRect(0, GameCanvas.bottomBarY, width, GameCanvas.bottomBarHeight);
		g.setColor(c.colors[0]);
		c.setSprite(1, 2, GameCanvas.bottomBarY + 1, GameCanvas.centerX, c.menuFontH, 1);
		c.drawText(label(left), 1, c.menuFont, g);
		c.setSprite(2, GameCanvas.centerX, GameCanvas.bottomBarY + 1, GameCanvas.centerX - 2, c.menuFontH, 2);
		c.drawText(label(right), 2, c.menuFont, g);
	}

	/**
	 * Only a game state is saved, so a menu never overwrites where the game stood.
	 */
	static void saveGame()
	{
		// States 5 to 9 save; the main menu in state 2 and the gallery in state 4 do not.
		if ((canvas.state() >= 5) && (canvas.state() <= 9))
		{
			canvas.saveGame();
		}
	}

	static void flushPending()
	{
		// Cleared before saving, so one request leads to one save attempt even when that attempt
		// fails.
		pendingSave = false;
		saveGame();
	}

	static void openOutput()
	{
		// A fresh buffer each time, so output holds only what is written after this call.
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	/**
	 * Stores the output as record n, adding it the first time and replacing it after.
	 */
	static void commit(int n) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try
		{
			byte[] data = buffer.toByteArray();
			// Record ids start at 1 and addRecord takes the next free id, so n must be at most one
			// past the count: on an empty store commit(1) adds record 1, and later commit(1) calls
			// replace it.
			if (store.getNumRecords() < n)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(n, data, 0, data.length);
			}
		}
		finally
		{
			// Closed even when writing fails; the exception still reaches the caller.
			store.closeRecordStore();
		}
	}

	/**
	 * Fails when there is no record n.
	 */
	static void openInput(int n) throws Exception
	{
		// false makes a missing store fail instead of creating an empty one.
		RecordStore store = RecordStore.openRecordStore(storeName, false);
		try
		{
			// The record's bytes are read before the store closes, so input stays readable
			// afterwards.
			input = new DataInputStream(new ByteArrayInputStream(store.getRecord(n)));
		}
		finally
		{
			store.closeRecordStore();
		}
	}

	/**
	 * Marks a save as due and pauses the tune that plays.
	 */
	static void pauseGame()
	{
		pendingSave = true;
		// Only a tune that is playing is stopped and remembered; a stop that throws still counts
		// as paused.
		if (statusOf(0) == 1)
		{
			try
			{
				current.stop();
			}
			catch (Exception e) {}
			paused = current;
		}
	}

	/**
	 * true resumes the paused tune, false drops it.
	 */
	static void resumeMusic(boolean resume)
	{
		if ((resume) && (paused != null))
		{
			try
			{
				paused.start();
			}
			catch (Exception e) {}
		}
		// Cleared in both cases, so one pause resumes at most once.
		paused = null;
	}

	/**
	 * The tunes are /music/1.mid, 2, 4 and 5; a tune that has played to its end is closed, so it
	 * is made again.
	 */
	static Player loadTune(int n) throws Exception
	{
		// A player is kept per number and made only when missing or closed, and each new player is
		// prefetched once.
		if ((tunes[n] == null) || (tunes[n].getState() == Player.CLOSED))
		{
			tunes[n] = Manager.createPlayer(HG.class.getResourceAsStream(new StringBuffer().append("/music/").append(n).append(".mid").toString()), "audio/midi");
			tunes[n].prefetch();
		}
		return tunes[n];
	}

	static void prepareAssets()
	{
		try
		{
			// Any tune that fails leaves musicReady false, so no music plays at all, though the
			// tunes loaded before it stay cached.
			loadTune(1);
			loadTune(2);
			loadTune(4);
			loadTune(5);
			musicReady = true;
		}
		catch (Exception e) {}
	}

	/**
	 * 1 and 2 repeat, 4 and 5 play once.
	 */
	static void playMusic(int n)
	{
		stopMusic();
		if (musicReady)
		{
			try
			{
				current = loadTune(n);
				// setMediaTime(0) rewinds a reused player; tune is set only after start succeeds,
				// so a failure leaves the 0 set by stopMusic.
				current.setMediaTime(0);
				current.setLoopCount((n < 3) ? -1 : 1);
				current.start();
				tune = n;
			}
			catch (Exception e) {}
		}
	}

	static void stopMusic()
	{
		if (current != null)
		{
			try
			{
				// The player is stopped but kept in tunes, so playMusic can start it again.
				current.stop();
			}
			catch (Exception e) {}
		}
		current = null;
		tune = 0;
	}

	/**
	 * 0 no music can play, 1 a tune plays, 2 ready with nothing playing.
	 */
	static int statusOf(int n)
	{
		// Without loaded tunes the answer is 0, whatever current holds.
		if (!musicReady)
		{
			return 0;
		}
		if ((current != null) && (current.getState() == Player.STARTED))
		{
			return 1;
		}
		return 2;
	}
}
