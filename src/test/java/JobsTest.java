/*
 * Drives the whole game in the Emulator one feature at a time, pressing key codes and waiting on
 * screen ids and board fields as a player would see them change. The helpers build on each other:
 * start launches a GameMidlet and waits for screen 1, line presses DOWN until a menu line is
 * selected, pick adds FIRE and waits for the next screen, and play goes from the instructions into
 * live play. Waits poll through until, so emulator timing only changes how long a test takes, up
 * to each timeout. GameMidlet.soundFlags is static and outlives a test, so start and the After
 * method set it back.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.After;
import org.junit.Test;

// One test per job of /work/shared/JOBS.md, driven through GameMidlet as the player would
public class JobsTest
{
	GameMidlet m;

	/**
	 * Lets a lambda throw checked exceptions, so a condition can press keys or sleep while it is
	 * polled.
	 */
	interface Cond { boolean ok() throws Exception; }

	static void until(String what, long ms, Cond c) throws Exception
	{
		// Polls every 20 ms. The condition is tested before the deadline, so one that already
		// holds passes even with ms = 0, and one that never holds fails with what after about ms.
		long end = System.currentTimeMillis() + ms;
		while (!c.ok())
		{
			assertTrue(what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	// a fresh phone has sound on; keep: the records of the last start stay
	void start(boolean keep, boolean cheats) throws Exception
	{
		// Only a fresh start resets the flag; a kept start must find the stored setting, which
		// job09 checks.
		if (!keep) GameMidlet.soundFlags[0] = true;
		m = Emulator.start(keep, cheats);
		screen(1);
	}

	@After
	public void soundOn()
	{
		GameMidlet.soundFlags[0] = true;
	}

	void screen(int id) throws Exception
	{
		assertTrue("screen " + id + ", at " + m.screenId, Emulator.waitScreen(m, id, 5000));
	}

	void keys(int... codes) throws Exception
	{
		for (int c : codes) Emulator.key(m, c);
	}

	// DOWN to a line of the menu shown
	void line(final int line) throws Exception
	{
		// Waits for the drawn menu first, then presses DOWN at most once per poll. It never moves
		// up, so the target must not lie above the current line.
		until("menu ready", 3000, () -> !TextScreen.pendingRepaint);
		until("line " + line, 3000, () -> {
			if (m.menuScreen.getLineIndex() < line) keys(-2);
			return m.menuScreen.getLineIndex() == line;
		});
	}

	// the line selected with FIRE, and the next screen comes
	void pick(int line, int next) throws Exception
	{
		line(line);
		keys(-5);
		screen(next);
	}

	GameBoard board()
	{
		return m.gameData.board;
	}

	// from the instructions (22): the stage start (mode 4), then FIRE: playing (mode 1)
	void play() throws Exception
	{
		pick(0, 24);
		until("stage start", 5000, () -> board().mode == 4);
		keys(-5);
		until("playing", 5000, () -> board().mode == 1);
	}

	// the chain's lead ball at the hole: the board loses a life (mode 2)
	void toHole() throws Exception
	{
		final PathController p = board().players[0];
		until("life lost", 10000, () -> {
			// In mode 4, FIRE starts the stage. In mode 1, the ball in vehicles.last is moved to
			// endPos on every poll until the board reaches mode 2.
			if (board().mode == 4) keys(-5);
			else if (board().mode == 1 && p.vehicles.last != null) p.placeAt(p.vehicles.last.value, p.endPos);
			return board().mode == 2;
		});
	}

	static int recordInt(int id, int skip) throws Exception
	{
		// Reads the int at byte offset skip of record id. In record 4 a boolean (1 byte) and four
		// ints (16 bytes) come first, so offset 17 gives the fifth int, the continues left.
		DataInputStream in = GameData.openInput("s.dat", id);
		in.skipBytes(skip);
		return in.readInt();
	}

	@Test
	public void job01StartShowsMainMenuAndLoadErrorExits() throws Exception
	{
		start(false, false);
		assertSame(m.menuScreen, Emulator.current(m));
		for (int i = 0; i < Strings.mainMenuItems.length; i++)
		{
			line(i);
			assertEquals(Strings.mainMenuItems[i], m.menuScreen.getSelectedLine());
		}
		// a loading failure, reported as GameCanvas.run does: screen 35, its left soft key exits
		m.showLoadingText(1, null);
		screen(35);
		assertTrue(m.message.indexOf(Strings.textLoadFailed) >= 0);
		until("menu ready", 3000, () -> !TextScreen.pendingRepaint);
		Emulator.display(m).keyPressed(-6);
		until("destroyed", 3000, () -> GameMidlet.instance == null);
	}

	@Test
	public void job02NewGamePlaysStagesToTheLevelEnd() throws Exception
	{
		start(false, true);
		pick(0, 14);
		// Key -4 on the level list leaves the selection at 0 while no higher level has been
		// reached.
		keys(-4);
		Thread.sleep(200);
		assertEquals("no level beyond the highest reached", 0, m.gameData.selectedLevel);
		pick(0, 22);
		play();
		assertEquals(0, board().levelIndexCurrent);
		// With cheats, '#' skips to the next stage and '*' clears the level. The level then ends
		// on message 44 with state 11 and maxLevel raised to 1.
		keys('#');
		until("second stage", 10000, () -> board().mode == 4 && board().stageIndex == 1);
		keys('*');
		assertTrue(Emulator.waitScreen(m, 44, 10000));
		assertEquals(11, m.gameData.state);
		assertEquals(1, m.gameData.maxLevel);
		pick(0, 24);
		until("next level", 5000, () -> board().levelIndexCurrent == 1 && board().stageIndex == 0 && board().mode == 4);
	}

	@Test
	public void job03ContinueSavedGameUsesAContinue() throws Exception
	{
		start(false, true);
		pick(0, 14);
		pick(0, 22);
		play();
		keys('*');
		assertTrue(Emulator.waitScreen(m, 44, 10000));
		until("menu ready", 3000, () -> !TextScreen.pendingRepaint);
		keys(-6);
		screen(46);
		pick(1, 1);
		start(true, false);
		// With a saved game, New Game leads to screen 11 instead of 14. Continuing spends one
		// continue, both in memory and in record 4.
		pick(0, 11);
		pick(0, 22);
		pick(0, 24);
		until("saved level's next", 5000, () -> board().levelIndexCurrent == 1 && board().mode == 4);
		assertEquals(2, m.gameData.continuesLeft);
		assertEquals("continues stored", 2, recordInt(4, 17));
	}

	@Test
	public void job04LevelsIsOneLifeEndless() throws Exception
	{
		start(false, true);
		pick(1, 15);
		pick(1, 16);
		pick(0, 22);
		play();
		assertTrue(board().endless);
		assertEquals(1, board().lives);
		assertEquals(2, m.gameData.scoreCategory);
		assertEquals(2, board().currentStage);
		keys('#');
		// In endless play '#' moves to the next stage while the board stays in mode 1, with no
		// stage-start pause.
		until("next stage without stopping", 3000, () -> board().stageIndex == 1);
		assertEquals(1, board().mode);
	}

	@Test
	public void job05ChallengeHasThreeLivesFromTheDifficulty() throws Exception
	{
		start(false, false);
		pick(2, 15);
		pick(0, 16);
		pick(2, 22);
		play();
		assertFalse(board().endless);
		assertFalse(m.gameData.countsProgress);
		assertEquals(3, board().lives);
		assertEquals(1, m.gameData.scoreCategory);
		assertEquals("Hard starts at its first stage", 14, board().stageIndex);
	}

	@Test
	public void job06AimSwapAndAMatchingShotRemovesBalls() throws Exception
	{
		start(false, false);
		pick(0, 14);
		pick(0, 22);
		play();
		final GameBoard b = board();
		final Track t = b.track;
		final PathController p = b.players[0];
		until("chain and balls", 10000, () -> p.vehicles.count >= 8 && t.headSprite != null && t.tailSprite != null);
		final int angle = t.angle;
		// Key -4 turns the shooter. Key -1 swaps the loaded balls: the old head sprite becomes the
		// tail.
		keys(-4);
		until("aimed", 2000, () -> t.angle != angle);
		final Sprite head = t.headSprite;
		keys(-1);
		until("swapped", 2000, () -> t.tailSprite == head);
		// aim at the ball nearest to the shooter that touches one of its colour, load that colour, fire
		until("three of a colour go", 15000, () -> {
			Vehicle best = null;
			long bestD = Long.MAX_VALUE;
			for (ItemList n = p.vehicles.first; n != null; n = n.next)
			{
				// A candidate is a ball whose neighbour from Vehicle.next(v, true) has the same
				// kind, both at state 0; the one nearest the shooter centre wins.
				Vehicle v = n.value, w = Vehicle.next(v, true);
				long dx = v.x - t.centerX, dy = v.y - t.centerY;
				if (w != null && w.kind == v.kind && v.state == 0 && w.state == 0 && dx * dx + dy * dy < bestD)
				{
					best = v;
					bestD = dx * dx + dy * dy;
				}
			}
			if (best != null && t.state == 0 && t.headSprite != null)
			{
				int h = (int) Math.round(Math.toDegrees(Math.atan2(best.y - t.centerY, best.x - t.centerX)));
				// Turns the screen angle into a heading scaled by 1024. h = 0 gives 90 << 10 =
				// 92160, and h = -90 gives 540 % 360 = 180. The second modulo keeps negative h in
				// 0..359.
				b.heading = ((450 - h) % 360 + 360) % 360 << 10;
				t.headSprite.kind = best.kind;
				Thread.sleep(100);
				keys(-5);
				Thread.sleep(300);
			}
			return b.runStats[1] >= 3 && b.score > 0;
		});
	}

	@Test
	public void job07LivesGoAtTheHoleThenGameOver() throws Exception
	{
		start(false, false);
		pick(0, 14);
		pick(0, 22);
		play();
		// Three trips to the hole: lives go 2, 1, 0, and while some remain the first stage
		// restarts in mode 4.
		for (int lives = 2; lives >= 0; lives--)
		{
			toHole();
			final int left = lives;
			until("a life less", 2000, () -> board().lives == left);
			if (lives > 0)
				until("stage again", 10000, () -> board().mode == 4 && board().stageIndex == 0);
		}
		assertTrue(Emulator.waitScreen(m, 44, 10000));
		assertTrue(m.gameData.gameEnded);
		pick(0, 30);
		assertSame("no name entry for 0 points", m.menuScreen, Emulator.current(m));
	}

	@Test
	public void job08PauseContinueAndQuit() throws Exception
	{
		start(false, false);
		pick(0, 14);
		pick(0, 22);
		play();
		keys(-6);
		screen(25);
		final int ticks = board().elapsedTicks;
		Thread.sleep(300);
		assertEquals("paused", ticks, board().elapsedTicks);
		pick(0, 24);
		until("runs again", 3000, () -> board().elapsedTicks > ticks);
		keys(-6);
		screen(25);
		pick(3, 0);
		pick(1, 1);
		assertFalse(m.gameCanvas.isPlaying());
	}

	@Test
	public void job09SettingsToggleCancelKeepAndStore() throws Exception
	{
		start(false, false);
		pick(3, 4);
		// FIRE toggles sound off and stores 0 in record 3 at once. The left soft key then restores
		// and stores the old setting. Key -4 also toggles, and key -7 leaves with the new one.
		keys(-5);
		until("off", 3000, () -> !GameMidlet.soundFlags[0]);
		assertFalse(GameMidlet.soundManager.enabled);
		assertEquals(0, GameData.readRecord("s.dat", 3)[0]);
		keys(-6);
		screen(1);
		assertTrue("back cancels", GameMidlet.soundFlags[0]);
		assertEquals(1, GameData.readRecord("s.dat", 3)[0]);
		pick(3, 4);
		keys(-4);
		until("off", 3000, () -> !GameMidlet.soundFlags[0]);
		keys(-7);
		screen(1);
		assertFalse("select keeps", GameMidlet.soundFlags[0]);
		GameMidlet.soundFlags[0] = true;
		start(true, false);
		assertFalse("stored", GameMidlet.soundFlags[0]);
		assertFalse(GameMidlet.soundManager.enabled);
	}

	@Test
	public void job10HelpAndInfoPages() throws Exception
	{
		start(false, false);
		pick(5, 9);
		keys(-5);
		screen(1);
		pick(6, 66);
		pick(1, 67);
		assertEquals(Strings.infoTitles[1], m.messageTitle);
		assertEquals(Strings.infoTexts[1], m.message);
		keys(-6);
		screen(66);
	}

	@Test
	public void job11HighScoreEntryPagesAndKept() throws Exception
	{
		start(false, false);
		pick(1, 15);
		pick(0, 16);
		pick(0, 22);
		play();
		board().addScore(1234, false);
		toHole();
		assertTrue(Emulator.waitScreen(m, 44, 10000));
		pick(0, 29);
		Form form = (Form) Emulator.current(m);
		((TextField) form.get(0)).setString("ABC");
		m.commandAction(m.selectCommand, form);
		screen(30);
		final int score = m.gameData.score;
		assertTrue(score >= 1234);
		assertEquals(1, m.gameData.viewCategory);
		until("menu ready", 3000, () -> !TextScreen.pendingRepaint);
		// Keys -3 and -4 page through score categories, from 1 down to 0, then on to 2.
		keys(-3);
		until("story page", 3000, () -> m.gameData.viewCategory == 0);
		keys(-4, -4);
		until("next pages", 3000, () -> m.gameData.viewCategory == 2);
		start(true, false);
		pick(4, 30);
		// record 2: 13 categories of 5 (name, score); the first of category 1
		DataInputStream in = GameData.openInput("s.dat", 2);
		for (int i = 0; i < 5; i++)
		{
			in.readUTF();
			in.readInt();
		}
		assertEquals("ABC", in.readUTF());
		assertEquals(score, in.readInt());
	}

	// counts the endOfMedia events of each effect's players, also of the ones made anew
	final int[] ended = new int[40];
	final Map<Object, Integer> heard = new IdentityHashMap<Object, Integer>();

	void listen(Player[] players)
	{
		for (int i = 0; i < players.length; i++)
		{
			// Keyed by identity, so a player gets a single listener and its ends are never counted
			// twice. Players made later are picked up on the next call.
			if (players[i] == null || heard.containsKey(players[i])) continue;
			final int effect = i;
			heard.put(players[i], i);
			players[i].addPlayerListener(new PlayerListener()
			{
				public void playerUpdate(Player player, String event, Object data)
				{
					if ("endOfMedia".equals(event)) ended[effect]++;
				}
			});
		}
	}

	@Test
	public void job12SoundEffectsPlayWhenSoundIsOn() throws Exception
	{
		start(false, false);
		Field f = SoundPlayer.class.getDeclaredField("players");
		f.setAccessible(true);
		final Player[] players = (Player[]) f.get(GameMidlet.soundManager);
		for (int e = 3; e < 40; e++) assertNotNull("effect " + e, players[e]);
		listen(players);
		pick(0, 14);
		pick(0, 22);
		m.setSoundEnabled(true);
		play();
		Thread.sleep(500);
		assertEquals("sound off: silent stage start", 0, ended[3]);
		m.setSoundEnabled(true);
		for (int shot = 1; shot <= 2; shot++)
		{
			final int n = shot;
			until("shot " + shot + " heard", 5000, () -> {
				listen(players);
				// FIRE is pressed only while the track is at state 0 and effect 10 has ended fewer
				// than n times. listen runs on each poll for players made anew.
				if (ended[10] < n && board().track.state == 0) keys(-5);
				return ended[10] >= n;
			});
		}
	}

	@Test
	public void job13CheatsOnlyWithEnableCheats() throws Exception
	{
		start(false, false);
		pick(0, 14);
		pick(0, 22);
		play();
		keys('#', '*');
		Thread.sleep(300);
		assertEquals(1, board().mode);
		assertEquals(0, board().stageIndex);
		start(false, true);
		pick(0, 14);
		pick(0, 22);
		play();
		keys('*');
		until("last stage cleared", 3000, () -> board().mode == 3);
		// With cheats, '*' moves to the level's last stage, levelData[1] - 1, and clears it (mode
		// 3).
		assertEquals(board().levelData[1] - 1, board().stageIndex);
	}

	@Test
	public void job14ExitAfterConfirm() throws Exception
	{
		start(false, false);
		pick(7, 0);
		pick(0, 1);
		pick(7, 0);
		line(1);
		m.commandAction(m.selectCommand, m.menuScreen);
		until("destroyed", 3000, () -> GameMidlet.instance == null);
	}
}
