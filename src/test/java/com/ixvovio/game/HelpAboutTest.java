/*
 * Walks from the main menu into Help and About and back again. It also checks that a list keeps
 * the row it is given back. Every test in the class shares one MIDlet and JUnit does not fix their
 * order, so each test must end on the main menu (screen 3).
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import unnamed.GameScreen;
import unnamed.TextTable;

/** Help lists its topics, each opening its page, and About shows the game's notice. */
public class HelpAboutTest extends PhoneTest {
    @Test
    public void helpTopicOpensItsPage() {
        // Main menu row 4 is Help.
        choose(4);
        assertEquals(301, midlet.screenState);
        assertTrue(shows("Finding friends Rodney Piper & Crank Fender"));
        // Topic 3 is Fender.
        choose(3);
        assertEquals(314, midlet.screenState);
        assertTrue(shows(TextTable.helpTexts[3]));
        // Back steps out one level at a time: from the page to the topic list, then to the menu.
        command(midlet.backCommand);
        assertEquals(301, midlet.screenState);
        command(midlet.backCommand);
        assertEquals(3, midlet.screenState);
    }

    @Test
    public void aboutShowsTheNotice() {
        // Main menu row 5 is About.
        choose(5);
        assertEquals(7, midlet.screenState);
        assertTrue(shows("v.1.0"));
        command(midlet.backCommand);
        assertEquals(3, midlet.screenState);
    }

    /** Back gives a list its row again: rows after heading entries, and rows past the fifteenth. */
    @Test
    public void aListSelectsTheRowItIsGivenBack() {
        GameScreen list = midlet.gameCanvas;
        // The last argument is the row to select. The entries contain line breaks, yet the
        // selected index must still come back as the one given.
        list.showPopupLines("Topics", null, new String[] { "A\nB", "C\nD", "E" }, null, false, 4);
        assertEquals(4, list.getSelectedLineIndex());
        String[] rows = new String[16];
        Arrays.fill(rows, "F");
        // There are sixteen rows, so row 15 is the last one and lies past the first fifteen.
        list.showPopupLines("Topics", null, rows, null, false, 15);
        assertEquals(15, list.getSelectedLineIndex());
        // Returns to the main menu so the other tests start where they expect.
        midlet.setState(3);
    }
}
