package unnamed;

/**
 * Fixed tables shared by the MIDlet and the scene: which music plays where, and the frame order
 * of the overworld's animated friend sprites.
 */
public class FrameTable {
    /**
     * Music played once loading ends, while the first splash image shows. Set 0, id 0 is the
     * title music that the splash hands on as it shows the title image.
     */
    public static final int TITLE_SOUND_SET = 0;
    public static final int TITLE_SOUND_ID = 1;

    /**
     * Music started the first time a game shows.
     */
    public static final int GAME_SOUND_SET = 0;
    public static final int GAME_SOUND_ID = 2;

    /**
     * Frames 0..2 of a three-frame strip, played forward and back.
     */
    public static final int[] sequence = { 0, 1, 2, 1 };
}
