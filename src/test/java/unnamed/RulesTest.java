/*
 * Calls GameScene and RecordStoreUtil helpers directly, with no MIDlet running; setting state
 * picks the stage whose tables levelFor and timeLimitFor read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules under the stages: level wrap, time limits, fixed-point sine, colour steps, overlap, random ranges. */
public class RulesTest {
    private final GameScene scene = new GameScene(null);

    @Test
    public void levelsBeyondTheTableWrapInItsSecondHalf() {
        scene.state = 1;
        assertEquals(11, scene.levelFor(11));
        // In stage 1, 12 maps to 5 and 18 to 11, so levels past 11 cycle through 5 to 11,
        // repeating every seven.
        assertEquals(5, scene.levelFor(12));
        assertEquals(11, scene.levelFor(18));
        assertEquals(5, scene.levelFor(19));
        scene.state = 3;
        assertEquals(24, scene.levelFor(24));
        assertEquals(12, scene.levelFor(25));
    }

    @Test
    public void timeLimitsPerStage() {
        scene.state = 1;
        assertEquals(16000, scene.timeLimitFor(9));
        scene.state = 2;
        assertEquals(10000, scene.timeLimitFor(1));
        assertEquals(4000, scene.timeLimitFor(40));
        scene.state = 3;
        assertEquals(8000, scene.timeLimitFor(1));
        assertEquals(10000, scene.timeLimitFor(3));
    }

    @Test
    public void sineInDegreesScaledBy256() {
        assertEquals(0, scene.sinFixed(0));
        assertEquals(256, scene.sinFixed(90 * 256));
        // Input is degrees times 256 and output is sine times 256; 30 degrees gives 126 rather
        // than 128, so the values are approximate.
        assertEquals(126, scene.sinFixed(30 * 256));
        assertEquals(126, scene.sinFixed(150 * 256));
        assertEquals(-126, scene.sinFixed(210 * 256));
        assertEquals(-256, scene.sinFixed(-90 * 256));
        assertEquals(256, scene.sinFixed(450 * 256));
    }

    @Test
    public void colourStepsPerChannel() {
        assertEquals(63, scene.lerpColor(0x000000, 0x0000ff, 1, 4));
        assertEquals(0x102030, scene.lerpColor(0x102030, 0xf0e0d0, 0, 5));
        assertEquals(0xf0e0d0, scene.lerpColor(0x102030, 0xf0e0d0, 5, 5));
        // Each channel moves by its change times step over steps, truncated toward zero: red 255 -
        // 127 = 0x80 and green 0 + 127 = 0x7f.
        assertEquals(0x807f80, scene.lerpColor(0xff00ff, 0x00ff00, 1, 2));
    }

    @Test
    public void boxesOverlapOnlyWhenCloserThanHalfTheirSizes() {
        int[] drop = { 0, 0, 100, 100, 10, 10 };
        // Indices 2 and 3 act as centres and 4 and 5 as sizes: x 114 is 14 apart, under (10+20)/2
        // = 15, while 115 is exactly 15 apart, so merely touching does not count.
        assertTrue(GameScene.overlaps(drop, new int[] { 0, 0, 114, 109, 20, 10 }, null));
        assertFalse(GameScene.overlaps(drop, new int[] { 0, 0, 115, 100, 20, 10 }, null));
        assertFalse(GameScene.overlaps(drop, new int[] { 0, 0, 100, 90, 20, 10 }, null));
    }

    @Test
    public void randomBetweenStaysWithinItsBoundsEitherWay() {
        boolean[] seen = new boolean[5];
        // Five hundred draws each way should hit every value from 3 to 7, including both ends.
        for (int i = 0; i < 500; i++) {
            int a = RecordStoreUtil.randomBetween(3, 7);
            int b = RecordStoreUtil.randomBetween(7, 3);
            assertTrue(a >= 3 && a <= 7 && b >= 3 && b <= 7);
            seen[a - 3] = true;
            seen[b - 3] = true;
        }
        assertEquals("[true, true, true, true, true]", java.util.Arrays.toString(seen));
    }
}
