package com.ixvovio.game;

import org.junit.Test;

/** The ball reaching the chosen goal pole wins a level, a miss costs a life, and no lives left ends the stage. */
public class PiperCrankStageTest extends PhoneTest {
    @Test
    public void winALevelThenMissUntilNoLivesAreLeft() {
        winThenLoseEveryLife(2);
    }
}
