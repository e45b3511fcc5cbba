/*
 * Drives the quit question from menu entry 6 and from the in-game quit command: the question is
 * screen state 2, No leads to state 3 with the MIDlet still current, and Yes makes MIDletBridge
 * report a different current MIDlet.
 */
package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Quit asks; No goes back to the menu and Yes ends the MIDlet. */
public class QuitTest extends PhoneTest {
    @Test
    public void noGoesBackYesEnds() {
        choose(6);
        assertEquals(2, midlet.screenState);
        assertTrue(shows("Do you really want to quit? Yes No"));
        choose(1);
        assertEquals(3, midlet.screenState);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        command(midlet.quitCommand);
        assertEquals(2, midlet.screenState);
        choose(0);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
