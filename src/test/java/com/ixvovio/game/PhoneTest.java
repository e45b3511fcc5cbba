package com.ixvovio.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import unnamed.GameScene;
import unnamed.RecordStoreUtil;

/**
 * Starts the game in MicroEmulator without a display, as its headless mode does, with records in
 * memory, and plays it as a player would: by the canvas keys and the MIDlet's own commands. Once
 * the main menu shows, the test is the game's clock, and each tick moves the game on by 40 ms.
 * Surefire gives each test class its own JVM, so each class plays one fresh MIDlet.
 */
public abstract class PhoneTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, KEY_0 = 48;

    static GameMIDletRBT midlet;

    @BeforeClass
    public static void startAtMenu() {
        start();
        skipSplash();
        // The game loop ends once nothing asks for a tick; from then on it stays with the test.
        await("the game loop to rest", () -> {
            synchronized (midlet) {
                if (midlet.repaintScheduled) {
                    return false;
                }
                midlet.repaintScheduled = true;
                return true;
            }
        }, () -> {});
    }

    static void start() {
        EmulatorContext context = new EmulatorContext() {
            DisplayComponent displayComponent = new NoUiDisplayComponent();
            InputMethod inputMethod = new J2SEInputMethod();
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return PhoneTest.class.getResourceAsStream(name); }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system", GameMIDletRBT.class.getName())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        common.initMIDlet(true);
        midlet = (GameMIDletRBT) MIDletBridge.getCurrentMIDlet();
    }

    /** Any key skips a splash image. */
    static void skipSplash() {
        await("the main menu", () -> midlet.screenState == 3, () -> {
            int splash = (Integer) read(midlet.gameCanvas, "screenState");
            if (splash == 1 || splash == 2) {
                press(KEY_0);
            }
        });
    }

    /** Waits up to ten seconds of real time, doing step between looks. */
    static void await(String what, BooleanSupplier done, Runnable step) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            if (done.getAsBoolean()) {
                return;
            }
            step.run();
            try { Thread.sleep(10); } catch (InterruptedException e) { }
        }
        fail("waited for " + what);
    }

    static void tick() {
        midlet.gameCanvas.scrollText(40);
        GameScene game = midlet.game;
        if (game != null) {
            game.update(40);
        }
    }

    /** Plays up to five minutes of game time, doing step before each tick. */
    static void playUntil(String what, BooleanSupplier done, Runnable step) {
        for (int i = 0; i < 7500 && !done.getAsBoolean(); i++) {
            step.run();
            tick();
        }
        if (!done.getAsBoolean()) {
            fail("played without " + what);
        }
    }

    static void press(int key) {
        midlet.gameCanvas.keyPressed(key);
        midlet.gameCanvas.keyReleased(key);
    }

    static void command(Command command) {
        midlet.commandAction(command, Display.getDisplay(midlet).getCurrent());
    }

    /** Picks a line of the list on screen by the arrow keys and FIRE. */
    static void choose(int index) {
        for (int i = 0; i < 15; i++) {
            press(UP);
        }
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** Whether the popup on screen, its titles and its wrapped lines, shows the text. */
    static boolean shows(String text) {
        String[] titles = (String[]) read(midlet.gameCanvas, "titleLines");
        String[] lines = (String[]) read(midlet.gameCanvas, "lines");
        String shown = (titles[0] == null ? "" : titles[0]) + (titles[1] == null ? "" : titles[1]) + String.join("", lines);
        return shown.replaceAll("\\s", "").contains(text.replaceAll("\\s", ""));
    }

    static Object read(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** From the main menu: Play, the intro, and the overworld. */
    static void playFromMenu() {
        choose(0);
        assertEquals(34, midlet.screenState);
        command(midlet.okCommand);
        assertEquals(23, midlet.screenState);
    }

    /** In the overworld: steers the finder onto a friend's point (0 Rodney, 2 Fender, 4 Piper & Crank). */
    static void steerTo(int point) {
        GameScene game = midlet.game;
        int[] away = { 999, 999 };
        playUntil("reaching a friend", () -> Math.abs(away[0]) <= 4 && Math.abs(away[1]) <= 4, () -> {
            int x = ((game.offsetX + game.scrollX >> 8) % game.tileWidth + game.tileWidth) % game.tileWidth;
            away[0] = (game.friendPoints[point] - x + 3 * game.tileWidth / 2) % game.tileWidth - game.tileWidth / 2;
            away[1] = game.friendPoints[point + 1] - (game.offsetY + game.scrollY >> 8);
            midlet.gameCanvas.keyReleased(0);
            if (Math.abs(away[1]) > 4) {
                midlet.gameCanvas.keyPressed(away[1] < 0 ? UP : DOWN);
            } else if (Math.abs(away[0]) > 4) {
                midlet.gameCanvas.keyPressed(away[0] < 0 ? LEFT : RIGHT);
            }
        });
        midlet.gameCanvas.keyReleased(0);
    }

    /** From the overworld, FIRE at a friend (1 Rodney, 2 Piper & Crank, 3 Fender) and OK twice starts the stage. */
    static void enterStage(int stage) {
        steerTo(stage == 1 ? 0 : (stage == 3 ? 2 : 4));
        press(FIRE);
        tick();
        assertEquals(101, midlet.screenState);
        command(midlet.okCommand);
        assertEquals(102, midlet.screenState);
        command(midlet.okCommand);
        assertEquals(23, midlet.screenState);
        assertEquals(stage, midlet.game.state);
    }

    /**
     * Plays one level of the stage on screen, to win it or to lose a life: Rodney's catcher goes
     * under the lowest drop or away from it, Piper & Crank's goal is the pole the ball reaches or
     * another, and Fender's pattern is repeated as shown or begun with a wrong key.
     */
    static void playLevel(boolean win) {
        GameScene game = midlet.game;
        if (game.state == 1) {
            playUntil("the level's end", () -> midlet.screenState != 23, () -> {
                int[] drops = (int[]) read(game, "ringBuffer");
                int tail = (Integer) read(game, "tail");
                int drop = (Integer) read(game, "head") == tail ? (Integer) read(game, "cursorTarget") : drops[2 * tail];
                int catcher = (Integer) read(game, "cursorX");
                int half = (Integer) read(game, "laneWidth") / 2;
                midlet.gameCanvas.keyReleased(0);
                if (win ? catcher > drop : drop > half) {
                    midlet.gameCanvas.keyPressed(LEFT);
                }
            });
        } else if (game.state == 2) {
            int goal = (landingLane(game) + (win ? 0 : 2)) % 4;
            while (game.goalLane != goal) {
                press(goal > game.goalLane ? RIGHT : LEFT);
                game.update(0);
            }
            press(FIRE);
            game.update(0);
            playOn();
        } else {
            playUntil("the pattern shown", () -> game.phase == 2, () -> {});
            int[] keys = { UP, LEFT, DOWN, RIGHT };
            for (int i = 0; i < game.patternLength; i++) {
                press(keys[(game.pattern[i] + (win ? 0 : 1)) % 4]);
                tick();
            }
            playOn();
        }
    }

    /** From the menu, a stage played: a level won, then misses until no lives are left. */
    static void winThenLoseEveryLife(int stage) {
        playFromMenu();
        enterStage(stage);
        playLevel(true);
        assertEquals(102, midlet.screenState);
        assertEquals(2, midlet.game.level);
        assertTrue(midlet.game.score > 0);
        command(midlet.okCommand);
        playLevel(false);
        assertEquals(27, midlet.screenState);
        assertEquals(2, midlet.game.lives);
        assertTrue(shows("Attempts left: 2"));
        for (int lives = 1; lives >= 0; lives--) {
            command(midlet.okCommand);
            playLevel(false);
            assertEquals(lives, midlet.game.lives);
        }
        assertEquals(28, midlet.screenState);
    }

    /** Record 3 as a run saves it: five names and scores, 500 down to 100, and the last name. */
    static void saveTable() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeUTF("P" + i);
            out.writeInt(500 - 100 * i);
        }
        out.writeUTF("P0");
        RecordStoreUtil.writeRecord("config", 3, bytes.toByteArray());
    }

    /** Where the ball dropped now ends: each shelf it lands on rolls it to the shelf's other end. */
    static int landingLane(GameScene game) {
        int lane = game.dropperLane;
        int height = 0;
        while (true) {
            int shelf = -1;
            if (lane < 3 && height < 512 + game.positions[lane]) {
                shelf = lane;
            }
            if (lane > 0 && height < 512 + game.positions[lane - 1] && (shelf < 0 || game.positions[lane - 1] < game.positions[lane])) {
                shelf = lane - 1;
            }
            if (shelf < 0) {
                return lane;
            }
            height = 512 + game.positions[shelf];
            lane = shelf == lane ? lane + 1 : shelf;
        }
    }

    /** On the name form: types the name and OK. */
    static void enterName(String name) {
        assertEquals(20, midlet.screenState);
        TextField field = (TextField) read(midlet, "nameField");
        await("the name form", () -> Display.getDisplay(midlet).getCurrent() instanceof Form
                && ((Form) Display.getDisplay(midlet).getCurrent()).get(1) == field, () -> {});
        field.setString(name);
        command(midlet.okCommand);
    }

    /** The ints a record of the "config" store holds, as the next run reads them. */
    static int[] savedInts(int record, int count) throws IOException {
        DataInputStream in = RecordStoreUtil.openRecordStream("config", record);
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** Plays on with no keys until the screen changes from the game. */
    static void playOn() {
        playUntil("leaving the game screen", () -> midlet.screenState != 23, () -> {});
    }
}
