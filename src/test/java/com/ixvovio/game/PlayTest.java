/*
 * Goes from Play through the intro into the overworld. It checks where the finder starts and that
 * a held key moves it. It then steers the finder to Fender, checks that the canvas shows the
 * friend's name, and presses FIRE to open the stage's title and level screens.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TextTable;

/** Play, the intro with its picture, the overworld, a friend's name, FIRE opens the stage. */
public class PlayTest extends PhoneTest {
    @Test
    public void introThenOverworldWhereFireNearAFriendOpensTheStage() {
        // Main menu row 0 is Play. It opens the intro (screen 34) with its picture.
        choose(0);
        assertEquals(34, midlet.screenState);
        assertNotNull(midlet.popupImages[0]);
        assertTrue(shows("Rodney"));
        command(midlet.okCommand);
        assertEquals(23, midlet.screenState);
        // Positions carry 8 fraction bits, so shifting right by 8 gives pixels.
        assertEquals("the finder starts halfway down the tile", midlet.game.tileHeight / 2, midlet.game.offsetY + midlet.game.scrollY >> 8);

        int y = midlet.game.offsetY + midlet.game.scrollY;
        // Holding DOWN for two ticks (80 ms) must move the finder before the key is released.
        midlet.gameCanvas.keyPressed(DOWN);
        tick();
        tick();
        midlet.gameCanvas.keyReleased(DOWN);
        assertNotEquals("the finder moves", y, midlet.game.offsetY + midlet.game.scrollY);

        // Point 2 is Fender.
        steerTo(2);
        tick();
        assertEquals("Fender", read(midlet.gameCanvas, "message"));
        // FIRE plus one tick opens the stage's title screen (101). Stage 3 is Fender, whose title
        // is stageTitles[2].
        press(FIRE);
        tick();
        assertEquals(101, midlet.screenState);
        assertEquals(3, midlet.game.state);
        assertTrue(shows(TextTable.stageTitles[2]));
        // OK leads to screen 102, which starts at level 1.
        command(midlet.okCommand);
        assertEquals(102, midlet.screenState);
        assertTrue(shows("Level 1"));
    }
}
