/*
 * Drives the Collector Cards screen from the main menu. With no cards earned it shows a message.
 * Once cards have been saved to the record store and loaded back, the list shows only the earned
 * cards, and each row opens that card's own screen with its text, colour and image.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.TextTable;

/** Collector Cards lists the earned cards, each opening its own card; with none, a message. */
public class CollectorCardsTest extends PhoneTest {
    @Test
    public void earnedCardsListedAndEachOpensItsCard() throws Exception {
        // Main menu row 1 is Collector Cards.
        choose(1);
        assertEquals(200, midlet.screenState);
        assertTrue(shows("Complete game levels to earn Collector Cards"));
        command(midlet.backCommand);

        // Cards 0, 2 and 4, as an earlier run saved them.
        midlet.unlocked = new int[] { 1, 0, 1, 0, 1 };
        // Saving, clearing the array and reloading means the list is built from the stored record,
        // not from the values set just before.
        midlet.saveCards();
        midlet.unlocked = new int[5];
        midlet.loadCards();
        choose(1);
        // Only the earned cards 0, 2 and 4 are listed, in card order.
        assertTrue(shows("Rodney Piper All Friends"));
        // Row 1 is card 2, Piper. A card's screen is 201 plus the card index: 201 + 2 = 203.
        choose(1);
        assertEquals(203, midlet.screenState);
        assertTrue(shows(TextTable.cardTexts[2]));
        assertEquals(TextTable.cardColors[2], midlet.gameCanvas.backgroundColor);
        assertEquals(60, midlet.gameCanvas.getImage().getWidth());
        command(midlet.backCommand);
        assertEquals(200, midlet.screenState);
        // Row 2 is card 4, so the screen is 201 + 4 = 205.
        choose(2);
        assertEquals(205, midlet.screenState);
        command(midlet.backCommand);
        choose(0);
        assertEquals(201, midlet.screenState);
    }
}
