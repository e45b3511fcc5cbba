package unnamed;

import com.ixvovio.game.GameMIDletRBT;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images and sound data from the jar. Images are kept, one per id, until they
 * are released.
 */
public class ResourceLoader implements Runnable {
    private GameMIDletRBT midlet;
    private Hashtable images = new Hashtable();

    public ResourceLoader(GameMIDletRBT midlet, Object unused) {
        this.midlet = midlet;
    }

    /**
     * Runs the start-up load on its own thread. It ends in onInitResult.
     */
    public void start() {
        new Thread(this).start();
    }

    /**
     * Images 1 to 3 must load for the game to start; any failure reports an initialization error.
     */
    public void run() {
        try {
            for (int id = 1; id <= 3; id++) {
                loadImage(id, 0);
            }
        } catch (Exception e) {
            midlet.onInitResult(-1, e.getMessage());
            return;
        }
        midlet.onInitResult(0, null);
    }

    /**
     * Image id is the file /id.png. A missing or unreadable image throws.
     */
    public Image loadImage(int id, int variant) throws Exception {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            image = Image.createImage("/" + id + ".png");
            images.put(key, image);
        }
        return image;
    }

    /**
     * Type 1 is images; nothing else is kept.
     */
    public void release(int type, int id) {
        if (type == 1) {
            images.remove(new Integer(id));
        }
    }

    public void close() {
        images.clear();
    }

    /**
     * Opens a sound file, or returns null if there is none.
     */
    public InputStream openSound(String name) {
        return getClass().getResourceAsStream("/" + name + ".mid");
    }
}
