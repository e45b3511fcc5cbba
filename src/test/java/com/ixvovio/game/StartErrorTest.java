/*
 * Renames the file behind /2.png so the start-up load fails, starts the MIDlet and waits for
 * screen state 33, then checks the error text; the finally block renames the file back so later
 * tests still find the image.
 */
package com.ixvovio.game;

import static com.ixvovio.game.PhoneTest.*;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A start-up image that cannot be loaded shows "Initialization error". */
public class StartErrorTest {
    @Test
    public void missingSplashImageShowsTheErrorScreen() throws Exception {
        File image = new File(GameMIDletRBT.class.getResource("/2.png").toURI());
        File hidden = new File(image.getPath() + ".hidden");
        assertTrue(image.renameTo(hidden));
        try {
            start();
            await("the error screen", () -> midlet.screenState == 33, () -> {});
        } finally {
            hidden.renameTo(image);
        }
        assertTrue(shows("Initialization error"));
    }
}
