/*
 * Runs one play session on a MIDP canvas: it reads level, stage and tuning files into int tables,
 * steps the game in fixed ticks and draws a HUD strip above a clipped play area. updateFrame turns
 * elapsed time into 1 to 6 ticks and dispatches on mode: mode 1 runs tick(), which moves fired
 * shots through processSprite, the path controllers and the bonus-target logic, and ends in
 * checkFinish, while modes 2 to 4 hand the frame to the menu. startStage loads the tables and sets
 * mode 4, beginPlay switches to mode 1, and loseLife or clearStage lead on to mode 2 or 3. Score,
 * lives, stats and the per-kind counts of active balls are shared fields that drawing and the
 * controllers read. Positions are fixed point, shifted left by 10 bits and divided by the
 * viewport-dependent scale.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game board: loads the level and stage data, runs the per-frame game logic and
 * draws the HUD and the play area.
 */
public final class GameBoard {

    /**
     * Shared game state: images and their sizes, the level-select flag, random numbers and track
     * loading.
     */
    public GameData game;

    // HUD strip at the top of the screen. item 0 is the x,y coordinates, and
    // item 1 is the width, height
    public int[][] screenBounds = new int[2][2];

    // play area below the HUD. item 0 is the x,y coordinates, and
    // item 1 is the width, height
    public int[][] viewport = new int[2][2];

    // one controller per track
    public PathController[] players = new PathController[2];

    // floating messages and particle effects
    public EffectManager hud;

    /**
     * Shows the start, lost and cleared screens; in modes 2 to 4 it receives the frame updates and
     * keys.
     */
    public Menu menu;

    // number of tracks in the current stage
    public int playerCount;

    // level table; [1] is the number of stages, followed by two values per stage
    public int[] levelData = new int[19];

    // stage layout: [0] background, [2],[3] shooter centre, [4] number of targets,
    // then 5 values per target from [5] (x, y, required progress per track),
    // [25] number of tracks, [26],[27] track files, 3 values per track from [28] (hole x, y)
    public int[] stageData = new int[35];

    // stage tuning values, scaled to the screen by scaleStats()
    public int[] stageParams = new int[29];

    /**
     * Passed per track to PathController.attachTo when a stage is loaded.
     */
    public int[] trackPointCounts = new int[2];

    // index of the bonus target on screen, -1 if none
    public int targetIndex, targetCandidate;

    // animation frame of the bonus target
    public int targetFrame;

    // time collected towards the next animation frame of the bonus target
    public int targetFrameTime;

    // time at which the bonus target disappears
    public int targetEndTick;

    // score; every 50000 points give an extra life
    public int score;

    // score shown in the HUD, animated towards score
    public int displayScore;

    public int lives;

    // game time of the current mode
    public int elapsedTicks;

    // time steps processed in the current frame, at most 6
    public int frameDelta;

    // playing time of the current stage
    public int stageTicks;

    // 1 playing, 2 stage lost, 3 stage cleared, 4 stage start screen
    public int mode;

    /**
     * Set to stageParams[21] when a full restart begins on a stage chosen through currentStage;
     * cleared on reset.
     */
    public int rewardTimer;

    /**
     * Tick at which the score passed the goal while exactly two colour kinds were left; 0 until
     * then.
     */
    public int finishTick;

    // used to make the beep slower
    public int lastBeepTick;

    // used to make the shaking sound slower
    public int lastShakeTick;

    // outline of the aiming guide
    public int[][] cornerPoints = new int[4][2];

    /**
     * Cleared at every reset and stage start.
     */
    public int[] scratchVec = new int[3];

    /**
     * guideShown and guideOn are always set together by setAimGuide; updateAimGuide needs both,
     * drawPlaying draws the outline from guideShown, and the shooter is drawn with !guideOn.
     */
    public boolean guideShown;
    public boolean guideOn;

    // score at which the stage time runs out, 0 if the stage has no time limit
    public int goalScore;

    // score when the stage started
    public int stageStartScore;

    // stage and level to restart from
    public int startStage, startLevel;

    // shownBarPercent is animated towards barPercent, 100 when the time is up
    public int shownBarPercent, barPercent;

    // > 0 while the time bar flashes. pulseTimer - time the life count is flashing for
    public int flashTimer, pulseTimer;

    // time left until the aiming guide is switched off again
    public int guideTimer;

    /**
     * True when stageParams[27] is 1; enables the time bonus and keeps the path controllers frozen
     * when the goal is reached.
     */
    public boolean timeBonusEnabled;

    /**
     * Set once the goal is reached in a normal stage so the finishing step in tick runs only once.
     */
    public boolean finishing;

    /**
     * Set by beginPlay; cleared once every track is at base speed or after 500 ticks.
     */
    public boolean celebrating;

    /**
     * While set, crossing a 50000-point boundary gives no extra life.
     */
    public boolean paused;

    /**
     * In endless play the stage goal is only 1000 or 1250 points ahead and clearing a stage loads
     * the next one in place.
     */
    public boolean endless;
    /**
     * runScore and streakPoints hold the current run; commitRunStats keeps the best run in
     * runStats[7] and [8].
     */
    public int runScore;
    public int streakPoints;

    /**
     * Stage number plus 1 as given to setCurrentStage; 0 means no stage was chosen. loadStageAlt
     * reads this stage file.
     */
    public int currentStage;

    // 1 if currentStage is set
    public int stageCleared;

    /**
     * worldIndex and levelIndex are derived from stageIndex in level-select mode by
     * updateStageLayout.
     */
    public int worldIndex;
    public int levelIndex;
    /**
     * Nine stats of the stage being played; resetStats sets them all to 0 with [5] at -1.
     */
    public int[] runStats = new int[9];
    /**
     * Stats summed over stages by addStats when a stage is lost or cleared.
     */
    public int[] savedStats = new int[9];
    /**
     * Caption for the stage, built in startStage and in endless clearStage.
     */
    public String statusText;

    // balls in the group being cleared
    public int clearedCount;

    // sum of their x and y, for the centre of the score label
    public int clearedSumX;

    /**
     * clearedSumY goes with clearedSumX; chainLevel is kept here for the clearing code.
     */
    public int clearedSumY, chainLevel;

    public int chainPoints;

    /**
     * bombedBalls holds up to 100 entries, counted by bombedCount, which is zeroed on reset and at
     * stage start.
     */
    public Vehicle[] bombedBalls = new Vehicle[100];

    public int bombedCount;

    // number of active balls per colour kind
    public int activeCounts[] = new int[6];

    // number of colour kinds with active balls
    public int activeTotal;

    /**
     * Shots in flight; tick adds each fired shot, processSprite removes them through
     * game.removeSprite.
     */
    public ItemList spriteList = new ItemList();

    /**
     * Shooter: its angle, centre, shot speed, queued balls and launch.
     */
    public Track track;

    /**
     * levelIndexCurrent and stageIndex select the level and params files in normal mode;
     * stageIndex alone drives level-select mode.
     */
    public int levelIndexCurrent;
    public int stageIndex;
    /**
     * Aim angle in degrees shifted left by 10, kept in [0, 360 << 10) by onKeyEvent; its whole
     * degrees are copied to track.angle.
     */
    public int heading;
    /**
     * Any non-zero value makes updateFrame return at once, so time stands still.
     */
    public int inputLock;
    /**
     * Bits the HUD redraws: 1 time bar, 2 lives, 4 score; resetBoard and startStage set all 8 low
     * bits and drawHud clears them.
     */
    public int dirtyFlags;
    /**
     * Computed as (300 << 20) / scale, so it shrinks as the scale grows.
     */
    public int gapBonusRange;
    /**
     * The two-value entry of levelData for the current stage; [0] names the stage file and the
     * level name.
     */
    public int[] stageEntry = new int[2];
    /**
     * Work vectors for updateAimGuide: muzzle point, the two guide edges, aim direction and guide
     * end.
     */
    public int[] muzzlePos = new int[3];
    public int[] leftEdge = new int[3];
    public int[] rightEdge = new int[3];
    public int[] aimDir = new int[3];
    public int[] guideEnd = new int[3];
    /**
     * One-element array so findNearest can pass a shorter length back to updateAimGuide.
     */
    public int[] guideLength = new int[1];
    // time collected until the next game step
    public int tickAccumulator = 0;
    /**
     * Clip rectangle reused by drawHud for each HUD item, in the same x,y / width,height layout as
     * screenBounds.
     */
    public int[][] drawRect = new int[2][2];

    /**
     * One tick stands for 10 units of the delta given to updateFrame, so ticks times 10 gives
     * milliseconds; the count restarts whenever a mode begins.
     */
    public final int elapsedMs() {
        return this.elapsedTicks * 10;
    }

    /**
     * Stored plus 1 so that 0 can mean that no stage was chosen; updateClearedFlag turns it into
     * stageCleared.
     */
    public final void setCurrentStage(int stageNumber) {
        this.currentStage = stageNumber + 1;
    }

    public final boolean isLevelSelect() {
        return this.game.levelSelectMode;
    }

    /**
     * True only after updateClearedFlag saw currentStage > 0; startStage then advances by
     * stageIndex alone instead of moving to the next level.
     */
    public final boolean isCleared() {
        if (this.stageCleared == 1) {
            return true;
        }
        return false;
    }

    /**
     * Index 5 starts at -1 so that addStats takes any real value from a source as the new best.
     */
    public final void resetStats(int[] stats) {
        for (int i = 0; i < 9; ++i) {
            stats[i] = 0;
        }
        stats[5] = -1;
    }

    /**
     * Sums entries 0 to 4. Entries 5 and 6 are kept as a pair: the source pair wins on a larger
     * [5], or on an equal [5] with a larger [6]. Entry 8 follows [7] the same way. Example: dest
     * [5]=2,[6]=40 and src [5]=2,[6]=55 copies 55; src [5]=1 leaves dest unchanged.
     */
    public final void addStats(int[] dest, int[] src) {
        dest[0] += src[0];
        dest[1] += src[1];
        dest[2] += src[2];
        dest[4] += src[4];
        dest[3] += src[3];
        if (src[5] > dest[5] || src[5] == dest[5] && src[6] > dest[6]) {
            dest[5] = src[5];
            dest[6] = src[6];
        }
        if (src[7] > dest[7]) {
            dest[7] = src[7];
            dest[8] = src[8];
        }
    }

    public GameBoard(GameData game) {
        this.game = game;
    }

    /**
     * The track and both controllers are built first because loadHud and resetBoard call their
     * init and reset; the fonts are assigned before the Menu and EffectManager constructors run.
     * PathController.setup gets the finished board last.
     */
    public final void initialize() {
        this.track = new Track(this.game);
        for (int i = 0; i < 2; ++i) {
            this.players[i] = new PathController(this.game);
        }
        Menu.font = GameCanvas.font;
        EffectManager.font = GameCanvas.font;
        this.hud = new EffectManager(this.game);
        this.menu = new Menu(this.game);
        this.loadHud();
        this.resetBoard();
        PathController.setup(this);
    }

    /**
     * The HUD strip is as wide as the area and as tall as image 0; the viewport takes the rest
     * below it, and boundX/boundY are its size in fixed point. scale is (800 << 10) divided by the
     * viewport diagonal, times 100/110: taking the roots as 800 and 400, it is 2048 * 100 / 110 =
     * 1861, and gapBonusRange is computed after it because it divides by scale.
     */
    public final void resetBoard() {
        this.screenBounds[0][0] = 0;
        this.screenBounds[0][1] = 0;
        this.screenBounds[1][0] = this.game.areaSize[1][0];
        this.screenBounds[1][1] = this.game.imageHeights[0];
        this.viewport[0][0] = 0;
        this.viewport[1][0] = this.game.areaSize[1][0];
        this.viewport[0][1] = this.screenBounds[1][1];
        this.viewport[1][1] = this.game.areaSize[1][1] - this.screenBounds[1][1];
        this.boundX = this.viewport[1][0] << 10;
        this.boundY = this.viewport[1][1] << 10;
        this.scale = (FixedMath.sqrt(640000) << 10) / FixedMath.sqrt(this.viewport[1][0] * this.viewport[1][0] + this.viewport[1][1] * this.viewport[1][1]) * 100 / 110;
        this.score = 0;
        this.displayScore = 0;
        this.levelIndexCurrent = 0;
        this.stageIndex = 0;
        this.lastBeepTick = 0;
        this.lastShakeTick = 0;
        this.startStage = 0;
        this.startLevel = 0;
        this.stageStartScore = 0;
        this.lives = 3;
        this.rewardTimer = 0;
        this.mode = 0;
        this.guideOn = false;
        this.guideShown = false;
        FixedMath.clearVector(this.scratchVec);
        this.resetCounters();
        this.releaseSprites();
        for (int i = 0; i < 2; ++i) {
            this.players[i].init();
        }
        this.hud.reset();
        this.menu.reset();
        this.track.reset();
        this.playerCount = 0;
        this.endless = false;
        this.bombedCount = 0;
        this.resetActive();
        this.heading = 0;
        this.inputLock = 0;
        this.dirtyFlags = 255;
        // Recomputed here because scale may have changed with the viewport.
        this.gapBonusRange = 314572800 / this.scale;
    }

    public final void resetCounters() {
        this.currentStage = 0;
        this.stageCleared = 0;
        this.worldIndex = 0;
        this.levelIndex = 0;
    }

    public final void loadHud() {
        this.track.reset();
        for (int i = 0; i < 2; ++i) {
            this.players[i].init();
        }
        this.menu.reset();
        this.hud.reset();
    }

    /**
     * Reads three files in order: the level table (stage count and 8 stage pairs), the stage
     * layout chosen by stageEntry[0], then the tuning values for this level and stage. stageIndex
     * is first clamped to the last stage of the level, so a stage count of 5 caps it at 4. Tracks
     * are loaded as soon as playerCount is known; the params are scaled once and only then handed
     * to each controller.
     */
    public final void loadStage() {
        DataInputStream dataInput = null;
        try {
            dataInput = GameMidlet.instance.openStream(5, GameData.levelResource(this.levelIndexCurrent + 1));
            this.levelData[0] = dataInput.readInt();
            this.levelData[1] = dataInput.readInt();
            for (int i = 0; i < 8; ++i) {
                this.levelData[2 + i * 2] = dataInput.readInt();
                this.levelData[3 + i * 2] = dataInput.readInt();
            }
            this.stageIndex = Math.min(this.levelData[1] - 1, this.stageIndex);
            this.stageEntry[0] = this.levelData[2 + this.stageIndex * 2 + 0];
            this.stageEntry[1] = this.levelData[2 + this.stageIndex * 2 + 1];
            dataInput.close();
            dataInput = GameMidlet.instance.openStream(5, GameData.stageResource(this.stageEntry[0]));
            this.stageData[0] = dataInput.readInt();
            this.game.levelName = dataInput.readUTF();
            // The level name is taken from the string table by the 1-based stage file number,
            // replacing the name read from the stream.
            this.game.levelName = Strings.levelNames[this.stageEntry[0] - 1];
            this.stageData[2] = dataInput.readInt();
            this.stageData[3] = dataInput.readInt();
            this.stageData[4] = dataInput.readInt();
            for (int i = 0; i < 4; ++i) {
                this.stageData[5 + i * 5] = dataInput.readInt();
                this.stageData[6 + i * 5] = dataInput.readInt();
                for (int j = 0; j < 2; ++j) {
                    this.stageData[7 + i * 5 + j] = dataInput.readInt();
                }
            }
            this.stageData[25] = dataInput.readInt();
            for (int i = 0; i < 2; ++i) {
                this.stageData[26 + i] = dataInput.readInt();
            }
            for (int i = 0; i < 2; ++i) {
                this.stageData[28 + i * 3] = dataInput.readInt();
                this.stageData[29 + i * 3] = dataInput.readInt();
                this.stageData[30 + i * 3] = dataInput.readInt();
            }
            dataInput.close();
            this.playerCount = this.stageData[25];
            for (int i = 0; i < this.playerCount; ++i) {
                this.game.loadTrack(this.stageData[26 + i], i);
            }

            dataInput = GameMidlet.instance.openStream(5, GameData.paramsResource(this.levelIndexCurrent + 1, this.stageIndex + 1));
            this.stageParams[0] = dataInput.readInt();
            this.stageParams[1] = dataInput.readInt();
            this.stageParams[2] = dataInput.readInt();
            this.stageParams[3] = dataInput.readInt();
            this.stageParams[4] = dataInput.readInt();
            this.stageParams[5] = dataInput.readInt();
            this.stageParams[6] = dataInput.readInt();
            this.stageParams[7] = dataInput.readInt();
            this.stageParams[8] = dataInput.readInt();
            this.stageParams[9] = dataInput.readInt();
            this.stageParams[10] = dataInput.readInt();
            this.stageParams[11] = dataInput.readInt();
            this.stageParams[12] = dataInput.readInt();
            this.stageParams[13] = dataInput.readInt();
            // Two values are adjusted while reading: [14] is halved and [22] to [25] are scaled to
            // 2/3, so a 300 becomes 200.
            this.stageParams[14] = dataInput.readInt() / 2;
            this.stageParams[15] = dataInput.readInt();
            this.stageParams[16] = dataInput.readInt();
            this.stageParams[17] = dataInput.readInt();
            this.stageParams[18] = dataInput.readInt();
            this.stageParams[19] = dataInput.readInt();
            this.stageParams[20] = dataInput.readInt();
            this.stageParams[21] = dataInput.readInt();
            for (int i = 0; i < 4; ++i) {
                this.stageParams[22 + i] = dataInput.readInt() * 2 / 3;
            }
            this.stageParams[27] = dataInput.readByte();
            this.stageParams[28] = dataInput.readByte();
            dataInput.close();
        } catch (Exception ex) {
        }
        // scaleStats works in place on raw file values, so it must run once per load, before
        // attachTo copies the params.
        this.scaleStats(this.stageParams, this.stageData, this.scale);
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].attachTo(this.trackPointCounts[i], this.stageParams, i);
        }
    }

    /**
     * Same layout and params format as loadStage, but the stage file comes from currentStage and
     * the params file from stageIndex alone. Two-track stages use the pair table, capped at entry
     * 24; single-track stages use the solo table, capped at 30, so every stage past those reuses
     * the last params.
     */
    public final void loadStageAlt() {
        DataInputStream dataInput = null;
        try {
            dataInput = GameMidlet.instance.openStream(5, GameData.stageResource(this.currentStage));
            this.stageData[0] = dataInput.readInt();
            this.game.levelName = dataInput.readUTF();
            this.game.levelName = Strings.levelNames[this.stageData[0] - 1];
            this.stageData[2] = dataInput.readInt();
            this.stageData[3] = dataInput.readInt();
            this.stageData[4] = dataInput.readInt();
            for (int i = 0; i < 4; ++i) {
                this.stageData[5 + i * 5] = dataInput.readInt();
                this.stageData[6 + i * 5] = dataInput.readInt();
                for (int j = 0; j < 2; ++j) {
                    this.stageData[7 + i * 5 + j] = dataInput.readInt();
                }
            }
            this.stageData[25] = dataInput.readInt();
            for (int i = 0; i < 2; ++i) {
                this.stageData[26 + i] = dataInput.readInt();
            }
            for (int i = 0; i < 2; ++i) {
                this.stageData[28 + i * 3] = dataInput.readInt();
                this.stageData[29 + i * 3] = dataInput.readInt();
                this.stageData[30 + i * 3] = dataInput.readInt();
            }
            dataInput.close();
            this.playerCount = this.stageData[25];
            for (int i = 0; i < this.playerCount; ++i) {
                this.game.loadTrack(this.stageData[26 + i], i);
            }
            int paramsFile = (this.stageData[25] > 1) ? GameData.pairParamsResource(Math.min(this.stageIndex + 1, 24)) : GameData.soloParamsResource(Math.min(this.stageIndex + 1, 30));
            dataInput = GameMidlet.instance.openStream(5, paramsFile);
            this.stageParams[0] = dataInput.readInt();
            this.stageParams[1] = dataInput.readInt();
            this.stageParams[2] = dataInput.readInt();
            this.stageParams[3] = dataInput.readInt();
            this.stageParams[4] = dataInput.readInt();
            this.stageParams[5] = dataInput.readInt();
            this.stageParams[6] = dataInput.readInt();
            this.stageParams[7] = dataInput.readInt();
            this.stageParams[8] = dataInput.readInt();
            this.stageParams[9] = dataInput.readInt();
            this.stageParams[10] = dataInput.readInt();
            this.stageParams[11] = dataInput.readInt();
            this.stageParams[12] = dataInput.readInt();
            this.stageParams[13] = dataInput.readInt();
            this.stageParams[14] = dataInput.readInt() / 2;
            this.stageParams[15] = dataInput.readInt();
            this.stageParams[16] = dataInput.readInt();
            this.stageParams[17] = dataInput.readInt();
            this.stageParams[18] = dataInput.readInt();
            this.stageParams[19] = dataInput.readInt();
            this.stageParams[20] = dataInput.readInt();
            this.stageParams[21] = dataInput.readInt();
            for (int i = 0; i < 4; ++i) {
                this.stageParams[22 + i] = dataInput.readInt() * 2 / 3;
            }
            this.stageParams[27] = dataInput.readByte();
            this.stageParams[28] = dataInput.readByte();
            dataInput.close();
        } catch (Exception ex) {
        }
        this.scaleStats(this.stageParams, this.stageData, this.scale);
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].attachTo(this.trackPointCounts[i], this.stageParams, i);
        }
    }

    /**
     * Points gained since the stage started; stageStartScore is reset at stage start and in
     * endless clearStage.
     */
    public final int stageScore() {
        return this.score - this.stageStartScore;
    }

    public final void saveRunStats(int[] stats) {
        for (int i = 0; i < 9; ++i) {
            this.savedStats[i] = stats[i];
        }
    }

    public final void resetInputLock() {
        this.inputLock = 0;
    }

    /**
     * In level-select mode the last stage of a world is every seventh stage (stageIndex 6, 13,
     * 20), and only for worlds 0 to 2; from world 3 on it is never true. Otherwise it is the last
     * stage of levelData.
     */
    public final boolean isLastStage() {
        boolean val = false;
        if (this.isLevelSelect()) {
            if (this.worldIndex < 3 && (this.stageIndex + 1) % 7 == 0) {
                val = true;
            }
        } else if (this.stageIndex >= this.levelData[1] - 1) {
            val = true;
        }
        return val;
    }

    public int boundX;

    public int boundY;

    public int scale;

    /**
     * Non-positive amounts are ignored. Each crossed multiple of 50000 adds a life and starts the
     * lives flash, except in endless or paused play: 49000 plus 2000 gives 51000, old level 0, new
     * level 1, so one life. Without animate the HUD score jumps at once; with it animateValues
     * counts up.
     */
    public final void addScore(int amount, boolean animate) {
        if (amount <= 0) {
            return;
        }
        int oldScore = this.score;
        this.score += amount;
        int oldLevel = oldScore / 50000;
        int newLevel;
        if ((newLevel = this.score / 50000) > oldLevel && !this.endless && !this.paused) {
            this.lives += newLevel - oldLevel;
            this.pulseTimer = 150;
        }
        if (!animate) {
            this.displayScore = this.score;
        }
    }

    /**
     * Only a run better than the stored best replaces runStats[7], and its streak goes to [8]; the
     * run counters are always reset.
     */
    public final void commitRunStats() {
        if (this.runScore > this.runStats[7]) {
            this.runStats[7] = this.runScore;
            this.runStats[8] = this.streakPoints;
        }
        this.runScore = 0;
        this.streakPoints = 0;
    }

    /**
     * The next node is read before removeSprite so the walk continues even if that call unlinks
     * the current node; the list is cleared afterwards.
     */
    public final void releaseSprites() {
        ItemList iterNode = this.spriteList.first;
        while (iterNode != null) {
            Sprite obj = (Sprite) iterNode.value;
            iterNode = iterNode.next;
            this.game.removeSprite(obj);
        }
        ItemList.clear(this.spriteList);
    }

    /**
     * Level-select mode: complexity is 4 plus one per 7 stages, capped at 6, and stages past world
     * 3 stay in world 3 with a growing level number: stageIndex 30 gives world 4, level 2, then
     * world 3, level 9, complexity 6, and 20 more stage time. That addition comes after
     * loadStageAlt, so it is not scaled. Normal mode: 4 plus one per 3 levels.
     */
    public final void updateStageLayout() {
        int complexity;
        if (this.isLevelSelect()) {
            complexity = 4 + this.stageIndex / 7;
            while (complexity > 6) {
                --complexity;
            }
            this.loadStageAlt();
            int worldNum = this.stageIndex / 7;
            int levelNum = this.stageIndex % 7;
            while (worldNum > 3) {
                --worldNum;
                levelNum += 7;
            }
            this.worldIndex = worldNum;
            this.levelIndex = levelNum;
            this.stageParams[19] += (complexity - 4) * 10;
        } else {
            this.loadStage();
            complexity = 4 + this.levelIndexCurrent / 3;
        }
        if (complexity > 6) {
            complexity = 6;
        }
        this.stageParams[7] = complexity;
    }

    public final void setAimGuide(boolean active) {
        this.guideShown = active;
        this.guideOn = active;
        if (active) {
            // With the guide on, shots fly at a fixed (10 << 20) / scale instead of the stage
            // speed in stageParams[17].
            this.track.shotSpeed = 10485760 / this.scale;
        } else {
            this.guideTimer = 0;
            this.track.shotSpeed = this.stageParams[17];
        }
    }

    public final void updateClearedFlag() {
        if (this.currentStage > 0) {
            this.stageCleared = 1;
        } else {
            this.stageCleared = 0;
        }
    }

    /**
     * The game is paused and the canvas repainted before the tables change, and only unpaused at
     * the end. A full restart returns to startLevel/startStage with a fresh score and 3 lives, or
     * 1 in endless. Without reuseLevel the stage advances: a chosen stage or a non-last stage
     * moves to the next stageIndex, the last stage moves to the next level at stage 0; a full
     * restart on a chosen stage does not advance and sets rewardTimer.
     */
    public final void startStage(boolean resetAll, boolean reuseLevel) {
        this.game.paused = true;
        this.game.canvas.repaint();
        this.game.canvas.serviceRepaints();
        GameData.repaintPending = true;

        this.elapsedTicks = 0;
        this.frameDelta = 0;
        this.stageTicks = 0;

        this.hud.clearAll();
        this.releaseSprites();

        if (resetAll) {
            this.resetStats(this.savedStats);
            this.score = 0;
            this.displayScore = this.score;
            this.shownBarPercent = 0;
            this.rewardTimer = 0;
            this.levelIndexCurrent = this.startLevel;
            this.stageIndex = this.startStage;
            this.lives = this.endless ? 1 : 3;
            this.updateClearedFlag();
            this.track.refresh();
        }

        this.resetStats(this.runStats);

        this.guideOn = false;
        this.guideShown = false;
        FixedMath.clearVector(this.scratchVec);

        if (reuseLevel) {
            this.updateStageLayout();
        } else {
            if (resetAll) {
                if (this.isCleared()) {
                    // Read before updateStageLayout, so this value comes from the previously
                    // loaded params.
                    this.rewardTimer = this.stageParams[21];
                }
            } else if (this.isCleared()) {
                ++this.stageIndex;
            } else if (isLastStage()) {
                ++this.levelIndexCurrent;
                this.stageIndex = 0;
            } else {
                ++this.stageIndex;
            }
            this.updateStageLayout();
        }

        this.setAimGuide(false);
        // The heading is rebuilt from the track angle so key turns start from where the shooter
        // points.
        this.heading = this.track.angle << 10;
        this.track.setPosition(this.stageData[2] << 10, this.stageData[3] << 10);
        this.track.refresh();
        this.resetActive();
        this.hud.board = this;
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].reset();
        }

        // A positive stageParams[13] sets the goal that many points ahead; 0 means no goal, and
        // endless play replaces either with 1000.
        int goalPoints = this.stageParams[13];
        this.timeBonusEnabled = this.stageParams[27] == 1;
        if (goalPoints > 0) {
            this.goalScore = this.score + goalPoints;
        } else {
            this.goalScore = 0;
        }
        if (this.endless) {
            this.goalScore = this.score + 1000;
        }

        if (this.isLevelSelect()) {
            this.statusText = Strings.worldNames[this.worldIndex] + " " + (this.levelIndex + 1);
        } else {
            this.statusText = Strings.levelLabel + " " + (this.levelIndexCurrent + 1) + " - " + Strings.stageLabel + (this.stageIndex + 1);
        }

        this.finishing = false;
        this.stageStartScore = this.score;
        this.barPercent = 0;
        this.targetIndex = -1;
        this.targetFrame = 0;
        this.targetFrameTime = 0;
        this.targetEndTick = 0;
        this.flashTimer = 0;
        this.guideTimer = 0;
        this.pulseTimer = 0;
        this.runScore = 0;
        this.streakPoints = 0;
        this.finishTick = 0;
        this.paused = false;
        this.mode = 4;
        this.dirtyFlags = 255;
        this.bombedCount = 0;

        this.menu.board = this;
        this.menu.start(resetAll);

        this.game.paused = false;
        this.game.canvas.addCommand(GameMidlet.instance.optionsCommand);
    }

    /**
     * Called after the start screen; the stage speed is restored in case the guide changed it, and
     * the shooter goes back to the stage centre.
     */
    public final void beginPlay() {
        this.mode = 1;
        this.elapsedTicks = 0;
        this.frameDelta = 0;
        this.hud.clearAll();
        this.menu.close();
        this.track.shotSpeed = this.stageParams[17];
        this.track.setPosition(this.stageData[2] << 10, this.stageData[3] << 10);
        GameMidlet.playEffect(3);
        this.celebrating = true;
    }

    /**
     * Plays at most once per 250 ms of game time.
     */
    public final void playEffectThrottled(int type) {
        int nowTick;
        if ((nowTick = this.elapsedMs()) - this.lastBeepTick > 250) {
            this.lastBeepTick = nowTick;
            GameMidlet.playEffect(type);
        }
    }

    /**
     * Category 0 plays a sound at most every 250 ms; category 2 also turns the aim guide on for
     * 2000 ticks, which animateValues counts down. Every track then gets applySpecial, whatever
     * the category.
     */
    public final void onSpecialCleared(Vehicle car) {
        int specialType;
        if ((specialType = Vehicle.category(car)) == 0) {
            int nowTick;
            if ((nowTick = this.elapsedMs()) - this.lastShakeTick > 250) {
                this.lastShakeTick = nowTick;
                GameMidlet.playEffect(12);
            }
        } else if (specialType == 3) {
            GameMidlet.playEffect(18);
        } else if (specialType == 1) {
            GameMidlet.playEffect(17);
        } else if (specialType == 2) {
            GameMidlet.playEffect(19);
            this.guideTimer = 2000;
            this.setAimGuide(true);
        }
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].applySpecial(car);
        }
    }

    public final int getStageTime() {
        return this.stageParams[19];
    }

    /**
     * Zero past the threshold; otherwise 100 plus up to 25000 in a straight line: elapsed 30 of
     * 120 gives rem = 1000 - 250 = 750, so 100 + 750 * 25 = 18850; elapsed 0 gives 25100 and the
     * threshold itself gives 100.
     */
    public final int scoreFor(int elapsed, int threshold) {
        if (elapsed > threshold) {
            return 0;
        }
        int rem = 1000 - 1000 * elapsed / threshold;
        return 100 + rem * 25000 / 1000;
    }

    /**
     * Stats are closed before anything is cleared: the run is committed, the stage time stored in
     * [0] as stageTicks / 1000, and the run added to savedStats. A life is taken only after the
     * controllers are synced, and the menu shows the lost screen in mode 2.
     */
    public final void loseLife() {
        this.commitRunStats();
        this.runStats[0] = this.stageTicks / 1000;
        this.addStats(this.savedStats, this.runStats);
        this.resetStats(this.runStats);
        this.releaseSprites();
        if (!this.track.tryLaunch(false)) {
            this.track.refresh();
        }
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].syncPositions();
        }
        this.mode = 2;
        this.elapsedTicks = 0;
        this.frameDelta = 0;
        --this.lives;
        this.menu.showLost();
    }

    /**
     * Endless play loads the next stage in place: the shown target is kept, each track is
     * refilled, and the unfinished part of each track pays 100 points per percent, so 40% progress
     * adds 6000; the next goal is 1250 points on. Otherwise the bar is filled, stats are added, a
     * time bonus from scoreFor may be shown at the shooter, and mode 3 shows the cleared screen.
     */
    public final void clearStage(boolean resetAll, boolean reuseLevel) {
        if (this.endless) {
            int savedTarget = this.targetIndex >= 0 ? this.targetCandidate : -1;
            ++this.stageIndex;
            this.updateStageLayout();
            if (savedTarget >= 0) {
                this.targetIndex = savedTarget;
            }
            this.statusText = Strings.worldNames[this.worldIndex] + " " + (this.levelIndex + 1) + " ";
            this.hud.addMessage(this.statusText);
            this.hud.showMessages(this.boundX, this.boundY, 16777215, 0, 0, 150);
            for (int i = 0; i < this.playerCount; ++i) {
                this.players[i].releaseAll();
                this.players[i].attachNoLane(this.trackPointCounts[i], this.stageParams, i);
                this.addScore((100 - this.players[i].progressPercent()) * 100, true);
            }
            this.stageStartScore = this.score;
            this.goalScore = this.score + 1250;
        } else {
            this.barPercent = 100;
            this.shownBarPercent = 100;
            this.commitRunStats();
            this.runStats[0] = this.stageTicks / 1000;
            this.addStats(this.savedStats, this.runStats);
            // time bonus for a stage cleared under par
            int timeBonus = this.timeBonusEnabled ? this.scoreFor(this.runStats[0], this.getStageTime()) : 0;
            if (timeBonus > 0) {
                this.hud.addMessage(Strings.bonusLabel + timeBonus);
                this.hud.showMessages(this.stageData[2] << 10, this.stageData[3] << 10, 16776960, 0, 0, 50);
                this.addScore(timeBonus, true);
            }
            this.setAimGuide(false);
            for (int i = 0; i < this.playerCount; ++i) {
                this.players[i].paintTicks(0);
            }
            this.releaseSprites();
            if (!this.track.tryLaunch(false)) {
                this.track.refresh();
            }
            this.mode = 3;
            this.menu.showCleared();
            this.elapsedTicks = 0;
            this.frameDelta = 0;
        }
    }

    /**
     * Nothing is done while no colour kind is in play, since randomKindInPlay would then return 0.
     * The head and tail balls are replaced when their kind has left the board, so the shooter only
     * offers kinds that can still match, then every pending slot is filled.
     */
    public final void attachPending() {
        if (this.activeTotal == 0) {
            return;
        }
        Sprite sp;
        if ((sp = this.track.headSprite) != null) {
            if (!this.isKindInPlay(sp)) {
                this.track.refillHead(this.randomKindInPlay());
            }
        }
        if ((sp = this.track.tailSprite) != null) {
            if (!this.isKindInPlay(sp)) {
                this.track.refillTail(this.randomKindInPlay());
            }
        }
        while (this.track.hasPending()) {
            this.track.addSprite(this.randomKindInPlay(), true, (byte) 4);
        }
    }

    /**
     * The bonus target is tested first: a box of 15 pixels each way, then, with dx and dy shifted
     * to 1/32 pixel, 230400 = 480 squared makes a circle of 15 pixels. A hit pays one hundredth of
     * the goal span per 600 points, at least 500 or 200 in endless: a span of 30000 pays 5000. A
     * shot a controller captures ends here.
     */
    public final void processSprite(Sprite car) {
        if (car == null) {
            return;
        }
        Sprite.updatePhysics(car);
        if (this.targetIndex >= 0) {
            int dx = car.x - (this.stageData[5 + this.targetIndex * 5] << 10);
            int dy = car.y - (this.stageData[6 + this.targetIndex * 5] << 10);
            if (Math.abs(dx) < 15360 && Math.abs(dy) < 15360) {
                dx >>= 5;
                dy >>= 5;
                if (dx * dx + dy * dy < 230400) {
                    ++this.runStats[2];
                    int points = (this.goalScore - this.stageStartScore) / 600 * 100;
                    if (this.endless) {
                        if (points < 200) {
                            points = 200;
                        }
                    } else if (points < 500) {
                        points = 500;
                    }
                    this.hud.addMessage(Strings.bonusLabel + points);
                    this.hud.showMessages(this.stageData[5 + this.targetIndex * 5] << 10, this.stageData[6 + this.targetIndex * 5] << 10, 16776960, 0, 0, 50);
                    this.addScore(points, true);
                    GameMidlet.playEffect(15);
                    for (int j = 0; j < 10; ++j) {
                        // Ten particles at 36-degree steps burst from the target.
                        int ga = j * 360 / 10;
                        int cosA = FixedMath.cos(ga);
                        int sinA = FixedMath.sin(ga);
                        this.hud.spawnSprite((this.stageData[5 + this.targetIndex * 5] << 10) + (cosA << 4), (this.stageData[6 + this.targetIndex * 5] << 10) + (sinA << 4), cosA << 1, sinA << 1, 2, 0, GameData.randomInt(5) * this.scale >> 10);
                    }
                    this.targetIndex = -1;
                    this.game.removeSprite(car);
                    return;
                }
            }
        }
        for (int i = 0; i < this.playerCount; ++i) {
            if (this.players[i].tryCapture(car)) {
                return;
            }
        }
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].passesGap(car);
        }
        // A shot is dropped once it leaves the viewport: at once past the left or top edge, and 5
        // pixels (5120) past the right or bottom; its run is committed.
        if (car.x < 0 || car.y < 0 || car.x - 5120 > this.boundX || car.y - 5120 > this.boundY) {
            this.commitRunStats();
            this.game.removeSprite(car);
        }
    }

    public final void processAllSprites() {
        ItemList iterNode = this.spriteList.first;
        while (iterNode != null) {
            Sprite obj = (Sprite) iterNode.value;
            iterNode = iterNode.next;
            this.processSprite(obj);
        }
    }

    /**
     * Decides only when no shot is in flight and track.state is not 1. If every track is empty (or
     * there are none) the stage is cleared; otherwise any track whose balls reached the end costs
     * a life.
     */
    public final void checkFinish() {
        int i;
        if (this.spriteList.count <= 0 && this.track.state != 1) {
            for (i = 0; i < this.playerCount && this.players[i].isEmpty(); ++i) {
            }
            if (i == this.playerCount) {
                this.clearStage(true, false);
                return;
            }

            for (i = 0; i < this.playerCount && !this.players[i].reachedEnd(); ++i) {
            }
            if (i != this.playerCount) {
                this.loseLife();
            }
        }
    }

    /**
     * The guide runs from the muzzle, half the shooter image width from the centre along aimDir, a
     * perpendicular of the track angle. Two parallel rays, eight direction lengths to each side,
     * are cast against every track, starting from 1000 << 10; without a hit the length becomes
     * (100 << 20) / |aimDir|. The four corners are converted to pixels (the add happens before the
     * shift) and form the outline drawPlaying draws.
     */
    public final void updateAimGuide() {
        if (this.guideOn && this.guideShown) {
            Vehicle overlapped = null;
            int tangentAngle = this.track.angle - 90;
            int trackDx = this.track.axisComponent(true, tangentAngle);
            int trackDy = this.track.axisComponent(false, tangentAngle);
            int trackWidth = trackDx << 3;
            int trackThick = trackDy << 3;
            int radius = this.game.imageWidths[1] >> 1 << 10;
            FixedMath.setVector(this.muzzlePos, this.track.centerX + ((radius * trackDy) >> 10), this.track.centerY - ((radius * trackDx) >> 10), 0);
            FixedMath.setVector(this.leftEdge, this.muzzlePos[0] - trackWidth, this.muzzlePos[1] - trackThick, 0);
            FixedMath.setVector(this.rightEdge, this.muzzlePos[0] + trackWidth, this.muzzlePos[1] + trackThick, 0);
            FixedMath.setVector(this.aimDir, trackDy, -trackDx, 0);
            this.guideLength[0] = 1024000;
            for (int i = 0; i < this.playerCount; ++i) {
                Vehicle hit;
                if ((hit = this.players[i].findNearest(this.leftEdge, this.aimDir, this.guideLength)) != null) {
                    overlapped = hit;
                }
            }
            for (int i = 0; i < this.playerCount; ++i) {
                Vehicle hit;
                if ((hit = this.players[i].findNearest(this.rightEdge, this.aimDir, this.guideLength)) != null) {
                    overlapped = hit;
                }
            }
            if (overlapped == null) {
                this.guideLength[0] = (100 << 20) / FixedMath.vectorLength(this.aimDir);
            }
            this.guideEnd[0] = this.muzzlePos[0] + ((this.aimDir[0] * this.guideLength[0]) >> 10);
            this.guideEnd[1] = this.muzzlePos[1] + ((this.aimDir[1] * this.guideLength[0]) >> 10);
            this.guideEnd[2] = 0;
            this.guideShown = true;
            int halfW = trackWidth >> 1;
            int halfH = trackThick >> 1;
            this.cornerPoints[0][0] = this.leftEdge[0] + halfW >> 10;
            this.cornerPoints[0][1] = this.leftEdge[1] + halfH >> 10;
            this.cornerPoints[1][0] = this.rightEdge[0] - halfW >> 10;
            this.cornerPoints[1][1] = this.rightEdge[1] - halfH >> 10;
            this.cornerPoints[2][0] = this.guideEnd[0] + trackDx >> 10;
            this.cornerPoints[2][1] = this.guideEnd[1] + trackDy >> 10;
            this.cornerPoints[3][0] = this.guideEnd[0] - trackDx >> 10;
            this.cornerPoints[3][1] = this.guideEnd[1] - trackDy >> 10;
        }
    }

    /**
     * A shown target cycles 3 frames, one per 50 ticks, and vanishes after 1000 ticks. A new one
     * may appear only while the score is below the goal, after stageParams[20] ticks since the
     * last one ended, with a 1 in stageParams[20] chance per frame. Up to twice the target count
     * random picks are tried; a pick is rejected while any track is below its non-zero required
     * progress.
     */
    public final void updateTargeting() {
        if (this.targetIndex >= 0) {
            this.targetFrameTime += this.frameDelta;
            if (this.targetFrameTime >= 50) {
                this.targetFrameTime -= 50;
                ++this.targetFrame;
                if (this.targetFrame >= 3) {
                    this.targetFrame = 0;
                }
            }
            if (this.elapsedTicks > this.targetEndTick) {
                GameMidlet.playEffect(14);
                this.targetIndex = -1;
            }
        } else if (this.score < this.goalScore && this.stageData[4] > 0 && this.elapsedTicks - this.targetEndTick > this.stageParams[20] && GameData.randomInt(this.stageParams[20]) == 0) {
            for (int i = 0; i < this.stageData[4] << 1; ++i) {
                this.targetIndex = (this.targetCandidate = GameData.randomInt(this.stageData[4]));
                for (int j = 0; j < this.playerCount; ++j) {
                    if (this.stageData[7 + this.targetIndex * 5 + j] != 0 && this.players[j].progressPercent() < this.stageData[7 + this.targetIndex * 5 + j]) {
                        this.targetIndex = -1;
                        break;
                    }
                }
                if (this.targetIndex >= 0) {
                    GameMidlet.playEffect(13);
                    this.targetEndTick = this.elapsedTicks + 1000;
                    this.targetFrame = 0;
                    this.targetFrameTime = 0;
                    for (int j = 0; j < 4; ++j) {
                        // With j from 0 to 3 the sparks sit at 0, 36, 72 and 108 degrees.
                        int angle = j * 360 / 10;
                        int cosA = FixedMath.cos(angle);
                        int sinA = FixedMath.sin(angle);
                        this.hud.spawnSprite((this.stageData[5 + this.targetIndex * 5] << 10) + (cosA << 2), (this.stageData[6 + this.targetIndex * 5] << 10) + (sinA << 2), 0, 256, 2, 0, GameData.randomInt(5) * this.scale >> 10);
                    }
                    break;
                }
            }
        }
    }

    /**
     * A fired shot is queued before attachPending so the shooter gets a new ball. Shots and
     * controllers then step once per tick of frameDelta, and the controllers' own tick gets the
     * whole delta. Reaching the goal, once the bar shows 100, clears an endless stage or freezes
     * the tracks; the controllers are released again when there is no time bonus.
     */
    public final void tick() {
        Sprite fired;
        if ((fired = this.track.pollSprite()) != null) {
            Vehicle.enqueue(fired, this.spriteList);
            this.attachPending();
        }
        for (int i = 0; i < this.frameDelta; ++i) {
            this.processAllSprites();
            for (int j = 0; j < this.playerCount; ++j) {
                this.players[j].clearDistant();
                this.players[j].updateSprites();
                this.players[j].updateLeader();
                this.players[j].updatePull();
            }
        }
        for (int i = 0; i < this.playerCount; ++i) {
            this.players[i].tick(this.frameDelta);
        }
        this.updateTargeting();
        if (this.celebrating) {
            int idleCount = 0;
            for (int i = 0; i < this.playerCount; ++i) {
                if (!this.players[i].atBaseSpeed()) {
                    idleCount = 1;
                }
            }
            if (idleCount == 0 || this.elapsedTicks > 500) {
                this.celebrating = false;
            }
        }
        if (!this.finishing && this.shownBarPercent == 100 && this.score >= this.goalScore) {
            this.flashTimer = 224;
            GameMidlet.playEffect(39);
            if (this.endless) {
                this.clearStage(true, false);
                return;
            } else {
                this.finishing = true;
                for (int i = 0; i < this.playerCount; ++i) {
                    this.players[i].setFrozen(true);
                    if (!this.timeBonusEnabled) {
                        this.players[i].releaseFrozen();
                    }
                }
            }
            if (!this.timeBonusEnabled) {
                GameMidlet.playEffect(12);
            }
        }
        // The bar is the share of the goal span reached: a span of 20000 with 5000 left gives 100
        // - 25 = 75. Being past the goal with two kinds left for 3000 ticks overwrites params 22
        // to 25 and 11.
        int stageGoal;
        if ((stageGoal = this.goalScore - this.stageStartScore) > 0) {
            int leftToGo;
            if ((leftToGo = this.goalScore - this.score) < 0) {
                leftToGo = 0;
                if (this.finishTick == 0) {
                    if (this.activeTotal == 2) {
                        this.finishTick = this.elapsedTicks;
                    }
                } else if (this.elapsedTicks - this.finishTick >= 3000) {
                    this.stageParams[22] = 500;
                    this.stageParams[23] = 0;
                    this.stageParams[24] = 0;
                    this.stageParams[25] = 0;
                    this.stageParams[11] = 1;
                }
            }
            this.barPercent = 100 - 100 * leftToGo / stageGoal;
        }
        this.checkFinish();
        // New balls are only attached after the first 50 ticks of play.
        if (this.elapsedTicks > 50) {
            this.attachPending();
        }
    }

    public final void updateMode2() {
        this.menu.update(this.frameDelta);
    }

    public final void updateMode3() {
        this.menu.update(this.frameDelta);
    }

    public final void updateMode4() {
        this.menu.update(this.frameDelta);
    }

    /**
     * The score counts up by frameDelta * (2 + gap / 50), so a gap of 1000 at frameDelta 2 adds
     * 44, and stops at the score. The bar moves one percent per tick. Each change sets its dirty
     * bit so drawHud repaints it; an expired guide timer turns the guide off.
     */
    public final void animateValues() {
        if (this.displayScore != this.score) {
            this.dirtyFlags |= 4;
            if (this.displayScore < this.score) {
                this.displayScore += this.frameDelta * (2 + (this.score - this.displayScore) / 50);
            }
            if (this.displayScore > this.score) {
                this.displayScore = this.score;
            }
        }
        if (this.shownBarPercent != this.barPercent) {
            this.dirtyFlags |= 1;
            if (this.shownBarPercent > this.barPercent) {
                this.shownBarPercent = Math.max(this.shownBarPercent - this.frameDelta, this.barPercent);
            } else {
                this.shownBarPercent = Math.min(this.shownBarPercent + this.frameDelta, this.barPercent);
            }
        }
        if (this.flashTimer > 0) {
            this.dirtyFlags |= 1;
            this.flashTimer -= this.frameDelta;
            if (this.flashTimer <= 0) {
                this.flashTimer = 0;
            }
        }
        if (this.pulseTimer > 0) {
            this.dirtyFlags |= 2;
            this.pulseTimer -= this.frameDelta;
            if (this.pulseTimer <= 0) {
                this.pulseTimer = 0;
            }
        }
        if (this.guideTimer > 0) {
            this.guideTimer -= this.frameDelta;
            if (this.guideTimer <= 0) {
                this.guideTimer = 0;
                this.setAimGuide(false);
            }
        }
    }

    /**
     * Time under 10 units is saved for the next call, though play time still counts it. At 10 or
     * more, frameDelta becomes the whole tens, at most 6, and the whole store is cleared: 37 gives
     * 3 ticks and drops the 7, 80 gives only 6. Track and effects advance in every mode.
     */
    public final void updateFrame(int delta) {
        if (this.inputLock != 0) {
            return;
        }
        this.tickAccumulator += delta;
        if (this.tickAccumulator < 10) {
            if (this.mode == 1) {
                this.stageTicks += delta;
            }
            return;
        }
        this.frameDelta = Math.min(this.tickAccumulator / 10, 6);
        this.tickAccumulator = 0;
        this.elapsedTicks += this.frameDelta;

        this.track.advance(this.frameDelta);
        this.hud.updateAll(this.frameDelta);

        switch (this.mode) {
            case 1:
                this.stageTicks += delta;
                this.tick();
                break;
            case 2:
                this.updateMode2();
                break;
            case 3:
                this.updateMode3();
                break;
            case 4:
                this.updateMode4();
                break;
        }

        if (this.guideOn) {
            this.updateAimGuide();
        }

        this.animateValues();
    }

    /**
     * Digits are drawn from a strip image at digit * width, one pixel apart; 0 counts as one
     * digit. With shiftLeft the number ends at x: 305 has 3 digits, so x moves left by three digit
     * widths and the digits 3, 0, 5 come from powers 100, 10 and 1.
     */
    public final void drawNumber(Graphics g, int number, int[][] clip, int x, int y, boolean shiftLeft) {
        int digitCount = 1;
        for (int temp = number; temp > 9; temp /= 10) {
            ++digitCount;
        }
        if (shiftLeft) {
            x -= (this.game.imageWidths[7] + 1) * digitCount;
        }
        for (int exp = digitCount - 1; exp >= 0; --exp) {
            int power = 1;
            for (int k = 0; k < exp; ++k) {
                power *= 10;
            }
            int digit = number / power;
            number %= power;
            int col = x + (this.game.imageWidths[7] + 1) * (digitCount - exp - 1);
            GameData.drawFrame(g, this.game.digitImages, clip, col, y, this.game.imageWidths[7], this.game.imageHeights[7], digit * this.game.imageWidths[7], 0, 0);
        }
    }

    /**
     * Any set dirty bit makes the HUD background redraw; after drawing, all bits are cleared, so
     * an unchanged HUD costs nothing next frame.
     */
    public final void drawHud(Graphics g) {
        Image img = this.game.backImage;

        if ((this.dirtyFlags & 255) != 0) {
            g.drawImage(img, this.screenBounds[0][0], this.screenBounds[0][1], Graphics.TOP | Graphics.LEFT);
        }

        // lives
        if ((this.dirtyFlags & 255) != 0 || (this.dirtyFlags & 2) != 0) {
            if ((this.dirtyFlags & 255) == 0) {
                GameData.drawFrame(g, img, this.screenBounds, 33, 4, 20, 6, 33, 4, 0);
            }
            // One life is in play, so the spare lives are shown; in mode 2 the count was already
            // lowered by loseLife, so it is added back.
            int showLives = this.lives - 1;
            if (this.mode == 2) {
                ++showLives;
            }
            // The lives number is hidden for 16 ticks out of every 32 while pulseTimer runs.
            if ((this.pulseTimer >> 4 & 1) == 0) {
                this.drawRect[0][0] = this.screenBounds[0][0] + 33;
                this.drawRect[0][1] = this.screenBounds[0][1] + 4;
                this.drawRect[1][0] = 20;
                this.drawRect[1][1] = 6;
                this.drawNumber(g, showLives, this.drawRect, 0, 0, false);
            }
        }

        // score, right aligned
        if ((this.dirtyFlags & 255) != 0 || (this.dirtyFlags & 4) != 0) {
            if ((this.dirtyFlags & 255) == 0) {
                GameData.drawFrame(g, img, this.screenBounds, 75, 4, 46, 6, 75, 4, 0);
            }
            this.drawRect[0][0] = this.screenBounds[0][0] + 75;
            this.drawRect[0][1] = this.screenBounds[0][1] + 4;
            this.drawRect[1][0] = 46;
            this.drawRect[1][1] = 6;
            this.drawNumber(g, this.displayScore, this.drawRect, this.drawRect[1][0], 0, true);
        }

        // time bar
        if ((this.dirtyFlags & 255) != 0 || (this.dirtyFlags & 1) != 0) {
            if ((this.dirtyFlags & 255) == 0) {
                GameData.drawFrame(g, img, this.screenBounds, 47, 4, 23, 6, 47, 4, 0);
            }
            // The empty part of the bar is painted black from the right end, x + 70, leftwards:
            // 40% gives 23 * 60 / 100 = 13 pixels. While flashTimer has bit 5 set, the whole 23
            // pixels are covered, so it blinks every 32 ticks.
            int timeVal = this.shownBarPercent;
            if ((this.flashTimer >> 5 & 1) != 0) {
                timeVal = 0;
            }
            this.drawRect[1][0] = 23 * (100 - timeVal) / 100;
            this.drawRect[1][1] = 6;
            this.drawRect[0][0] = this.screenBounds[0][0] + 70 - this.drawRect[1][0];
            this.drawRect[0][1] = this.screenBounds[0][1] + 4;
            if (this.drawRect[1][0] > 0) {
                g.setClip(this.drawRect[0][0], this.drawRect[0][1], this.drawRect[1][0], this.drawRect[1][1]);
                g.setColor(0);
                g.fillRect(this.drawRect[0][0], this.drawRect[0][1], this.drawRect[1][0], this.drawRect[1][1]);
            }
        }

        this.dirtyFlags = 0;
    }

    public final void drawSprites(Graphics graphics) {
        ItemList iterNode = this.spriteList.first;
        while (iterNode != null) {
            Sprite sp = (Sprite) iterNode.value;
            iterNode = iterNode.next;
            Sprite.drawSprite(graphics, sp, this.viewport);
        }
    }

    public final void drawTarget(Graphics graphics) {
        if (this.targetIndex >= 0) {
            int w = this.game.imageWidths[3];
            int h = this.game.imageHeights[3];
            // Stage coordinates are pixels of the target centre, shifted by half the image and the
            // viewport origin.
            graphics.drawImage(this.game.targetImages[this.targetFrame], this.stageData[5 + this.targetIndex * 5] - (w >> 1) + this.viewport[0][0], this.stageData[6 + this.targetIndex * 5] - (h >> 1) + this.viewport[0][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawHoles(Graphics graphics) {
        int w = this.game.imageWidths[2];
        int h = this.game.imageHeights[2];
        for (int i = 0; i < this.playerCount; ++i) {
            // Each track's hole image is chosen by its controller's intensity.
            graphics.drawImage(this.game.holeImages[this.players[i].intensity], this.stageData[28 + i * 3 + 0] - (w >> 1) + this.viewport[0][0], this.stageData[28 + i * 3 + 1] - (h >> 1) + this.viewport[0][1], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Drawn back to front: background, holes, guide outline, tracks (skipped in low detail),
     * target, shooter, then shots on top.
     */
    public final void drawPlaying(Graphics graphics) {
        this.drawBackground(graphics);
        this.drawHoles(graphics);
        if (this.guideShown) {
            // Corner points are relative to the play area, so the HUD height is added.
            int hudHeight = this.game.imageHeights[0];
            graphics.setColor(65280);
            int i = 0;
            while (i < 3) {
                graphics.drawLine(this.cornerPoints[i][0], this.cornerPoints[i][1] + hudHeight, this.cornerPoints[i + 1][0], this.cornerPoints[i + 1][1] + hudHeight);
                ++i;
            }
            graphics.drawLine(this.cornerPoints[0][0], this.cornerPoints[0][1] + hudHeight, this.cornerPoints[i][0], this.cornerPoints[i][1] + hudHeight);
        }
        if (!GameCanvas.lowDetail) {
            for (int i = 0; i < this.playerCount; ++i) {
                this.players[i].paint(graphics);
            }
        }
        this.drawTarget(graphics);
        this.track.drawShooter(graphics, this.viewport, !this.guideOn);
        this.drawSprites(graphics);
    }

    /**
     * The clip is set to the viewport after the HUD so play drawing cannot paint over the strip;
     * effects are drawn last, over play or menu.
     */
    public final void draw(Graphics graphics) {
        try {
            this.drawHud(graphics);
            graphics.setClip(this.viewport[0][0], this.viewport[0][1], this.viewport[1][0], this.viewport[1][1]);
            switch (this.mode) {
                case 1:
                    this.drawPlaying(graphics);
                    break;
                case 2:
                case 3:
                case 4:
                    this.menu.draw(graphics);
                    break;
            }
            this.hud.drawAll(graphics);
        } catch (Exception ex) {
            GameCanvas.reportError("Ex in board.draw: " + ex.toString(), false);
        }
    }

    public final void drawBackground(Graphics graphics) {
        this.game.drawStage(graphics, this.stageData[0], this.viewport[0][0], this.viewport[0][1]);
    }

    /**
     * With cheats on, in start or play mode, bit 0x10000 clears the stage and bit 0x8000 jumps to
     * the last stage of the world or level first. In play, mask 65 swaps balls and mask 528
     * launches only while every track is before its end. Other modes pass keys to the menu.
     * Turning applies at (95 << 10) per 1000 units of ageMs, mask 4098 turns 180 degrees, and the
     * heading wraps into one turn.
     */
    public final void onKeyEvent(int newKeys, int heldKeys, int aux, int ageMs) {
        if (GameMidlet.cheatsEnabled && (this.mode == 4 || this.mode == 1)) {
            if ((newKeys & 0x10000) != 0) {
                if (this.mode == 4) {
                    this.hud.clearAll();
                }
                this.menu.handleKeys(16, 0, 0, 0);
                this.clearStage(true, false);
                return;
            }

            if ((newKeys & 0x8000) != 0) {
                if (this.mode == 4) {
                    this.hud.clearAll();
                }
                if (this.isLevelSelect()) {
                    this.stageIndex = (this.worldIndex + 1) * 7 - 1;
                } else {
                    this.stageIndex = this.levelData[1] - 1;
                }
                this.menu.handleKeys(16, 0, 0, 0);
                this.clearStage(true, false);
                return;
            }
        }
        if (this.mode == 1) {
            if ((newKeys & 65) != 0) {
                this.track.swapBalls(true);
                return;
            }
            if ((newKeys & 528) != 0) {
                for (int i = 0; i < this.playerCount; ++i) {
                    if (!this.players[i].beforeEnd()) {
                        return;
                    }
                }
                if (this.track.tryLaunch(true)) {
                    GameMidlet.playEffect(10);
                }
                return;
            }
        } else {
            this.menu.handleKeys(newKeys, heldKeys, aux, ageMs);
        }
        if ((newKeys & 260) != 0 || (heldKeys & 260) != 0) {
            this.heading += ageMs * 97280 / 1000;
        }
        if ((newKeys & 1032) != 0 || (heldKeys & 1032) != 0) {
            this.heading -= ageMs * 97280 / 1000;
        }
        if ((newKeys & 4098) != 0) {
            this.heading += 184320;
        }
        for (; this.heading < 0; this.heading += 368640) {
        }
        for (; this.heading >= 368640; this.heading -= 368640) {
        }
        // The shooter is only updated when the whole degree changes.
        if (this.heading >> 10 != this.track.angle) {
            this.track.setAngle(this.heading >> 10);
        }
    }

    /**
     * activeTotal counts kinds with a non-zero count, so it rises on a kind's first ball and falls
     * when its last one leaves; every add must be matched by one remove.
     */
    public final void trackVehicle(Vehicle car, boolean add) {
        int kind = car.kind;
        if (add) {
            if (this.activeCounts[kind] == 0) {
                ++this.activeTotal;
            }
            ++this.activeCounts[kind];
        } else {
            --this.activeCounts[kind];
            if (this.activeCounts[kind] == 0) {
                --this.activeTotal;
            }
        }
    }

    public final void resetActive() {
        for (int i = 0; i < 6; ++i) {
            this.activeCounts[i] = 0;
        }
        this.activeTotal = 0;
    }

    public final boolean isKindInPlay(Vehicle car) {
        if (this.activeCounts[car.kind] != 0) {
            return true;
        }
        return false;
    }

    // picks a random colour kind among those that have active balls
    public final int randomKindInPlay() {
        // A draw from randomInt(activeTotal) is walked down across kinds with balls. With counts
        // 0,3,0,2,1,0 and a draw of 1, kind 1 lowers it to 0 and the walk stops at kind 3. The
        // walk never passes kind 5, and with no kinds in play 0 is returned.
        int count = 0;
        if (this.activeTotal > 0) {
            for (int remaining = GameData.randomInt(this.activeTotal); count < 5 && (this.activeCounts[count] == 0 || remaining > 0); ++count) {
                if (this.activeCounts[count] > 0) {
                    --remaining;
                }
            }
        }
        return count;
    }

    /**
     * Works in place on raw file values. An unset stage time is derived from the goal and track
     * count, rounded up to a multiple of 5, then both times grow by a quarter and by 175%: goal
     * 10000 with one track gives 350, 437, then 764. [8] is derived from [1] before [1] is scaled.
     * Distances and speeds are divided by scale, some by scale * 1.1, and several are cut to
     * 819/1024, about 0.8.
     */
    public final void scaleStats(int[] params, int[] meta, int sc) {
        if (params[19] == 0) {
            params[19] = (35 * params[13] / 1000 * meta[25] + 4) / 5 * 5;
        }
        if (params[9] != 0) {
            params[8] = (params[1] << 10) / params[9];
        }
        params[0] = (params[0] << 10) / (sc * 110 / 100);
        params[2] = (params[2] << 10) / (sc * 110 / 100);
        params[10] = (params[10] << 10) / (sc * 110 / 100);
        params[1] = (params[1] << 10) / sc;
        params[11] = (params[11] << 10) / sc;
        params[12] = (params[12] << 10) / sc;
        params[16] = (params[16] << 10) / sc;
        params[17] = (params[17] << 10) / sc;
        params[8] = Math.max(1024, params[8] >> 1);
        params[1] = params[1] * 819 >> 10;
        params[16] = params[16] * 819 >> 10;
        params[11] = params[11] * 819 >> 10;
        params[12] = params[12] * 819 >> 10;
        params[19] += params[19] >> 2;
        params[19] = params[19] * 175 / 100;
    }

}
