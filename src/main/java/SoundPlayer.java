/*
 * Loads one Player per sound resource id and plays at most one of them at a time. Each player is
 * built from the first resource file found, trying the formats from the end of the arrays. Play
 * requests are weighed by priority against the sound already playing. As the players' listener, it
 * rewinds sounds that stop and rebuilds players that end closed or report an error. currentIndex
 * is the state shared between play, stop and the listener callbacks, guarded by this object's
 * monitor.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private final GameMidlet midlet;
    public boolean enabled = true;

    /**
     * Parallel to priorities and players, indexed by sound number.
     */
    private int[] resourceIds;
    private int[] priorities;
    private Player[] players;
    /**
     * Index of the sound now playing, or -1 when none is.
     */
    private int currentIndex;

    /**
     * Cleared after the first MediaException from setMediaTime, so rewinding is not tried again.
     */
    private boolean rewindOnEnd = true;


    public final int[] volumes =
            {10,
                    2,
                    9};

    public final String[] mimeTypes =
            {"audio/x-wav",
                    "audio/midi",
                    "audio/mpeg"};

    public final String[] fileExtensions =
            {".wav",
                    ".mid",
                    ".mp3"};


    public SoundPlayer(GameMidlet midlet, ScreenController sc) {
        this.midlet = midlet;
    }

    /**
     * Closes any earlier set before replacing it; a negative id leaves a null slot, which play
     * ignores.
     */
    public final void load(int[] soundResources, int[] fadingPriorities) {
        if (this.players != null) closeAll();
        this.resourceIds = soundResources;
        this.priorities = fadingPriorities;
        this.players = new Player[soundResources.length];
        for (int i = 0; i < soundResources.length; i++) {
            this.players[i] = createPlayer(i);
        }
        this.currentIndex = -1;
    }

    private Player createPlayer(int index) {
        int resource = this.resourceIds[index];
        if (resource < 0) return null;
        Player p = null;
        // 形式を後ろから順に試す
        for (int i = volumes.length - 1; i >= 0; --i) {
            // Polls every 100 ms while GameCanvas.busy is set; wait releases this monitor, and
            // notifyAll in the error handler also wakes it.
            while (GameCanvas.busy) {//実行中は繰り返し判別.
                synchronized (this) {
                    try {
                        this.wait(100);
                    } catch (Exception e) {
                    }
                }
            }
            if (p == null) {
                String resourceName = "/" + resource + this.fileExtensions[i];
                InputStream is = null;
                try {
                    is = this.getClass().getResourceAsStream(resourceName);
                    if (is != null) {
                        p = Manager.createPlayer(is, this.mimeTypes[i]);
                        p.realize();
                        p.addPlayerListener(this);
                    }
                    if (p != null) return p;
                } catch (Exception err) {
                    // this format failed: free it and try the next one
                    if (p != null) p.close();
                    p = null;
                    try {
                        if (is != null) is.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return p;
    }

    /**
     * Null slots throw on close, and the catch skips them.
     */
    public final void closeAll() {
        for (int i = 0; i < this.players.length; i++) {
            try {
                this.players[i].close();
            } catch (Exception e) {
            }
        }
        this.currentIndex = -1;
    }

    public final void play(int index, int volume) {
        if (this.players[index] == null) {
            return;
        }
        // Asking for the sound already playing does not restart it.
        if (this.currentIndex == index) {
            return;
        }
        if (this.enabled) {
            synchronized (this) {
                try {
                    if (this.currentIndex > -1) {
                        // An equal or higher priority stops the current sound; a lower one is
                        // dropped. For example, priorities {1,3}: while sound 1 plays, a request
                        // for sound 0 returns.
                        if (this.priorities[index] >= this.priorities[this.currentIndex]) {
                            this.players[this.currentIndex].stop();
                        } else {
                            return;
                        }
                    }
                    this.players[index].prefetch();
                    this.players[index].start();
                    this.currentIndex = index;
                } catch (Exception err) {
                    // Any failure to prefetch or start leaves no sound marked as playing.
                    this.currentIndex = -1;
                }
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        synchronized (this) {
            if (event == "stopped" || event == "stoppedAtTime" || event == "endOfMedia") {
                try {
                    if (this.rewindOnEnd) {
                        player.setMediaTime(0);
                    }
                } catch (MediaException err) {
                    this.rewindOnEnd = false;
                } catch (Exception err) {
                }
                if (event == "endOfMedia") { //playing sound has just ended
                    this.currentIndex = -1;
                    // a player closed at its end (MicroEmulator) is made anew
                    for (int i = 0; player.getState() == Player.CLOSED && i < this.players.length; i++) {
                        if (player == this.players[i]) this.players[i] = createPlayer(i);
                    }
                }
            } else if (event == "error") {
                synchronized (this) {
                    int index = this.currentIndex;
                    // The player reporting the error is usually the current one; otherwise its
                    // slot is found by searching.
                    if (index == -1 || player != this.players[index]) {
                        index = -1;
                        for (int i = 0; i < this.players.length; i++) {
                            if (player == this.players[i]) {
                                index = i;
                                break;
                            }
                        }
                    }
                    this.currentIndex = -1;
                    if (index > -1) {
                        this.players[index] = createPlayer(index);
                    }
                    this.notifyAll();
                }
            }
        }
    }

    public final void stop() {
        synchronized (this) {
            if (this.currentIndex > -1) {
                try {
                    this.players[this.currentIndex].stop();
                    // currentIndex is cleared only when stop succeeds.
                    this.currentIndex = -1;
                } catch (Exception err) {
                }
            }
        }
    }
}
