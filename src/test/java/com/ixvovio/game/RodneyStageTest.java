package com.ixvovio.game;

import org.junit.Test;

/** Catching every drop wins a level, a miss costs a life, and no lives left ends the stage. */
public class RodneyStageTest extends PhoneTest {
    @Test
    public void winALevelThenMissUntilNoLivesAreLeft() {
        winThenLoseEveryLife(1);
    }
}
