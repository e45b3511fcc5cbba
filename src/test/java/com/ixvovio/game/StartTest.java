/*
 * Starts the MIDlet, waits until the splash image is set, checks that both images are 176 pixels
 * wide, skips the splash and expects the seven menu entries.
 */
package com.ixvovio.game;

import static com.ixvovio.game.PhoneTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Images 1 to 3 load, the splash shows images 2 and 3, and a key skips it to the menu. */
public class StartTest {
    @Test
    public void splashThenMenuAndAKeySkips() {
        start();
        await("the splash", () -> midlet.gameCanvas.splashImage != null, () -> {});
        assertEquals(176, midlet.gameCanvas.splashImage.getWidth());
        assertEquals(176, midlet.gameCanvas.titleImage.getWidth());
        long shown = System.currentTimeMillis();
        skipSplash();
        // Three seconds is half the splash's six, so a pass shows the key cut it short; the splash
        // image is then expected to be cleared.
        assertTrue("keys skip the six seconds of splash", System.currentTimeMillis() - shown < 3000);
        assertNull(midlet.gameCanvas.splashImage);
        assertTrue(shows("Play\nCollector Cards\nHigh Scores\nOptions\nHelp\nAbout\nQuit"));
    }
}
