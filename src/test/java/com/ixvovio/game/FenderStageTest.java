package com.ixvovio.game;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.GameScene;

/** Repeating the shown pattern wins a level, a miss costs a life, and no lives left ends the stage. */
public class FenderStageTest extends PhoneTest {
    @Test
    public void winALevelThenMissUntilNoLivesAreLeft() {
        winThenLoseEveryLife(3);

        // The beach: the sand image (33.png) is drawn from the middle of the view, below the water.
        GameScene game = midlet.game;
        Image shot = Image.createImage(game.viewRight, game.viewBottom + 20);
        game.paint(shot.getGraphics());
        int[] sand = new int[1];
        shot.getRGB(sand, 0, 1, game.viewLeft, game.viewTop + (game.viewBottom - game.viewTop) / 2, 1, 1);
        assertEquals(0x5be58e, sand[0] & 0xffffff);
    }
}
