/*
 * Draws the game canvas in four layers on each paint. Layer 0 is a background that depends on
 * screenState: a cleared colour, a splash or title image, or a cached image behind popups. Layer 1
 * is the game's own painting with timed text and a message on top, layer 2 a popup box with title
 * rows, and layer 3 draws nothing. A key goes first to a visible popup, where UP, DOWN, FIRE, LEFT
 * and RIGHT move a selection and send commands to the midlet; otherwise it wakes the splash thread
 * or becomes action bits that the game collects with takePressedKeys. startSplash runs a second
 * thread that steps screenState from 2 to 1 and then calls endSplash. initialize must run before
 * keys are handled, because only it creates keyLock, and recalcPopup recomputes the popup geometry
 * whenever content, titles or layout change.
 */
package unnamed;

import com.ixvovio.game.GameMIDletRBT;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class GameScreen extends Canvas implements Runnable  {
    public GameMIDletRBT midlet;
    public int displayWidth;
    public int displayHeight;
    /**
     * Static copies of the display size, written once by the constructor.
     */
    public static int lastWidth;
    public static int lastHeight;
    /**
     * Half the display size, used as the anchor for the splash and title images and as the top of
     * the in-game text lines.
     */
    public int centerX;
    public int centerY;
    private int repeatCount = 0;

    /**
     * initialize and reset set both of these to true; painting layer 1 clears them again.
     */
    public boolean needsRepaint;
    public boolean needsInit;

    private Font font;
    private int fontHeight;
    public int scrollStart;
    public int rowHeight;
    public int footerY;
    public int bottomMargin;
    public int scrollY;
    public int listBottom;

    /**
     * 0 after reset, 1 draws titleImage, 2 draws splashImage, and 3 and 4 let the game paint; any
     * other value takes the popup background path in layer 0.
     */
    private int screenState = 0;

    public Image titleImage = null;
    public Image splashImage = null;

    /**
     * Fill colour for states 1 to 4; only setScreenState changes it.
     */
    private int bgColor = 0xffffff;
    /**
     * Layer 0 clears the background only while this is true and then drops it, so setScreenState
     * and startSplash raise it to force one refill.
     */
    public boolean repaintNeeded;
    /**
     * While non-null, these rows are drawn from centerY downwards; textLineOffset counts down in
     * milliseconds in scrollText.
     */
    private String[] textLines = null;
    private int textLineOffset;
    private String message = null;

    /**
     * Counts down in milliseconds from messageDuration; scrollText clears message on the first
     * call after this goes negative.
     */
    private int messageTimer;
    private int messageDuration;

    /**
     * Place of the message strip: its top is textBaseY minus half a text line, and it runs from
     * textLeft to the right edge.
     */
    public int textBaseY;
    public int textLeft;
    public int textWidth;
    /**
     * Guards pressedKeys between the key-event thread and the game loop; it is null until
     * initialize and again after reset.
     */
    private Object keyLock;
    /**
     * Bitwise OR of every action bit pressed since the last takePressedKeys call.
     */
    public long pressedKeys;

    // maps keys to actions on the canvas
    private static long[] keyActionMap = { -1L, 1L, 2L, -1L, -1L, 4L, 8L, -1L, 16L, 32L, 64L, 128L, 256L, -1L, -1L, -1L, -1L, -1L,
        -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, -1L, 512L, -1L, -1L, -1L,
        -1L, -1L, -1L, 1024L, -1L, -1L, -1L, -1L, -1L, 2048L, 4096L, 8192L, 16384L, 32768L, 65536L, 131072L,
        262144L, 524288L, 1048576L, -1L, -1L };


    public static final long[] directionMasks = { 1L, 8L, 2L, 4L, 16L };

    /**
     * Action bits of the latest press that qualified in handleKey; keyReleased zeroes it.
     */
    public long lastKeyAction = 0;

    /**
     * Music set played when the splash moves to state 1; a negative value plays nothing.
     */
    private int splashSoundSet;
    /**
     * Length of each of the two waits in run.
     */
    private int waitMillis;
    /**
     * Command with an empty label that is sent to the midlet on every selection move.
     */
    public static final Command blankCommand = new Command("", Command.ITEM, 1000);
    /**
     * -1 means no image; setImage compares it with the new id to decide whether to reload.
     */
    private int currentImageId;

    /**
     * Extra header pixels above the title rows; setImage resets it to 0, and it takes effect at
     * the next recalcPopup.
     */
    private int prefixHeight;
    private Image cachedImage;

    private String[] titleLines;
    private Command leftCommand;
    private Command actionCommand;
    /**
     * Forces one full layer-0 redraw; layer 0 clears it again.
     */
    private boolean imageDirty;
    public int backgroundColor = 0xffffff;

    /**
     * Captured in the constructor and used for popup layout, image centring and restoring the
     * clip.
     */
    private int canvasWidth;
    private int canvasHeight;
    /**
     * Height of smallFont, the row pitch for popup rows and title rows.
     */
    private int lineHeight;
    private Font smallFont;
    private Font textFont;
    private int textLineHeight;
    /**
     * For each popup row, the number of heading rows before it; recalcPopup reallocates it.
     */
    private int[] lineOffsets = new int[15];
    /**
     * Number of entries that setLines split into a heading row and a text row.
     */
    private int titleCount;

    private int imageX;
    private int imageY;
    private int imageAnchor;

    private String[] lines;
    /**
     * Right-aligned text drawn with the same row number as lines.
     */
    private String[] rightColumn;
    private boolean scrollbarEnabled;
    private int popupColor;
    private int selectionColor;
    private int textColor;
    /**
     * While true, handlePopupKey only wakes threads waiting on this canvas.
     */
    private boolean keyWaiting;
    private boolean popupVisible;
    /**
     * Text popups scroll a whole page and send actionCommand on FIRE; list popups highlight a row
     * and send List.SELECT_COMMAND.
     */
    private boolean popupIsText;
    /**
     * Distance from the top visible row to the selected row, so drawing starts at selectedIndex
     * minus lineScroll; it stays 0 in text popups.
     */
    private int lineScroll;
    /**
     * Selection number, with a heading and its text row counting as one; in text popups it is the
     * first visible row.
     */
    private int selectedIndex;
    private int popupInnerWidth;
    /**
     * Height of the row area only: visibleLines rows plus padding above and below, without the
     * header.
     */
    private int popupHeight;
    private int visibleLines;
    /**
     * prefixHeight plus one lineHeight for each title row that is set.
     */
    private int headerHeight;
    public int popupX;
    public int popupWidth;
    public int popupY;
    public int popupBoundsHeight;
    public int popupPadding;
    /**
     * When true, the popup gets a rounded fill, and layer 0 may skip redrawing the cached image.
     */
    public boolean roundedCorners;

    public GameScreen(GameMIDletRBT midlet) {
        this.midlet = midlet;
        currentImageId = -1;
        prefixHeight = 0;
        selectedIndex = 0;
        cachedImage = null;
        // Read before setPopupLayout, which sizes the popup from these values.
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        smallFont = midlet.defaultFont;
        // Set before setPopupLayout, because recalcPopup divides by lineHeight.
        lineHeight = smallFont.getHeight();
        textFont = midlet.boldFont;
        textLineHeight = textFont.getHeight();
        // Created before setPopupLayout, because recalcPopup reads titleLines[0].
        titleLines = new String[2];
        // Applies an 8-pixel margin and 8-pixel padding, shows the scrollbar, and uses a black
        // popup, 0xffd700 selection text and white text.
        setPopupLayout(8, 8, true, 0x000000, 0xffd700, 0xffffff);
        lastWidth = displayWidth = getWidth();
        centerX = displayWidth/2;
        lastHeight = displayHeight = getHeight();
        centerY = displayHeight/2;
        font = midlet.defaultFont;
        fontHeight = font.getHeight();
        textBaseY = 10;
        textLeft = 12;
        textWidth = displayWidth - textLeft;

    }

    public void initialize() {
        scrollY = 0;
        // With scrollY at 0, footerY and listBottom both come out 20 pixels above the bottom of
        // the display.
        bottomMargin = 20;
        footerY = displayHeight - bottomMargin;
        listBottom = displayHeight - bottomMargin - scrollY;
        rowHeight = 20;
        scrollStart = scrollY;
        // handleKey locks on this object, so keys must not arrive before this line has run.
        keyLock = new Object();
        pressedKeys = 0;
        needsInit = true;
        needsRepaint = true;
        // State 3 gives a black background with the game painting on top.
        setScreenState(3);

    }

    // Helper method
    // =========================================================================

    public final void setScreenState(int newState) {
        // States 1 to 3 clear to black and state 4 to white; any other state keeps the previous
        // bgColor, which the default layer-0 path does not use.
        switch (newState) {
            case 1:
                bgColor = 0x000000;
                break;
            case 2:
                bgColor = 0x000000;
                break;
            case 3:
                bgColor = 0x000000;
                break;
            case 4:
                bgColor = 0xffffff;
            break;

        }
        repaintNeeded = true;
        screenState = newState;
    }

    public void reset() {
        // With keyLock gone, initialize has to run again before handleKey, which locks on it.
        keyLock = null;
        pressedKeys = 0;
        needsInit = true;
        needsRepaint = true;
        textLines = null;
        message = null;
        textLineOffset = 0;
        messageTimer = 0;
        // State 0 switches layer 0 to the popup background path and stops the game painting in
        // layer 1.
        setScreenState(0);
    }

    public void scrollText(int millis) {
        // A negative elapsed time is ignored, so the timers never count back up.
        if (millis < 0) {
            return;
        }
        // Timers run only in state 3 with the game not paused, so pausing or state 4 freezes both
        // of them.
        if (screenState == 3 && !midlet.game.isPaused()) {
            if (textLines != null) {
                if (textLineOffset < 0) {
                    textLines = null;
                }
                textLineOffset -= millis;
            }
            // For example, a 3000 ms message with 1000 ms ticks goes 2000, 1000, 0, -1000 and is
            // cleared on the fifth call.
            if (message != null) {
                if (messageTimer < 0) {
                    message = null;
                } else {
                    messageTimer -= millis;
                }
            }
        }
    }

    public void paint(Graphics g) {
        // Any exception abandons the rest of the frame silently.
        try {
            // 4 layers of painting
            for (int layer = 0; layer < 4; layer++) {
                paintLayer(g, layer);
            }

        } catch (Exception exception) {
        }
    }

    public void paintLayer(Graphics graphics, int layer) {
        boolean fullRepaint;
        int i;
        int y, messageY, count;

        fullRepaint = repaintNeeded;
        switch (layer) {
            // Background
            case 0:
                // Determine screen ID
                switch (screenState) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // Without the flag the old pixels stay and only the image is drawn over
                        // them.
                        if (fullRepaint) {
                            repaintNeeded = false;
                            graphics.setColor(bgColor);
                            // The clip is reset to the whole display, since popup drawing and the
                            // message strip narrow it.
                            graphics.setClip(0, 0, displayWidth, displayHeight);
                            graphics.fillRect(0, 0, displayWidth, displayHeight);
                        }
                        if (screenState ==2 && splashImage != null) {
                            graphics.drawImage(splashImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (screenState ==1 && titleImage != null) {
                            graphics.drawImage(titleImage, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        break;

                    default:
                        // Repaints the background unless the corners are rounded, a cached image
                        // exists, and nothing is dirty or waiting for a key; in that case the
                        // canvas is left as it is.
                        if (!roundedCorners || imageDirty || keyWaiting || cachedImage == null) {
                            i  = graphics.getColor();
                            graphics.setColor(backgroundColor);
                            graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                            graphics.setColor(i);
                            imageDirty = false;
                            if (cachedImage != null) {
                                graphics.setClip(0, 0, canvasWidth, canvasHeight);
                                graphics.drawImage(cachedImage, imageX, imageY, imageAnchor);
                            }
                    }

                }
                break; // end layer 0

                // ingame message layer
                case 1:
                    switch (screenState) {
                        case 3:
                        case 4:
                           // The game paints first, so the text lines and the message overlay it.
                           midlet.game.paint(graphics);

                       if (needsInit | needsRepaint) {

                            needsInit = false;
                        }

                        graphics.setClip(0, 0, displayWidth, displayHeight);

                        // Draw text lines
                        if (textLines != null) {
                            // Rows are stacked downward from the vertical centre, one
                            // textLineHeight apart, in white.
                            y = centerY;
                            graphics.setFont(textFont);
                            for (i = 0, count = textLines.length; i < count; i++) {
                                drawText(graphics, textLines[i], centerX, y, 0xffffff, 0, Graphics.HCENTER | Graphics.TOP);
                                y += textLineHeight;
                            }
                        }

                           // Draw message
                           if (message != null) {
                            // For example, textBaseY 10 with a 14-pixel line puts the top at 3;
                            // the clip keeps the message to one line ending at the display edge.
                            messageY = textBaseY - textLineHeight / 2;
                            graphics.setFont(textFont);
                            graphics.setClip(textLeft, messageY, textWidth, textLineHeight);
                            drawText(graphics, message, textLeft, messageY, 0x000000, 0xffffff, Graphics.TOP | Graphics.LEFT);
                        }

                        needsRepaint = false;
                            break;
                        default:
                            break;
                    }
                    break; // end screen layer 1

                // popup box
                case 2:
                    {
                        // With popupY 8, two title rows and lineHeight 16, headerHeight is 32, so
                        // titleY is 24: the subtitle goes at 24 and the title one row up at 8.
                        int titleY = headerHeight + popupY - lineHeight;
                        int titleX = popupX + (popupWidth >> 1);
                        // The popup body is drawn first, so the title rows sit on top of it.
                        if (isPopupVisible()) {
                            drawPopup(graphics);
                        }
                        if (titleLines[0] != null) {
                            graphics.setFont(smallFont);
                            graphics.setColor(textColor);
                            if (titleLines[1] != null) {
                                graphics.drawString(titleLines[1], titleX, titleY, Graphics.TOP | Graphics.HCENTER);
                                titleY -= lineHeight;
                            }
                            graphics.drawString(titleLines[0], titleX, titleY, Graphics.TOP | Graphics.HCENTER);
                        }

                        break;
                    }
                case 3:
                    switch (screenState) {
                        case 0:
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }

        /**
         * A hook that extends hide notification
         */
        public void hideNotify() {
            // Leaving the screen marks the midlet as paused; while the midlet is in state 23, it
            // is also sent to the screen that getOptionsReturnScreen returns.
            midlet.paused = true;
            if (midlet.screenState == 23) {
                midlet.setState(midlet.getOptionsReturnScreen());
            }
        }

        /**
         * A hook that extends show notification
         */
        public void showNotify() {
            midlet.paused = false;
        }

        public void clearText()
        {
            textLines = null;
            message = null;
        }

        public final void showMessage(String message)
        {
            // Messages shown this way last a fixed 3000 ms.
            setMessage(message, 3000);
        }

        public final boolean hasMessage()
        {
            return message != null;
        }

        public final void setMessage(String message, int durationMsec)
        {
            this.message = message;
            // In state 4 the text is replaced but the countdown is left as it was.
            if (screenState != 4)
            {
                messageDuration = durationMsec;
                messageTimer = durationMsec;
            }
        }


    /**
     * Returns state of current keys pressed. Also clears any key states held in
     * memory
     *
     * @return bitwise state of arrow keys
     */
    public long takePressedKeys() {
        long keys = 0;
        // The unlocked check skips locking when nothing is pending; reading and clearing under the
        // lock keeps bits set in between from being lost.
        if (pressedKeys != 0) {
            synchronized (keyLock) {
                keys = pressedKeys;
                pressedKeys = 0;
            }
        }
        return keys;
    }


    /**
     * Save the key just pressed and listened for in the method takePressedKeys()
     */
    public void keyPressed(int keyCode) {
        // A visible popup consumes every key, so popup keys never become action bits.
        synchronized (midlet) {
            if (isPopupVisible()) {
                handlePopupKey(keyCode);
                return;
            }
        }
        // In the title and splash states, any key only ends run's current wait early.
        if (screenState == 1 || screenState == 2) {
            synchronized (this) {
                notifyAll();
            }
        } else {
            handleKey(keyCode);
        }
    }

    public void keyReleased(int keyCode) {
        // pressedKeys is left alone; its bits persist until takePressedKeys.
        lastKeyAction = 0;
    }

    /**
     * Stores the key's action bits
     */
    private void handleKey(int keyCode) {
        long action = -1;

        // Key code 20 and negative codes are turned into game actions before the table lookup.
        if (keyCode == 20) {
            keyCode = getGameAction(keyCode);
        }
        if (keyCode < 0) {
            keyCode = getGameAction(keyCode);
        }

        // Codes past the table, and entries of -1, leave action non-positive, so the key is
        // ignored.
        if (keyCode < keyActionMap.length) {
            action = keyActionMap[keyCode];
        }

        if (action > 0) {
            synchronized (keyLock) {
                // OR-ing lets several presses between two polls all show up.
                pressedKeys |= action;
            }

            // to catch single press events
            if ((pressedKeys & 15) != 0) {
                lastKeyAction = action;
            }
        }
    }

    /**
     * Only state 2 does anything: it waits for waitMillis or a key, switches to state 1, starts
     * the music of splashSoundSet when it is non-negative, waits again, then calls endSplash.
     */
    public void run() {
        // An interruption or any exception skips the remaining steps, including endSplash.
        try {
            if (screenState == 2) {
                repaint();
                serviceRepaints();
                synchronized (this) {
                    wait(waitMillis);
                }

                setScreenState(1);
                repaint();
                serviceRepaints();

                if (splashSoundSet >= 0) {
                    midlet.playMusic(splashSoundSet, 0);
                }

                synchronized (this) {
                    wait(waitMillis);
                }

                midlet.endSplash();

            }
        } catch (Exception ignored) {
        }
    }

    public void startSplash(int soundSet, int waitTimeMillis) {
        // The canvas is made current before the state changes, so the splash is what appears.
        Display.getDisplay(midlet).setCurrent(this);
        repaintNeeded = true;

        splashSoundSet = soundSet;
        waitMillis = waitTimeMillis;

        setScreenState(2);
        // With zero or a negative time no thread starts, so the screen stays in state 2 and
        // endSplash is not called from here.
        if (waitTimeMillis > 0) {
            new Thread(this).start();
        }

    }

    // Client methods
    // =========================================================================

    /**
     * Method that draws string with the given color and anchor.
     * 
     * @param str
     *            - string of text
     * @param x
     *            - X position to draw message
     * @param y
     *            -Y position to draw message
     * @param txtColor
     *            - text color
     * @param bgColor
     *            - background color (not drawn)
     * @param flags
     *            - anchor desired
     */

    public static final void drawText(Graphics graphics, String str, int x, int y, int txtColor, int bgColor, int flags) {
        graphics.setColor(txtColor);
        graphics.drawString(str, x, y, flags);
    }

    /**
     * Method that wraps an input string within a width).
     *
     * @param s
     *            - string to wrap
     * @param width
     *            - line width to wrap string
     * @return array of strings, where each text line fits in a line of text
     */
    public static final String[] wrapText(String s, int width, Font font) {
        // For example, with 1-pixel characters and width 4, "ab cd" wraps to "ab" and "cd", and
        // "abcdef" wraps to "abcd" and "ef".
        int end = 0;
        int lineWidth = 0;
        int start = 0;
        int len = s.length();
        // The capacity is only an estimate, but width must be non-zero because it is divided by.
        Vector vec = new Vector(font.stringWidth(s) / width, 4);
        while (end < len) {
            int lastSpace = -1;
            for (; end < len; end++) {
                char c = s.charAt(end);
                if (c == '\n')
                    break;
                // A row ends at a '\n' or at the first character that would overflow width.
                int charWidth = font.charWidth(c);
                if (lineWidth + charWidth > width)
                    break;
                lineWidth += charWidth;
                if (c == ' ')
                    lastSpace = end;
            }
            int carried = 0;
            if (end < len) {
                // A space or '\n' at the break point is dropped by the end++ below.
                switch (s.charAt(end)) {
                    case '\n':
                    case ' ':
                        break;
                    default:
                        // The row is cut back to the last space, which end++ then skips; a space
                        // at index 0 never counts as a break point.
                        if (lastSpace > 0) {
                            end = lastSpace;
                            break;
                        }
                        carried = 1;
                }
            }
            // Consecutive '\n' characters give empty rows.
            vec.addElement(end > start ? s.substring(start, end) : "");
            end++;
            start = end;
            lineWidth = 0;
            // After a mid-word break, the character that did not fit starts the next line, and
            // counts toward its width, instead of being dropped like a space or '\n'.
            if (carried != 0) {
                start--;
                lineWidth = font.charWidth(s.charAt(start));
            }
        }

        String[] lines = new String[vec.size()];
        for (int idx = 0; idx < lines.length; idx++) {
            lines[idx] = (String) vec.elementAt(idx);
        }
        return lines;
    }

    public void showImageCentered(int imageId) {
        setImage(imageId, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    public Image getImage() {
        return cachedImage;
    }

    public void setImage(int imageId, int x, int y, int anchor) {
        imageX = x;
        imageY = y;
        imageAnchor = anchor;
        // A new image position drops any prefix height.
        prefixHeight = 0;

        // The same id reuses the cached image; a negative id leaves it null, so layer 0 draws only
        // the background colour.
        if (imageId != currentImageId) {
            cachedImage = null;
        }

        currentImageId = imageId;
        if (cachedImage == null && currentImageId >= 0) {
            cachedImage = midlet.getImage(currentImageId, 0);
        }
    }


    public void setCommands(Command commandLeft, Command commandRight) {
        // Only a slot that changed is touched; the fields are written last, so the next call
        // compares against what is shown.
        if (commandLeft != leftCommand) {
            removeCommand(leftCommand);
            if (commandLeft != null) {
                addCommand(commandLeft);
            }
        }
        if (commandRight != actionCommand) {
            removeCommand(actionCommand);
            if (commandRight != null) {
                addCommand(commandRight);
            }
        }
        leftCommand = commandLeft;
        actionCommand = commandRight;
    }

    public void markImageDirty() {
        imageDirty = true;
    }

    public void closePopup() {
        // Marking the image dirty makes layer 0 paint over the old popup even when corners are
        // rounded.
        markImageDirty();
        popupVisible = false;
        keyWaiting = false;
        lines = null;
        rightColumn = null;
        // Clearing the commands also drops leftCommand, so the next recalcPopup reserves no
        // command row.
        setCommands(null, null);
        titleLines[1] = null;
        titleLines[0] = null;
    }

    public void handlePopupKey(int keyCode) {
        // A pending key wait takes the key and nothing else happens.
        if (keyWaiting) {
            synchronized (this) {
                notifyAll();
            }
            return;
        }

        boolean keyProcessed = false;
        if (isPopupVisible()) {
            keyProcessed = handleMenuAction(getGameAction(keyCode));

        }

        // handleMenuAction returns true only for UP and DOWN, so scheduleTick follows those keys even
        // at a list end.
        if (keyProcessed) {
            midlet.scheduleTick();
        }
    }

    public boolean isPopupVisible() {
        return popupVisible;
    }

    public boolean isMenuActive() {
        return popupVisible && !popupIsText;
    }

    public void showPopup(String title, String subtitle, String text, int selection) {
        closePopup();
        titleLines[0] = title;
        titleLines[1] = subtitle;
        // For example, popupWidth 224 with padding 8 and the scrollbar on gives a wrap width of
        // 224 - 16 - 5 = 203 pixels.
        lines = wrapText(text, (popupWidth - 2 * popupPadding - (scrollbarEnabled ? 5 : 0)), smallFont);

        popupVisible = true;
        popupIsText = true;
        // popupIsText is set before recalcPopup, so the wrapped rows are not split by setLines.
        recalcPopup();
    }

    public void showPopupLines(String title, String subtitle, String[] leftColumn, String[] rightColumn, boolean isText, int initialRow) {
        closePopup();
        titleLines[0] = title;
        titleLines[1] = subtitle;
        lines = leftColumn;
        this.rightColumn = rightColumn;
        popupVisible = true;
        popupIsText = isText;
        recalcPopup();

        // Each DOWN step also sends blankCommand to the midlet.
        int steps = initialRow - lineOffsets[initialRow];
        while (steps > 0) {
            handleMenuAction(Canvas.DOWN);
            --steps;
        }
    }


    public void setPopupLayout(int x, int y, boolean scrollVisible, int popupColor, int activeText, int inactiveText) {
        // x serves as both corner coordinates and as the margin on every side, and y becomes the
        // padding: a 240x320 canvas with (8, 8) gives a 224x304 popup at (8, 8) with 8-pixel
        // padding and rounded corners.
        applyPopupLayout(x, x, canvasWidth - 2 * x, canvasHeight - 2 * x, y, scrollVisible, true, popupColor, activeText, inactiveText);

    }

    public void applyPopupLayout(int x, int y, int width, int height, int padding, boolean scrollVisible, boolean rounded, int popupColor, int activeText, int inactiveText) {
        popupX = x;
        popupY = y;
        popupWidth = width;
        popupBoundsHeight = height;
        popupPadding = padding;
        scrollbarEnabled = scrollVisible;
        roundedCorners = rounded;
        this.popupColor = popupColor;
        selectionColor = activeText;
        textColor = inactiveText;
        // Recalculating also returns the selection and scroll to the top.
        recalcPopup();
    }


    private void recalcPopup() {
        // Each call starts the popup at the first row.
        selectedIndex = 0;
        lineScroll = 0;
        titleCount = 0;
        headerHeight = 0;

        if (prefixHeight > 0) {
            headerHeight += prefixHeight;
        }

        if (titleLines[0] != null) {
            int h = lineHeight;
            headerHeight += h;

            if (titleLines[1] != null) {
                headerHeight += h;
            }
        }

            popupInnerWidth = popupWidth;
            popupHeight = popupBoundsHeight - headerHeight;
            // A set left command reserves one row plus 2 pixels at the bottom.
            if (leftCommand != null) {
                popupHeight -= (lineHeight + 2);
            }

        // Without lines, visibleLines keeps its earlier value before the cap below.
        if (lines != null) {
            // At least the first 15 rows, and room for a heading and a text row per entry; a
            // text popup keeps them all 0.
            lineOffsets = new int[Math.max(15, 2 * lines.length)];
            if (!popupIsText) {
                setLines(lines);
            }
            // This is then capped by the rows that fit: 304 pixels minus a 16-pixel title leaves
            // 288, and (288 - 16) / 16 allows 17 rows; 5 lines keep visibleLines 5 and make
            // popupHeight 5 * 16 + 16 = 96.
            visibleLines = lines.length;
        }

        // Make sure all lines would fit in the visible area

        // Take visible lines out of inner height
        visibleLines = Math.min(visibleLines, (popupHeight - 2 * popupPadding) / lineHeight);

        // Adjust the inner height to visible height
        popupHeight = visibleLines * lineHeight + 2 * popupPadding;

        // Apply
        markImageDirty();
    }

    /**
     * Only the first '\n' of an entry splits it, into a heading row and a text row.
     * lineOffsets[row] counts the heading rows before that row, so ["A\nB", "C"] gives offsets 0,
     * 1, 1 and selection numbers 0, 0, 1 for the rows A, B, C.
     */
    public void setLines(String[] strings) {
        Vector mixArray = new Vector();
        int activeCount = 0;
        int i = 0;
        titleCount = 0;
        for (int j = 0; j < strings.length; ++j) {
            // lineOffsets holds at least twice as many slots as entries, so each split still fits.
            if (strings[j].indexOf("\n") != -1) {
                mixArray.addElement(strings[j].substring(0, strings[j].indexOf("\n")));
                lineOffsets[activeCount++] = i++;
                mixArray.addElement(strings[j].substring(strings[j].indexOf("\n") + 1, strings[j].length()));
                lineOffsets[activeCount++] = i;
                ++titleCount;
                continue;
            }
            lineOffsets[activeCount++] = i;
            mixArray.addElement(strings[j]);
        }
        // lines is replaced by the split rows, which outnumber the entries by titleCount.
        lines = new String[mixArray.size()];
        for (int j = 0; j < mixArray.size(); ++j) {
            lines[j] = (String) mixArray.elementAt(j);
        }
    }

    public int getSelectedLineIndex() {
        // A selection past the offsets table gives row 0.
        if (selectedIndex < lineOffsets.length) {
            // Turns a selection number back into its first row: in the example above, selection 1
            // gives row 2, "C", the first row whose row minus offset is 1.
            int row = selectedIndex;
            while (row - lineOffsets[row] < selectedIndex) {
                row++;
            }
            return row;
        }
        return 0;
    }

    private boolean handleMenuAction(int gameAction) {
        boolean updatePopup = false;
        Command cmd = null;

        // UP and DOWN move the selection and send blankCommand; FIRE sends actionCommand for text
        // popups and List.SELECT_COMMAND otherwise; LEFT sends back and RIGHT sends blankCommandSecondary.
        switch (gameAction) {
            // Scroll up menu
            case UP:
                // At the top UP sends no command, but it still returns true.
                if (selectedIndex > 0) {
                    --selectedIndex;
                    if (!popupIsText && lineScroll > 0) {
                        --lineScroll;
                    }
                    cmd = blankCommand;
                }
                updatePopup = true;
                break;
            case FIRE:
                // Select item
                cmd = popupIsText ? actionCommand : List.SELECT_COMMAND;
                break;

            // Cancel popup
            case LEFT:
                cmd = midlet.backCommand;
                break;

            // Scroll down menu
            case DOWN:
                int maxSel;

                // Determine the highest number of lines to browse down to
                maxSel = lines.length - 1 - titleCount;

                // Modal popups show all lines
                if (popupIsText) {
                    // A text popup stops when its last page is full: 20 rows with 5 visible give a
                    // maximum of 15, which shows rows 15 to 19.
                    maxSel -= (visibleLines - 1);
                }

                if (midlet.popupImages != null) {
                    // Image rows lengthen the range by the image height in rows.
                    maxSel += (midlet.popupImages[0].getHeight() / lineHeight);
                }

                if (selectedIndex < maxSel) {
                    selectedIndex++;
                    // In lists the highlight walks down until lineScroll reaches visibleLines - 1
                    // - titleCount; after that the window scrolls instead.
                    if (!popupIsText && lineScroll < visibleLines - 1 - titleCount) {
                        lineScroll++;
                    }
                    cmd = blankCommand;
                }
                updatePopup = true;
                break;
            // Toggle option
            case RIGHT:
                cmd = midlet.blankCommandSecondary;
                break;

        }

        if (cmd != null) {
            midlet.commandAction(cmd, this);
        }

        return updatePopup;
    }

    private void drawPopup(Graphics graphics) {
        // Colour and font are saved here and restored at the end, so drawing the popup leaves the
        // Graphics as it was.
        int savedColor = graphics.getColor();
        Font savedFont = graphics.getFont();

        if (isMenuActive()) {
            graphics.setFont(textFont);
        } else {
            graphics.setFont(smallFont);
        }

        // Clear the popup
        int fullHeight = popupHeight + headerHeight;
        // The clip covers the header and the rows, so nothing is drawn outside the popup box.
        graphics.setClip(popupX, popupY, popupInnerWidth, fullHeight);

        graphics.setColor(popupColor);

        if (roundedCorners) {
            graphics.fillRoundRect(popupX, popupY, popupInnerWidth, fullHeight, 10, 10);
        }

        // Draw the images and text in the popup window
        int startLine = selectedIndex - lineScroll;
        int stopLine = startLine + visibleLines;
        int xLeft = popupX + popupPadding;
        // The right column is aligned to a margin that mirrors the left one.
        int xRight = canvasWidth - xLeft - 2;

        int liney = popupY + headerHeight + popupPadding;

        boolean hasImages = midlet.popupImages != null;
        int imageHeight = 0;
        int imageLines= 0;

        if (hasImages) {
            imageHeight = midlet.popupImages[0].getHeight();
            // With 32-pixel images, 16-pixel rows and selectedIndex 1, shiftHeight is 16: one row
            // of text moves under the images, text starts 16 pixels lower, and one fewer row is
            // drawn.
            int shiftHeight = imageHeight - selectedIndex * lineHeight;
            imageLines  = (imageHeight / lineHeight);
            if (shiftHeight >= 0) {
                int linesOnTop = (imageHeight - shiftHeight) / lineHeight;
                // While the images are partly on screen, the text is pushed down by the rest of
                // the image height, and fewer rows are drawn to keep the total the same.
                startLine -= linesOnTop;

                if (startLine < 0) {
                    startLine = 0;
                }

                liney += shiftHeight;
                stopLine -= linesOnTop;
            } else {
                // Once the images have scrolled off, the row index falls back by all of their
                // rows.
                startLine -= imageLines;

                stopLine -= imageLines;
            }

            // Draw the images above the text
            if (shiftHeight > 0) {
                int n = midlet.popupImages.length;

                if (n != 0) {
                    int imgWidth = midlet.popupImages[0].getWidth();
                    int imgSpace = 3;
                    // Three 10-pixel images with 3-pixel gaps make 36 pixels, centred on the
                    // display width.
                    int stepWidth = (n * imgWidth) + imgSpace * (n - 1);
                    int xDraw = (displayWidth - stepWidth) / 2;
                    // The images move up by one row for each selection step and leave the popup
                    // top once shiftHeight reaches 0.
                    int ydraw = popupY + 2 - (imageHeight - shiftHeight);
                    int dx = imgWidth + imgSpace;

                    // Draw all images across the popup
                    for (int j = 0; j < midlet.popupImages.length; ++j) {
                        graphics.drawImage(midlet.popupImages[j], xDraw, ydraw, Graphics.TOP | Graphics.LEFT);

                        xDraw += dx;
                    }
                }

            }
        }

        for (int i = startLine; i < stopLine; i++) {
            // Compares each row's selection number, so a heading and its text row highlight
            // together; this happens only for visible lists.
            graphics.setColor((isMenuActive() && i - lineOffsets[i] == selectedIndex) ? selectionColor : textColor);

            graphics.drawString(lines[i], xLeft, liney, Graphics.TOP | Graphics.LEFT);

            if (rightColumn != null) {
                graphics.drawString(rightColumn[i], xRight, liney, Graphics.TOP | Graphics.RIGHT);
            }
            liney += lineHeight;
        }

        boolean canScroll = (lines.length * lineHeight + imageHeight > visibleLines * lineHeight);

        // Draw the scroll bar
        if (canScroll && scrollbarEnabled) {
            // The bar sits 5 pixels inside the right edge and is inset 5 pixels at the top and
            // bottom of the row area.
            int dx = popupX + popupInnerWidth - 5;
            int dy = popupY + headerHeight + 5;
            int w = 2;
            int h = popupHeight - 10;

            // Get the relative knob position
            int maxn = lines.length + imageLines;
            // Knob offset and size are proportional to the bar: 20 lines with 10 visible make the
            // knob half the bar. lines.length plus imageLines must be non-zero.
            int ds = (selectedIndex * h) / maxn;
            int kh = (visibleLines * h) / maxn;

            // Clear, draw and fill
            graphics.setColor(0x000000);
            graphics.fillRect(dx, dy, w, h);
            graphics.setColor(0xffffff);
            graphics.fillRect(dx, dy + ds, w, kh);
        }

        // Restore clip, font and color
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // The clip was restored to the whole canvas just before this.
        graphics.setFont(savedFont);
        graphics.setColor(savedColor);

    }
}
