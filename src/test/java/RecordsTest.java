/*
 * Checks how s.dat is written and read back by reading its raw records after game overs, level
 * ends and sound changes, across fresh and kept starts. gameOver sets a score and ends the game
 * directly, then follows message 44 through name entry, when the score qualifies, to the high
 * scores. Record 2 holds 65 name and score pairs, five per category, then a name. Record 3 holds
 * sound, record 4 the saved game, and record 1 a marker that a start checks.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

// s.dat: the high scores (record 2), sound (3), the saved game (4) and the record ids
public class RecordsTest
{
	static GameMidlet start(boolean keep) throws Exception
	{
		GameMidlet m = Emulator.start(keep, false);
		assertTrue(Emulator.waitScreen(m, 1, 20000));
		Thread.sleep(200);
		return m;
	}

	static DataInputStream record(int id) throws Exception
	{
		// Reads raw bytes from the RecordStore, apart from GameData's own readers.
		RecordStore rs = RecordStore.openRecordStore("s.dat", false);
		byte[] d = rs.getRecord(id);
		rs.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(d));
	}

	static void select(GameMidlet m, int next) throws Exception
	{
		for (int i = 0; i < 50 && TextScreen.pendingRepaint; i++) Thread.sleep(20);
		Emulator.key(m, -5);
		assertTrue("screen " + next, Emulator.waitScreen(m, next, 5000));
	}

	// game over with a score; select on message 44: name entry (if it qualifies), then the high scores
	static void gameOver(GameMidlet m, int score, String name) throws Exception
	{
		m.gameData.board.score = score;
		m.gameData.gameOver();
		assertEquals(44, m.screenId);
		Thread.sleep(100);
		// Selects on the message as its command would. A null name means the score is expected not
		// to qualify, so no name form comes.
		m.commandAction(m.selectCommand, m.menuScreen);
		if (name == null)
		{
			assertTrue(Emulator.waitScreen(m, 30, 5000));
			return;
		}
		assertTrue(Emulator.waitScreen(m, 29, 5000));
		// Waits up to 1 s for the name Form to be current.
		for (int i = 0; i < 50 && !(Emulator.current(m) instanceof Form); i++) Thread.sleep(20);
		Form f = (Form) Emulator.current(m);
		((TextField) f.get(0)).setString(name);
		Thread.sleep(100);
		m.commandAction(m.selectCommand, f);
		assertTrue(Emulator.waitScreen(m, 30, 5000));
	}

	@Test
	public void highScoresInsertedInOrderAndKept() throws Exception
	{
		GameMidlet m = start(false);
		gameOver(m, 1234, "AAA");
		gameOver(m, 5000, "BBB");
		gameOver(m, 5000, "CCC");
		gameOver(m, 0, null);
		DataInputStream in = record(2);
		String page = "";
		for (int i = 0; i < 10; i++) page += in.readUTF() + in.readInt() + " ";
		// Equal scores keep their order: CCC's 5000 goes below BBB's, and a 0 is not entered.
		// Empty slots read XXX with 0.
		assertEquals("BBB5000 CCC5000 AAA1234 XXX0 XXX0 XXX0 XXX0 XXX0 XXX0 XXX0 ", page);
		for (int i = 10; i < 65; i++) assertEquals("XXX0", in.readUTF() + in.readInt());
		// After the 65 pairs comes a name, the last one entered.
		assertEquals("CCC", in.readUTF());
		// Category 3 puts DDD first in the fourth group of five.
		m.gameData.scoreCategory = 3;
		gameOver(m, 10, "DDD");
		m = start(true);
		assertFalse(m.qualifiesForScore(0, 0));
		assertTrue(m.qualifiesForScore(1, 0));
		gameOver(m, 2000, "EEE");
		gameOver(m, 1, "FFF");
		gameOver(m, 1, null);
		// A score must beat the fifth entry: with FFF at 1 in the last slot, 1 no longer qualifies
		// and 2 does.
		assertFalse(m.qualifiesForScore(1, 0));
		assertTrue(m.qualifiesForScore(2, 0));
		in = record(2);
		page = "";
		for (int i = 0; i < 20; i++) page += in.readUTF() + in.readInt() + (i % 5 == 4 ? "|" : " ");
		assertEquals("BBB5000 CCC5000 EEE2000 AAA1234 FFF1|XXX0 XXX0 XXX0 XXX0 XXX0|XXX0 XXX0 XXX0 XXX0 XXX0|DDD10 XXX0 XXX0 XXX0 XXX0|", page);
	}

	@Test
	public void levelEndSavesTheGameAndContinueResumesIt() throws Exception
	{
		ChainRulesTest.play();
		GameMidlet m = ChainRulesTest.m;
		GameBoard b = ChainRulesTest.b;
		// the last stage of level 1 cleared with 2 lives
		b.stageIndex = b.levelData[1] - 1;
		b.lives = 2;
		b.score = 7000;
		// Ticks of 10 ms, at most 3000, until the level-end message.
		for (int i = 0; i < 3000 && m.screenId != 44; i++) b.updateFrame(10);
		assertEquals(44, m.screenId);
		assertEquals(11, m.gameData.state);
		int score = b.score;
		assertTrue(score > 7000);
		DataInputStream in = record(4);
		assertTrue(in.readBoolean());
		// Record 4 is a flag, then six ints: 0, the last stage's index, the score, 2, 3 and 1,
		// then another flag. The fifth int is the continues.
		assertEquals("0 " + (b.levelData[1] - 1) + " " + score + " 2 3 1", in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt() + " " + in.readInt());
		assertTrue(in.readBoolean());
		// a new start: New Game offers Continue; it starts level 2 with the score and lives, one continue used
		m = start(true);
		select(m, 11);
		select(m, 22);
		select(m, 24);
		b = m.gameData.board;
		for (int i = 0; i < 100 && b.mode != 4; i++) Thread.sleep(20);
		assertEquals(4, b.mode);
		// Level index 1, stage 0, with the saved score and lives and one continue spent.
		assertEquals("1 0 " + score + " 2 2", b.levelIndexCurrent + " " + b.stageIndex + " " + b.score + " " + b.lives + " " + m.gameData.continuesLeft);
		in = record(4);
		in.readBoolean();
		// Skips four ints (16 bytes) to the fifth, the continues.
		in.skip(16);
		assertEquals(2, in.readInt());
	}

	@Test
	public void soundSettingKeptAndBackCancels() throws Exception
	{
		GameMidlet m = start(false);
		for (int i = 0; i < 3; i++) Emulator.key(m, -2);
		select(m, 4);
		Emulator.key(m, -5);
		Thread.sleep(200);
		assertFalse(GameMidlet.soundFlags[0]);
		Emulator.key(m, -7);
		assertTrue(Emulator.waitScreen(m, 1, 5000));
		assertFalse(record(3).readBoolean());
		// a new start reads it back
		GameMidlet.soundFlags[0] = true;
		m = start(true);
		assertFalse(GameMidlet.soundFlags[0]);
		assertFalse(GameMidlet.soundManager.enabled);
		// toggled, then back: the old setting again, stored
		for (int i = 0; i < 3; i++) Emulator.key(m, -2);
		select(m, 4);
		Emulator.key(m, -5);
		Thread.sleep(200);
		// Toggling stores the new setting at once. The left soft key then restores the old one and
		// stores it again.
		assertTrue(record(3).readBoolean());
		Emulator.key(m, -6);
		assertTrue(Emulator.waitScreen(m, 1, 5000));
		assertFalse(GameMidlet.soundFlags[0]);
		assertFalse(record(3).readBoolean());
	}

	@After
	public void soundOn()
	{
		GameMidlet.soundFlags[0] = true;
	}

	@Test
	public void recordIdsStayOneToFour() throws Exception
	{
		GameMidlet m = start(false);
		m.saveSoundSettings();
		m.saveGameState(true);
		RecordStore rs = RecordStore.openRecordStore("s.dat", false);
		assertEquals(4, rs.getNumRecords());
		// After a start and both saves, the store holds ids 1 to 4, so the next id is 5; record 3
		// is a single byte.
		assertEquals(5, rs.getNextRecordID());
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, rs.getRecord(1));
		assertEquals(1, rs.getRecord(3).length);
		rs.closeRecordStore();
		// a record written into an empty store gets the ids below it
		GameData.clearRecord("s.dat");
		assertTrue(GameData.writeRecord("s.dat", 3, new byte[] { 7 }));
		rs = RecordStore.openRecordStore("s.dat", false);
		// Three records: ids 1 and 2 are filled first, since a RecordStore hands out ids in order.
		assertEquals(3, rs.getNumRecords());
		assertArrayEquals(new byte[] { 7 }, rs.getRecord(3));
		rs.closeRecordStore();
		// no marker in record 1: a start builds the store again
		m = start(true);
		rs = RecordStore.openRecordStore("s.dat", false);
		assertEquals(4, rs.getNumRecords());
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, rs.getRecord(1));
		rs.closeRecordStore();
	}
}
