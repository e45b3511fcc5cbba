package com.ixvovio.game;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Title music, game music and effects in play go through the sound manager, each as its own player. */
public class SoundTest extends PhoneTest {
    @Test
    public void titleMusicThenGameMusicThenEffects() {
        Object title = read(midlet.soundManager, "player");
        assertNotNull(title);
        choose(0);
        Object music = read(midlet.soundManager, "player");
        assertNotNull(music);
        assertNotSame(title, music);
        command(midlet.okCommand);

        toggleEffects();
        steerTo(0);
        assertSame("no step sounds with effects off", music, read(midlet.soundManager, "player"));

        toggleEffects();
        tick();
        press(FIRE);
        tick();
        assertNotSame("the effect of meeting Rodney", music, read(midlet.soundManager, "player"));
    }

    /** Options from the overworld, RIGHT on sound effects, OK, and Resume. */
    static void toggleEffects() {
        command(midlet.optionsCommand);
        choose(2);
        press(DOWN);
        press(RIGHT);
        command(midlet.okCommand);
        choose(0);
    }
}
