import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Overlay of the board between the playing parts: the stage start screen (mode 4),
 * the chain draining into the hole after a life is lost (mode 2) and the stage
 * cleared markers (mode 3).
 */
public final class Menu {

    public static Font font;

    public GameData game;

    public GameBoard board;

    // board mode the overlay runs for, 0 when closed
    public int state;

    // game steps (10 ms) spent in the current state
    public int timer;

    public Menu(GameData game) {
        this.game = game;
        this.reset();
    }

    public final void reset() {
        this.state = 0;
        this.timer = 0;
    }

    // stage start screen: the stage name until FIRE or a wait of 3 seconds
    public final void start(boolean resetAll) {
        this.state = 4;
        this.timer = 0;
    }

    public final void close() {
        this.state = 0;
    }

    public final void showLost() {
        this.state = 2;
        this.timer = 0;
    }

    public final void showCleared() {
        this.state = 3;
        this.timer = 0;
    }

    public final void update(int delta) {
        this.timer += delta;
        switch (this.state) {
            case 4:
                // 300 steps of 10 ms are 3 seconds.
                if (this.timer >= 300) {
                    this.board.beginPlay();
                }
                break;
            case 2:
                // the chain runs into the hole, then the stage restarts or the game is over
                boolean gone = true;
                for (int i = 0; i < this.board.playerCount; ++i) {
                    // Drained one step at a time, as often as steps have passed, so the result
                    // does not depend on the frame length.
                    for (int j = 0; j < delta; ++j) {
                        this.board.players[i].drainToEnd(1);
                    }
                    if (!this.board.players[i].isCleared()) {
                        gone = false;
                    }
                }
                // The message stays at least 100 steps (1 second), even when the chains are gone
                // sooner.
                if (gone && this.timer >= 100) {
                    this.state = 0;
                    if (this.board.lives > 0) {
                        this.board.startStage(false, true);
                    } else {
                        this.game.gameOver();
                    }
                }
                break;
            case 3:
                // the "+100" markers add their points as they show
                if (this.timer >= 100 && this.board.hud.labelEffects.first == null) {
                    this.state = 0;
                    // In level select mode the stages simply go on, without the level's end.
                    if (!this.game.levelSelectMode && this.board.isLastStage()) {
                        this.game.levelFinished();
                    } else {
                        this.board.startStage(false, false);
                    }
                }
                break;
        }
    }

    public final void draw(Graphics g) {
        // The board is drawn first and the text goes over it.
        this.board.drawPlaying(g);
        String line1 = null;
        String line2 = null;
        if (this.state == 4) {
            line1 = this.game.levelName;
            line2 = this.board.statusText;
        } else if (this.state == 2) {
            line1 = this.board.lives > 0 ? Strings.textLifeLost : Strings.textGameOver;
        } else if (this.state == 3) {
            line1 = Strings.textStageCleared;
        }
        if (line1 == null) {
            return;
        }
        int h = font.getHeight();
        int x = this.board.viewport[0][0] + (this.board.viewport[1][0] >> 1);
        // One line is centred on the middle. With two, the first starts one line height above it.
        int y = this.board.viewport[0][1] + (this.board.viewport[1][1] >> 1) - (line2 == null ? h >> 1 : h);
        g.setFont(font);
        this.drawText(g, line1, x, y);
        if (line2 != null) {
            this.drawText(g, line2, x, y + h);
        }
    }

    // white text with a dark shadow, centered at x
    public final void drawText(Graphics g, String text, int x, int y) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
    }

    // newKeys: keys newly pressed; FIRE or 5 starts the stage
    public final void handleKeys(int newKeys, int heldKeys, int aux, int ms) {
        // 528 is 16 (FIRE) | 512 (key 5).
        if (this.state == 4 && (newKeys & 528) != 0) {
            this.board.beginPlay();
        }
    }
}
