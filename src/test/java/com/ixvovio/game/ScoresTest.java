package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

import unnamed.RecordStoreUtil;

/**
 * A stage ended with no lives left shows the scores; a new high score asks a name, refuses
 * an empty one, saves it and shows the table.
 */
public class ScoresTest extends PhoneTest {
    @Test
    public void noLivesLeftScoresThenANameForTheTable() throws Exception {
        winThenLoseEveryLife(2);
        int score = midlet.game.score;
        choose(1);
        assertEquals(103, midlet.screenState);
        assertTrue(shows("Rodney 0 Fender 0 Piper & Crank " + score + " Total " + score));

        command(midlet.okCommand);
        enterName("");
        assertEquals(1, midlet.screenState);
        assertTrue(shows("Please choose a name."));
        command(midlet.backCommand);
        enterName("ANN");
        assertEquals(303, midlet.screenState);
        assertTrue(shows("High Scores ANN " + score + " ---------- XXX 0"));

        DataInputStream saved = RecordStoreUtil.openRecordStream("config", 3);
        assertEquals("ANN", saved.readUTF());
        assertEquals(score, saved.readInt());
    }
}
