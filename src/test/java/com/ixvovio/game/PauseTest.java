/*
 * Opens the pause menu from the overworld and from a stage and follows each of its choices. In the
 * overworld it resumes and later returns to the main menu. In the Fender stage it opens Options
 * and comes back, resumes, and ends the stage. Each step checks the screen number, and the game
 * state where it matters.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options pauses the overworld (24) and a stage (26), each menu resuming, ending or opening options. */
public class PauseTest extends PhoneTest {
    @Test
    public void overworldAndStagePauseMenus() {
        playFromMenu();
        // In the overworld the options command pauses the game.
        command(midlet.optionsCommand);
        assertEquals(24, midlet.screenState);
        assertTrue(midlet.game.isPaused());
        assertTrue(shows("Resume Main menu Options"));
        choose(0);
        assertEquals(23, midlet.screenState);
        assertFalse(midlet.game.isPaused());

        enterStage(3);
        command(midlet.optionsCommand);
        assertEquals(26, midlet.screenState);
        assertTrue(shows("Resume End stage Options"));
        // Row 2 opens Options (screen 5), and Back returns to this pause menu (26) rather than the
        // main menu.
        choose(2);
        assertEquals(5, midlet.screenState);
        command(midlet.backCommand);
        assertEquals(26, midlet.screenState);
        choose(0);
        assertEquals(23, midlet.screenState);
        // Resuming keeps the stage running: state 3 is Fender.
        assertEquals(3, midlet.game.state);
        command(midlet.optionsCommand);
        choose(1);
        assertEquals(103, midlet.screenState);

        // No name form follows here, unlike in CardsTest.endStage; the overworld returns with
        // state 0.
        command(midlet.okCommand);
        assertEquals(23, midlet.screenState);
        assertEquals(0, midlet.game.state);
        command(midlet.optionsCommand);
        // Main menu drops the game, so midlet.game becomes null.
        choose(1);
        assertEquals(3, midlet.screenState);
        assertNull(midlet.game);
    }
}
