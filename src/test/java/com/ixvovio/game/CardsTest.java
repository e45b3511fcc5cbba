package com.ixvovio.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TextTable;

/**
 * The first win of Rodney's level 5, Fender's level 8 and Piper & Crank's level 8 earn
 * their cards, shown on screen 102; having all four earns the fifth; the cards are saved.
 */
public class CardsTest extends PhoneTest {
    @Test
    public void stageWinsEarnTheCardsAndAllFourTheFifth() throws Exception {
        playFromMenu();
        enterStage(1);
        winUpTo(5);
        assertTrue(shows(TextTable.winTexts[0]));
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, midlet.unlocked);
        endStage("ROD");
        assertArrayEquals(new int[] { 1, 0, 0, 0, 0 }, savedInts(2, 5));

        enterStage(3);
        winUpTo(8);
        assertTrue(shows(TextTable.winTexts[2]));
        endStage("FEN");

        enterStage(2);
        winUpTo(8);
        assertTrue(shows(TextTable.winTexts[1] + "\n\n" + TextTable.winTexts[3]));
        assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, midlet.unlocked);
        endStage("PIP");
        assertArrayEquals(new int[] { 1, 1, 1, 1, 1 }, savedInts(2, 5));
    }

    /** Wins levels until level's first win, whose screen 102 alone shows a card. */
    static void winUpTo(int level) {
        while (true) {
            playLevel(true);
            assertEquals(102, midlet.screenState);
            assertEquals(midlet.game.level == level + 1, midlet.game.newRecord);
            if (midlet.game.newRecord) {
                assertEquals(1, midlet.popupImages.length);
                return;
            }
            command(midlet.okCommand);
        }
    }

    /** Back in the stage, Options, End stage, the scores, a high score's name, and the overworld. */
    static void endStage(String name) {
        command(midlet.okCommand);
        command(midlet.optionsCommand);
        choose(1);
        assertEquals(103, midlet.screenState);
        command(midlet.okCommand);
        enterName(name);
        command(midlet.okCommand);
        assertEquals(23, midlet.screenState);
        assertEquals(0, midlet.game.state);
    }
}
