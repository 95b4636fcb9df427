import static org.junit.Assert.*;
import org.junit.Test;

// Matching, chain reactions and the insertion of a shot, on the board of a started story game
public class ChainRulesTest
{
	static GameMidlet m;
	static GameBoard b;
	static PathController pc;

	// story level 1 stage 1 playing (mode 1): its queued balls and random special balls taken away
	static void play() throws Exception
	{
		m = Emulator.start(false, false);
		assertTrue(Emulator.waitScreen(m, 1, 20000));
		b = m.gameData.board;
		m.gameData.selectedLevel = 0;
		m.beginLevel();
		b.beginPlay();
		assertEquals(1, b.mode);
		pc = b.players[0];
		pc.releaseAll();
		b.resetActive();
		// stageParams 22 to 25 are zeroed so no special ball appears during the checks.
		for (int i = 22; i < 26; i++) b.stageParams[i] = 0;
	}

	// touching balls of these kinds, the rearmost at track point at, rolling at the base speed
	static Vehicle[] chain(int at, int[] kinds)
	{
		Vehicle[] v = new Vehicle[kinds.length];
		for (int i = 0; i < kinds.length; i++)
		{
			v[i] = m.gameData.obtainVehicle();
			v[i].kind = kinds[i];
			// Each ball is 10240 (one ball diameter) ahead of the one before, so they touch.
			pc.placeAt(v[i], (at << 10) + i * 10240);
			Vehicle.enqueue(v[i], pc.vehicles);
			b.trackVehicle(v[i], true);
			// Marks the earlier ball as touching this one.
			if (i > 0) v[i - 1].flags[0] = true;
		}
		pc.speed = pc.params[1];
		return v;
	}

	static void ticks(int n)
	{
		for (int i = 0; i < n; i++) b.updateFrame(10);
	}

	// kinds of the balls on the track, rear first
	static String kinds()
	{
		String s = "";
		for (ItemList n = pc.vehicles.first; n != null; n = n.next) s += n.value.kind;
		return s;
	}

	@Test
	public void threeTouchingOfAKindGo() throws Exception
	{
		play();
		Vehicle[] a = chain(100, new int[] { 0, 1, 1 });
		Vehicle[] c = chain(160, new int[] { 1, 2, 2, 2, 3 });
		// two of a kind, and a third one of it not touching them, stay
		assertFalse(pc.tryMergeChain(a[1]));
		assertFalse(pc.tryMergeChain(c[0]));
		assertEquals(0, a[1].state + a[2].state + c[0].state);
		assertTrue(pc.tryMergeChain(c[2]));
		// Three balls at 10 points each.
		assertEquals(30, b.score);
		assertTrue(c[1].state > 0 && c[2].state > 0 && c[3].state > 0);
		assertEquals(0, c[0].state + c[4].state);
		ticks(20);
		// After 20 ticks the removal (15 states) is over and the three 2s are out of the list.
		assertEquals("01113", kinds());
		assertEquals(1, b.mode);
	}

	@Test
	public void closingGapMatchesAgainWithChainBonus() throws Exception
	{
		play();
		Vehicle[] v = chain(100, new int[] { 0, 1, 1, 2, 2, 2, 1, 3 });
		assertTrue(pc.tryMergeChain(v[4]));
		assertEquals(30, b.score);
		// the front part rolls back; the two 1s and the third 1 meet and go as a chain of 2
		ticks(300);
		assertEquals("03", kinds());
		// The second group of three is worth 30, plus a chain bonus of 100.
		assertEquals(30 + 3 * 10 + 100, b.score);
		assertEquals(1, b.mode);
	}

	// aims the shooter at a point of the track (in px << 10 along it) and fires a shot of a kind, then lets it fly in and settle
	static void shoot(int pos, int kind)
	{
		b.attachPending();
		b.track.headSprite.kind = kind;
		int[] at = new int[2];
		pc.readPoint(pos >> 10, at);
		double dx = at[0] - b.track.centerX, dy = at[1] - b.track.centerY;
		// atan2(dx, dy) fits the shooter convention, where the shot flies along (sin, cos).
		b.track.setAngle(((int) Math.round(Math.toDegrees(Math.atan2(dx, dy))) + 360) % 360);
		assertTrue(b.track.tryLaunch(true));
		ticks(150);
		assertEquals(0, b.spriteList.count + pc.spriteList.count);
		// the list order is the order along the track
		for (ItemList n = pc.vehicles.first; n.next != null; n = n.next) assertTrue(n.next.value.pos - n.value.pos >= 10240);
	}

	@Test
	public void shotIsInsertedAndMatches() throws Exception
	{
		play();
		Vehicle[] v = chain(120, new int[] { 1, 1, 2, 3 });
		shoot(v[0].pos, 1);
		assertEquals("23", kinds());
		assertEquals(30, b.score);
		// a shot hitting the front half of a ball goes in front of it, touching it
		shoot(v[3].pos + 4096, 2);
		assertEquals("232", kinds());
		assertTrue(v[2].flags[0] && v[3].flags[0]);
		assertEquals(30, b.score);
	}

	@Test
	public void gapShotBonusFallsWithTheDistanceFlownAfterTheGap() throws Exception
	{
		play();
		Vehicle[] v = chain(120, new int[] { 1, 1, 2 });
		// a shot that passed a gap and flew half the speed cap past the crash window, caught by the rear ball
		Sprite s = m.gameData.obtainSprite();
		s.kind = 1;
		s.multiplier = 1;
		// Half the bonus range past the crash window, so half the full gap bonus is expected.
		s.travelled = PathController.crashWindow + b.gapBonusRange / 2;
		s.x = v[0].x;
		s.y = v[0].y;
		Sprite.attach(s, v[0], false);
		s.flightSpeed = pc.params[3];
		Vehicle.enqueue(s, pc.spriteList);
		ticks(150);
		// three 1s go: 10 a ball and half the gap shot's full 500
		assertEquals("2", kinds());
		assertEquals(30 + 250, b.score);
	}
}
