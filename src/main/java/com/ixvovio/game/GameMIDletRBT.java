/*
 * Runs a mobile game's application shell: it sets up the display, the sound manager and the
 * resource loader, and it loads options, collected cards and the high score table from three
 * records of the "config" record store. A frame loop driven by Display.callSerially advances the
 * current GameScene and repaints the GameScreen canvas. commandAction turns each soft-key press
 * into a next screen id, and setState builds that screen, usually as a popup list or text on the
 * canvas. screenState, previousScreen and the history byte stack are shared by both methods and
 * remember where Back goes and which list line to reselect.
 */
package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.RecordStoreUtil;
import unnamed.GameScreen;
import unnamed.FrameTable;
import unnamed.ItemData;
import unnamed.SoundManager;
import unnamed.ResourceLoader;
import unnamed.GameScene;
import unnamed.TextTable;

/**
 * Acts both as the listener for every screen's commands and as the Runnable queued through
 * callSerially for each frame.
 */
public final class GameMIDletRBT extends MIDlet implements CommandListener, Runnable {
    /**
     * Holds -1 until the first frame, so run reports a delta of -1 to the scene on that frame.
     */
    public long previousTimeMillis = -1L;
    public long lastTimeMillis = -1L;
    /**
     * True while a run call is queued on the display thread, so scheduleTick never queues a second
     * one; read and written only under this object's lock.
     */
    public boolean repaintScheduled = false;
    /**
     * Set by scheduleTick and cleared by run; if it is set again while a frame is running, run
     * requeues itself instead of waiting for another request.
     */
    public boolean tickPending = false;

    /**
     * Name entered most recently, saved after the five score entries in record 3.
     */
    private String lastName;
    /**
     * Names and scores in five parallel slots, highest score first; slot 4 is the cut-off used by
     * isHighScore.
     */
    private String[] highScoreNames;
    private int[] highScoreValues;

    /**
     * Set by pauseApp and cleared when startApp resumes after a pause.
     */
    public boolean paused = false;
    private Display display;
    /**
     * Built once in startApp, reset and dropped in destroyApp.
     */
    public ItemData network;
    private ResourceLoader resourceLoader;
    public SoundManager soundManager = null;

    private static final StringBuffer scratchBuffer = new StringBuffer(256);

    public Font defaultFont, boldFont;

    /**
     * All screen commands share priority 1000; the two blank SCREEN commands below use 2000.
     */
    public final Command quitCommand    = new Command("Quit",     Command.CANCEL, 1000);
    public final Command optionsCommand = new Command("Options",  Command.EXIT,   1000);
    public final Command okCommand      = new Command("Ok",       Command.OK,     1000);
    public final Command backCommand    = new Command("Back",     Command.BACK,   1000);
    public final Command yesCommand     = new Command("Yes",      Command.OK,     1000);
    public final Command noCommand      = new Command("No",       Command.CANCEL, 1000);
    public final Command cancelCommand  = new Command("Cancel",   Command.CANCEL, 1000);
    /**
     * On the options screen 5 these two soft keys flip the selected option; on any other screen
     * commandAction ignores them.
     */
    public final Command blankCommandPrimary   = new Command("", Command.SCREEN, 2000);
    public final Command blankCommandSecondary = new Command("", Command.SCREEN, 2000);
    /**
     * Always null; passed to setCommands where a screen must show no soft key on that side.
     */
    public final Command nullCommand    = null;

    public GameScreen gameCanvas;
    public GameScene  game;

    /**
     * Starts true and is cleared by onInitResult on success; endSplash polls it from another call,
     * so it is volatile so the change is seen.
     */
    private volatile boolean running = true;
    private boolean firstStart = true;
    /**
     * Created by setState for screen 20, read by commandAction when that form is confirmed, then
     * dropped.
     */
    private TextField nameField = null;
    /**
     * Text handed from showPictureScreen to screen 34, which shows it once and clears it.
     */
    private String pendingMessage;
    public Image[] popupImages;

    // Screens reached from the main menu entries
    private static final int[] menuScreens = { 23, 200, 302, 5, 301, 7, 2 };

    /**
     * Help topic list position n leads to screen scoreScreens[n], and those screens read
     * helpTexts[screen - 311].
     */
    private static final int[] scoreScreens = { 311, 312, 313, 314 };

    /**
     * -1 before the first screen is shown; commandAction ignores input while this is -1 or 0.
     */
    public int screenState = -1;
    /**
     * Target of Back; setState records the screen being left, and several cases overwrite it with
     * a fixed parent such as 3, 200 or 301.
     */
    private int previousScreen;

    /**
     * Index 0 turns music on or off and index 1 turns effects on or off, 1 on and 0 off; stored as
     * ints in record 1.
     */
    public int[] soundOptions = { 1, 1 };
    /**
     * One flag per collector card, 0 for locked and 1 for collected; stored as five ints in record
     * 2.
     */
    public int[] unlocked = { 0, 0, 0, 0, 0 };
    /**
     * Copy of soundOptions taken on entering options from screen 3, 24 or 26, and copied back when
     * options is left with Back.
     */
    public int[] savedSoundOptions = new int[soundOptions.length];

    // Remembered list selections, restored when going back
    private byte[] history = new byte[16];
    /**
     * The history stack holds list selections to restore on Back. Moving forward pushes the
     * current selection and then 0, and setState pops one entry for the new screen. With 16
     * bytes, about eight forward steps fit.
     */
    private byte historySize = 0;

    /**
     * Body text for screens 1, 32 and 33; showScreenWithMessage stores it before switching.
     */
    public String message;
    /**
     * Makes the first entry into gameplay play the game sound once per run of the application.
     */
    private boolean contentLoaded = false;
    /**
     * Maps Integer(index | variantId << 16) to an Image; getImage only stores index 0 here.
     */
    public Hashtable imageCache = new Hashtable(13);

    public int[] levelPairs = {
        0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
        0, 11, 0, 12, 0, 13, 0, 14, 0, 15, 0, 16, 0, 17, 0, 18, 0, 19, 0, 20
    };

    /**
     * Any number of requests between two frames collapse into one queued run, because callSerially
     * is only called when no run is already pending.
     */
    public final synchronized void scheduleTick() {
        if (!tickPending) {
            tickPending = true;
            if (!repaintScheduled) {
                repaintScheduled = true;
                display.callSerially(this);
            }
        }
    }

	/**
	 * Runs on the display thread; returns at once if no frame was requested.
	 */
	public final void run() {
		if (!tickPending)
			return;

		try {
			synchronized (this) {
				// Cleared before the frame's work, so a scheduleTick made during update or paint
				// requests a follow-up frame.
				tickPending = false;
			}

			previousTimeMillis = lastTimeMillis;
			lastTimeMillis = System.currentTimeMillis();
			// Elapsed milliseconds since the last frame, e.g. 1000 then 1033 gives 33; the first
			// frame gets -1.
			int delta = (previousTimeMillis < 0) ? -1 : (int)(lastTimeMillis - previousTimeMillis);

			gameCanvas.scrollText(delta);
			// Local copy, so releaseGame setting game to null between the check and the call
			// cannot cause a null call here.
			GameScene gs = game;
			if (gs != null)
				gs.update(delta);
			gameCanvas.repaint();
			// Forces the paint to finish before run returns, so each frame is drawn before the
			// next one is queued.
			gameCanvas.serviceRepaints();
		} catch (Exception _e) {}

		// If another frame was requested meanwhile, waits 10 ms and requeues itself with
		// repaintScheduled still true; otherwise clears the flag so the next scheduleTick queues
		// afresh.
		synchronized (this) {
			if (tickPending) {
				try { Thread.sleep(10L); } catch (Exception _e) {}
				display.callSerially(this);
			} else {
				repaintScheduled = false;
			}
		}
	}

    /**
     * Must beat the fifth score strictly; with a lowest entry of 100, a score of 100 does not
     * qualify.
     */
    public boolean isHighScore(int score) {
        return score > highScoreValues[4];
    }

    /**
     * Precondition: score must beat slot 4, as the screen 103 check via isHighScore ensures before
     * name entry; otherwise position reaches 5 and indexing slot 5 throws.
     */
    private boolean insertHighScore(String name, int score) {
        int position;
        // Finds the first slot with a lower score; ties go below the existing entry, e.g.
        // {900,700,500,300,100} with 600 gives position 2.
        for (position = 0; ; position++) {
            if (position < 5) {
                if (score > highScoreValues[position]) {
                     break;
                }
            } else {
                break;
            }
        }

        // Shifts lower entries down one slot from the bottom up, so in the example 500 and 300
        // move to slots 3 and 4 and 100 drops off.
        for (int i = 4; i > position; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScoreValues[i] = highScoreValues[i - 1];
        }

        // Set before saving so the new name is written along with the table.
        lastName = name;
        highScoreNames[position] = name;
        highScoreValues[position] = score;
        return saveHighScores();
    }

    /**
     * Record 3 holds five (UTF name, int score) pairs followed by the UTF last name; if it is
     * missing, the defaults set in startApp are written.
     */
    public void loadHighScores() {
        try {
        	DataInputStream stream = RecordStoreUtil.openRecordStream("config", 3);
            if (stream != null) {
                for (int i = 0; i < 5; i++) {
                    highScoreNames[i] = stream.readUTF();
                    highScoreValues[i] = stream.readInt();
                }
                lastName = stream.readUTF();
                stream.close();
            } else {
               saveHighScores();
            }
        } catch (Exception _e) {
            // Any read error hands the store to deleteStore, and the values already in memory stay
            // in use.
            RecordStoreUtil.deleteStore("config");
        }
    }

    /**
     * Writes the same layout loadHighScores reads; returns false if the write fails, in which case
     * the store is passed to deleteStore, or if serializing throws.
     */
    public boolean saveHighScores() {
        boolean result = false;
        try {
        	ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        	DataOutputStream dataOut = new DataOutputStream(byteArrayOut);
            for (int i = 0; i < 5; i++) {
                dataOut.writeUTF(highScoreNames[i]);
                dataOut.writeInt(highScoreValues[i]);
            }
            dataOut.writeUTF(lastName);
            result = RecordStoreUtil.writeRecord("config", 3, byteArrayOut.toByteArray());
            if (!result) {
                RecordStoreUtil.deleteStore("config");
            }
        } catch (Exception _e) {}
        return result;
    }

    public GameMIDletRBT() {
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        this.defaultFont = Font.getDefaultFont();
    }

    /**
     * The first call, with no display yet, does the full setup; later calls come after pauseApp
     * and only resume.
     */
    public void startApp() throws MIDletStateChangeException {
        try {
            if (display == null) {
                display = Display.getDisplay(this);
                game = new GameScene(this);

                // The table must exist with default entries before loadHighScores runs, because
                // that method only overwrites slots when record 3 can be read.
                highScoreNames = new String[5];
                highScoreValues = new int[5];
                for (int i = 0; i < 5; ++i) {
                    highScoreNames[i] = "XXX";
                    highScoreValues[i] = 0;
                }
                lastName = "";

                Form loadingForm = new Form(null);
                loadingForm.append("Initializing...");
                display.setCurrent(loadingForm);

                // Uses "live" when the descriptor has no JAD_SERVER property.
                String server = getAppProperty("JAD_SERVER");
                if (server == null)
                    server = "live";

                // Stays 105 when JAD_DEVICE_ID is absent or not a number, because parseInt throws
                // in both cases and the exception is ignored.
                int deviceId = 105;
                try {
                    deviceId = Integer.parseInt(getAppProperty("JAD_DEVICE_ID"));
                } catch (Exception e) {}

                network = new ItemData(1, (byte) 0, (byte) 7, (byte) 1, 55, (byte) 1, deviceId, "sioux", server);
                resourceLoader = new ResourceLoader(this, null);
                // The sound manager must exist before loadSoundOptions, which passes the loaded
                // flags to it.
                soundManager = new SoundManager(this, resourceLoader);

                loadSoundOptions();
                loadCards();
                loadHighScores();

                gameCanvas = new GameScreen(this);
                resourceLoader.start();
                // Left null so the first entry to screen 23 builds a fresh scene through
                // startNewGame and shows the intro.
                game = null;
                return;
            } else {
                // On resume, the canvas is marked dirty so it redraws, and the scene is only
                // unpaused when gameplay screen 23 is showing.
                paused = false;
                if (gameCanvas != null && display.getCurrent() == gameCanvas) {
                    gameCanvas.markImageDirty();
                    if (screenState == 23) {
                        GameScene gs = game;
                        if (gs != null)
                            gs.unpause();
                    }
                }
            }
        } catch (Exception _e) {}
    }

    public void pauseApp() {
        paused = true;
        if (game != null) {
            game.pause();
        }
        // Gives other threads a chance to run right after the scene is paused.
        Thread.yield();
    }

    /**
     * Drops the network data and closes the loader before notifyDestroyed; commandAction calls
     * this with true from the quit prompt and the error screen.
     */
    public void destroyApp(boolean unconditional) {
        if (network != null) {
            network.reset();
            network = null;
        }
        if (resourceLoader != null) {
            resourceLoader.close();
            resourceLoader = null;
        }
        notifyDestroyed();
    }

    /**
     * Picks the pause menu for game.state 0 and the level pause menu otherwise; needs a non-null
     * game, which its caller checks.
     */
    public int getOptionsReturnScreen() {
        if (game.state == 0)
            return 24;
        else
            return 26;
    }

    /**
     * Works in two stages: the first sets nextScreen from the command and the current screen, and
     * the second applies Back, Options, Quit, Yes and No; setState is called once at the end
     * unless skipShow is set.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        if (screenState == 0)
            return;
        if (screenState == -1)
            return;

        try {
            boolean confirmed = false;
            boolean skipShow = false;
            int nextScreen = screenState;
            int selectedIndex = -1;

            // Lists report their own selection and the canvas reports its highlighted popup line;
            // anything else gives -1.
            if (displayable instanceof List)
                selectedIndex = ((List)displayable).getSelectedIndex();
            else if (displayable instanceof GameScreen)
                selectedIndex = ((GameScreen)displayable).getSelectedLineIndex();
            else
                selectedIndex = -1;

            if (command != okCommand && command != List.SELECT_COMMAND) {
                if (command == blankCommandPrimary) {
                    switch (screenState) {
                        // Flips the selected option; toggleOption already redraws screen 5, so
                        // skipShow prevents a second setState.
                        case 5:
                            confirmed = true;
                            toggleOption(selectedIndex, -1);
                            skipShow = true;
                            break;
                        default:
                            skipShow = true;
                            break;
                    }
                    if (!skipShow) {
                        if (nextScreen != screenState) {
                            history[historySize++] = 0;
                        } else {
                            history[historySize++] = (byte) selectedIndex;
                        }
                    }
                } else if (command == blankCommandSecondary) {
                    switch (screenState) {
                        case 5:
                            confirmed = true;
                            toggleOption(selectedIndex, 1);
                            skipShow = true;
                            break;
                        default:
                            skipShow = true;
                            break;
                    }
                    if (!skipShow) {
                        if (nextScreen != screenState) {
                            history[historySize++] = 0;
                        } else {
                            history[historySize++] = (byte) selectedIndex;
                        }
                    }
                }
            } else {
                // Marks the key as a confirmation so the later GameScreen.blankCommand check does
                // not suppress the screen change.
                confirmed = true;
                switch (screenState) {
                    // Position 1 of the quit prompt is treated as Back, which returns to
                    // previousScreen; any other position exits.
                    case 2:
                        if (selectedIndex == 1) {
                            command = backCommand;
                            break;
                        }
                        destroyApp(true);
                        skipShow = true;
                        break;
                    case 3:
                        // Position 0 plays (23), then the card list (200), high scores (302),
                        // options (5), help topics (301), the version and terms text (7) and the
                        // quit prompt (2).
                        nextScreen = menuScreens[selectedIndex];
                        break;
                    case 5:
                        // OK keeps the toggled values, which toggleOption has already saved, and
                        // returns to the screen options was opened from.
                        nextScreen = previousScreen;
                        break;
                    case 20:
                        // An empty name goes to message screen 1; after a failed save nextScreen
                        // stays 20 and the form is built again.
                        if (nameField.getString().length() != 0) {
                            if (insertHighScore(nameField.getString(), game.totalScore())) {
                                nextScreen = 303;
                            }
                            nameField = null;
                            break;
                        }
                        message = "Please choose a name.";
                        nextScreen = 1;
                        break;
                    case 21:
                    case 34:
                        // Leaving the intro or instruction text drops its pictures before play
                        // starts.
                        resetImages();
                        nextScreen = 23;
                        break;
                    case 23:
                        // OK on the game canvas changes no screen.
                        skipShow = true;
                        break;
                    case 24:
                    case 26:
                        // Position 0 resumes and position 2 opens options; any other position
                        // leaves the game, either to the main menu from 24 or through the score
                        // summary from 26.
                        if (selectedIndex == 0) {
                            nextScreen = 23;
                            break;
                        }
                        if (selectedIndex == 2) {
                            nextScreen = 5;
                            break;
                        }
                        if (screenState == 24) {
                            nextScreen = 3;
                            releaseGame();
                            break;
                        }
                        saveCards();
                        game.clampScore();
                        nextScreen = 103;
                        break;
                    case 27:
                    case 102:
                        resetImages();
                        // Restarts the current level before going back to play.
                        game.setLevel(game.level);
                        nextScreen = 23;
                        break;
                    case 28:
                        saveCards();
                        game.clampScore();
                        // Position 0 continues from level 1 after saving cards and clamping the
                        // score; any other choice goes to the score summary.
                        if (selectedIndex == 0) {
                            game.startLevel(game.state);
                            game.setLevel(1);
                            nextScreen = 102;
                            break;
                        }
                        nextScreen = 103;
                        break;
                    case 101:
                        resetImages();
                        nextScreen = 102;
                        break;
                    case 103:
                        // A qualifying total goes to name entry; otherwise the scene is reloaded
                        // and play resumes.
                        if (isHighScore(game.totalScore())) {
                            nextScreen = 20;
                            break;
                        }
                        game.reload();
                        nextScreen = 23;
                        break;
                    case 200:
                        {
                            // Map the list position back to the card index, skipping cards not collected
                            int realIndex = selectedIndex;
                            // Example: unlocked {1,0,1,0,1} and list position 2: i=1 raises it to
                            // 3, i=3 raises it to 4, giving screen 205.
                            for (int i = 0; i < 5; ++i) {
                                if (unlocked[i] == 0 && realIndex >= i) {
                                    realIndex++;
                                }
                            }
                            nextScreen = realIndex + 201;
                        }
                        break;
                    case 301:
                        nextScreen = scoreScreens[selectedIndex];
                        break;
                    case 303:
                        game.reload();
                        nextScreen = 23;
                        break;
                    // OK on a help text behaves like Back, which returns to 301 through
                    // previousScreen.
                    case 311:
                    case 312:
                    case 313:
                    case 314:
                        command = backCommand;
                        break;
                    default:
                        skipShow = true;
                        break;
                }
                if (!skipShow && command != backCommand && screenState != 5) {
                    switch (nextScreen) {
                        case 3:
                        case 23:
                            // The main menu and gameplay are roots, so their history is emptied.
                            historySize = 0;
                            break;
                        default:
                            history[historySize++] = (byte) selectedIndex;
                            history[historySize++] = 0;
                            break;
                    }
                }
            }

            if (command != backCommand && command != cancelCommand) {
                // Options pauses the scene and opens the matching pause menu; with no scene, the
                // current screen is shown again.
                if (command == optionsCommand) {
                    if (game != null) {
                        game.pause();
                        nextScreen = getOptionsReturnScreen();
                    }
                } else if (command == quitCommand) {
                    // On error screen 33, Quit exits at once; elsewhere it opens the quit prompt.
                    if (screenState == 33) {
                        skipShow = true;
                        destroyApp(true);
                    } else {
                        nextScreen = 2;
                    }
                } else if (command == yesCommand) {
                    nextScreen = 23;
                } else if (command == noCommand) {
                    if (screenState == 44) {
                        nextScreen = 23;
                    } else {
                        nextScreen = 3;
                    }
                } else {
                    // GameScreen.blankCommand without a confirmation changes nothing on screen.
                    if (command == GameScreen.blankCommand && !confirmed) {
                        skipShow = true;
                    }
                    if (nextScreen == 23) {
                        historySize = 0;
                    }
                }
            } else {
                // Back from either pause menu resumes play; elsewhere it returns to
                // previousScreen.
                switch (screenState) {
                    case 24:
                    case 26:
                        nextScreen = 23;
                        break;
                    default:
                        nextScreen = previousScreen;
                        // Leaving options by Back puts the snapshot back and saves it, discarding
                        // every toggle made during that visit.
                        if (screenState == 5) {
                            for (int i = 0; i < soundOptions.length; ++i) {
                                soundOptions[i] = savedSoundOptions[i];
                            }
                            saveSoundOptions();
                        }
                        break;
                }
            }

            if (!skipShow) {
                setState(nextScreen);
            }
        } catch (Exception _e) {}
    }

    /**
     * Shows a screen whose body comes from message, using "" instead of null.
     */
    public void showScreenWithMessage(int screen, String text) {
        message = (text == null) ? "" : text;
        setState(screen);
    }

    private String onOffLabel(int value) {
        return (value != 0) ? "On" : "Off";
    }

    /**
     * Each case fills listItems for a popup list or body for popup text; screen 20 shows its own
     * form, and gameplay hands over the canvas. Whatever exception occurs leads to error screen 32
     * with the exception's message.
     */
    public void setState(int screen) {
    	 try {
    	        Displayable screenObj = null;
    	        String[] listItems = null;
    	        String body = null;
    	        String title1 = null;
    	        String title2 = null;
    	        boolean screenChanged = screenState != screen;
    	        Command cmdLeft = backCommand;
    	        Command cmdRight = null;
    	        boolean formShown = false;

    	        // Leaving or redrawing gameplay pauses the scene; case 23 unpauses it again when
    	        // gameplay is shown once more.
    	        if (screenState == 23 && game != null) {
    	            game.pause();
    	        }

    	        // Redrawing the same screen, such as options after a toggle, keeps the parent that
    	        // Back returns to.
    	        if (screen != screenState) {
    	            previousScreen = screenState;
    	        }

    	        // Full-screen popup with a 2-pixel margin for the quit prompt, version text and
    	        // help texts, and for any screen other than the main menu reached with empty
    	        // history; later cases may set their own layout.
    	        if (screen == 7 || screen == 2 || screen > 310 && screen < 315 || historySize == 0 && screen != 3) {
    	            gameCanvas.applyPopupLayout(2, 2, GameScreen.lastWidth - 4, GameScreen.lastHeight - 4, 2, true, true, 16777215, 16390427, 0);
    	        }

    	        switch (screen) {
    	            case 0:
    	                body = "Initializing...";
    	                break;
    	            case 1:
    	                body = message;
    	                break;
    	            case 2:
    	                title1 = TextTable.quitPrompt[0];
    	                title2 = TextTable.quitPrompt[1];
    	                listItems = TextTable.quitOptions;
    	                cmdRight = okCommand;
    	                break;
    	            case 3:
    	                {
    	                    gameCanvas.setScreenState(0);
    	                    listItems = TextTable.mainMenu;
    	                    gameCanvas.showImageCentered(3);
    	                    // The list starts 34 pixels down, leaving room for the centred image
    	                    // above it, and stops 15 pixels above the bottom.
    	                    gameCanvas.applyPopupLayout(3, 34, GameScreen.lastWidth - 3 - 2, GameScreen.lastHeight - 34 - 2 - 15, 2, true, false, 16777215, 16390427, 0);
    	                    gameCanvas.backgroundColor = 0;
    	                    cmdRight = okCommand;
    	                    cmdLeft = quitCommand;
    	                }
    	                break;
    	            case 5:
    	                // The snapshot is taken only on arrival from a menu, not when toggleOption
    	                // redraws this screen, so Back restores the values from before the first
    	                // toggle.
    	                if (screenState == 3 || screenState == 24 || screenState == 26) {
    	                    for (int i = 0; i < soundOptions.length; ++i) {
    	                        savedSoundOptions[i] = soundOptions[i];
    	                    }
    	                }
    	                listItems = new String[soundOptions.length];
    	                for (int i = 0; i < soundOptions.length; ++i) {
    	                    listItems[i] = TextTable.optionLabels[i];
    	                    // Each line is its label followed by "On" or "Off".
    	                    listItems[i] = listItems[i] + onOffLabel(soundOptions[i]);
    	                }
    	                title1 = "Options";
    	                cmdRight = okCommand;
    	                break;
    	            case 7:
    	                body = "ROBOTS: the movie\u00a9 Copyright 2004 Acme Games Ltd. All Rights Reserved.\n" + "\n" + "v.1.0\n" + "\n" + "For customer support, go to www.acmegames.example using a PC browser.\n" + "\n" + "By using this service, you agree to the following terms and conditions as well all provisions of our website Terms of Use at www.acmegames.example.  Acme Games grants you a limited license to download and use the content provided over this service, which is the property of Acme Games Ltd. or its licensors, solely to access and play Acme Games games.  You may not use the content for any other purpose.  Acme Games services should not be used during activities where distractions may be hazardous.  Acme Games is not responsible for any damages resulting from your failure to comply with this warning.  Acme Games content services are provided on an \"as is\" and \"as available\" basis.  Acme Games expressly disclaims all warranties of any kind.  Acme Games is not responsible for service provider charges incurred by users while accessing this service.\n" + "\n" + "ROBOTS TM & \u00a9 2005 Twentieth Century Fox Film Corporation. All Rights Reserved.\n" + "\n" + "$Name: RBT_20041222_J5 $\n" + "\n" + "Device ID: 105\n" + "20041222-1538";
    	                cmdLeft = backCommand;
    	                break;
    	            // The form bypasses the shared popup code, so its command and listener are set
    	            // here and formShown skips the end of the method.
    	            case 20:
    	                {
    	                    Form form = new Form("ROBOTS");
    	                    screenObj = form;
    	                    form.append("Congratulations! You made the high score list!\n\nEnter your\ncharacter's name:");
    	                    // Names are limited to 5 characters of any text.
    	                    nameField = new TextField(null, "", 5, TextField.ANY);
    	                    form.append(nameField);
    	                    form.removeCommand(backCommand);
    	                    form.addCommand(okCommand);
    	                    form.setCommandListener(this);
    	                    display.setCurrent(form);
    	                    formShown = true;
    	                    // The forward move from 103 pushed a selection and a 0; the form pops
    	                    // nothing, so the 0 is dropped here.
    	                    historySize--;
    	                }
    	                break;
    	            case 21:
    	                body = "Placeholder text for STR_GUIDE (instructions before starting new game)";
    	                cmdRight = okCommand;
    	                cmdLeft = nullCommand;
    	                break;
    	            case 22:
    	            case 23:
    	                {
    	                    // Both 22 and 23 are stored as 23.
    	                    screen = 23;
    	                    historySize = 0;
    	                    gameCanvas.closePopup();
    	                    gameCanvas.needsRepaint = true;
    	                    if (!contentLoaded) {
    	                        contentLoaded = true;
    	                        soundManager.play(FrameTable.GAME_SOUND_SET, FrameTable.GAME_SOUND_ID);
    	                    }
    	                    // Noted before the scene is created, so a freshly built scene is sent
    	                    // to the intro below.
    	                    boolean newGame = game == null;
    	                    if (game == null) {
    	                        startNewGame(screen == 22);
    	                    }
    	                    if (game != null) {
    	                        Displayable gameView;
    	                        if (game.isPaused()) {
    	                            // If the scene cannot unpause, the method returns early,
    	                            // leaving screenState and the shown screen as they were.
    	                            if (!game.unpause()) {
    	                                return;
    	                            }
    	                            gameView = gameCanvas;
    	                        } else {
    	                            gameView = getGameCanvas();
    	                            if (gameView == null) {
    	                                // A missing canvas is reported as popup text instead of
    	                                // showing gameplay.
    	                                body = "_startGame: error";
    	                            }
    	                        }
    	                        screenObj = gameView;
    	                    }
    	                    cmdLeft = optionsCommand;
    	                    // A fresh game shows the intro through screen 34 and stays paused. The
    	                    // return skips the screenState update at the end, because the nested
    	                    // setState already set it to 34.
    	                    if (newGame) {
    	                        showPictureScreen(new Image[]{ getImage(8, 0) },
    	                                "Hi, I'm Rodney Copperbottom!\n\nMy friends Piper Pinwheeler, Crank Casey, and Fender are helping me collect parts to repair my newest invention: the Wonderbot! We're all in different areas of the City. Help us out, and you can earn each of our Robots: the Movie Collector Cards.\n\n- Move the magnetic Robot Finder to locate Rodney and his friends\n- Press OK to join their fun!");
    	                        game.pause();
    	                        return;
    	                    }
    	                }
    	                break;
    	            case 24:
    	                listItems = TextTable.pauseMenu;
    	                cmdRight = okCommand;
    	                break;
    	            case 26:
    	                listItems = TextTable.levelPauseMenu;
    	                cmdRight = okCommand;
    	                break;
    	            case 27:
    	                title1 = game.subtitle();
    	                body = "Attempts left: " + game.lives + "\n" + "Press OK to start!";
    	                // Converts the millisecond limit to seconds rounding up, e.g. 30500 gives
    	                // 31 and 30000 gives 30.
    	                game.secondsLeft = (game.timeLimitFor(game.level) + 999) / 1000;
    	                game.clearTexts();
    	                cmdRight = okCommand;
    	                cmdLeft = null;
    	                break;
    	            case 28:
    	                // The score is put in front of the prompt text to form the title.
    	                title1 = game.score + TextTable.continuePrompt[0];
    	                title2 = TextTable.continuePrompt[1];
    	                listItems = TextTable.continueOptions;
    	                cmdRight = okCommand;
    	                cmdLeft = null;
    	                break;
    	            case 32:
    	                // Coming from gameplay, the game is released first; Back from this screen
    	                // always leads to the main menu.
    	                if (screenState == 23) {
    	                    screenState = 32;
    	                    releaseGame();
    	                }
    	                previousScreen = 3;
    	                body = (message == null) ? "" : message;
    	                break;
    	            case 33:
    	                body = message;
    	                // Forced, so the canvas redraws even when 33 is shown again with a new
    	                // message.
    	                screenChanged = true;
    	                cmdLeft = nullCommand;
    	                cmdRight = quitCommand;
    	                gameCanvas.backgroundColor = 0;
    	                break;
    	            case 34:
    	                onScreenReturn();
    	                // The pending text is shown once and then cleared.
    	                body = pendingMessage;
    	                pendingMessage = null;
    	                cmdRight = okCommand;
    	                cmdLeft = nullCommand;
    	                break;
    	            case 101:
    	                setImages(game.titleImages());
    	                onScreenReturn();
    	                body = game.title();
    	                cmdRight = okCommand;
    	                cmdLeft = null;
    	                break;
    	            case 102:
    	                {
    	                    String rewardPart = "";
    	                    // After a new record, the icon images and the scene's message go above
    	                    // the level text.
    	                    if (game.newRecord) {
    	                        setImages(game.iconImages());
    	                        onScreenReturn();
    	                        rewardPart = game.message() + "\n\n";
    	                    }
    	                    body = rewardPart + "Level " + game.level + "\n" + "You have " + ((game.timeLimitFor(game.level) + 999) / 1000) + " seconds" + "\n" + "Press OK to start!";
    	                    game.secondsLeft = (game.timeLimitFor(game.level) + 999) / 1000;
    	                    game.clearTexts();
    	                    cmdRight = okCommand;
    	                    cmdLeft = null;
    	                }
    	                break;
    	            case 103:
    	                title1 = "Scores!";
    	                // The total is the sum of the three partial scores.
    	                body = "Rodney\n" + game.score1 + "\n\n" + "Fender" + "\n" + game.score3 + "\n\n" + "Piper & Crank" + "\n" + game.score2 + "\n\n" + "Total" + "\n" + (game.score1 + game.score3 + game.score2);
    	                cmdRight = okCommand;
    	                cmdLeft = nullCommand;
    	                break;
    	            case 200:
    	                {
    	                    // This sum equals the number of flags that are 1 only while each flag
    	                    // is 0 or 1.
    	                    int count = unlocked[0] + unlocked[1] + unlocked[2] + unlocked[3] + unlocked[4];
    	                    if (count > 0) {
    	                        String[] cardList = new String[count];
    	                        int index = 0;
    	                        for (int i = 0; i < 5; ++i) {
    	                            if (unlocked[i] == 1) {
    	                                cardList[index++] = TextTable.cardNames[i];
    	                            }
    	                        }
    	                        listItems = cardList;
    	                        gameCanvas.showImageCentered(3);
    	                        gameCanvas.applyPopupLayout(3, 34, GameScreen.lastWidth - 3 - 2, GameScreen.lastHeight - 34 - 2 - 15, 2, true, false, 16777215, 16390427, 0);
    	                        gameCanvas.backgroundColor = 0;
    	                        cmdRight = okCommand;
    	                    } else {
    	                        body = "Complete game levels to earn Collector Cards of Rodney Copperbottom and his friends!";
    	                        gameCanvas.showImageCentered(3);
    	                        gameCanvas.applyPopupLayout(2, 2, GameScreen.lastWidth - 4, GameScreen.lastHeight - 4 - 15, 2, true, true, 16777215, 16390427, 0);
    	                        gameCanvas.backgroundColor = 0;
    	                        cmdRight = nullCommand;
    	                    }
    	                    previousScreen = 3;
    	                    cmdLeft = backCommand;
    	                }
    	                break;
    	            case 201:
    	            case 202:
    	            case 203:
    	            case 204:
    	            case 205:
    	                // Screens 201 to 205 map to cards 0 to 4; a card that is still locked
    	                // shows the earning hint.
    	                if (unlocked[screen - 201] != 0) {
    	                    body = TextTable.cardTexts[screen - 201];
    	                    gameCanvas.backgroundColor = TextTable.cardColors[screen - 201];
    	                    gameCanvas.setImage(TextTable.cardImages[screen - 201], 2, 2, 20);
    	                    Image contentImage = gameCanvas.getImage();
    	                    int y = 2;
    	                    int x = 2;
    	                    if (contentImage != null) {
    	                        // The text region starts below the card picture, e.g. a 60-pixel
    	                        // image gives y = 64.
    	                        y += contentImage.getHeight() + 2;
    	                    }
    	                    gameCanvas.applyPopupLayout(x, y, GameScreen.lastWidth - 2 - x, GameScreen.lastHeight - 2 - y, 2, true, true, 16777215, 16390427, 0);
    	                } else {
    	                    body = "Complete game levels to earn Collector Cards of Rodney Copperbottom and his friends!";
    	                    gameCanvas.applyPopupLayout(2, 2, GameScreen.lastWidth - 4, GameScreen.lastHeight - 4, 2, true, true, 16777215, 16390427, 0);
    	                    gameCanvas.backgroundColor = 0;
    	                }
    	                previousScreen = 200;
    	                cmdRight = nullCommand;
    	                cmdLeft = backCommand;
    	                break;
    	            case 301:
    	                listItems = TextTable.helpTopics;
    	                previousScreen = 3;
    	                gameCanvas.applyPopupLayout(3, 34, GameScreen.lastWidth - 3 - 2, GameScreen.lastHeight - 34 - 2 - 15, 2, true, false, 16777215, 16390427, 0);
    	                gameCanvas.backgroundColor = 0;
    	                cmdRight = okCommand;
    	                cmdLeft = backCommand;
    	                break;
    	            case 302:
    	                title1 = "High Scores";
    	                body = buildScoreText(true);
    	                previousScreen = 3;
    	                cmdRight = nullCommand;
    	                cmdLeft = backCommand;
    	                break;
    	            case 303:
    	                title1 = "High Scores";
    	                body = buildScoreText(true);
    	                cmdRight = okCommand;
    	                cmdLeft = nullCommand;
    	                break;
    	            case 311:
    	            case 312:
    	            case 313:
    	            case 314:
    	                // screen - 311 gives the help text index, e.g. 313 gives 2.
    	                body = TextTable.helpTexts[screen - scoreScreens[0]];
    	                previousScreen = 301;
    	                cmdLeft = backCommand;
    	                break;
    	            default:
    	                break;
    	        }

    	        // Screens without list or body text only get their commands; list and text screens
    	        // are drawn as popups on the canvas.
    	        if (!formShown) {
    	            if (listItems == null && body == null) {
    	                if (screenObj != null) {
    	                    if (screenObj == gameCanvas) {
    	                        gameCanvas.setCommands(cmdLeft, cmdRight);
    	                    } else {
    	                        if (cmdLeft != null) {
    	                            screenObj.addCommand(cmdLeft);
    	                        }
    	                        if (cmdRight != null) {
    	                            screenObj.addCommand(cmdRight);
    	                        }
    	                    }
    	                }
    	            } else {
    	                if (screenChanged) {
    	                    gameCanvas.markImageDirty();
    	                    gameCanvas.repaintNeeded = true;
    	                }
    	                byte selectedIdx = 0;
    	                if (historySize > 0) {
    	                    historySize--;
    	                    selectedIdx = history[historySize];
    	                } else {
    	                    historySize = 0;
    	                }
    	                if (listItems != null) {
    	                    gameCanvas.showPopupLines(title1, title2, listItems, null, false, selectedIdx);
    	                } else {
    	                    gameCanvas.showPopup(title1, title2, body, selectedIdx);
    	                }
    	                gameCanvas.setCommands(cmdLeft, cmdRight);
    	                screenObj = gameCanvas;
    	            }

    	            // Only calls setCurrent for a change, so a redraw does not re-show the same
    	            // Displayable.
    	            if (display.getCurrent() != screenObj) {
    	                display.setCurrent(screenObj);
    	            }
    	            screenObj.setCommandListener(this);
    	            // Requests a frame so the new popup or game view gets painted.
    	            scheduleTick();
    	        }
    	        // Updated last, so each case still sees the screen being left in screenState, as
    	        // cases 5 and 32 rely on.
    	        screenState = screen;
    	    } catch (Exception e) {
    	        showScreenWithMessage(32, e.getMessage());
    	    }
    }

    /**
     * Each entry becomes a name line, a score line and a dashed separator; with false the result
     * is empty.
     */
    private String buildScoreText(boolean includeHeader) {
        String output = "";
        if (includeHeader) {
            for (int i = 0; i < 5; ++i) {
                output = output + highScoreNames[i] + "\n";
                output = output + highScoreValues[i] + "\n----------\n";
            }
            return output;
        }
        return output;
    }

    /**
     * Does nothing when no scene exists; otherwise drops the scene, resets the canvas and frees
     * cached images.
     */
    private void releaseGame() {
        if (game != null) {
            game.unloadHud();
            game = null;
            gameCanvas.reset();
            clearImageCache();
            System.gc();
        }
    }

    /**
     * Result 0 starts the title sequence and releases endSplash. Any other result shows error
     * screen 33, where results 1, 3 and 4 give an empty text.
     */
    public void onInitResult(int result, String errorMessage) {
        if (result == 0) {
            releaseResource(1, 1);
            soundManager.play(FrameTable.TITLE_SOUND_SET, FrameTable.TITLE_SOUND_ID);
            gameCanvas.titleImage = getImage(3, 0);
            gameCanvas.splashImage = getImage(2, 0);
            gameCanvas.startSplash(0, 3000);
            // Lets endSplash, which waits on this flag, go on to the main menu.
            running = false;
        } else {
            String text = "";
            switch (result) {
                case 2:
                    text = "Network access error. Please check the network settings or try again.";
                    break;
                case 3:
                case 4:
                    break;
                case 1:
                    break;
                default:
                    text = "Initialization error";
                    break;
            }
            showScreenWithMessage(33, text);
        }
    }

    /**
     * Frees the previous images before the canvas and the new scene are set up.
     */
    private void startNewGame(boolean restart) {
        clearImageCache();
        gameCanvas.initialize();
        game = new GameScene(this);
        game.resetView();
    }

    /**
     * Only set 0 is played.
     */
    public void playMusic(int set, int id) {
        if (set != 0) {
            return;
        }
        soundManager.play(set, id);
    }

    /**
     * Plays only when effects are on, stopping the current sound first; the second argument is not
     * read.
     */
    public void playSound(int index, int unused) {
        if (soundOptions[1] != 0) {
            soundManager.stop();
            soundManager.playEffect(index);
        }
    }

    public void vibrate(int millis) {
        display.vibrate(millis);
    }

    /**
     * Drops the splash images, then blocks the calling thread in 100 ms steps until onInitResult
     * reports success, and only then opens the main menu.
     */
    public void endSplash() {
        gameCanvas.setScreenState(0);
        releaseResource(1, 3);
        releaseResource(1, 2);
        gameCanvas.titleImage = null;
        gameCanvas.splashImage = null;
        while (running) {
            try {
                Thread.sleep(100L);
            } catch (Exception _e) {}
        }
        setState(3);
        System.gc();
    }

    /**
     * Builds a scene if none exists; returns null on failure, and case 23 turns that into error
     * text.
     */
    private GameScreen getGameCanvas() throws Exception {
        try {
            if (game == null) {
                startNewGame(false);
            }
            return gameCanvas;
        } catch (Exception _e) {
            return null;
        }
    }

    public void setImages(Image[] images) {
        this.popupImages = images;
    }

    public void onScreenReturn() {
        onScreenDismissed(false);
    }

    public void onScreenDismissed(boolean addCommand) {
    }

    /**
     * Does nothing when no pictures are set.
     */
    public void resetImages() {
        if (popupImages != null) {
            setImages(null);
            onScreenDismissed(true);
        }
    }

    /**
     * The message and pictures must be stored before setState(34), which reads them; the options
     * key is removed so the intro cannot open a pause menu.
     */
    private void showPictureScreen(Image[] pictures, String message) {
        pendingMessage = message;
        setImages(pictures);
        gameCanvas.clearText();
        gameCanvas.repaintNeeded = true;
        gameCanvas.removeCommand(optionsCommand);
        setState(34);
    }

    public void toggleOption(int optionIndex, int direction) {
        soundOptions[optionIndex] = (soundOptions[optionIndex] == 0) ? 1 : 0;
        saveSoundOptions();
        if (screenState == 5) {
            history[historySize++] = (byte) optionIndex;
            setState(5);
        }
    }

    /**
     * Record 2 holds one int per card; if it is missing, the current all-zero flags are written.
     */
    public void loadCards() {
        try {
            DataInputStream stream = RecordStoreUtil.openRecordStream("config", 2);
            if (stream != null) {
                for (int i = 0; i < unlocked.length; ++i) {
                    unlocked[i] = stream.readInt();
                }
                stream.close();
            } else {
                saveCards();
            }
        } catch (Exception _e) {
            RecordStoreUtil.deleteStore("config");
        }
    }

    /**
     * Writes the card flags to record 2; a failed write passes the store to deleteStore.
     */
    public boolean saveCards() {
        boolean result = false;
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < unlocked.length; ++i) {
                dos.writeInt(unlocked[i]);
            }
            result = RecordStoreUtil.writeRecord("config", 2, baos.toByteArray());
            if (!result) {
                RecordStoreUtil.deleteStore("config");
            }
        } catch (Exception _e) {}
        return result;
    }

    /**
     * Applies the flags to the sound manager first, stopping playback when music is off, then
     * stores them in record 1.
     */
    private boolean saveSoundOptions() {
        if (soundOptions[0] == 0) {
            soundManager.stop();
        }
        soundManager.setMusicEnabled(soundOptions[0] != 0);
        soundManager.setEffectsEnabled(soundOptions[1] != 0);

        boolean result = false;
        try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);
            for (int i = 0; i < soundOptions.length; ++i) {
                dos.writeInt(soundOptions[i]);
            }
            result = RecordStoreUtil.writeRecord("config", 1, baos.toByteArray());
            if (!result) {
                RecordStoreUtil.deleteStore("config");
            }
        } catch (Exception _e) {}
        return result;
    }

    private void loadSoundOptions() {
        try {
        	DataInputStream stream = RecordStoreUtil.openRecordStream("config", 1);
            if (stream != null) {
                for (int i = 0; i < soundOptions.length; ++i) {
                    soundOptions[i] = stream.readInt();
                }
                stream.close();
            } else {
                // With no saved record, the defaults {1, 1} are written.
                saveSoundOptions();
            }
        } catch (Exception _e) {
            RecordStoreUtil.deleteStore("config");
        }

        // Applied again after a load or a read error; after a partial read, the values read so far
        // stay in use.
        soundManager.setMusicEnabled(soundOptions[0] != 0);
        soundManager.setEffectsEnabled(soundOptions[1] != 0);
    }

    /**
     * Only index 0 is cached, under index | variantId << 16, e.g. variant 2 gives 131072; other
     * indexes load anew each call, and any failure returns null.
     */
    public Image getImage(int index, int variantId) {
        try {
            Image result;
            if (index == 0) {
                Integer key = new Integer(index | (variantId << 16));
                Image cached = (Image) imageCache.get(key);
                if (cached == null) {
                    result = resourceLoader.loadImage(index, 0);
                    imageCache.put(key, result);
                } else {
                    result = cached;
                }
            } else {
                result = resourceLoader.loadImage(index, 0);
            }
            return result;
        } catch (Exception _e) {
            return null;
        }
    }

    /**
     * Releases type-1 resources 0 to 50 from the loader, then empties the cache.
     */
    public final void clearImageCache() {
        for (int i = 0; i < 51; ++i) {
            resourceLoader.release(1, i);
        }
        imageCache.clear();
        System.gc();
    }

    /**
     * For type 1 it also drops the cache entry keyed by Integer(id), which is the getImage key for
     * index id with variant 0.
     */
    public void releaseResource(int type, int id) {
        resourceLoader.release(type, id);
        if (type == 1) {
            imageCache.remove(new Integer(id));
        }
    }
}
