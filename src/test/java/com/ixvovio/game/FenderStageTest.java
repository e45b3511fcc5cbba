package com.ixvovio.game;

import org.junit.Test;

/** Job 5: repeating the shown pattern wins a level, a miss costs a life, and no lives left ends the stage. */
public class FenderStageTest extends PhoneTest {
    @Test
    public void winALevelThenMissUntilNoLivesAreLeft() {
        winThenLoseEveryLife(3);
    }
}
