import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The model: images, effect and ball pools, tracks, stored records and the course of
 * the game between the screens.
 */
public final class GameData {

    public GameMidlet midlet;

    public GameBoard board;

    public GameCanvas canvas;

    // item 1 is the width, height of the screen
    public int[][] areaSize = new int[2][2];

    public boolean paused;

    public boolean displayChanged;

    public static boolean repaintPending;

    public String levelName;

    // HUD background, digit strip (10 digits side by side)
    public Image backImage, digitImages;

    // bonus target frames, hole per danger level, trail frames, spark frames
    public Image[] targetImages = new Image[3];
    public Image[] holeImages = new Image[5];
    public Image[] trailImages = new Image[6];
    public Image[] sparkImages = new Image[5];

    // sizes: 0 HUD, 1 shooter, 2 hole, 3 target, 4 spark, 5 trail, 7 one digit
    public int[] imageWidths = new int[8];
    public int[] imageHeights = new int[8];

    // effect cells; the node of a cell is free while it is in no list
    public int[][] spriteCells = new int[300][8];
    public TreeNode[] spriteSlots = new TreeNode[300];
    public int[][] imageCells = new int[128][5];
    public TreeNode[] imageSlots = new TreeNode[128];
    public int[][] labelCells = new int[96][8];
    public TreeNode[] labelSlots = new TreeNode[96];
    public String[] labelTexts = new String[96];

    // free balls and shots
    public ItemList freeVehicles = new ItemList();
    public ItemList freeSprites = new ItemList();

    // colour of each ball kind
    public static int[] kindColors = { 0xFF2020, 0x20E020, 0x3070FF, 0xFFE000, 0xE020E0, 0x20E0E0 };

    // background colour per stage
    private static final int[] stageColors = { 0x204020, 0x203050, 0x402818, 0x303030, 0x183838, 0x382040, 0x404018, 0x102848, 0x283818, 0x481818, 0x182828, 0x302010 };

    private static final Random random = new Random();

    // one point per pixel along each track, x,y fixed point
    public int[][] trackPoints = new int[2][];

    // 12 level starting, 2 playing, 11 between story levels
    public int state;
    public boolean gameEnded;

    public int score;
    public int scoreCategory;
    public int viewCategory;

    // level chosen on screen 14 and the highest level reached (0 based)
    public int selectedLevel;
    public int maxLevel;

    public int worldIndex;
    public int difficulty;
    public boolean countsProgress;
    public boolean levelSelectMode;
    public boolean singleLevel;

    public int continuesLeft;

    // the saved story game ends a level: continuing starts the next one
    public boolean worldFinished;

    // the saved story game (record 4)
    private boolean hasSave;
    private int savedLevel, savedStage, savedScore, savedLives;

    public int frameTicks, idleTicks, hintTicks;

    public GameData(GameMidlet midlet) {
        this.midlet = midlet;
        for (int i = 0; i < 300; ++i) {
            // A cell keeps its own index (last slot) so its free method can find its node.
            this.spriteCells[i][7] = i;
            this.spriteSlots[i] = new TreeNode();
        }
        for (int i = 0; i < 128; ++i) {
            this.imageCells[i][4] = i;
            this.imageSlots[i] = new TreeNode();
        }
        for (int i = 0; i < 96; ++i) {
            this.labelCells[i][7] = i;
            this.labelSlots[i] = new TreeNode();
        }
        // Fixed pools: 256 balls and 20 shots. The obtain methods return null once a pool is
        // empty.
        for (int i = 0; i < 256; ++i) {
            Vehicle.enqueue(new Vehicle(), this.freeVehicles);
        }
        for (int i = 0; i < 20; ++i) {
            Vehicle.enqueue(new Sprite(), this.freeSprites);
        }
    }

    public final void attachView(GameCanvas canvas) {
        this.canvas = canvas;
        this.areaSize[1][0] = canvas.getWidth();
        this.areaSize[1][1] = canvas.getHeight();
    }

    /////////////  images and board  /////////////
    public final void load() throws Exception {
        this.backImage = this.loadImage("/hud.png", 0);
        this.digitImages = this.loadImage("/digits.png", 7);
        // The strip holds 10 digits side by side, so an 80 px strip gives 8 px per digit.
        this.imageWidths[7] /= 10;
        for (int i = 0; i < 5; ++i) {
            this.holeImages[i] = this.loadImage("/hole" + i + ".png", 2);
            this.sparkImages[i] = this.loadImage("/spark" + i + ".png", 4);
        }
        for (int i = 0; i < 3; ++i) {
            this.targetImages[i] = this.loadImage("/target" + i + ".png", 3);
        }
        for (int i = 0; i < 6; ++i) {
            this.trailImages[i] = this.loadImage("/trail" + i + ".png", 5);
        }
        // the shooter is drawn with primitives
        this.imageWidths[1] = 24;
        this.imageHeights[1] = 24;
        // The board is made last, so it only exists once every image has loaded; a missing image
        // throws before this.
        this.board = new GameBoard(this);
        this.board.initialize();
    }

    private Image loadImage(String name, int index) throws IOException {
        Image img = Image.createImage(name);
        this.imageWidths[index] = img.getWidth();
        this.imageHeights[index] = img.getHeight();
        return img;
    }

    // draws the part srcX, srcY, w, h of img at x, y inside the clip rectangle
    public static final void drawFrame(Graphics g, Image img, int[][] clip, int x, int y, int w, int h, int srcX, int srcY, int transform) {
        // clip[0] is the origin and clip[1] the size; x and y are relative to that origin.
        g.setClip(clip[0][0], clip[0][1], clip[1][0], clip[1][1]);
        g.drawRegion(img, srcX, srcY, w, h, transform, clip[0][0] + x, clip[0][1] + y, Graphics.TOP | Graphics.LEFT);
    }

    // the stage background: a colour per stage, the tracks and their holes
    public final void drawStage(Graphics g, int stage, int x, int y) {
        // Stages past the table reuse its colours: stage 13 gets colour 1.
        g.setColor(stageColors[stage % stageColors.length]);
        g.fillRect(x, y, this.board.viewport[1][0], this.board.viewport[1][1]);
        for (int i = 0; i < this.board.playerCount; ++i) {
            int[] pts = this.trackPoints[i];
            int n = this.board.trackPointCounts[i];
            if (n <= 0) {
                continue;
            }
            g.setColor(0xA08860);
            // Track points are px << 10, so >> 10 gives pixels.
            int px = x + (pts[0] >> 10);
            int py = y + (pts[1] >> 10);
            int j = 0;
            while (j < n - 1) {
                // Joins every 4th point and always ends on the last one. With n = 10 it visits 4,
                // 8 and 9.
                j = Math.min(j + 4, n - 1);
                int cx = x + (pts[j << 1] >> 10);
                int cy = y + (pts[(j << 1) + 1] >> 10);
                g.drawLine(px, py, cx, cy);
                px = cx;
                py = cy;
            }
            g.setColor(0);
            // A 14 px black disc centred on the last point marks the hole.
            g.fillArc(px - 7, py - 7, 14, 14, 0, 360);
        }
    }

    /////////////  effect cells  /////////////
    public final int[] allocSprite() {
        return alloc(this.spriteCells, this.spriteSlots);
    }

    public final int[] allocImage() {
        return alloc(this.imageCells, this.imageSlots);
    }

    public final int[] allocLabel() {
        return alloc(this.labelCells, this.labelSlots);
    }

    private static int[] alloc(int[][] cells, TreeNode[] nodes) {
        // Returns the first free cell, or null when all are in use. The node is not linked here,
        // so a second call before the caller links it returns the same cell.
        for (int i = 0; i < nodes.length; ++i) {
            if (nodes[i].parent == null) {
                return cells[i];
            }
        }
        return null;
    }

    public final void freeSprite(int[] cell) {
        TreeNode.remove(this.spriteSlots[cell[7]]);
    }

    public final void freeImage(int[] cell) {
        TreeNode.remove(this.imageSlots[cell[4]]);
    }

    public final void freeLabel(int[] cell) {
        TreeNode.remove(this.labelSlots[cell[7]]);
    }

    /////////////  balls and shots  /////////////
    public final Vehicle obtainVehicle() {
        if (this.freeVehicles.first == null) {
            return null;
        }
        Vehicle v = this.freeVehicles.first.value;
        Vehicle.unlink(v);
        Vehicle.setActive(v, true);
        return v;
    }

    // enqueue takes the ball out of the list it is in
    public final void releaseVehicle(Vehicle v) {
        Vehicle.enqueue(v, this.freeVehicles);
    }

    public final Sprite obtainSprite() {
        if (this.freeSprites.first == null) {
            return null;
        }
        Sprite s = (Sprite) this.freeSprites.first.value;
        Vehicle.unlink(s);
        Vehicle.setActive(s, true);
        return s;
    }

    public final void removeSprite(Sprite s) {
        Vehicle.enqueue(s, this.freeSprites);
    }

    /**
     * n must be positive, or Random.nextInt throws.
     */
    public static final int randomInt(int n) {
        return random.nextInt(n);
    }

    /////////////  levels and tracks  /////////////
    public static final int levelResource(int n) {
        return 100 + n;
    }

    public static final int stageResource(int n) {
        return 200 + n;
    }

    public static final int soloParamsResource(int n) {
        return 300 + n;
    }

    public static final int pairParamsResource(int n) {
        return 400 + n;
    }

    public static final int paramsResource(int level, int stage) {
        // For example, level 3, stage 2 gives 1032. Stages must stay 0..9 to keep clear of the
        // next level's ids.
        return 1000 + level * 10 + stage;
    }

    // loads track pathId (file 500 + pathId: int n, n x (x, y)) into a slot, one point per pixel
    public final void loadTrack(int pathId, int slot) throws IOException {
        DataInputStream in = this.midlet.openStream(5, 500 + pathId);
        int n = in.readInt();
        int[] xs = new int[n];
        int[] ys = new int[n];
        int count = 1;
        for (int i = 0; i < n; ++i) {
            xs[i] = in.readInt();
            ys[i] = in.readInt();
            if (i > 0) {
                // Measured with the same lengths as the loop below, plus one for the last vertex.
                // Segments measured 5 and 6 give 5 + 6 + 1 = 12 points.
                count += FixedMath.sqrt((xs[i] - xs[i - 1]) * (xs[i] - xs[i - 1]) + (ys[i] - ys[i - 1]) * (ys[i] - ys[i - 1]));
            }
        }
        in.close();
        int[] pts = this.trackPoints[slot];
        // A large enough array is reused; only the first count pairs belong to this track.
        if (pts == null || pts.length < count << 1) {
            pts = this.trackPoints[slot] = new int[count << 1];
        }
        int k = 0;
        for (int i = 1; i < n; ++i) {
            int dx = xs[i] - xs[i - 1];
            int dy = ys[i] - ys[i - 1];
            int steps = FixedMath.sqrt(dx * dx + dy * dy);
            for (int t = 0; t < steps; ++t) {
                // Multiplies before dividing to keep the fraction. This stays within int while
                // |dx| times the segment length is under 2^21, e.g. 1000 px by 1000 steps.
                pts[k++] = (xs[i - 1] << 10) + (dx << 10) * t / steps;
                pts[k++] = (ys[i - 1] << 10) + (dy << 10) * t / steps;
            }
        }
        // the last vertex is the hole
        pts[k++] = xs[n - 1] << 10;
        pts[k] = ys[n - 1] << 10;
        this.board.trackPointCounts[slot] = count;
    }

    public final int[] getTrackPoints(int slot) {
        return this.trackPoints[slot];
    }

    /////////////  records  /////////////
    public static final byte[] readRecord(String name, int id) {
        byte[] data = null;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // A missing store or record gives null; the store is closed either way.
            data = store.getRecord(id);
        } catch (Exception ex) {
        }
        close(store);
        return data;
    }

    // record ids stay 1..4: the missing lower ids are added empty first
    public static final boolean writeRecord(String name, int id, byte[] data) {
        boolean status = false;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Record ids are handed out in order from 1. For an empty store and id 4, three empty
            // records fill ids 1 to 3 and the data gets id 4.
            while (store.getNextRecordID() < id) {
                store.addRecord(data, 0, 0);
            }
            if (store.getNextRecordID() == id) {
                store.addRecord(data, 0, data.length);
            } else {
                // An id below the next one already exists and is overwritten.
                store.setRecord(id, data, 0, data.length);
            }
            // Stays false if anything throws, including for null data.
            status = true;
        } catch (Exception ex) {
        }
        close(store);
        return status;
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static final void clearRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    // space left for the store, 0 if it cannot be opened
    public static final int recordSize(String name) {
        int size = 0;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // Opening with true creates the store if it is missing.
            size = store.getSizeAvailable();
        } catch (Exception ex) {
        }
        close(store);
        return size;
    }

    public static final DataInputStream openInput(String name, int id) {
        byte[] data = readRecord(name, id);
        if (data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /////////////  saved game (record 4)  /////////////
    // reads the saved game; apply: also put its level, score and lives on the board.
    // returns whether a story game can be continued
    public final boolean restore(DataInputStream dataIn, boolean apply) {
        if (dataIn == null) {
            return false;
        }
        try {
            // The order must match serialize field for field.
            this.hasSave = dataIn.readBoolean();
            this.savedLevel = dataIn.readInt();
            this.savedStage = dataIn.readInt();
            this.savedScore = dataIn.readInt();
            this.savedLives = dataIn.readInt();
            this.continuesLeft = dataIn.readInt();
            this.maxLevel = dataIn.readInt();
            this.worldFinished = dataIn.readBoolean();
            dataIn.close();
        } catch (Exception ex) {
            // Fields read before the failure keep their new values.
            return false;
        }
        if (apply) {
            this.score = this.savedScore;
            this.board.startLevel = this.board.levelIndexCurrent = this.savedLevel;
            this.board.startStage = this.board.stageIndex = this.savedStage;
            this.board.score = this.board.displayScore = this.savedScore;
            this.board.lives = this.savedLives;
        }
        return this.hasSave;
    }

    // saveProgress: the board's level, score and lives become the saved game (a level's end)
    public final byte[] serialize(boolean unused, boolean saveProgress) {
        if (saveProgress) {
            // The save can only be continued while continues remain.
            this.hasSave = this.continuesLeft > 0;
            this.savedLevel = this.board.levelIndexCurrent;
            this.savedStage = this.board.stageIndex;
            this.savedScore = this.board.score;
            this.savedLives = this.board.lives;
            this.worldFinished = true;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(this.hasSave);
            out.writeInt(this.savedLevel);
            out.writeInt(this.savedStage);
            out.writeInt(this.savedScore);
            out.writeInt(this.savedLives);
            out.writeInt(this.continuesLeft);
            out.writeInt(this.maxLevel);
            out.writeBoolean(this.worldFinished);
            out.close();
        } catch (Exception ex) {
        }
        // Returns the bytes written so far if writing fails.
        return bytes.toByteArray();
    }

    // the saved story game can no longer be continued
    public final void discardSave() {
        this.hasSave = false;
        this.midlet.saveGameState(false);
    }

    /////////////  course  /////////////
    public final void setState(int state) {
        this.state = state;
        if (state == 12) {
            this.gameEnded = false;
        }
    }

    // screen 14: the selected level, with arrows where LEFT/RIGHT lead on
    public final String getLabel() {
        String text = Strings.levelLabel + " " + (this.selectedLevel + 1);
        if (this.selectedLevel > 0) {
            text = "<< " + text;
        }
        // Levels go 0 to 11. With maxLevel 3 and level 3 selected, no ">>" is shown.
        if (this.selectedLevel < Math.min(this.maxLevel, 11)) {
            text += " >>";
        }
        return text;
    }

    // the last stage of a story level is cleared
    public final void levelFinished() {
        int level = this.board.levelIndexCurrent;
        this.score = this.board.score;
        // Clearing a level unlocks the next one, capped at 11.
        this.maxLevel = Math.max(this.maxLevel, Math.min(level + 1, 11));
        if (level >= 11) {
            // every level is done
            this.gameEnded = true;
            this.discardSave();
            this.midlet.showMessageDetail(44, Strings.textGameComplete + "\n" + Strings.textScore + this.score + this.statsText(), false, Strings.titleGameComplete);
            return;
        }
        // Saved before the state change, so the stored game holds the finished level.
        this.midlet.saveGameState(true);
        this.setState(11);
        this.midlet.showMessageDetail(44, Strings.levelLabel + " " + (level + 1) + "\n" + Strings.textScore + this.score + this.statsText(), false, Strings.titleLevelComplete);
    }

    // the level's or the run's totals (board.savedStats), a line each, under the score
    public final String statsText() {
        int[] s = this.board.savedStats;
        return "\n" + Strings.textTime + s[0] + "\n" + Strings.textBalls + s[1] + "\n" + Strings.textTargets + s[2]
                + "\n" + Strings.textGapShots + s[3] + "\n" + Strings.textChains + s[4]
                + "\n" + Strings.textLongestChain + (s[5] + 1) + " (" + s[6] + ")"
                + "\n" + Strings.textBestStreak + s[7] + " (" + s[8] + ")";
    }

    // the last life is lost
    public final void gameOver() {
        this.gameEnded = true;
        this.score = this.board.score;
        this.midlet.showMessageDetail(44, Strings.textScore + this.score + this.statsText(), false, Strings.textGameOver);
    }

    // select on message 44: the next level (24), or name entry / high scores shown here
    public final int nextPhase(int phase) {
        if (this.gameEnded) {
            this.midlet.gameCanvas.stop();
            this.board.resetBoard();
            this.viewCategory = this.scoreCategory;
            // Screen 29 when the score qualifies (name entry), otherwise 30.
            int screen = this.midlet.qualifiesForScore(this.score, this.scoreCategory) ? 29 : 30;
            this.midlet.setScreen(screen);
            return screen;
        }
        if (this.state == 11) {
            // beginLevel continues the game saved at the level's end and uses up a continue: give it back
            ++this.continuesLeft;
            this.midlet.saveGameState(false);
            this.board.startLevel = this.savedLevel;
            this.board.startStage = this.savedStage;
            this.midlet.resumeMode = true;
            // State 12 makes the canvas loop call beginLevel.
            this.setState(12);
        }
        return 24;
    }
}
