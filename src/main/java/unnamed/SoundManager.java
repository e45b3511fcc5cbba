package unnamed;

import com.ixvovio.game.GameMIDletRBT;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays music and effects through one MMAPI player at a time. Music (set, id) is the file
 * m{set}_{id}.mid and loops; effect n is e{n}.mid and plays once.
 */
public class SoundManager {
    private ResourceLoader loader;
    private Player player = null;
    private boolean musicEnabled = true;
    private boolean effectsEnabled = true;

    public SoundManager(GameMIDletRBT midlet, ResourceLoader loader) {
        this.loader = loader;
    }

    public void play(int set, int id) {
        if (musicEnabled) {
            start("m" + set + "_" + id, -1);
        }
    }

    public void playEffect(int index) {
        if (effectsEnabled) {
            start("e" + index, 1);
        }
    }

    /**
     * Replaces the current player. A sound whose player cannot be made or started is skipped.
     */
    private synchronized void start(String name, int loopCount) {
        stop();
        try {
            InputStream stream = loader.openSound(name);
            if (stream != null) {
                player = Manager.createPlayer(stream, "audio/midi");
                player.setLoopCount(loopCount);
                player.start();
            }
        } catch (Exception ignored) {
            stop();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }

    public void setMusicEnabled(boolean enabled) {
        musicEnabled = enabled;
    }

    public void setEffectsEnabled(boolean enabled) {
        effectsEnabled = enabled;
    }
}
