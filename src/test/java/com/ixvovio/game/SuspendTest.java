package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The host suspends and resumes the game, and hiding the canvas in game opens the pause menu. */
public class SuspendTest extends PhoneTest {
    @Test
    public void pauseAppStartAppAndHiddenCanvas() throws Exception {
        playFromMenu();
        tick();
        midlet.pauseApp();
        assertTrue(midlet.game.isPaused());
        midlet.startApp();
        assertFalse(midlet.game.isPaused());
        assertEquals(23, midlet.screenState);

        midlet.gameCanvas.hideNotify();
        assertEquals(24, midlet.screenState);
        assertTrue(midlet.game.isPaused());
    }
}
