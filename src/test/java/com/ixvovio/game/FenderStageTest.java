package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: repeating the shown pattern wins a level, a miss costs a life, and no lives left ends the stage. */
public class FenderStageTest extends PhoneTest {
    @Test
    public void winALevelThenMissUntilNoLivesAreLeft() {
        playFromMenu();
        enterStage(3);
        playLevel(true);
        assertEquals(102, midlet.screenState);
        assertEquals(2, midlet.game.level);
        assertTrue(midlet.game.score > 0);
        command(midlet.okCommand);
        playLevel(false);
        assertEquals(27, midlet.screenState);
        assertEquals(2, midlet.game.lives);
        assertTrue(shows("Attempts left: 2"));
        command(midlet.okCommand);
        playLevel(false);
        command(midlet.okCommand);
        playLevel(false);
        assertEquals(28, midlet.screenState);
        assertEquals(0, midlet.game.lives);
    }
}
