package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TextTable;

/** Jobs 12 and 13: Help lists its topics, each opening its page, and About shows the game's notice. */
public class HelpAboutTest extends PhoneTest {
    @Test
    public void helpTopicOpensItsPage() {
        choose(4);
        assertEquals(301, midlet.screenState);
        assertTrue(shows("Finding friends Rodney Piper & Crank Fender"));
        choose(3);
        assertEquals(314, midlet.screenState);
        assertTrue(shows(TextTable.helpTexts[3]));
        command(midlet.backCommand);
        assertEquals(301, midlet.screenState);
        command(midlet.backCommand);
        assertEquals(3, midlet.screenState);
    }

    @Test
    public void aboutShowsTheNotice() {
        choose(5);
        assertEquals(7, midlet.screenState);
        assertTrue(shows("v.1.0"));
        command(midlet.backCommand);
        assertEquals(3, midlet.screenState);
    }
}
