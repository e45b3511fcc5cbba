/*
 * Changes the sound options from the main menu and checks each result. It checks the screen text,
 * record 1 of the "config" store and the fields of the sound manager. The second visit changes
 * both options and then backs out, proving that Back undoes the changes.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * RIGHT toggles the highlighted option, OK keeps the change and Back restores the
 * settings; they are saved in record 1 and applied to the sound manager.
 */
public class OptionsTest extends PhoneTest {
    @Test
    public void rightTogglesOkKeepsBackRestores() throws Exception {
        // Main menu row 3 is Options.
        choose(3);
        assertEquals(5, midlet.screenState);
        assertTrue(shows("Options Music: On Sound effects: On"));
        // The highlight starts on Music.
        press(RIGHT);
        assertTrue(shows("Music: Off"));
        command(midlet.okCommand);
        assertEquals(3, midlet.screenState);
        // Record 1 holds two ints, music then effects, with 0 for off and 1 for on.
        assertArrayEquals(new int[] { 0, 1 }, savedInts(1, 2));
        assertEquals(false, read(midlet.soundManager, "musicEnabled"));
        // With music off, no player is left running.
        assertNull(read(midlet.soundManager, "player"));

        // DOWN moves to the effects line and switches effects off; UP moves back and switches
        // music on.
        choose(3);
        press(DOWN);
        press(RIGHT);
        press(UP);
        press(RIGHT);
        assertTrue(shows("Music: On Sound effects: Off"));
        // Back discards both changes, so the settings, the record and the manager keep the values
        // from the first visit.
        command(midlet.backCommand);
        assertEquals(3, midlet.screenState);
        assertArrayEquals(new int[] { 0, 1 }, midlet.soundOptions);
        assertArrayEquals(new int[] { 0, 1 }, savedInts(1, 2));
        assertEquals(true, read(midlet.soundManager, "effectsEnabled"));
    }
}
