/*
 * Checks the score table read back from record 3 of the config store, and that a record the
 * loaders cannot read deletes that store; configStoreExists looks the store up by name.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.RecordStoreUtil;

/** The high-score table's rules, and records that cannot be read. */
public class RecordRulesTest extends PhoneTest {
    @Test
    public void tieStaysOutAndANewScoreShiftsTheLowerOnesDown() throws Exception {
        saveTable();
        midlet.loadHighScores();
        assertFalse(midlet.isHighScore(100));
        assertTrue(midlet.isHighScore(101));

        playFromMenu();
        enterStage(1);
        // 300 equals P2's score, and the expected table puts the new entry after P2 with P3 moved
        // to fifth, so among equal scores the older name stays first.
        midlet.game.score = 300;
        command(midlet.optionsCommand);
        choose(1);
        command(midlet.okCommand);
        enterName("NEW");
        DataInputStream saved = RecordStoreUtil.openRecordStream("config", 3);
        String table = "";
        for (int i = 0; i < 5; i++) {
            table += saved.readUTF() + " " + saved.readInt() + ", ";
        }
        assertEquals("P0 500, P1 400, P2 300, NEW 300, P3 200, ", table);
    }

    @Test
    public void unreadableCardsOrScoresDeleteTheStore() throws Exception {
        // Five bytes that the card and score loaders cannot read through, written first as record
        // 2 and later as record 3.
        byte[] cut = { 0, 0, 0, 1, 0 };
        RecordStoreUtil.writeRecord("config", 2, cut);
        assertTrue(configStoreExists());
        midlet.loadCards();
        assertFalse(configStoreExists());

        midlet.saveCards();
        RecordStoreUtil.writeRecord("config", 3, cut);
        midlet.loadHighScores();
        assertFalse(configStoreExists());
    }

    static boolean configStoreExists() {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists, hence the check before building the
        // list.
        return stores != null && Arrays.asList(stores).contains("config");
    }
}
