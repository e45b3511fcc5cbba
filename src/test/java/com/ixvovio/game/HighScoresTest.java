package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** High Scores from the menu shows the table a previous run saved in record 3. */
public class HighScoresTest extends PhoneTest {
    @Test
    public void tableSavedByAnEarlierRunShows() throws Exception {
        saveTable();
        midlet.loadHighScores();

        choose(2);
        assertEquals(302, midlet.screenState);
        assertTrue(shows("High Scores P0 500 ---------- P1 400 ---------- P2 300 ---------- P3 200 ---------- P4 100"));
        command(midlet.backCommand);
        assertEquals(3, midlet.screenState);
    }
}
