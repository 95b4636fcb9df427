import static org.junit.Assert.*;
import org.junit.Test;

// A life lost, a stage cleared and the extra life, through the board's tick (ChainRulesTest sets up the board)
public class StageRulesTest
{
	static boolean until(GameBoard b, int mode, int max)
	{
		// This steps 10 ms frames, at most max of them. It reports whether mode was reached.
		for (int i = 0; i < max && b.mode != mode; i++) b.updateFrame(10);
		return b.mode == mode;
	}

	@Test
	public void chainInTheHoleCostsALife() throws Exception
	{
		ChainRulesTest.play();
		GameBoard b = ChainRulesTest.b;
		PathController pc = ChainRulesTest.pc;
		b.score = 500;
		// Four balls of four kinds, 33 points from the path's end, so none of them match.
		ChainRulesTest.chain(pc.pointCount - 33, new int[] { 0, 1, 2, 3 });
		ChainRulesTest.ticks(1);
		assertEquals(1, b.mode);
		// the front ball reaches the hole: the chain drains, the same stage starts again
		assertTrue(until(b, 2, 500));
		assertEquals(2, b.lives);
		assertTrue(until(b, 4, 2000));
		assertEquals(0, b.levelIndexCurrent * 10 + b.stageIndex);
		assertEquals(2, b.lives);
		// The score is kept across the lost life.
		assertEquals(500, b.score);
		// The restarted stage holds its 40 balls again, between the queue and the track.
		assertEquals(40, pc.queue.count + pc.vehicles.count);
		// the last life: game over, message 44
		b.beginPlay();
		b.lives = 1;
		pc.releaseAll();
		ChainRulesTest.chain(pc.pointCount - 11, new int[] { 0, 1 });
		assertTrue(until(b, 2, 20));
		assertEquals(0, b.lives);
		for (int i = 0; i < 2000 && !m().gameData.gameEnded; i++) b.updateFrame(10);
		assertTrue(m().gameData.gameEnded);
		assertEquals(44, m().screenId);
		assertEquals(500, m().gameData.score);
	}

	static GameMidlet m()
	{
		return ChainRulesTest.m;
	}

	@Test
	public void emptyTrackAndQueueClearTheStage() throws Exception
	{
		ChainRulesTest.play();
		GameBoard b = ChainRulesTest.b;
		PathController pc = ChainRulesTest.pc;
		// the last balls on the track go while one still waits to come in: play goes on
		Vehicle[] v = ChainRulesTest.chain(5, new int[] { 0, 0, 0 });
		pc.launchFront();
		// Three of kind 0 go, and the launched fourth ball stays on the track.
		assertTrue(pc.tryMergeChain(v[0]));
		ChainRulesTest.ticks(40);
		assertEquals(1, b.mode);
		assertEquals(1, pc.vehicles.count);
		// the track and the queue empty: stage cleared, "+100" markers, then the next stage
		pc.releaseFrozen();
		assertTrue(until(b, 3, 40));
		assertEquals(3, b.lives);
		assertTrue(until(b, 4, 3000));
		assertEquals(1, b.stageIndex);
		// Three balls give 30 points. The rest comes in whole "+100" markers.
		assertTrue(b.score > 30 && (b.score - 30) % 100 == 0);
		assertEquals(3, b.lives);
	}

	@Test
	public void levelsStagesFollowOneByOneWhenTheBarFills() throws Exception
	{
		GameMidlet m = Emulator.start(false, false);
		assertTrue(Emulator.waitScreen(m, 1, 20000));
		GameBoard b = m.gameData.board;
		// Levels: world 3 (two tracks), easy
		m.gameData.levelSelectMode = true;
		m.gameData.singleLevel = true;
		m.gameData.worldIndex = 2;
		m.beginLevel();
		b.beginPlay();
		ChainRulesTest.b = b;
		ChainRulesTest.ticks(300);
		assertEquals(0, b.stageIndex);
		// Setting the score to goalScore fills the bar.
		b.score = b.goalScore;
		// the bar fills: the next stage at once, with a bonus for each chain's distance from its hole
		int score = b.score;
		for (int i = 0; i < 300 && b.stageIndex == 0; i++) b.updateFrame(10);
		assertEquals(1, b.stageIndex);
		assertEquals(1, b.mode);
		int bonus = b.score - score;
		assertTrue(bonus > 0 && bonus <= 20000 && bonus % 100 == 0);
		// The next goal is 1250 above the new score.
		assertEquals(b.score + 1250, b.goalScore);
		ChainRulesTest.ticks(200);
		assertEquals(1, b.stageIndex);
		assertTrue(b.players[0].vehicles.count > 0 && b.players[1].vehicles.count > 0);
	}

	@Test
	public void extraLifeEvery50000NotInEndless() throws Exception
	{
		ChainRulesTest.play();
		GameBoard b = ChainRulesTest.b;
		b.score = 49980;
		Vehicle[] v = ChainRulesTest.chain(100, new int[] { 2, 2, 2 });
		assertTrue(ChainRulesTest.pc.tryMergeChain(v[1]));
		// 49980 + 30 crosses 50000, so one life is added (3 to 4).
		assertEquals(50010, b.score);
		assertEquals(4, b.lives);
		b.addScore(40000, true);
		// 90010 crosses no new multiple of 50000.
		assertEquals(4, b.lives);
		b.addScore(110000, true);
		// 200010 crosses 100000, 150000 and 200000: three lives more.
		assertEquals(7, b.lives);
		b.endless = true;
		b.lives = 1;
		b.addScore(50000, true);
		assertEquals(1, b.lives);
	}

	// three balls of a kind go and the stage, cleared after seconds of play, ends
	static void clearAfter(int seconds)
	{
		GameBoard b = ChainRulesTest.b;
		// stageTicks count milliseconds.
		b.stageTicks = seconds * 1000;
		assertTrue(ChainRulesTest.pc.tryMergeChain(ChainRulesTest.chain(5, new int[] { 0, 0, 0 })[0]));
		assertTrue(until(b, 3, 100));
	}

	@Test
	public void timeBonusUnderParAndTheLevelTotals() throws Exception
	{
		ChainRulesTest.play();
		GameBoard b = ChainRulesTest.b;
		int par = b.getStageTime();
		// A par above 20 s makes a 20 s clear come in under par.
		assertTrue(par > 20);
		// cleared in 20 s: 30 for the balls and the time bonus, shown on the board
		b.stageIndex = b.levelData[1] - 2;
		clearAfter(20);
		assertEquals(30 + b.scoreFor(20, par), b.score);
		String shown = "";
		// The labels run from first through prev, and values[7] indexes labelTexts.
		for (TreeNode n = b.hud.labelEffects.first; n != null; n = n.prev) shown += m().gameData.labelTexts[n.values[7]] + ";";
		assertTrue(b.scoreFor(20, par) > 0 && shown.indexOf(Strings.bonusLabel + b.scoreFor(20, par) + ";") >= 0);
		// the level's last stage: the bar fills, no more balls come, the chain stays to be cleared
		assertTrue(until(b, 4, 3000));
		b.beginPlay();
		// Passing the goal on the last stage sets finishing, and the chain stays.
		b.score = b.goalScore + 10;
		for (int i = 0; i < 300 && !b.finishing; i++) b.updateFrame(10);
		assertTrue(b.finishing && b.players[0].vehicles.count > 0);
		// two colours left: 30 s on, the stage's parameters change, also when frames take several steps
		b.players[0].releaseAll();
		b.resetActive();
		ChainRulesTest.chain(5, new int[] { 0, 1 });
		b.updateFrame(10);
		b.updateFrame(10);
		// 800 frames of 40 ms make 32 s, past the 30 s mark.
		for (int i = 0; i < 800; i++) b.updateFrame(40);
		assertEquals(1, b.mode);
		assertEquals(500, b.stageParams[22]);
		b.players[0].releaseAll();
		// cleared over par: no time bonus
		int score = b.score;
		// One second over par earns only the 30 points for the balls.
		clearAfter(b.getStageTime() + 1);
		assertEquals(score + 30, b.score);
		// the level-complete message lists the totals of both stages
		for (int i = 0; i < 3000 && m().screenId != 44; i++) b.updateFrame(10);
		assertEquals(44, m().screenId);
		// The total is 6 balls, three from each of the two clears.
		assertTrue(m().message.indexOf(Strings.textBalls + 6 + "\n") > 0);
	}
}
