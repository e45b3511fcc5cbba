/*
 * Runs a roaming scene and three timed mini-game stages on one mutable object, chosen by state: 0
 * is the roaming scene, where the player steers near one of three points and fires to pick a
 * stage, and 1–3 are the stages with lives, levels and score. update and paint both switch on
 * state, and startLevel holds it at -1 while it swaps images, so neither acts on a half-built
 * stage. Most positions and speeds are 8.8 fixed point, shifted left by 8. The midlet supplies
 * images, sounds, vibration, key input through gameCanvas and the shared unlocked flags, and each
 * getImage id is paired with a releaseResource call of the same id. Level rows come from static
 * tables through clampLevel; a cleared level raises level and hands the midlet state 102, and a
 * loss hands it 27 or 28.
 */
package unnamed;

import com.ixvovio.game.GameMIDletRBT;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
  public GameMIDletRBT midlet;
  public boolean paused;
  public boolean skipNextUpdate;
  /**
   * 0 for the roaming scene and 1–3 for the stages; title, subtitle and message index tables with
   * state - 1, so they need a value from 1 to 3.
   */
  public int state;
  /**
   * Entry i is the level whose first completion sets unlocked[i]. Index 0 is used by updateStage1,
   * 1 by updateStage3 and 2 by updateStage2.
   */
  private static final int[] cardLevels = new int[]{5, 8, 8};
  public Image topBar;
  public Image hubIcon;
  public Image overlayImage;
  public int tileWidth;
  public int tileHeight;
  public int centerX;
  public int centerY;
  public int viewLeft;
  public int viewTop;
  public int viewRight;
  public int viewBottom;
  /**
   * Bit mask read by paintMarker: bits 1, 2, 4, 8 and 16 show the overlay marker at the top,
   * bottom, left, right and centre of the status-bar hub.
   */
  public int flags;
  /**
   * Cached status-bar strings; a null entry is rebuilt on the next paintStatusBar, which is how
   * clearTexts requests a refresh.
   */
  public String scoreText;
  public String lifeText;
  public String clockText;
  /**
   * Whole seconds shown on the status bar, rounded up from timeLeftMs by each stage update.
   */
  public int secondsLeft;
  /**
   * Size of the roaming track, which sits under the 20-pixel header.
   */
  public int trackWidth;
  public int trackHeight;
  /**
   * Player offset from the camera point, in 8.8 pixels; the player's tile position is this offset
   * plus scrollX/scrollY.
   */
  public int offsetX;
  public int offsetY;
  /**
   * Camera point inside the background tile, in 8.8 pixels; scrollX wraps at the tile width.
   */
  public int scrollX;
  public int scrollY;
  /**
   * Constant rightward camera drift in 8.8 pixels per second; scrollAccel is the steering speed.
   */
  public int scrollSpeed;
  public int scrollAccel;
  public Image[] frames;
  /**
   * One (x, y) pair per entry of frames, added to the tile origin in paintWorld.
   */
  public int[] scrollOffsets;
  /**
   * Three (x, y) tile-space points; pair i shares animation slot i of frameTimers and friendFrames
   * and is case i of the pick switch in updateRunning.
   */
  public int[] friendPoints;
  /**
   * Stage number of the point the player is within range of, or -1; paintGround also uses it as a
   * frame index.
   */
  public int pickedChoice;
  /**
   * 0–3, one step for each distance threshold (20, 15, 10 pixels) the nearest point is inside.
   */
  public int warnLevel;
  public int phaseTimer;
  public int[] frameTimers;
  public int[] friendFrames;
  /**
   * Reload values in milliseconds for the point animation timers; unequal values keep the three
   * animations apart.
   */
  public static final int[] frameDelays = new int[]{203, 237, 263, 287};
  public int delayIndex;
  public Image signImage;
  public Image roadImage;
  public Image lampImage;
  public Image friendImage;
  /**
   * Milliseconds until the next idle sound (cooldownA) and movement sound (cooldownB).
   */
  private int cooldownA;
  private int cooldownB;
  /**
   * Milliseconds into 3000 ms and 3500 ms cycles that drive the sinusoidal drift driftX/driftY,
   * added to the player position in 8.8 pixels.
   */
  private int phaseA;
  private int phaseB;
  private int driftX;
  private int driftY;
  public Image stripeImage;
  public Image barImage;
  public Image postImage;
  public Image wallImage;
  public Image grassImage;
  /**
   * Set when a level completion flips an unlocked entry for the first time; startLevel and
   * setLevel clear it.
   */
  public boolean newRecord;
  public int score;
  public int lives;
  public int level;
  /**
   * Best score reached in stage 1, 3 and 2 respectively, kept by clampScore and summed by
   * totalScore.
   */
  public int score1;
  public int score3;
  public int score2;
  /**
   * Time remaining in the current level; bonus, baseScore and delayMs drive the one-second
   * count-up after a cleared level.
   */
  private int timeLeftMs;
  private int bonus;
  private int baseScore;
  private int delayMs;
  /**
   * One sixteenth of the view width and one thirty-second of its height, both in 8.8 pixels;
   * stages 2 and 3 lay out everything in these columns and rows.
   */
  public int pixelScale;
  public int pixelScaleY;
  /**
   * Stage 1 rows of six: column 0 sets the spawn point's speed as a fraction of lane width (value
   * / 256), column 1 bounds the random time between its reversals, column 2 is the gap between
   * drops and column 3 is the fall time across the lane, all in milliseconds; columns 4 and 5 are
   * not read. Eleven rows.
   */
  private static final int[] levelTable = new int[]{64, 1000, 1000, 1000, 0, 0, 64, 2000, 900, 900, 0, 0, 64, 3000, 800, 800, 0, 0,
      85, 4000, 700, 700, 0, 0, 85, 5000, 600, 600, 0, 0, 85, 6000, 500, 600, 0, 0, 128, 7000, 400, 600, 0, 0,
      128, 8000, 400, 600, 0, 0, 128, 9000, 400, 600, 0, 0, 128, 10000, 400, 600, 0, 0, 256, 11000, 400, 600, 0,
      0};
  /**
   * Stage 1 phase: 1 playing, 3 after a missed drop, 4 counting up after a cleared level.
   */
  private int subMode;
  /**
   * After a miss, drops start vanishing once elapsed passes limitMs and then one goes every
   * stepGap milliseconds; paintStage1 shades drops by the same step.
   */
  private static int limitMs = 512;
  private static int stepGap = 128;
  /**
   * Stage 1 field size in 8.8 pixels; shiftX/shiftY is the field's pixel offset inside the view.
   */
  private int laneWidth;
  private int laneHeight;
  private int shiftX;
  private int shiftY;
  /**
   * Collision sizes in 8.8 pixels: pickWidth/pickHeight for a falling drop, slotWidth/slotHeight
   * for the player's catcher.
   */
  private int pickWidth;
  private int pickHeight;
  private int slotWidth;
  private int slotHeight;
  /**
   * cursorX is the catcher's x and cursorTarget the moving spawn point, both in 8.8 pixels along
   * the lane; stepPx and stepUnits are their speeds per second.
   */
  private int cursorX;
  private int stepPx;
  private int cursorTarget;
  private int stepUnits;
  /**
   * spawnTimer counts down to the next random reversal of the spawn point, drawn from spawnPeriod.
   */
  private int spawnPeriod;
  private int spawnTimer;
  private int dir;
  /**
   * dropPeriod is the gap between new drops; spawnCountdown counts down to the next one.
   */
  private int dropPeriod;
  private int spawnCountdown;
  /**
   * Ring of falling drops, two ints (x, y) per slot; tail is the oldest drop, head the next free
   * slot, and head == tail means no drops.
   */
  private int bufferSize;
  private int dropSpeed;
  private int elapsed;
  private int[] ringBuffer;
  public int bufferLen;
  private int head;
  private int tail;
  /**
   * Catcher frame: 0 still, 1 moving left, 2 moving right.
   */
  private int moveDir;
  /**
   * Milliseconds the catcher frame stays at 0 after a catch.
   */
  private int pauseLeft;
  /**
   * Counts down through a 750 ms cycle that picks the sky frame.
   */
  private int animMs;
  public Image cliffImage;
  public Image skyImage;
  public Image hillImage;
  public Image sunImage;
  public Image groundImage;
  public Image playerImage;
  /**
   * Stage 3 rows of two: number of steps in the pattern and percent chance that each step differs
   * from the one before. Level 1 has 4 steps at 25 %.
   */
  private static final int[] patternTable = new int[]{4, 25, 4, 25, 5, 25, 4, 25, 5, 35, 5, 35, 6, 35, 5, 35, 6, 45, 7, 45, 8, 45, 9,
      45, 8, 75, 9, 75, 10, 75, 11, 75, 10, 75, 11, 75, 12, 75, 13, 75, 12, 75, 13, 75, 14, 75, 15, 75};
  /**
   * Six poses by six parts: the frame index each part shows in that pose.
   */
  private static final int[] poseFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 0, 1, 1, 1, 2, 1, 1, 2, 1, 2, 2, 1, 0, 0, 0, 1,
      1, 0, 0, 2, 0, 0, 0, 0, 0};
  /**
   * Six poses by six parts: an (x, y) pixel offset for each part from the figure origin.
   */
  private static final int[] poseOffsets = new int[]{8, 0, 10, 17, 16, 19, 5, 19, 11, 28, 5, 28, 8, 0, 10, 17, 10, 19, 0, 6, 11, 28, 5,
      28, 9, 1, 14, 19, 21, 6, 5, 19, 19, 28, 5, 28, 13, 0, 11, 18, 12, 20, 2, 18, 15, 28, 5, 28, 8, 0, 10, 17,
      16, 4, 0, 6, 11, 28, 5, 28, 11, 0, 10, 17, 16, 19, 5, 19, 11, 28, 5, 28};
  /**
   * Fill colour of the dial arc for each direction code 0–3.
   */
  private static final int[] arrowColors = new int[]{15531980, 11730396, 16757724, 13886975};
  /**
   * Stage 3 phase: 1 demonstration, 2 player input, 3 failed, 4 counting up after success.
   */
  public int phase;
  /**
   * Direction codes of the current pattern; only the first patternLength entries are used.
   */
  public int[] pattern;
  public int patternLength;
  public int replayIndex;
  /**
   * Demonstration clock; each whole second plays and shows one step.
   */
  public int demoMs;
  /**
   * Dial centre (arrowPos) and half-size (arrowHalf) in pixels from the view origin.
   */
  public int[] arrowHalf;
  public int[] arrowPos;
  /**
   * Counts down through a 3000 ms cycle that animates the cover image and sparkles.
   */
  public int waveMs;
  public Image coverImage;
  public Image waterImage;
  public Image sandImage;
  public Image shoreImage;
  public Image pinImage;
  public Image ropeImage;
  public Image flagImage;
  public Image boatImage;
  public Image reedImage;
  public Image rockImage;
  public int failMs;
  /**
   * inputIndex counts correct answers; echoIndex trails it, replaying each answer once echoMs runs
   * out; mistake latches on a wrong answer or a timeout.
   */
  public int inputIndex;
  public int echoIndex;
  public boolean mistake;
  public int echoMs;
  /**
   * Stage 2 rows of four: columns 0–2 say whether shelf 0, 1 or 2 moves, column 3 is the time
   * limit in milliseconds. Level 1 has no moving shelves and 10 s.
   */
  private static final int[] shelfTable = new int[]{0, 0, 0, 10000, 0, 0, 0, 9000, 0, 0, 0, 8000, 0, 0, 0, 7000, 0, 0, 0, 6000, 0, 0,
      0, 5000, 1, 0, 0, 4000, 0, 1, 0, 4000, 0, 0, 1, 4000, 1, 0, 1, 4000, 1, 1, 0, 4000, 0, 1, 1, 4000, 1, 1, 1,
      4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1,
      4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1,
      4000, 1, 1, 1, 4000, 1, 1, 1, 4000, 1, 1, 1, 4000};
  /**
   * Stage 2 phase: 1 aiming, 6 ball in motion, 4 missed, 5 counting up after success.
   */
  public int dropPhase;
  public int missMs;
  /**
   * Lanes 0–3 of the ball dropper and of the goal the player steers.
   */
  public int dropperLane;
  public int goalLane;
  /**
   * Range of shelf positions: rows 0 to 10 in 8.8.
   */
  public int shelfMin;
  public int shelfMax;
  /**
   * Shelf heights in 8.8 rows; velocities are 8.8 rows per second, 0 for a fixed shelf.
   */
  public int[] positions;
  public int[] velocities;
  /**
   * Lane the ball is in, and its position in 8.8 pixels from the view origin.
   */
  public int ballLane;
  public int[] ballPos;
  /**
   * targetIndex is the lane the ball rolls toward, equal to ballLane while it falls; shelfIndex is
   * the shelf it will land on, or -1.
   */
  public int targetIndex;
  public int shelfIndex;
  /**
   * Set to 16 rows per second, half the view height, for both rolling and falling.
   */
  public int fallSpeed;
  public Image spareImage;
  public int ballRadius;
  /**
   * flashMs lights the dropper for 500 ms after a drop; blinkMs cycles the target frame during the
   * count-up.
   */
  public int flashMs;
  public int blinkMs;
  public Image ballImage;
  public Image targetImage;
  /**
   * Whether the dropper walks between lanes, its step direction and the milliseconds since its
   * last step.
   */
  public boolean dropperMoves;
  public int dropperDir;
  public int dropperMs;
  /**
   * Milliseconds since the current drop began.
   */
  public int waitTotal;

  public GameScene(final GameMIDletRBT midlet) {
    super();
    this.paused = false;
    this.skipNextUpdate = false;
    this.topBar = null;
    this.hubIcon = null;
    this.overlayImage = null;
    this.scoreText = null;
    this.lifeText = null;
    this.clockText = null;
    this.signImage = null;
    this.roadImage = null;
    this.lampImage = null;
    this.friendImage = null;
    this.cooldownA = 0;
    this.cooldownB = 0;
    this.phaseA = 0;
    this.phaseB = 0;
    this.driftX = 0;
    this.driftY = 0;
    this.stripeImage = null;
    this.barImage = null;
    this.postImage = null;
    this.wallImage = null;
    this.grassImage = null;
    this.newRecord = false;
    // bufferLen starts at the full capacity, so the ring indices wrap at 20 slots.
    this.bufferSize = 20;
    this.ringBuffer = new int[2 * this.bufferSize];
    this.bufferLen = this.bufferSize;
    this.cliffImage = null;
    this.skyImage = null;
    this.hillImage = null;
    this.sunImage = null;
    this.groundImage = null;
    this.playerImage = null;
    // initStage3Level replaces this with a larger array when a level needs more than 16 steps.
    this.pattern = new int[16];
    this.arrowHalf = new int[2];
    this.arrowPos = new int[2];
    this.coverImage = null;
    this.waterImage = null;
    this.sandImage = null;
    this.shoreImage = null;
    this.pinImage = null;
    this.ropeImage = null;
    this.flagImage = null;
    this.boatImage = null;
    this.reedImage = null;
    this.rockImage = null;
    this.positions = new int[3];
    this.velocities = new int[3];
    this.ballPos = new int[2];
    this.spareImage = null;
    this.ballImage = null;
    this.targetImage = null;
    this.dropperMoves = false;
    this.dropperDir = 0;
    this.dropperMs = 0;
    this.waitTotal = 0;
    this.midlet = midlet;
  }

  // Fixed-point sine: angle in degrees scaled by 256, result scaled by 256.
  public int sinFixed(int angle) {
    // Sign is stripped and restored at the end, since sine is odd: sinFixed(-23040) returns -256.
    int negative = 0;
    if (angle < 0) {
      negative = 1;
      angle = -angle;
    }
    // 92160 is 360 × 256, one full turn, so wrapped lies in [0, 92160); 23040 and 46080 are 90 and
    // 180 degrees.
    final int wrapped = angle % 92160;
    int result;
    // Exact results at 0 and 90 degrees avoid the series' rounding there.
    if (wrapped == 0) {
      result = 0;
    } else if (wrapped == 23040) {
      result = 256;
    } else if (wrapped < 23040) {
      final int shift = 12;
      final int radians = wrapped / 180 * 205887 >> shift;
      final int squared = radians * radians >> 16;
      result = (radians >> 4) - (squared * radians >> shift) / 6 + ((squared * squared >> 8) * radians >> shift) / 120;
    } else if (wrapped < 46080) {
      result = this.sinFixed(46080 - wrapped);
    } else {
      result = -this.sinFixed(wrapped - 46080);
    }
    return negative != 0 ? -result : result;
  }

  public void resetView() {
    final GameScreen screen = this.midlet.gameCanvas;
    // The view spans the whole display width, from the canvas's scrollY down by listBottom.
    this.setBounds(0, screen.scrollY, screen.displayWidth, screen.scrollY + screen.listBottom);
    // Clears the best score of every stage.
    this.score2 = 0;
    this.score3 = 0;
    this.score1 = 0;
    // Example: a 176-pixel-wide view gives 45056 in 8.8 and pixelScale 2816, eleven pixels per
    // column.
    final int width = this.viewRight - this.viewLeft << 8;
    final int height = this.viewBottom - this.viewTop << 8;
    this.pixelScale = width / 16;
    this.pixelScaleY = height / 32;
    // initLevel reads the view bounds, so it has to follow setBounds.
    this.loadHud();
    this.initLevel();
    this.state = 0;
  }

  public final void loadHud() {
    this.topBar = this.midlet.getImage(16, 0);
    this.hubIcon = this.midlet.getImage(22, 0);
    this.overlayImage = this.midlet.getImage(23, 0);
  }

  public final void unloadHud() {
    this.topBar = null;
    this.hubIcon = null;
    // Each release uses the id that loadHud passed to getImage.
    this.midlet.releaseResource(1, 16);
    this.midlet.releaseResource(1, 22);
    this.overlayImage = null;
    this.midlet.releaseResource(1, 23);
    // Also drops the roaming scene's arrays and images, so resetView is needed before painting
    // state 0 again.
    this.unloadLevel();
    System.gc();
  }

  /**
   * Setting skipNextUpdate makes the first update after resuming only repaint and discard its
   * deltaMs.
   */
  public final synchronized void pause() {
    if (!this.paused) {
      this.skipNextUpdate = true;
      this.paused = true;
    }
  }

  public final synchronized boolean isPaused() {
    return this.paused;
  }

  /**
   * Always returns true, whether or not the scene was paused.
   */
  public final synchronized boolean unpause() {
    if (this.paused) {
      this.paused = false;
    }
    return true;
  }

  public final void update(final int deltaMs) {
    if (this.paused) {
      return;
    }
    // Also discards negative deltas, which would run every timer backwards; the tick is still
    // requested so the loop continues.
    if (this.skipNextUpdate || deltaMs < 0) {
      this.skipNextUpdate = false;
      this.midlet.scheduleTick();
      return;
    }
    // A state without a case, such as -1 during startLevel, does nothing.
    switch (this.state) {
      case 0: {
        this.updateRunning(deltaMs);
        break;
      }
      case 1: {
        this.updateStage1(deltaMs);
        break;
      }
      case 2: {
        this.updateStage2(deltaMs);
        break;
      }
      case 3: {
        this.updateStage3(deltaMs);
        break;
      }
    }
    // A stage update can pause the scene; then no tick is requested here.
    if (!this.paused) {
      this.midlet.scheduleTick();
    }
  }

  public final void setBounds(final int viewLeft, final int viewTop, final int viewRight, final int viewBottom) {
    this.centerX = (viewRight + viewLeft) / 2;
    this.centerY = (viewBottom + viewTop) / 2;
    this.viewLeft = viewLeft;
    this.viewTop = viewTop;
    this.viewRight = viewRight;
    this.viewBottom = viewBottom;
  }

  public final void paint(final Graphics graphics) {
    // States 1–3 add a status bar below viewBottom, while state 0 adds a header over its track;
    // any other state, such as -1, draws nothing.
    switch (this.state) {
      case 0: {
        this.paintWorld(graphics);
        this.paintHeader(graphics);
        break;
      }
      case 1: {
        this.paintStage1(graphics);
        this.paintStatusBar(graphics);
        break;
      }
      case 2: {
        this.paintStage2(graphics);
        this.paintStatusBar(graphics);
        break;
      }
      case 3: {
        this.paintStage3(graphics);
        this.paintStatusBar(graphics);
        break;
      }
    }
  }

  public void paintHeader(final Graphics graphics) {
    // A 20-pixel band at the top of the view, tiled from topBar or filled flat when that image is
    // missing.
    graphics.setClip(this.viewLeft, this.viewTop, this.viewRight - this.viewLeft, 20);
    if (this.topBar != null) {
      this.fillTiles(graphics, this.topBar, this.viewLeft, this.viewTop, this.viewRight, this.viewTop + 20);
    } else {
      graphics.setColor(16760577);
      graphics.fillRect(this.viewLeft, this.viewTop, this.viewRight - this.viewLeft, 20);
    }
    if (this.signImage != null) {
      // The sign band is centred vertically on the canvas text baseline and runs from x = 9 to the
      // right edge.
      final int height = this.signImage.getHeight();
      this.fillTiles(graphics, this.signImage, 9, this.midlet.gameCanvas.textBaseY - height / 2, this.viewRight, this.midlet.gameCanvas.textBaseY - height / 2 + height);
    }
    if (this.roadImage != null) {
      graphics.drawImage(this.roadImage, 9, this.midlet.gameCanvas.textBaseY, 10);
    }
  }

  // Draws one frame of a horizontal strip of frameCount equal frames.
  public void drawFrame(final Graphics graphics, final Image image, final int frame, final int frameCount, final int x, final int y, final int anchor) {
    // Anchor bits follow MIDP Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER; without them the
    // frame's top-left sits at (x, y).
    final int frameWidth = image.getWidth() / frameCount;
    int left = x;
    int top = y;
    final int height = image.getHeight();
    if ((anchor & 0x8) != 0x0) {
      left -= frameWidth;
    } else if ((anchor & 0x1) != 0x0) {
      left -= frameWidth / 2;
    }
    if ((anchor & 0x20) != 0x0) {
      top -= height;
    } else if ((anchor & 0x2) != 0x0) {
      top -= height / 2;
    }
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipRight = clipX + graphics.getClipWidth();
    final int clipBottom = clipY + graphics.getClipHeight();
    int visibleLeft = left;
    int visibleTop = top;
    int visibleRight = visibleLeft + frameWidth;
    int visibleBottom = visibleTop + height;
    if (visibleLeft < clipX) {
      visibleLeft = clipX;
    }
    if (visibleTop < clipY) {
      visibleTop = clipY;
    }
    if (visibleRight > clipRight) {
      visibleRight = clipRight;
    }
    if (visibleBottom > clipBottom) {
      visibleBottom = clipBottom;
    }
    // The whole strip is shifted left by frame widths so the chosen frame lands on the target.
    // Example: a 90-pixel strip of 3 frames, frame 2 centred at x = 100: left = 85, strip drawn at
    // 85 − 60 = 25, so its third frame covers 85–115.
    final int imageX = left - frameWidth * frame;
    // The clip is the frame rectangle intersected with the caller's clip, so neighbouring frames
    // stay hidden; the caller's clip is restored afterwards.
    graphics.setClip(visibleLeft, visibleTop, visibleRight - visibleLeft, visibleBottom - visibleTop);
    graphics.drawImage(image, imageX, top, 20);
    graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
  }

  public void fillTiles(final Graphics graphics, final Image image, final int left, final int top, final int right, final int bottom) {
    final int clipX = graphics.getClipX();
    final int clipY = graphics.getClipY();
    final int clipRight = clipX + graphics.getClipWidth();
    final int clipBottom = clipY + graphics.getClipHeight();
    final int height = image.getHeight();
    final int width = image.getWidth();
    // This clip replaces the caller's rather than intersecting it, cutting the last row and column
    // of tiles; the loops need an image with positive width and height.
    graphics.setClip(left, top, right - left, bottom - top);
    for (int y = top; y < bottom; y += height) {
      for (int x = left; x < right; x += width) {
        graphics.drawImage(image, x, y, 20);
      }
    }
    graphics.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
  }

  public int lerpColor(final int from, final int to, final int step, final int steps) {
    // Each channel is interpolated on its own and the three differences are added to from, so step
    // 0 returns from and step == steps returns to. Example: 0x000000 to 0x0000FF at step 1 of 2
    // gives blue 255 / 2 = 127. steps must be non-zero.
    return ((((0xFF0000 & to) >> 16) - ((0xFF0000 & from) >> 16)) * step / steps << 16)
        + ((((0xFF00 & to) >> 8) - ((0xFF00 & from) >> 8)) * step / steps << 8) + ((0xFF & to) - (0xFF & from)) * step / steps
        + from;
  }

  public void paintStripes(final Graphics graphics, final int color, final int left, final int top, final int right, final int bottom, final int stepX, final int stepY, int phaseX, int phaseY) {
    // Negative phases are raised by whole steps into (0, step]: phase −1 with step 10 becomes 9.
    // Steps must be positive or the loops never end.
    if (phaseX < 0) {
      phaseX += (-phaseX / stepX + 1) * stepX;
    }
    if (phaseY < 0) {
      phaseY += (-phaseY / stepY + 1) * stepY;
    }
    graphics.setColor(color);
    // Vertical lines first, then horizontal ones, forming a grid of step-sized cells.
    for (int x = left + phaseX; x < right; x += stepX) {
      graphics.drawLine(x, top, x, bottom);
    }
    for (int y = top + phaseY; y < bottom; y += stepY) {
      graphics.drawLine(left, y, right, y);
    }
  }

  public void setFlags(final int flags) {
    this.flags = flags;
  }

  /**
   * Call after any change to lives, score or secondsLeft, because paintStatusBar only rebuilds a
   * text that is null.
   */
  public void clearTexts() {
    this.clockText = null;
    this.lifeText = null;
    this.scoreText = null;
  }

  public void paintStatusBar(final Graphics graphics) {
    // The bar is 20 pixels tall directly below viewBottom, outside the stage view.
    graphics.setClip(this.viewLeft, this.viewBottom, this.viewRight - this.viewLeft, 20);
    if (this.lifeText == null) {
      this.lifeText = "x" + String.valueOf(this.lives);
    }
    if (this.scoreText == null) {
      this.scoreText = String.valueOf(this.score);
    }
    if (this.clockText == null) {
      // Seconds are padded to two digits: 7 gives ":07", 12 gives ":12".
      this.clockText = ((this.secondsLeft < 10) ? ":0" : ":") + String.valueOf(this.secondsLeft);
    }
    if (this.topBar != null) {
      this.fillTiles(graphics, this.topBar, this.viewLeft, this.viewBottom, this.viewRight, this.viewBottom + 20);
    } else {
      graphics.setColor(16760577);
      final int width = this.viewRight - this.viewLeft;
      graphics.fillRect(this.viewLeft, this.viewBottom, width, 20);
      // Fallback pattern: a grid of tenth-width cells drawn twice in two colours, shifted by one
      // pixel between them.
      final int stripe = width / 10;
      this.paintStripes(graphics, 15247360, this.viewLeft, this.viewBottom, this.viewRight, this.viewBottom + 20, stripe, stripe, 1, 0);
      this.paintStripes(graphics, 16764946, this.viewLeft, this.viewBottom, this.viewRight, this.viewBottom + 20, stripe, stripe, 0, 1);
    }
    final int hubX = (this.viewLeft + this.viewRight) / 2;
    final int hubY = this.viewBottom + 10;
    int hubWidth = 22;
    int hubHeight = 22;
    // Without an image the hub is a 22 × 22 disc; the markers are placed around its size either
    // way.
    if (this.hubIcon != null) {
      hubWidth = this.hubIcon.getWidth();
      hubHeight = this.hubIcon.getHeight();
      graphics.drawImage(this.hubIcon, hubX, hubY, 3);
    } else {
      graphics.setColor(14470054);
      graphics.fillArc(hubX - hubWidth / 2, hubY - hubHeight / 2, hubWidth, hubHeight, 0, 360);
    }
    final int halfWidth = hubWidth / 2;
    final int halfHeight = hubHeight / 2;
    graphics.setColor(0);
    // Each flags bit shows one overlay frame at one edge of the hub: bit 1 frame 2 at the top, bit
    // 2 frame 3 at the bottom, bit 4 frame 0 at the left, bit 8 frame 1 at the right, bit 16 frame
    // 4 at the centre.
    this.paintMarker(graphics, 1, hubX, hubY - halfHeight, 17, 2);
    this.paintMarker(graphics, 2, hubX, hubY + halfHeight, 33, 3);
    this.paintMarker(graphics, 4, hubX - halfWidth, hubY, 6, 0);
    this.paintMarker(graphics, 8, hubX + halfWidth, hubY, 10, 1);
    this.paintMarker(graphics, 16, hubX, hubY, 3, 4);
    // Anchor 24 is TOP | RIGHT, so each text ends at its x: lives at the right edge, score 16
    // pixels further left, clock 30 pixels from the left.
    graphics.drawString(this.lifeText, this.viewRight - 4, this.viewBottom + 2, 24);
    graphics.drawString(this.scoreText, this.viewRight - 20, this.viewBottom + 2, 24);
    graphics.drawString(this.clockText, this.viewLeft + 30, this.viewBottom + 2, 24);
  }

  public final void initLevel() {
    this.loadImages();
    final int[] ptMap = new int[2];
    ptMap[0] = 0;
    ptMap[1] = 0;
    // The roaming world is one background image repeated sideways; its size becomes the tile size
    // used for all wrapping.
    final int width = this.frames[0].getWidth();
    final int height = this.frames[0].getHeight();
    // Trigger points in tile pixels: (0, 3h/10), (w/3, 3h/5), (2w/3, 2h/5). For a 651 × 300 tile:
    // (0, 90), (217, 180), (434, 120).
    final int[] triggers = new int[6];
    triggers[0] = 0;
    triggers[1] = 3 * height / 10;
    triggers[2] = 1 * width / 3;
    triggers[3] = 3 * height / 5;
    triggers[4] = 2 * width / 3;
    triggers[5] = 2 * height / 5;
    this.delayIndex = 0;
    this.frameTimers = new int[3];
    this.friendFrames = new int[3];
    // Each animation timer starts from a different delay so the three points animate out of step.
    for (int i = 0; i < this.frameTimers.length; ++i) {
      this.frameTimers[i] = GameScene.frameDelays[i];
      this.friendFrames[i] = 0;
    }
    this.tileWidth = width;
    this.tileHeight = height;
    this.scrollOffsets = ptMap;
    this.friendPoints = triggers;
    // Speeds scale with the tile width: a 217-pixel tile gives scrollSpeed 2560 (10 px/s in 8.8)
    // and scrollAccel 10240 (40 px/s).
    this.scrollSpeed = 2560 * this.tileWidth / 217;
    this.scrollAccel = 10240 * this.tileWidth / 217;
    this.offsetY = 0;
    this.offsetX = 0;
    // The camera starts 40 pixels right of the second point and at half the tile height, since <<
    // 7 is half of an 8.8 value.
    this.scrollX = triggers[2] + 40 << 8;
    this.scrollY = this.frames[0].getHeight() << 7;
    this.trackWidth = this.viewRight - this.viewLeft;
    this.trackHeight = this.viewBottom - (this.viewTop + 20);
    this.phaseA = 0;
    this.phaseB = 0;
    // With no point picked, coming within range announces the point again.
    this.pickedChoice = -1;
    this.cooldownA = 0;
    this.cooldownB = 0;
    this.clampScroll();
  }

  public final void loadImages() {
    this.frames = new Image[1];
    this.frames[0] = this.midlet.getImage(11, 0);
    this.signImage = this.midlet.getImage(9, 0);
    this.roadImage = this.midlet.getImage(49, 0);
    this.friendImage = this.midlet.getImage(10, 0);
    this.loadPanels();
  }

  public final void unloadLevel() {
    this.scrollOffsets = null;
    this.friendPoints = null;
    this.frameTimers = null;
    this.friendFrames = null;
    this.unloadImages();
  }

  public final void unloadImages() {
    if (this.frames != null) {
      for (int i = 0; i < this.frames.length; ++i) {
        this.frames[i] = null;
      }
      this.frames = null;
    }
    this.signImage = null;
    this.roadImage = null;
    this.lampImage = null;
    this.friendImage = null;
    // Releases use the same ids as loadImages.
    this.midlet.releaseResource(1, 11);
    this.midlet.releaseResource(1, 9);
    this.midlet.releaseResource(1, 49);
    this.midlet.releaseResource(1, 10);
    this.unloadPanels();
    System.gc();
  }

  /**
   * Keeps the camera's scrollY between half the track height and the tile height minus that, in
   * 8.8, so the view never shows past the tile's top or bottom; the excess moves into offsetY so
   * the player's tile y, offsetY + scrollY, is unchanged.
   */
  private void clampScroll() {
    final int fullHeight = this.tileHeight << 8;
    final int halfTrack = this.trackHeight << 7;
    final int maxScroll = fullHeight - halfTrack;
    if (this.scrollY > maxScroll) {
      this.offsetY += this.scrollY - maxScroll;
      this.scrollY = maxScroll;
    }
    if (this.scrollY < halfTrack) {
      this.offsetY -= halfTrack - this.scrollY;
      this.scrollY = halfTrack;
    }
  }

  public final void reload() {
    this.unloadStage1();
    this.unloadStage2();
    this.unloadStage3();
    System.gc();
    // Load failures are swallowed so the scene still returns to state 0; paint code checks each
    // image for null and draws shapes in its place.
    try {
      this.loadImages();
    } catch (Exception ex) {}
    this.state = 0;
  }

  public final void updateRunning(final int deltaMs) {
    int moveX = 0;
    int moveY = 0;
    boolean fire = false;
    // New presses come first; when there are none the held key action stands in, so holding a
    // direction keeps steering.
    long keys = this.midlet.gameCanvas.takePressedKeys();
    if (keys == 0L) {
      keys = this.midlet.gameCanvas.lastKeyAction;
    }
    if (keys != 0L) {
      // Mask 2 and 3 steer left and right, 0 and 1 up and down, and 4 fires.
      if ((keys & GameScreen.directionMasks[2]) != 0x0L) {
        --moveX;
      }
      if ((keys & GameScreen.directionMasks[3]) != 0x0L) {
        ++moveX;
      }
      if ((keys & GameScreen.directionMasks[0]) != 0x0L) {
        --moveY;
      }
      if ((keys & GameScreen.directionMasks[1]) != 0x0L) {
        ++moveY;
      }
      if ((keys & GameScreen.directionMasks[4]) != 0x0L) {
        fire = true;
      }
    }
    this.phaseA = (this.phaseA + deltaMs) % 3000;
    this.phaseB = (this.phaseB + deltaMs) % 3500;
    // Milliseconds in the cycle become degrees × 256: 750 ms of 3000 gives 750 × 256 × 360 / 3000
    // = 23040, a quarter turn. The second drift adds a quarter turn, so it starts at its peak.
    final int angleA = (this.phaseA << 8) * 360 / 3000;
    final int angleB = ((this.phaseB << 8) * 360 / 3500 + 23040) % 92160;
    this.driftX = this.sinFixed(angleA);
    this.driftY = this.sinFixed(angleB);
    // Sine results lie in ±256, so after >> 8 the drift swings by a quarter column sideways and
    // half a row vertically, in 8.8 pixels.
    this.driftX = this.pixelScale * this.driftX / 4;
    this.driftY = this.pixelScale * this.driftY / 2;
    this.driftX >>= 8;
    this.driftY >>= 8;
    final int wrapWidth = this.tileWidth << 8;
    // The camera drifts right every tick; scrollX stays within [0, wrapWidth] so it wraps around
    // the repeated tile.
    final int scrollStep = this.scrollSpeed * deltaMs / 1000;
    this.scrollX += scrollStep;
    if (this.scrollX < 0) {
      // Adding P × (1 + −v / P) lifts a negative v into (0, P]; the timers below use the same
      // form, e.g. cooldownA −30 becomes 4970.
      this.scrollX += wrapWidth * (1 + -this.scrollX / wrapWidth);
    }
    if (this.scrollX > wrapWidth) {
      this.scrollX %= wrapWidth;
    }
    // Standing still plays sound 0 every 5 s; steering plays sound 1 every second instead.
    if (moveX == 0 && moveY == 0) {
      this.cooldownA -= deltaMs;
      if (this.cooldownA < 0) {
        this.cooldownA += 5000 * (1 + -this.cooldownA / 5000);
        this.midlet.playSound(0, 0);
      }
    } else {
      final int move = this.scrollAccel * deltaMs / 1000;
      // 181 / 256 is about 0.707, so a diagonal step covers the same distance as a straight one:
      // move 256 becomes 181.
      final int diagonal = move * 181 >> 8;
      int speed = move;
      if (moveX != 0 && moveY != 0) {
        speed = diagonal;
      }
      if (moveX != 0) {
        this.offsetX += speed * moveX;
        // The sideways offset is limited to half the view width either way, since << 7 halves an
        // 8.8 value.
        final int limitX = this.viewRight - this.viewLeft << 7;
        if (this.offsetX < -limitX) {
          this.offsetX = -limitX;
        }
        if (this.offsetX > limitX) {
          this.offsetX = limitX;
        }
      }
      if (moveY != 0) {
        // The tile y, offsetY + scrollY, is held within 0 to tileHeight − 28 pixels; an offset
        // past a quarter of the track height (<< 6) pushes the camera instead, and clampScroll
        // then keeps the camera inside the tile.
        final int maxY = this.tileHeight - 28 << 8;
        final int limitY = this.trackHeight << 6;
        this.offsetY += speed * moveY;
        int position = this.offsetY + this.scrollY;
        if (position < 0) {
          this.offsetY -= position;
          position = 0;
        }
        if (position > maxY) {
          this.offsetY = maxY - this.scrollY;
        }
        if (this.offsetY < -limitY) {
          this.scrollY += this.offsetY + limitY;
          this.offsetY = -limitY;
        }
        if (this.offsetY > limitY) {
          this.scrollY += this.offsetY - limitY;
          this.offsetY = limitY;
        }
        this.clampScroll();
      }
      this.cooldownB -= deltaMs;
      if (this.cooldownB < 0) {
        this.cooldownB += 1000 * (1 + -this.cooldownB / 1000);
        this.midlet.playSound(1, 0);
      }
    }
    this.advanceFrames(deltaMs);
    if (this.friendPoints != null) {
      // The player's tile x is camera plus offset plus drift, wrapped into 0..tileWidth to match
      // the trigger points.
      int playerX = (this.offsetX + this.scrollX >> 8) + (this.driftX >> 8);
      if (playerX < 0) {
        playerX += this.tileWidth * (1 + -playerX / this.tileWidth);
      }
      if (playerX > this.tileWidth) {
        playerX %= this.tileWidth;
      }
      final int playerY = (this.offsetY + this.scrollY >> 8) + (this.driftY >> 8);
      // A point in the left quarter is measured against a player in the right quarter shifted back
      // one tile, and the reverse, so distance across the seam stays short. Example with a
      // 400-pixel tile: point x 0, player 390 gives −10, distance 10.
      final int half = this.tileWidth / 2;
      final int quarter = half / 2;
      final int threeQuarters = half + quarter;
      int choice = -1;
      String name = null;
      int nearest = 21;
      if (this.warnLevel > 0) {
        this.phaseTimer -= deltaMs;
        if (this.phaseTimer < 0) {
          this.phaseTimer += 500 * (1 + -this.phaseTimer / 500);
        }
      }
      for (int i = 0; i < this.friendPoints.length; i += 2) {
        int wrappedX = playerX;
        if (this.friendPoints[i] < quarter && playerX > threeQuarters) {
          wrappedX -= this.tileWidth;
        }
        if (this.friendPoints[i] > threeQuarters && playerX < quarter) {
          wrappedX += this.tileWidth;
        }
        int distanceX = wrappedX - this.friendPoints[i];
        if (distanceX < 0) {
          distanceX = -distanceX;
        }
        int distanceY = playerY - this.friendPoints[i + 1];
        if (distanceY < 0) {
          distanceY = -distanceY;
        }
        // Distance is the larger axis distance, so each zone is a square.
        int distance = distanceX;
        if (distance < distanceY) {
          distance = distanceY;
        }
        // A point is picked only within 15 pixels and closer than every earlier point; point 0
        // opens stage 1, point 1 stage 3 and point 2 stage 2.
        if (distance < nearest && distance <= 15) {
          switch (i / 2) {
            case 0: {
              choice = 1;
              name = "Rodney";
              break;
            }
            case 1: {
              choice = 3;
              name = "Fender";
              break;
            }
            case 2: {
              choice = 2;
              name = "Piper & Crank";
              break;
            }
          }
        }
        // nearest tracks the closest point even beyond 15 pixels, for the warning level.
        if (nearest > distance) {
          nearest = distance;
        }
      }
      // One level per threshold crossed: nearest 12 gives 2, nearest 25 gives 0.
      int warnLevel = 0;
      if (nearest < 20) {
        ++warnLevel;
      }
      if (nearest < 15) {
        ++warnLevel;
      }
      if (nearest < 10) {
        ++warnLevel;
      }
      // phaseTimer restarts at 250 ms when the warning falls and at 500 ms when it rises; an
      // unchanged level keeps the running count.
      if (warnLevel < this.warnLevel) {
        this.warnLevel = warnLevel;
        this.phaseTimer = 250;
      } else if (warnLevel > this.warnLevel) {
        this.warnLevel = warnLevel;
        this.phaseTimer = 500;
      }
      // The name is shown on entering a zone, and again whenever the canvas message has gone while
      // the player is still inside.
      if (choice != this.pickedChoice) {
        this.pickedChoice = choice;
        if (choice != -1) {
          this.midlet.gameCanvas.setMessage(name, 1);
        }
      } else if (choice != -1 && !this.midlet.gameCanvas.hasMessage()) {
        this.midlet.gameCanvas.setMessage(name, 1);
      }
      // Fire near a point clears the message, plays that stage's sound, starts the stage and hands
      // the midlet state 101; pickedChoice is reset for the next visit. Fire elsewhere vibrates
      // for 250 ms.
      if (fire) {
        if (this.pickedChoice != -1) {
          this.midlet.gameCanvas.showMessage(null);
          switch (this.pickedChoice) {
            case 1:
            case 3: {
              this.midlet.playSound(2, 0);
              break;
            }
            case 2: {
              this.midlet.playSound(7, 0);
              break;
            }
          }
          this.startLevel(this.pickedChoice);
          this.midlet.setState(101);
          this.pickedChoice = -1;
          return;
        }
        this.midlet.vibrate(250);
      }
    }
  }

  public final void paintWorld(final Graphics graphics) {
    // origin is the screen position of tile coordinate 0, placing the camera point at the middle
    // of the track below the header.
    final int originX = (-this.scrollX >> 8) + this.viewLeft + this.trackWidth / 2;
    final int originY = (-this.scrollY >> 8) + this.viewTop + 20 + this.trackHeight / 2;
    graphics.setClip(this.viewLeft, this.viewTop + 20, this.trackWidth, this.trackHeight);
    if (this.frames != null) {
      for (int i = 0; i < this.frames.length; ++i) {
        final int index = i << 1;
        int left = this.scrollOffsets[index] + originX;
        int right = left + this.frames[i].getWidth();
        final int top = this.scrollOffsets[index + 1] + originY;
        final int bottom = top + this.frames[i].getHeight();
        // Only frames that overlap the track vertically are drawn.
        if (top <= this.viewBottom && bottom >= this.viewTop + 20) {
          // The first copy is moved left by whole tiles until it starts at or before viewLeft,
          // then copies repeat every tileWidth past viewRight. Example: tileWidth 200, left 50,
          // viewLeft 0: shift 200 gives −150, copies at −150, 50, 250.
          if (left > this.viewLeft) {
            final int shift = this.tileWidth * (1 + left / this.tileWidth);
            left -= shift;
            right -= shift;
          }
          // A copy that ends left of the view is moved right by whole tiles.
          if (right - 1 < this.viewLeft) {
            final int shift = this.tileWidth * (1 + -right / this.tileWidth);
            left += shift;
            right += shift;
          }
          while (left < this.viewRight) {
            graphics.drawImage(this.frames[i], left, top, 20);
            left += this.tileWidth;
            right += this.tileWidth;
          }
        }
      }
    }
    // The camera point, which sits at the track centre.
    final int playerX = (this.scrollX >> 8) + originX;
    final int playerY = (this.scrollY >> 8) + originY;
    this.paintFriends(graphics, originX, originY);
    // The player is drawn last, over the friends, at the camera centre plus offset and drift.
    this.paintGround(graphics, playerX + (this.offsetX + this.driftX >> 8), playerY + (this.offsetY + this.driftY >> 8));
  }

  /**
   * Each expired timer steps its friend through FrameTable.sequence and reloads from frameDelays.
   * delayIndex is shared, so reloads cycle through the table across all three timers and keep them
   * out of step.
   */
  private void advanceFrames(final int deltaMs) {
    for (int i = 0; i < 3; ++i) {
      this.frameTimers[i] -= deltaMs;
      if (this.frameTimers[i] < 0) {
        this.friendFrames[i] = (this.friendFrames[i] + 1) % FrameTable.sequence.length;
        this.frameTimers[i] = GameScene.frameDelays[this.delayIndex++];
        if (this.delayIndex >= GameScene.frameDelays.length) {
          this.delayIndex = 0;
        }
      }
    }
  }

  private void paintFriends(final Graphics graphics, final int originX, final int originY) {
    if (this.friendPoints != null && this.friendImage != null) {
      final int width = this.friendImage.getWidth();
      final int minLeft = this.viewLeft - width / 2;
      int index = 0;
      int slot = 0;
      // Friend i (entries 2i and 2i + 1) uses animation slot i, so friendPoints must hold exactly
      // three points to match friendFrames.
      while (index < this.friendPoints.length) {
        int left = this.friendPoints[index] + originX;
        int right = left + width;
        // Same wrapping as paintWorld, but the lower bound is half a sprite width left of
        // viewLeft, since anchor 3 (HCENTER | VCENTER) centres each sprite on its point.
        if (left > this.viewLeft) {
          final int shift = this.tileWidth * (1 + left / this.tileWidth);
          left -= shift;
          right -= shift;
        }
        if (left < minLeft) {
          final int shift = this.tileWidth * (1 + -right / this.tileWidth);
          left += shift;
        }
        final int top = this.friendPoints[index + 1] + originY;
        this.drawFrame(graphics, this.friendImage, FrameTable.sequence[this.friendFrames[slot]], 3, left, top, 3);
        index += 2;
        ++slot;
      }
    }
  }

  public void loadPanels() {
    this.stripeImage = this.midlet.getImage(15, 0);
    this.barImage = this.midlet.getImage(12, 0);
    this.wallImage = this.midlet.getImage(14, 0);
    this.postImage = this.midlet.getImage(13, 0);
    this.grassImage = this.midlet.getImage(50, 0);
  }

  /**
   * Releases use the same ids as loadPanels.
   */
  public void unloadPanels() {
    this.stripeImage = null;
    this.barImage = null;
    this.wallImage = null;
    this.postImage = null;
    this.midlet.releaseResource(1, 15);
    this.midlet.releaseResource(1, 12);
    this.midlet.releaseResource(1, 14);
    this.midlet.releaseResource(1, 13);
    this.grassImage = null;
    this.midlet.releaseResource(1, 50);
  }

  public void paintGround(final Graphics graphics, final int playerX, final int playerY) {
    // The clip covers the whole display because the ground reaches the display bottom, below the
    // view.
    graphics.setClip(0, 0, this.midlet.gameCanvas.displayWidth, this.midlet.gameCanvas.displayHeight);
    // The ground starts just under the tile but never lower than viewBottom.
    int groundTop = this.viewTop + 20 + this.tileHeight;
    if (groundTop > this.viewBottom) {
      groundTop = this.viewBottom;
    }
    if (this.topBar != null) {
      this.fillTiles(graphics, this.topBar, this.viewLeft, groundTop, this.viewRight, this.midlet.gameCanvas.displayHeight);
    } else {
      graphics.setColor(16760577);
      graphics.fillRect(this.viewLeft, groundTop - 1, this.viewRight - this.viewLeft, this.midlet.gameCanvas.displayHeight - groundTop + 1);
      final int stripe = (this.viewRight - this.viewLeft) / 10;
      final int stripeOffset = (this.viewRight - this.viewLeft - stripe * 10) / 2;
      this.paintStripes(graphics, 15247360, this.viewLeft, groundTop - 1, this.viewRight, this.midlet.gameCanvas.displayHeight, stripe, stripe, stripeOffset + 1, 0);
      this.paintStripes(graphics, 16764946, this.viewLeft, groundTop - 1, this.viewRight, this.midlet.gameCanvas.displayHeight, stripe, stripe, stripeOffset, 1);
    }
    // The rail sits midway between the ground top and the display bottom.
    final int railY = (this.midlet.gameCanvas.displayHeight + groundTop) / 2;
    if (this.stripeImage != null) {
      final int stripeWidth = this.stripeImage.getWidth() / 2;
      // The stripe frame flips every half stripe width of playerX, and x starts at playerX mod
      // stripeWidth moved back to 0 or less so tiles cover from the left edge. Example:
      // stripeWidth 20, playerX 45: x 5 becomes −15, frame 45 × 2 / 20 % 2 = 0.
      final int stripeFrame = playerX * 2 / stripeWidth % 2;
      int x = playerX % stripeWidth;
      if (x > 0) {
        x -= stripeWidth;
      }
      for (; x < this.midlet.gameCanvas.displayWidth; x += stripeWidth) {
        this.drawFrame(graphics, this.stripeImage, stripeFrame, 2, x, railY, 6);
      }
    }
    int barHeight = 10;
    if (this.barImage != null) {
      barHeight = this.barImage.getHeight();
      int barFrame;
      // While a point is near, the bar shows frame pickedChoice, 1–3 for the picked stage;
      // otherwise frame 0.
      if (this.warnLevel > 0) {
        barFrame = this.pickedChoice;
        if (barFrame < 0) {
          barFrame = 0;
        }
      } else {
        barFrame = 0;
      }
      this.drawFrame(graphics, this.barImage, barFrame, 4, playerX, playerY, 3);
    }
    int postHalf = 6;
    if (this.postImage != null) {
      postHalf = this.postImage.getWidth() / 2;
    }
    int wallHeight = 10;
    // step flips between 0 and 1 every 4 pixels of height between rail and player, swapping wall
    // and post frames as the player moves up and down.
    final int step = (railY - playerY) / 4 % 2;
    if (this.wallImage != null) {
      wallHeight = this.wallImage.getHeight();
      // The two wall pieces mirror each other around playerX: anchor 10 (RIGHT | VCENTER) on the
      // left piece, 6 (LEFT | VCENTER) on the right.
      this.drawFrame(graphics, this.wallImage, (step + 2) % 2, 2, playerX - postHalf / 2 + 4, railY, 10);
      this.drawFrame(graphics, this.wallImage, 2 - step - 1, 2, playerX + postHalf / 2 - 4, railY, 6);
    }
    if (this.grassImage != null) {
      // Grass repeats from under the bar down to the wall top; posts repeat from the wall top to
      // the display bottom.
      for (int y = playerY + barHeight / 2; y < railY - wallHeight / 2; y += this.grassImage.getHeight()) {
        graphics.drawImage(this.grassImage, playerX, y, 17);
      }
    }
    if (this.postImage != null) {
      for (int y = railY - wallHeight / 2; y < this.midlet.gameCanvas.displayHeight; y += this.postImage.getHeight()) {
        this.drawFrame(graphics, this.postImage, step, 2, playerX, y, 17);
      }
    }
  }

  public String title() {
    // Needs state 1–3; state 0 would read index −1.
    return TextTable.stageTitles[this.state - 1];
  }

  public Image[] titleImages() {
    // Builds a new array on each call; stage 2 returns two images and any state outside 1–3
    // returns null.
    switch (this.state) {
      case 1:
        return new Image[]{this.midlet.getImage(4, 0)};
      case 2:
        return new Image[]{this.midlet.getImage(6, 0), this.midlet.getImage(5, 0)};
      case 3:
        return new Image[]{this.midlet.getImage(7, 0)};
      default:
        return null;
    }
  }

  public Image[] iconImages() {
    switch (this.state) {
      case 1:
        return new Image[]{this.midlet.getImage(51, 0)};
      case 2:
        return new Image[]{this.midlet.getImage(52, 0)};
      case 3:
        return new Image[]{this.midlet.getImage(53, 0)};
      default:
        return null;
    }
  }

  public String subtitle() {
    return TextTable.stageHints[this.state - 1];
  }

  public String message() {
    final int unlockedCount = this.midlet.unlocked[0] + this.midlet.unlocked[1] + this.midlet.unlocked[2] + this.midlet.unlocked[3] + this.midlet.unlocked[4];
    String s = "Congratulations!\n\n" + TextTable.winTexts[this.state - 1];
    // The extra text appears when the five unlocked entries sum to 5; this class only ever stores
    // 1 in them.
    if (unlockedCount == 5) {
      s = s + "\n\n" + TextTable.winTexts[3];
    }
    return s;
  }

  public int timeLimitFor(final int level) {
    // Uses the current state as the stage; outside 1–3 both this and levelFor return 0.
    return this.timeLimitOf(level, this.state);
  }

  public int levelFor(final int level) {
    return this.clampLevel(level, this.state);
  }

  // Levels beyond the table wrap around within its second half.
  private int clampLevel(final int level, final int stage) {
    int result = level;
    int[] table;
    int rowSize;
    switch (stage) {
      case 1: {
        table = levelTable;
        rowSize = 6;
        break;
      }
      case 2: {
        table = shelfTable;
        rowSize = 4;
        break;
      }
      case 3: {
        table = patternTable;
        rowSize = 2;
        break;
      }
      default: {
        return 0;
      }
    }
    // Levels up to the row count are returned unchanged. Stage 1 has 11 rows and firstRepeat 4, so
    // level 12 maps to 1 + 4 + (11 − 4) % 7 = 5 and levels 12–18 replay rows 5–11; stage 3 has 24
    // rows, so level 25 maps to 12 and later levels cycle through 12–24.
    final int rows = table.length / rowSize;
    if (result > rows) {
      final int lastRow = rows - 1;
      final int index = result - 1;
      final int firstRepeat = rows / 2 - 1;
      result = 1 + firstRepeat + (index - firstRepeat) % (lastRow - firstRepeat + 1);
    }
    return result;
  }

  /**
   * Stage 1 always allows 16 s. Stage 2 reads column 3 of shelfTable. Stage 3 gives 2 s per
   * pattern step: level 1, with 4 steps, gets 8 s.
   */
  private int timeLimitOf(final int level, final int stage) {
    if (stage == 1) {
      return 16000;
    }
    final int clampLevel = this.clampLevel(level, stage);
    switch (stage) {
      case 2: {
        return GameScene.shelfTable[(clampLevel - 1) * 4 + 3];
      }
      case 3: {
        return GameScene.patternTable[(clampLevel - 1) * 2 + 0] * 2000;
      }
      default: {
        return 0;
      }
    }
  }

  public final void startLevel(final int stage) {
    // −1 makes update and paint skip the scene while images are swapped.
    this.state = -1;
    this.newRecord = false;
    this.score = 0;
    this.lives = 3;
    this.level = 1;
    // Rounded up to whole seconds: 16000 gives 16 for stage 1, 8000 gives 8 for stage 3 level 1,
    // 10000 gives 10 for stage 2 level 1.
    this.secondsLeft = (this.timeLimitOf(this.level, stage) + 999) / 1000;
    this.clearTexts();
    // The roaming images are released before the stage images load; the stage setup reads the view
    // bounds set by resetView.
    this.unloadImages();
    switch (stage) {
      case 1: {
        this.initStage1();
        break;
      }
      case 2: {
        this.initStage2();
        break;
      }
      case 3: {
        this.initStage3();
        break;
      }
    }
    // An unmatched stage loads nothing but is still stored in state.
    this.state = stage;
  }

  public void setLevel(final int level) {
    this.newRecord = false;
    this.level = level;
    // Catch and step bonuses start from zero for every level.
    this.bonus = 0;
    switch (this.state) {
      case 1: {
        this.initStage1Level(level);
        break;
      }
      case 2: {
        this.initStage2Level(level);
        break;
      }
      case 3: {
        this.initStage3Level(level);
        break;
      }
    }
    // Each level setup sets timeLeftMs in whole seconds, so truncating here matches the rounded-up
    // value the updates use.
    this.secondsLeft = this.timeLeftMs / 1000;
    this.clearTexts();
  }

  public int totalScore() {
    return this.score1 + this.score3 + this.score2;
  }

  /**
   * Keeps the best score of each stage in score1, score2 or score3.
   */
  public void clampScore() {
    switch (this.state) {
      case 1: {
        if (this.score1 < this.score) {
          this.score1 = this.score;
        }
        break;
      }
      case 2: {
        if (this.score2 < this.score) {
          this.score2 = this.score;
        }
        break;
      }
      case 3: {
        if (this.score3 < this.score) {
          this.score3 = this.score;
        }
        break;
      }
    }
  }

  public void initStage1() {
    this.subMode = 1;
    this.tail = 0;
    this.head = 0;
    final int width = this.viewRight - this.viewLeft << 8;
    this.cursorX = this.cursorTarget = width / 2;
    this.shiftX = 0;
    this.shiftY = 0;
    this.laneWidth = width;
    // Example: a 200-pixel-tall view gives laneHeight 200 − 58 = 142 and shiftY = 29 × 142 / 100 =
    // 41; shiftY uses the already reduced height.
    this.laneHeight = this.viewBottom - this.viewTop;
    this.laneHeight -= 29 * this.laneHeight / 100;
    this.shiftY += 29 * this.laneHeight / 100;
    this.laneHeight <<= 8;
    // Drop box 15/132 of the lane width by 15/84 of its height; catcher 41/132 by 13/84.
    this.pickWidth = this.laneWidth * 15 / 132;
    this.pickHeight = this.laneHeight * 15 / 84;
    this.slotWidth = this.laneWidth * 41 / 132;
    this.slotHeight = this.laneHeight * 13 / 84;
    this.loadStage1Images();
    // Flag 4 shows only the left marker on the status bar.
    this.setFlags(4);
  }

  public void loadStage1Images() {
    this.cliffImage = this.midlet.getImage(24, 0);
    this.skyImage = this.midlet.getImage(25, 0);
    this.hillImage = this.midlet.getImage(26, 0);
    this.sunImage = this.midlet.getImage(27, 0);
    this.groundImage = this.midlet.getImage(28, 0);
    this.playerImage = this.midlet.getImage(29, 0);
  }

  public void initStage1Level(final int level) {
    this.timeLeftMs = 16000;
    final int width = this.viewRight - this.viewLeft;
    final int height = this.viewBottom - this.viewTop;
    final int scaledWidth = width << 8;
    final int scaledHeight = height << 8;
    this.cursorX = this.cursorTarget = this.laneWidth / 2;
    // Row offset into levelTable after clampLevel folds high levels back into the table.
    final int row = (this.levelFor(level) - 1) * 6;
    this.dropPeriod = GameScene.levelTable[row + 2];
    this.spawnPeriod = GameScene.levelTable[row + 1];
    this.spawnCountdown = 0;
    this.spawnTimer = RecordStoreUtil.randomInt(this.spawnPeriod);
    // Example level 1: 64 / 256 makes the spawn point move a quarter of the lane width per second,
    // the catcher moves twice that, and a drop crosses the lane in 1000 ms.
    this.stepUnits = this.laneWidth * GameScene.levelTable[row + 0] >> 8;
    this.dropSpeed = this.laneHeight * 1000 / GameScene.levelTable[row + 3];
    this.dir = 1;
    this.stepPx = 2 * this.stepUnits;
    this.tail = 0;
    this.head = 0;
    // Slots are cleared to −1 for the new level; only slots from tail up to head are read.
    for (int i = 0; i < this.bufferLen; ++i) {
      final int slot = 2 * i;
      this.ringBuffer[slot + 1] = -1;
      this.ringBuffer[slot] = -1;
    }
    this.animMs = 0;
    this.pauseLeft = 0;
    this.moveDir = 0;
    this.subMode = 1;
  }

  public void unloadStage1() {
    this.unloadStage1Images();
  }

  public void unloadStage1Images() {
    this.cliffImage = null;
    this.skyImage = null;
    this.hillImage = null;
    this.sunImage = null;
    this.groundImage = null;
    this.playerImage = null;
    this.midlet.releaseResource(1, 24);
    this.midlet.releaseResource(1, 25);
    this.midlet.releaseResource(1, 26);
    this.midlet.releaseResource(1, 27);
    this.midlet.releaseResource(1, 28);
    this.midlet.releaseResource(1, 29);
  }

  public void updateStage1(final int deltaMs) {
    int direction = 1;
    long keys = this.midlet.gameCanvas.takePressedKeys();
    // Sound 3 plays only on a new left press, not while it is held.
    if ((keys & GameScreen.directionMasks[2]) != 0x0L) {
      this.midlet.playSound(3, 0);
    }
    if (keys == 0L) {
      keys = this.midlet.gameCanvas.lastKeyAction;
    }
    // direction is always ±1: the catcher moves right unless left is pressed or held, and stops
    // only against an edge.
    if (keys != 0L && (keys & GameScreen.directionMasks[2]) != 0x0L) {
      direction = -1;
    }
    switch (this.subMode) {
      case 1: {
        // The spawn point sweeps at stepUnits per second and reverses at each lane edge.
        this.cursorTarget += this.dir * this.stepUnits * deltaMs / 1000;
        if (this.cursorTarget < 0) {
          this.cursorTarget = 0;
          this.dir = 1;
        }
        if (this.cursorTarget > this.laneWidth) {
          this.cursorTarget = this.laneWidth;
          this.dir = -1;
        }
        this.spawnTimer -= deltaMs;
        // Besides the edges, the spawn point also reverses at random intervals bounded by
        // spawnPeriod.
        if (this.spawnTimer < 0) {
          this.dir = -this.dir;
          this.spawnTimer += RecordStoreUtil.randomInt(this.spawnPeriod);
        }
        this.animMs -= deltaMs;
        if (this.animMs < 0) {
          this.animMs += 750 * (1 + -this.animMs / 750);
        }
        final int previousX = this.cursorX;
        this.moveDir = 0;
        // After a catch the catcher shows frame 0 for 100 ms; it keeps moving meanwhile.
        if (this.pauseLeft > 0) {
          this.pauseLeft -= deltaMs;
          if (this.pauseLeft < 0) {
            this.pauseLeft = 0;
          }
        } else {
          if (direction > 0) {
            this.moveDir = 2;
          }
          if (direction < 0) {
            this.moveDir = 1;
          }
        }
        this.cursorX += direction * this.stepPx * deltaMs / 1000;
        if (this.cursorX < 0) {
          this.cursorX = 0;
        }
        if (this.cursorX > this.laneWidth) {
          this.cursorX = this.laneWidth;
        }
        int index = this.tail;
        // Box layout as in overlaps: {x0, y0, x1, y1, width, height}; the drop moves from oldY to
        // newY and the catcher from previousX to cursorX.
        final int[] drop = new int[6];
        final int[] catcher = new int[6];
        drop[4] = this.pickWidth;
        drop[5] = this.pickHeight;
        catcher[4] = this.slotWidth;
        catcher[5] = this.slotHeight;
        catcher[1] = catcher[3] = this.laneHeight - this.slotHeight / 2;
        catcher[0] = previousX;
        catcher[2] = this.cursorX;
        boolean settled = false;
        // Walks from oldest to newest; every drop spawns at one height and falls at one speed, so
        // newer drops are never lower than older ones.
        for (; index != this.head; index = (index + 1) % this.bufferLen) {
          final int slot = 2 * index;
          final int oldY = this.ringBuffer[slot + 1];
          final int newY = oldY + this.dropSpeed * deltaMs / 1000;
          this.ringBuffer[slot + 1] = newY;
          if (!settled) {
            drop[0] = drop[2] = this.ringBuffer[slot];
            drop[1] = oldY;
            drop[3] = newY;
            // Once a drop is still more than half the summed heights above the catcher, every
            // newer drop is higher too, so catch and miss checks stop for this tick while the rest
            // keep falling.
            if (catcher[3] - drop[3] > (drop[5] + catcher[5]) / 2) {
              settled = true;
            }
            if (!settled && overlaps(drop, catcher, null)) {
              int previous;
              // Close the gap left by the caught drop.
              for (int k = index; k != this.tail; k = previous) {
                previous = (k + this.bufferLen - 1) % this.bufferLen;
                final int from = 2 * previous;
                final int to = 2 * k;
                this.ringBuffer[to] = this.ringBuffer[from];
                this.ringBuffer[to + 1] = this.ringBuffer[from + 1];
              }
              // The slot at index now holds a drop already moved this tick, so continue steps past
              // it and each remaining drop is handled once.
              this.tail = (this.tail + 1) % this.bufferLen;
              // Each catch adds 10 to the count-up bonus.
              this.bonus += 10;
              this.pauseLeft = 100;
              this.moveDir = 0;
              continue;
            }
            // A drop that passes the lane bottom by a full drop height is a miss, which starts the
            // clearing phase.
            if (newY > this.laneHeight + this.pickHeight) {
              settled = true;
              this.subMode = 3;
              this.elapsed = 0;
              // soundOptions[1] chooses vibration instead of sound.
              if (this.midlet.soundOptions[1] != 0) {
                this.midlet.vibrate(250);
              } else {
                this.midlet.playSound(5, 0);
              }
            }
          }
        }
        // Drops spawn only while time remains; after the timer reaches zero the stage waits for
        // the drops still falling.
        if (this.timeLeftMs > 0) {
          this.timeLeftMs -= deltaMs;
          if (this.timeLeftMs < 1) {
            this.timeLeftMs = 0;
          }
          // Texts are rebuilt only when the shown second changes.
          if (this.secondsLeft != (this.timeLeftMs + 999) / 1000) {
            this.secondsLeft = (this.timeLeftMs + 999) / 1000;
            this.clearTexts();
          }
          this.spawnCountdown -= deltaMs;
          if (this.spawnCountdown < 0) {
            final int slot = 2 * this.head;
            this.head = (this.head + 1) % this.bufferLen;
            this.ringBuffer[slot] = this.cursorTarget;
            this.ringBuffer[slot + 1] = 0;
            // A new drop starts at the spawn point, 29/20 of a lane height above the lane, and
            // falls through the perspective zone painted above it.
            this.ringBuffer[slot + 1] -= 29 * this.laneHeight / 20;
            this.spawnCountdown += this.dropPeriod;
          }
          break;
        }
        // Time is up and no drops remain: the level is cleared and its bonus counts up over 1000
        // ms.
        if (this.head == this.tail) {
          this.subMode = 4;
          this.delayMs = 1000;
          this.baseScore = this.score;
        }
        break;
      }
      case 3: {
        this.elapsed += deltaMs;
        // Example: elapsed 600 removes one drop and leaves 472; after the first 512 ms, one more
        // drop goes for every 128 ms that passes.
        while (this.head != this.tail && this.elapsed > GameScene.limitMs) {
          this.tail = (this.tail + 1) % this.bufferLen;
          this.elapsed -= GameScene.stepGap;
        }
        if (this.head == this.tail) {
          --this.lives;
          // A miss costs a life and one level, never below 1; the midlet gets state 28 with no
          // lives left, otherwise 27.
          this.level = ((this.level > 1) ? (this.level - 1) : 1);
          if (this.lives < 1) {
            this.midlet.setState(28);
            break;
          }
          this.clearTexts();
          this.midlet.setState(27);
        }
        break;
      }
      case 4: {
        this.delayMs -= deltaMs;
        if (this.delayMs < 0) {
          this.score = this.baseScore + this.bonus;
          // The first completion of level cardLevels[0] sets unlocked[0]. unlocked[4] follows
          // once the first four are all set.
          if (this.level == GameScene.cardLevels[0]) {
            // Only the first completion of that level sets the flag and newRecord.
            if (this.midlet.unlocked[0] == 0) {
              this.newRecord = true;
              this.midlet.unlocked[0] = 1;
              if (this.midlet.unlocked[0] + this.midlet.unlocked[1] + this.midlet.unlocked[2] + this.midlet.unlocked[3] > 3) {
                this.midlet.unlocked[4] = 1;
              }
            }
          }
          ++this.level;
          this.clearTexts();
          this.midlet.setState(102);
          break;
        }
        // Score counts up linearly: bonus 30 with delayMs 400 shows baseScore + 18.
        final int gained = this.bonus * (1000 - this.delayMs) / 1000;
        this.score = this.baseScore + gained;
        this.clearTexts();
        break;
      }
    }
  }

  public void paintStage1(final Graphics graphics) {
    graphics.setClip(this.viewLeft, this.viewTop, this.viewRight - this.viewLeft, this.viewBottom - this.viewTop);
    final int horizon = this.viewTop + this.shiftY;
    // The water band below the horizon is 3/8 of the lane height.
    final int waterHeight = (this.laneHeight >> 8) * 3 / 8;
    graphics.setColor(956573);
    graphics.fillRect(this.viewLeft, horizon, this.viewRight - this.viewLeft, waterHeight);
    final int top = this.viewTop;
    int height = 35;
    if (this.skyImage != null) {
      // The sky steps through frames 0, 1, 2 as animMs counts down from 750, 250 ms each: animMs
      // 700 gives frame 0, 100 gives frame 2.
      final int skyFrame = 3 - this.animMs / 250 % 3 - 1;
      height = this.skyImage.getHeight();
      final int frameWidth = this.skyImage.getWidth() / 3;
      for (int x = this.viewLeft; x < this.viewRight; x += frameWidth) {
        this.drawFrame(graphics, this.skyImage, skyFrame, 3, x, top, 20);
      }
    } else {
      graphics.setColor(0);
      graphics.fillRect(this.viewLeft, this.viewTop, this.viewRight - this.viewLeft, height);
    }
    if (this.hillImage != null) {
      if (height < this.hillImage.getHeight()) {
        height = this.hillImage.getHeight();
      }
      graphics.drawImage(this.hillImage, this.viewLeft, top, 20);
    }
    if (this.sunImage != null) {
      if (height < this.skyImage.getHeight()) {
        this.skyImage.getHeight();
      }
      graphics.drawImage(this.sunImage, this.viewRight, top, 24);
    }
    final int groundTop = horizon + waterHeight;
    if (this.groundImage != null) {
      this.fillTiles(graphics, this.groundImage, this.viewLeft, groundTop, this.viewRight, this.viewBottom);
    } else {
      graphics.setColor(8064256);
      graphics.fillRect(this.viewLeft, groundTop, this.viewRight - this.viewLeft, this.viewBottom - groundTop);
      final int stripe = (this.viewRight - this.viewLeft) / 12;
      final int stripeY = 2 * stripe;
      final int stripeOffset = (this.viewRight - this.viewLeft - stripe * 12) / 2;
      this.paintStripes(graphics, 6556416, this.viewLeft, groundTop, this.viewRight, this.viewBottom, stripe, stripeY, stripeOffset - 1, -1);
      this.paintStripes(graphics, 9438976, this.viewLeft, groundTop, this.viewRight, this.viewBottom, stripe, stripeY, stripeOffset, 0);
    }
    final int playerX = this.cursorX >> 8 + this.viewLeft;
    final int playerY = this.viewBottom;
    if (this.playerImage != null) {
      // Anchor 33 (BOTTOM | HCENTER) stands the catcher on viewBottom, showing moveDir's frame.
      this.drawFrame(graphics, this.playerImage, this.moveDir, 3, playerX, playerY, 33);
    } else {
      graphics.drawRect(playerX - this.slotWidth / 2, playerY - this.slotHeight, this.slotWidth, this.slotHeight);
    }
    int count = this.head - this.tail;
    // During play fade −1 gives every drop shade 0; after a miss, elapsed makes the oldest drops
    // fade first.
    final int fade = this.subMode == 1 ? -1 : this.elapsed;
    if (count < 0) {
      count += this.bufferLen;
    }
    // Drops are drawn newest to oldest with shade rising by stepGap each, so the oldest gets fade
    // itself. Example: elapsed 300 with three drops gives 44, 172, 300.
    int shadeBase = fade - (count - 1) * GameScene.stepGap;
    int index = this.head;
    int strokeStyle = graphics.getStrokeStyle();
    graphics.setColor(0);
    while (index != this.tail) {
      index = (index + this.bufferLen - 1) % this.bufferLen;
      final int slot = 2 * index;
      int dropX = this.ringBuffer[slot];
      int dropY = this.ringBuffer[slot + 1];
      int shade = shadeBase;
      if (shade < 0) {
        shade = 0;
      }
      int frame = 2;
      // Drops still above the lane are drawn with y squeezed to 20 % and x pulled toward the lane
      // centre. At spawn height −1.45 lane heights: squeezed −0.29, depth 29 − 29 = 0 below 25
      // gives frame 0, and perspective 12 moves x 12 % toward the centre.
      if (dropY < 0) {
        dropY = dropY * 20 / 100;
        final int depth = 29 + dropY * 100 / this.laneHeight;
        if (this.cliffImage != null && dropY < 0) {
          frame = 1;
          if (depth < 25) {
            frame = 0;
          }
        }
        final int perspective = -dropY * 100 / this.laneHeight * 12 / 29;
        dropX -= (dropX - this.laneWidth / 2) * perspective / 100;
      }
      // A fading drop shows frame 3.
      if (shade > 0) {
        frame = 3;
      }
      final int screenX = (dropX >> 8) + this.viewLeft;
      final int screenY = (dropY >> 8) + this.viewTop;
      final int drawX = screenX + this.shiftX;
      final int drawY = screenY + this.shiftY;
      if (this.cliffImage != null) {
        this.drawFrame(graphics, this.cliffImage, frame, 4, drawX, drawY, 3);
      } else {
        // Without the drop image, fading drops use the dotted stroke (MIDP DOTTED is 1) and a grey
        // ring that brightens and widens with shade; the solid stroke is restored after the loop.
        if (shade > 0 && strokeStyle != 1) {
          strokeStyle = 1;
          graphics.setStrokeStyle(strokeStyle);
        }
        graphics.setColor(shade + (shade << 8) + (shade << 16));
        graphics.drawArc(drawX - 5 - (shade >> 5), drawY - 3 - (shade >> 6), 10 + (shade >> 4), 6 + (shade >> 5), 0, 360);
      }
      shadeBase += GameScene.stepGap;
    }
    if (strokeStyle != 0) {
      graphics.setStrokeStyle(0);
    }
  }

  // Boxes are {x0, y0, x1, y1, width, height}; compares the current positions.
  public static boolean overlaps(final int[] first, final int[] second, final int[] unused) {
    int distanceX = first[2] - second[2];
    int distanceY = first[3] - second[3];
    if (distanceX < 0) {
      distanceX = -distanceX;
    }
    if (distanceY < 0) {
      distanceY = -distanceY;
    }
    // Both centre distances must be under half the summed sizes; touching edges do not count.
    return distanceX < (first[4] + second[4]) / 2 && distanceY < (first[5] + second[5]) / 2;
  }

  public void initStage3() {
    this.phase = 1;
    this.waveMs = 0;
    this.loadStage3Images();
    // Flag 15 shows the four direction markers on the status bar.
    this.setFlags(15);
    this.inputIndex = 0;
    this.echoIndex = 0;
    this.mistake = false;
    this.echoMs = 0;
    // Dial centre at half the view width and 7/8 of its height, half-size 7/16 of the width by
    // 3/32 of the height, converted from 8.8. Example: pixelScale 2816 gives arrowPos[0] = 1408 ×
    // 16 >> 8 = 88.
    this.arrowPos[0] = this.pixelScale / 2 * 16 >> 8;
    this.arrowPos[1] = this.pixelScaleY * 32 * 7 / 8 >> 8;
    this.arrowHalf[0] = this.pixelScale * 16 * 7 / 16 >> 8;
    this.arrowHalf[1] = this.pixelScaleY * 32 * 3 / 32 >> 8;
  }

  public void loadStage3Images() {
    this.coverImage = this.midlet.getImage(31, 0);
    this.waterImage = this.midlet.getImage(32, 0);
    this.sandImage = this.midlet.getImage(33, 0);
    this.shoreImage = this.midlet.getImage(34, 0);
    this.pinImage = this.midlet.getImage(39, 0);
    this.ropeImage = this.midlet.getImage(38, 0);
    this.flagImage = this.midlet.getImage(40, 0);
    this.boatImage = this.midlet.getImage(41, 0);
    this.reedImage = this.midlet.getImage(36, 0);
    this.rockImage = this.midlet.getImage(37, 0);
  }

  public void unloadStage3() {
    this.unloadStage3Images();
  }

  public void unloadStage3Images() {
    this.coverImage = null;
    this.waterImage = null;
    this.sandImage = null;
    this.shoreImage = null;
    this.midlet.releaseResource(1, 31);
    this.midlet.releaseResource(1, 32);
    this.midlet.releaseResource(1, 33);
    this.midlet.releaseResource(1, 34);
    this.pinImage = null;
    this.ropeImage = null;
    this.flagImage = null;
    this.boatImage = null;
    this.reedImage = null;
    this.rockImage = null;
    this.midlet.releaseResource(1, 39);
    this.midlet.releaseResource(1, 38);
    this.midlet.releaseResource(1, 40);
    this.midlet.releaseResource(1, 41);
    this.midlet.releaseResource(1, 36);
    this.midlet.releaseResource(1, 37);
  }

  public void initStage3Level(final int level) {
    final int row = (this.levelFor(level) - 1) * 2;
    this.patternLength = GameScene.patternTable[row + 0];
    final int changeChance = GameScene.patternTable[row + 1];
    this.replayIndex = 0;
    // Grows to twice the needed length; a large enough array is reused.
    if (this.pattern.length < this.patternLength) {
      this.pattern = new int[this.patternLength * 2];
    }
    this.pattern[0] = RecordStoreUtil.randomInt(4);
    for (int i = 1; i < this.patternLength; ++i) {
      this.pattern[i] = this.pattern[i - 1];
      if (RecordStoreUtil.randomInt(100) < changeChance) {
        // Pick one of the three other directions.
        this.pattern[i] = RecordStoreUtil.randomInt(3);
        // Skipping the previous value keeps the three others equally likely: after 1, a draw of 0
        // stays 0, 1 becomes 2 and 2 becomes 3.
        if (this.pattern[i] >= this.pattern[i - 1]) {
          ++this.pattern[i];
        }
      }
    }
    // Matches timeLimitOf for stage 3: two seconds per step.
    this.timeLeftMs = this.patternLength * 2000;
    // Starting at −1000 leaves one silent second before the first step plays.
    this.demoMs = -1000;
    this.phase = 1;
    this.inputIndex = 0;
    this.echoIndex = 0;
    this.mistake = false;
    this.echoMs = 0;
  }

  public void updateStage3(final int deltaMs) {
    int moveX = 0;
    int moveY = 0;
    // Only new presses count, so each press gives one answer.
    final long keys = this.midlet.gameCanvas.takePressedKeys();
    if (keys != 0L) {
      if ((keys & GameScreen.directionMasks[2]) != 0x0L) {
        --moveX;
      }
      if ((keys & GameScreen.directionMasks[3]) != 0x0L) {
        ++moveX;
      }
      if ((keys & GameScreen.directionMasks[0]) != 0x0L) {
        --moveY;
      }
      if ((keys & GameScreen.directionMasks[1]) != 0x0L) {
        ++moveY;
      }
    }
    this.waveMs -= deltaMs;
    if (this.waveMs < 0) {
      this.waveMs += 3000 * (1 + -this.waveMs / 3000);
    }
    switch (this.phase) {
      case 1: {
        // Example with 4 steps: sounds play as demoMs enters 0, 1000, 2000 and 3000, and input
        // starts once it passes 4000.
        if (this.demoMs > 1000 * this.patternLength) {
          this.phase = 2;
          break;
        }
        final int previousMs = this.demoMs;
        this.demoMs += deltaMs;
        // Negative times map to step −1, because integer division rounds toward zero and −500 /
        // 1000 would give step 0 a second early.
        final int previousStep = previousMs < 0 ? -1 : previousMs / 1000;
        final int step = this.demoMs < 0 ? -1 : this.demoMs / 1000;
        if (step != previousStep && step < this.patternLength) {
          // Direction codes are 0 up, 1 left, 2 down, 3 right, as the input check below shows,
          // each with its own sound.
          switch (this.pattern[step]) {
            case 0:
              this.midlet.playSound(8, 0);
              break;
            case 1:
              this.midlet.playSound(10, 0);
              break;
            case 2:
              this.midlet.playSound(9, 0);
              break;
            case 3:
              this.midlet.playSound(11, 0);
              break;
          }
        }
        break;
      }
      case 2: {
        // While an echo is pending, every 1000 ms echoIndex advances and the step it reaches
        // plays; once it catches up with inputIndex, echoMs is cleared.
        if (this.inputIndex != this.echoIndex) {
          this.echoMs -= deltaMs;
          if (this.echoMs < 0) {
            while (this.echoMs < 0) {
              this.echoMs += 1000;
              ++this.echoIndex;
            }
            if (this.inputIndex != this.echoIndex) {
              switch (this.pattern[this.echoIndex]) {
                case 0:
                  this.midlet.playSound(8, 0);
                  break;
                case 1:
                  this.midlet.playSound(10, 0);
                  break;
                case 2:
                  this.midlet.playSound(9, 0);
                  break;
                case 3:
                  this.midlet.playSound(11, 0);
                  break;
              }
            } else {
              this.echoMs = 0;
            }
          }
        }
        // Running out of time counts as a mistake if the pattern is unfinished.
        if (this.timeLeftMs < 1) {
          this.mistake |= this.inputIndex < this.patternLength;
        } else {
          this.timeLeftMs -= deltaMs;
          if (this.timeLeftMs < 1) {
            this.timeLeftMs = 0;
          }
          if (this.secondsLeft != (this.timeLeftMs + 999) / 1000) {
            this.secondsLeft = (this.timeLeftMs + 999) / 1000;
            this.clearTexts();
          }
          // One answer per tick, ignored after a mistake or once the pattern is complete.
          if (!this.mistake && this.inputIndex < this.patternLength && (moveX != 0 || moveY != 0)) {
            boolean wrong = true;
            switch (this.pattern[this.inputIndex]) {
              case 0:
                if (moveY == -1) {
                  wrong = false;
                }
                break;
              case 1:
                if (moveX == -1) {
                  wrong = false;
                }
                break;
              case 2:
                if (moveY == 1) {
                  wrong = false;
                }
                break;
              case 3:
                if (moveX == 1) {
                  wrong = false;
                }
                break;
            }
            this.mistake |= wrong;
            // With no echo pending, echoIndex steps back and echoMs is 0, so the next tick replays
            // the answered step: after a correct first answer echoIndex is −1, becomes 0 next
            // tick, plays pattern[0] and the dial shows it for about 750 ms.
            if (this.inputIndex == this.echoIndex) {
              --this.echoIndex;
              this.echoMs = 0;
            }
            // A wrong answer does not advance inputIndex.
            if (!this.mistake) {
              ++this.inputIndex;
            }
          }
        }
        // The outcome waits until the echoes catch up, so replays finish first; a mistake leads to
        // the failed phase, a fully echoed pattern to a count-up worth 10 per step.
        if (this.echoIndex == this.inputIndex) {
          if (this.mistake) {
            this.failMs = 0;
            this.phase = 3;
            this.echoMs = 0;
            if (this.midlet.soundOptions[1] != 0) {
              this.midlet.vibrate(250);
            }
            break;
          }
          if (this.echoIndex == this.patternLength) {
            this.baseScore = this.score;
            this.bonus = this.patternLength * 10;
            this.delayMs = 1000;
            this.phase = 4;
          }
        }
        break;
      }
      case 3: {
        // The check precedes adding deltaMs, so the life is lost on the first tick after 500 ms.
        if (this.failMs > 500) {
          --this.lives;
          this.level = ((this.level > 1) ? (this.level - 1) : 1);
          if (this.lives < 1) {
            this.midlet.setState(28);
          } else {
            this.clearTexts();
            this.midlet.setState(27);
          }
        }
        this.failMs += deltaMs;
        break;
      }
      case 4: {
        this.delayMs -= deltaMs;
        if (this.delayMs < 0) {
          this.score = this.baseScore + this.bonus;
          // Only the first completion of that level sets the flag and newRecord.
          if (this.level == GameScene.cardLevels[1]) {
            if (this.midlet.unlocked[1] == 0) {
              this.newRecord = true;
              this.midlet.unlocked[1] = 1;
              if (this.midlet.unlocked[0] + this.midlet.unlocked[1] + this.midlet.unlocked[2] + this.midlet.unlocked[3] > 3) {
                this.midlet.unlocked[4] = 1;
              }
            }
          }
          ++this.level;
          this.clearTexts();
          this.midlet.setState(102);
          break;
        }
        final int gained = this.bonus * (1000 - this.delayMs) / 1000;
        this.score = this.baseScore + gained;
        this.clearTexts();
        break;
      }
    }
  }

  public void paintStage3(final Graphics graphics) {
    graphics.setClip(this.viewLeft, this.viewTop, this.viewRight - this.viewLeft, this.viewBottom - this.viewTop);
    final int height = this.viewBottom - this.viewTop;
    final int width = this.viewRight - this.viewLeft;
    final int top = this.viewTop;
    this.paintWater(graphics, top, height, width);
    // The sand band starts at mid-height; paintSand returns its bottom and the shore fills the
    // rest.
    final int sandBottom = this.paintSand(graphics, top + height / 2, height);
    if (this.shoreImage != null) {
      this.fillTiles(graphics, this.shoreImage, this.viewLeft, sandBottom, this.viewRight, this.viewBottom);
    } else {
      graphics.setColor(2571847);
      graphics.fillRect(this.viewLeft, sandBottom, width, this.viewBottom - sandBottom);
    }
    // The direction the dial shows also sets the figure's pose.
    final int shown = this.paintDial(graphics);
    final int coverX = (this.viewRight + this.viewLeft) / 2;
    int coverY = (this.viewBottom + this.viewTop) / 8;
    if (this.coverImage != null) {
      // With the cover image, its y is half the image height.
      coverY = this.coverImage.getHeight() / 2;
    }
    this.paintSparkles(graphics, coverX, coverY);
    if (this.coverImage != null) {
      this.drawFrame(graphics, this.coverImage, this.waveMs / 375 % 2, 2, this.viewLeft + coverX, this.viewLeft + coverY, 3);
    } else {
      graphics.setColor(16777215);
      graphics.fillRect(coverX - coverY / 2, this.viewTop, coverY, coverY);
    }
    this.paintFigure(graphics, shown);
  }

  // Draws the direction dial and returns the direction being shown, or -1.
  private int paintDial(final Graphics graphics) {
    int shown = -1;
    final int left = this.viewLeft + this.arrowPos[0] - this.arrowHalf[0];
    final int top = this.viewTop + this.arrowPos[1] - this.arrowHalf[1];
    final int width = 2 * this.arrowHalf[0];
    final int height = 2 * this.arrowHalf[1];
    // During input the ring is outlined and shows an echoed step only while echoMs > 250, the
    // first 750 ms of its second; the other phases show the demo step for the first 750 ms of each
    // second.
    if (this.phase == 2) {
      this.paintRing(graphics, left, top, width, height, true);
      if (this.echoIndex != this.inputIndex && this.echoMs > 250) {
        shown = this.pattern[this.echoIndex];
      }
    } else {
      graphics.setColor(5075583);
      graphics.fillArc(left, top, width, height, 0, 360);
      if (this.demoMs > 0) {
        final int step = this.demoMs / 1000;
        int visible = 1;
        if (this.phase != 2) {
          visible = this.demoMs % 1000 < 750 ? 1 : 0;
        }
        if (step < this.patternLength && visible != 0) {
          shown = this.pattern[step];
        }
      }
    }
    if (shown != -1) {
      final int colorIndex = shown;
      int startAngle = 0;
      int arcAngle = 0;
      // MIDP arcs run counterclockwise from three o'clock: 0 fills 10°–170° (top), 1 170°–190°
      // (left), 2 190°–350° (bottom), 3 350°–370° (right).
      switch (shown) {
        case 0:
          startAngle = 10;
          arcAngle = 160;
          break;
        case 1:
          startAngle = 170;
          arcAngle = 20;
          break;
        case 2:
          startAngle = 190;
          arcAngle = 160;
          break;
        case 3:
          startAngle = 350;
          arcAngle = 20;
          break;
      }
      graphics.setColor(GameScene.arrowColors[colorIndex]);
      graphics.fillArc(left, top, width, height, startAngle, arcAngle);
    }
    return shown;
  }

  private void paintRing(final Graphics graphics, final int left, final int top, final int width, final int height, final boolean outlined) {
    if (outlined) {
      graphics.setColor(12186879);
      graphics.fillArc(left, top, width, height, 0, 360);
    }
    graphics.setColor(5075583);
    // The inner disc is inset 2 pixels, leaving a 2-pixel outline when outlined.
    graphics.fillArc(left + 2, top + 2, width - 4, height - 4, 0, 360);
  }

  private void paintMarker(final Graphics graphics, final int mask, final int x, final int y, final int anchor, final int frame) {
    // The overlay is a 5-frame strip; with no overlay image nothing is drawn.
    if ((this.flags & mask) != 0) {
      final Image overlay = this.overlayImage;
      if (overlay != null) {
        this.drawFrame(graphics, overlay, frame, 5, x, y, anchor);
      }
    }
  }

  private void paintWater(final Graphics graphics, final int top, final int height, final int width) {
    if (this.waterImage == null) {
      graphics.setColor(142648);
      graphics.fillRect(this.viewLeft, this.viewTop, width, height / 2);
      final int stripe = (this.viewRight - this.viewLeft) / 12;
      final int stripeOffset = (this.viewRight - this.viewLeft - stripe * 12) / 2;
      this.paintStripes(graphics, 71196, this.viewLeft, this.viewTop, this.viewRight, this.viewTop + height / 2, stripe, stripe, stripeOffset - 1, -1);
      this.paintStripes(graphics, 1788001, this.viewLeft, this.viewTop, this.viewRight, this.viewTop + height / 2, stripe, stripe, stripeOffset, 0);
      // Fallback posts start at an eighth of the width and repeat every quarter, each 1/32 wide
      // (rounded up) with a 1/64-wide dark band on its left.
      final int postWidth = (width + 31) / 32;
      final int shadowWidth = (width + 63) / 64;
      for (int x = width / 8; x < width; x += width / 4) {
        graphics.setColor(11110692);
        graphics.fillRect(x, top, postWidth, height / 2);
        graphics.setColor(0);
        graphics.fillRect(x - shadowWidth, top, shadowWidth, height / 2);
      }
      return;
    }
    // With the image, the water fills the top half of the view.
    this.fillTiles(graphics, this.waterImage, this.viewLeft, top, this.viewRight, top + height / 2);
  }

  private int paintSand(final Graphics graphics, final int top, final int height) {
    int bottom;
    if (this.sandImage != null) {
      bottom = top + this.sandImage.getHeight();
      this.fillTiles(graphics, this.sandImage, this.viewLeft, top, this.viewRight, bottom);
    } else {
      bottom = this.paintGradient(graphics, top, height);
    }
    return bottom;
  }

  private int paintGradient(final Graphics graphics, final int top, final int height) {
    // One line per quarter of the height, rounded up: height 150 gives 38 lines, and the returned
    // bottom is top + 38.
    final int lines = (height + 3) / 4;
    for (int i = 0; i < lines; ++i) {
      graphics.setColor(this.lerpColor(597035, 2571847, i, lines));
      graphics.drawLine(this.viewLeft, top + i, this.viewRight, top + i);
    }
    return top + lines;
  }

  /**
   * Direction codes map to pose rows: up 4, left 1, down 3, right 2, none 0; the failed phase
   * always uses pose 5.
   */
  private int poseFor(final int direction) {
    int pose;
    switch (direction) {
      case 0:
        pose = 4;
        break;
      case 1:
        pose = 1;
        break;
      case 2:
        pose = 3;
        break;
      case 3:
        pose = 2;
        break;
      default:
        pose = 0;
        break;
    }
    if (this.phase == 3) {
      pose = 5;
    }
    return pose;
  }

  private void paintFigure(final Graphics graphics, final int direction) {
    final int pose = this.poseFor(direction);
    // A pose row holds six frame entries and twelve offset entries; part k uses frame entry k and
    // the offset pair starting at 2k.
    final int frameBase = pose * 6;
    final int offsetBase = pose * 6 * 2;
    // Offsets are from a point 15 pixels left of and 23 pixels above the view centre.
    final int originX = (this.viewRight + this.viewLeft) / 2 - 15;
    final int originY = (this.viewBottom + this.viewTop) / 2 - 23;
    int frame = GameScene.poseFrames[frameBase + 1];
    int x = GameScene.poseOffsets[offsetBase + 2] + originX;
    int y = GameScene.poseOffsets[offsetBase + 2 + 1] + originY;
    // Parts are drawn in the order rope, pin, reed, rock, flag, boat, so later parts cover earlier
    // ones; missing images become outlined rectangles.
    if (this.ropeImage != null) {
      this.drawFrame(graphics, this.ropeImage, frame, 2, x, y, 20);
    } else {
      graphics.setColor(16711680);
      graphics.drawRect(x, y, 10, 10);
    }
    frame = GameScene.poseFrames[frameBase + 0];
    x = GameScene.poseOffsets[offsetBase + 0] + originX;
    y = GameScene.poseOffsets[offsetBase + 0 + 1] + originY;
    if (this.pinImage != null) {
      this.drawFrame(graphics, this.pinImage, frame, 3, x, y, 20);
    } else {
      graphics.setColor(16777215);
      graphics.drawRect(x, y, 5, 10);
    }
    frame = GameScene.poseFrames[frameBase + 4];
    x = GameScene.poseOffsets[offsetBase + 8] + originX;
    y = GameScene.poseOffsets[offsetBase + 8 + 1] + originY;
    if (this.reedImage != null) {
      this.drawFrame(graphics, this.reedImage, frame, 2, x, y, 20);
    } else {
      graphics.setColor(0);
      graphics.drawRect(x, y, 5, 15);
    }
    frame = GameScene.poseFrames[frameBase + 5];
    x = GameScene.poseOffsets[offsetBase + 10] + originX;
    y = GameScene.poseOffsets[offsetBase + 10 + 1] + originY;
    if (this.rockImage != null) {
      this.drawFrame(graphics, this.rockImage, frame, 2, x, y, 20);
    } else {
      graphics.setColor(0);
      graphics.drawRect(x, y, 5, 15);
    }
    frame = GameScene.poseFrames[frameBase + 2];
    x = GameScene.poseOffsets[offsetBase + 4] + originX;
    y = GameScene.poseOffsets[offsetBase + 4 + 1] + originY;
    if (this.flagImage != null) {
      this.drawFrame(graphics, this.flagImage, frame, 3, x, y, 20);
    } else {
      graphics.setColor(16776960);
      graphics.drawRect(x, y, 5, 10);
    }
    frame = GameScene.poseFrames[frameBase + 3];
    x = GameScene.poseOffsets[offsetBase + 6] + originX;
    y = GameScene.poseOffsets[offsetBase + 6 + 1] + originY;
    if (this.boatImage != null) {
      this.drawFrame(graphics, this.boatImage, frame, 3, x, y, 20);
    } else {
      graphics.setColor(16776960);
      graphics.drawRect(x, y, 5, 10);
    }
  }

  private void paintSparkles(final Graphics graphics, final int focusX, final int focusY) {
    final int rows = 29;
    final int columns = 13;
    final int curve = (this.viewRight - this.viewLeft) * (this.viewBottom - this.viewLeft);
    final int[] colors = {3722494, 5887482, 11467775};
    // Covers 21 of 29 rows (29 × 3 / 4) across 13 columns; the fixed hash (row + 17)(column + 31)
    // × 643 mod 223 < 13 picks the same cells every frame, and seed mod 3 picks the colour.
    for (int row = 0; row < rows * 3 / 4; ++row) {
      final int rowY = row * (this.viewBottom - this.viewTop) / rows;
      for (int column = 0; column < columns; ++column) {
        final int seed = (row + 17) * (column + 31) * 643;
        if (seed % 223 < 13) {
          // x scrolls once across the width per 3000 ms waveMs cycle, wrapped back by the modulus.
          final int x = ((this.viewRight - this.viewLeft) * column / columns + (this.viewRight - this.viewLeft) * this.waveMs / 3000) % (this.viewRight - this.viewLeft);
          final int distanceX = x - focusX;
          // y moves away from focusY in proportion to the squared horizontal distance from focusX;
          // at focusX it stays rowY.
          final int y = (rowY - focusY) * (distanceX * distanceX) / curve + rowY;
          graphics.setColor(colors[seed % colors.length]);
          graphics.fillRect(x, y, 2, 2);
        }
      }
    }
  }

  public void initStage2() {
    this.dropPhase = 1;
    this.goalLane = 3;
    this.dropperLane = 0;
    for (int i = 0; i < this.positions.length; ++i) {
      // Initial positions 0, 853 and 1706: rows 0, 3⅓ and 6⅔ in 8.8.
      this.positions[i] = (10 * i << 8) / 3;
    }
    this.shelfMin = 0;
    this.shelfMax = 2560;
    // 16 rows per second, half the view height.
    this.fallSpeed = this.pixelScaleY * 16;
    // Radius is the smaller of half a column and two rows, in pixels. Example: a 176 × 180 view
    // gives 5 and 11, so 5.
    this.ballRadius = this.pixelScale >> 9;
    final int radiusY = this.pixelScaleY >> 7;
    if (radiusY < this.ballRadius) {
      this.ballRadius = radiusY;
    }
    this.blinkMs = 0;
    this.flashMs = 0;
    this.loadStage2Images();
    // Flag 28 shows the left, right and centre markers.
    this.setFlags(28);
  }

  public void loadStage2Images() {
    this.ballImage = this.midlet.getImage(42, 0);
    this.targetImage = this.midlet.getImage(43, 0);
  }

  public void initStage2Level(final int level) {
    this.dropperLane = RecordStoreUtil.randomInt(4);
    this.goalLane = RecordStoreUtil.randomInt(4);
    final int clamped = this.levelFor(level);
    // The dropper walks on clamped levels 5, 6 and 10 and up.
    if (clamped != 5 && clamped != 6 && clamped <= 9) {
      this.dropperMoves = false;
    } else {
      this.dropperMoves = true;
      // The dropper starts moving away from the edge it is on: lane 3 moves left, any other lane
      // right.
      this.dropperDir = this.dropperLane == 3 ? -1 : 1;
      this.dropperMs = 0;
    }
    final int row = (clamped - 1) * 4;
    int shelf = 0;
    // Three distinct whole-row heights 0–9 are drawn, redrawing on a duplicate; the table's
    // columns 0–2 say which of them move.
    while (shelf < this.positions.length) {
      while (true) {
        int duplicate = 0;
        this.positions[shelf] = RecordStoreUtil.randomInt(10) << 8;
        for (int i = 0; i < shelf; ++i) {
          if (this.positions[shelf] == this.positions[i]) {
            duplicate = 1;
          }
        }
        if (duplicate == 0) {
          if (GameScene.shelfTable[row + shelf] == 0) {
            this.velocities[shelf] = 0;
          } else {
            // Random sign; the speed is randomBetween(1, 11) rows per second in 8.8, since (n * 10
            // << 8) / 10 is n * 256.
            this.velocities[shelf] = RecordStoreUtil.randomInt(2) == 0 ? -1 : 1;
            this.velocities[shelf] *= (RecordStoreUtil.randomBetween(1, 11) * 10 << 8) / 10;
          }
          ++shelf;
          break;
        }
      }
    }
    this.timeLeftMs = GameScene.shelfTable[row + 3];
    this.blinkMs = 0;
    this.flashMs = 0;
    this.dropPhase = 1;
  }

  public void unloadStage2() {
    this.unloadStage2Images();
  }

  public void unloadStage2Images() {
    this.ballImage = null;
    this.targetImage = null;
    this.midlet.releaseResource(1, 42);
    this.midlet.releaseResource(1, 43);
  }

  public void updateStage2(final int deltaMs) {
    int moveX = 0;
    int fire = 0;
    final long keys = this.midlet.gameCanvas.takePressedKeys();
    if (keys != 0L) {
      if ((keys & GameScreen.directionMasks[2]) != 0x0L) {
        --moveX;
      }
      if ((keys & GameScreen.directionMasks[3]) != 0x0L) {
        ++moveX;
      }
      if ((keys & GameScreen.directionMasks[4]) != 0x0L) {
        fire = 1;
      }
    }
    switch (this.dropPhase) {
      case 1: {
        // Left and right steer the goal lane, clamped to 0–3.
        if (moveX != 0) {
          this.goalLane += moveX;
          if (this.goalLane < 0) {
            this.goalLane = 0;
          }
          if (this.goalLane > 3) {
            this.goalLane = 3;
          }
        }
        // Moving shelves bounce between shelfMin and shelfMax, reversing at each end.
        for (int i = 0; i < this.velocities.length; ++i) {
          if (this.velocities[i] != 0) {
            this.positions[i] += this.velocities[i] * deltaMs / 1000;
            if (this.positions[i] < this.shelfMin) {
              this.positions[i] = this.shelfMin;
              this.velocities[i] = -this.velocities[i];
            }
            if (this.positions[i] > this.shelfMax) {
              this.positions[i] = this.shelfMax;
              this.velocities[i] = -this.velocities[i];
            }
          }
        }
        if (this.dropperMoves) {
          this.dropperMs += deltaMs;
          // The dropper steps one lane every 2000 ms, carrying the remainder and reversing at
          // lanes 0 and 3.
          if (this.dropperMs > 2000) {
            this.dropperLane += this.dropperDir;
            if (this.dropperLane == 0) {
              this.dropperDir = 1;
            }
            if (this.dropperLane == 3) {
              this.dropperDir = -1;
            }
            this.dropperMs %= 2000;
          }
        }
        // A timeout forces the drop.
        if (this.timeLeftMs < 1) {
          fire = 1;
        } else {
          this.timeLeftMs -= deltaMs;
          if (this.timeLeftMs < 1) {
            this.timeLeftMs = 0;
          }
        }
        if (this.secondsLeft != (this.timeLeftMs + 999) / 1000) {
          this.secondsLeft = (this.timeLeftMs + 999) / 1000;
          this.clearTexts();
        }
        if (fire != 0) {
          // Keep neighbouring shelves from sitting at the same height.
          for (int i = 1; i < this.velocities.length; ++i) {
            if (this.positions[i] == this.positions[i - 1]) {
              this.positions[i] += this.velocities[i] * deltaMs / 1000;
              if (this.positions[i] < this.shelfMin) {
                this.positions[i] = this.shelfMin;
              }
              if (this.positions[i] > this.shelfMax) {
                this.positions[i] = this.shelfMax;
              }
            }
          }
          // The ball starts at the dropper's lane centre (column 2 + 4 × lane) on row 9; while
          // targetIndex equals ballLane it falls, otherwise it rolls toward targetIndex.
          this.ballLane = this.targetIndex = this.dropperLane;
          this.ballPos[0] = (2 + 4 * this.ballLane) * this.pixelScale;
          this.ballPos[1] = this.pixelScaleY * 9;
          // A height of 0 lets findShelf pick the highest shelf reachable from the lane.
          this.shelfIndex = this.findShelf(this.ballLane, 0);
          this.midlet.playSound(6, 0);
          this.flashMs = 500;
          this.dropPhase = 6;
          this.waitTotal = 0;
        }
        break;
      }
      case 4: {
        // The check precedes adding deltaMs, so the life is lost on the first tick after 500 ms;
        // paintStage2 grows the miss circle over the same 500 ms.
        if (this.missMs > 500) {
          --this.lives;
          this.level = ((this.level > 1) ? (this.level - 1) : 1);
          if (this.lives < 1) {
            this.midlet.setState(28);
          } else {
            this.clearTexts();
            this.midlet.setState(27);
          }
        }
        this.missMs += deltaMs;
        break;
      }
      case 5: {
        this.delayMs -= deltaMs;
        this.blinkMs -= deltaMs;
        if (this.blinkMs < 0) {
          // blinkMs cycles every 500 ms; the target shows frame 1 in the upper half of each cycle.
          this.blinkMs += (-this.blinkMs / 500 + 1) * 500;
        }
        if (this.delayMs < 0) {
          this.score = this.baseScore + this.bonus;
          // Stage 2 sets both unlocked[2] and unlocked[3] on the first completion of its level.
          if (this.level == GameScene.cardLevels[2]) {
            if (this.midlet.unlocked[2] == 0) {
              this.newRecord = true;
              this.midlet.unlocked[3] = 1;
              this.midlet.unlocked[2] = 1;
              if (this.midlet.unlocked[0] + this.midlet.unlocked[1] + this.midlet.unlocked[2] + this.midlet.unlocked[3] > 3) {
                this.midlet.unlocked[4] = 1;
              }
            }
          }
          ++this.level;
          this.clearTexts();
          this.midlet.setState(102);
          break;
        }
        final int gained = this.bonus * (1000 - this.delayMs) / 1000;
        this.score = this.baseScore + gained;
        this.clearTexts();
        break;
      }
      case 6: {
        int fallStep = this.fallSpeed * deltaMs / 1000;
        if (this.flashMs > 0) {
          this.flashMs -= deltaMs;
        }
        this.waitTotal += deltaMs;
        if (this.ballLane != this.targetIndex) {
          if (this.ballLane > this.targetIndex) {
            fallStep = -fallStep;
          }
          this.ballPos[0] += fallStep;
          // Moving right, lane = (column − 2) / 4 reaches the target exactly at its centre; moving
          // left, the +1 delays arrival until the ball passes that centre. Example from lane 1 to
          // lane 0: columns 6 down to 2 give lane 0 + 1 = 1, and below column 2 the lane is −1 + 1
          // = 0, so the ball snaps to column 2.
          final int column = this.ballPos[0] / this.pixelScale - 2;
          int lane = column < 0 ? -1 : column / 4;
          if (fallStep < 0) {
            ++lane;
          }
          if (lane == this.targetIndex) {
            this.ballLane = this.targetIndex;
            this.ballPos[0] = (2 + 4 * this.ballLane) * this.pixelScale;
            // After rolling off a shelf, the next shelf must lie below the one just left, whose
            // depth is 512 + its position.
            this.shelfIndex = this.shelfIndex < 0 ? -1 : this.findShelf(this.ballLane, 512 + this.positions[this.shelfIndex]);
          }
          break;
        }
        this.ballPos[1] += fallStep;
        // Rest height is row 11 plus the shelf's row position, the same formula paintStage2 uses,
        // so the ball stops on the drawn shelf.
        int restY = 11 * this.pixelScaleY;
        if (this.shelfIndex > -1) {
          restY += this.positions[this.shelfIndex] * this.pixelScaleY >> 8;
        }
        if (this.shelfIndex > -1 && this.ballPos[1] > restY) {
          this.ballPos[1] = restY;
          // Shelf i spans lane i to lane i + 1: a ball landing on the shelf of its own lane rolls
          // right, one landing on the shelf to its left rolls to lane i − 1.
          this.targetIndex = this.shelfIndex == this.ballLane ? this.ballLane + 1 : this.shelfIndex;
        }
        // Past row 23, the bottom of the poles, the drop is over.
        if (this.ballPos[1] > this.pixelScaleY * 23) {
          if (this.ballLane == this.goalLane) {
            this.flashMs = 0;
            this.blinkMs = 500;
            this.dropPhase = 5;
            this.delayMs = 1000;
            this.baseScore = this.score;
            // 10 points per remaining second rounded up, at least 10: 3200 ms left gives 40.
            this.bonus = (this.timeLeftMs + 999) / 1000;
            if (this.bonus < 1) {
              this.bonus = 1;
            }
            this.bonus *= 10;
            this.midlet.playSound(4, 0);
            break;
          }
          if (this.midlet.soundOptions[1] != 0) {
            this.midlet.vibrate(250);
          } else {
            this.midlet.playSound(4, 0);
          }
          this.dropPhase = 4;
          this.missMs = 0;
        }
        break;
      }
    }
  }

  // Returns the shelf in or beside the lane that catches a ball above height, or -1.
  private int findShelf(final int lane, final int height) {
    // 3584 exceeds every shelf depth (at most 512 + 2560 = 3072), so it stands for "no shelf yet".
    int nearest = 3584;
    int shelf = -1;
    // The shelf on the lane's right exists for lanes 0–2 and the one on its left for lanes 1–3;
    // the left one wins only if strictly higher and still below height. Example: lane 1, height 0,
    // positions {1024, 256, …}: right depth 768 is chosen and left 1536 is not smaller, so shelf
    // 1.
    if (lane < 3 && height < 512 + this.positions[lane]) {
      shelf = lane;
      nearest = 512 + this.positions[shelf];
    }
    if (lane > 0) {
      final int leftShelf = 512 + this.positions[lane - 1];
      if (leftShelf < nearest && height < leftShelf) {
        shelf = lane - 1;
      }
    }
    return shelf;
  }

  public void paintStage2(final Graphics graphics) {
    graphics.setClip(this.viewLeft, this.viewTop, this.viewRight - this.viewLeft, this.viewBottom - this.viewTop);
    final int skyTop = this.viewTop;
    // Rows convert to pixels with pixelScaleY >> 8: sky 8 rows, wall 20 rows, floor the rest.
    final int skyHeight = 8 * this.pixelScaleY >> 8;
    graphics.setColor(5383796);
    graphics.fillRect(this.viewLeft, skyTop, this.viewRight - this.viewLeft, skyHeight);
    final int wallTop = skyTop + skyHeight;
    final int wallHeight = 20 * this.pixelScaleY >> 8;
    graphics.setColor(6623082);
    graphics.fillRect(this.viewLeft, wallTop, this.viewRight - this.viewLeft, wallHeight);
    final int stripe = (this.viewRight - this.viewLeft) / 12;
    final int stripeOffset = (this.viewRight - this.viewLeft - stripe * 12) / 2;
    this.paintStripes(graphics, 4524616, this.viewLeft, wallTop, this.viewRight, wallTop + wallHeight, stripe, stripe, stripeOffset - 1, -1);
    this.paintStripes(graphics, 8454281, this.viewLeft, wallTop, this.viewRight, wallTop + wallHeight, stripe, stripe, stripeOffset, 0);
    final int floorTop = wallTop + wallHeight;
    final int floorHeight = this.viewBottom - floorTop;
    graphics.setColor(12956626);
    graphics.fillRect(this.viewLeft, floorTop, this.viewRight - this.viewLeft, floorHeight);
    int laneX = 2 * this.pixelScale;
    // Poles start at row 9 and run 14 rows, ending on row 23 where a drop finishes.
    final int poleTop = this.viewTop + (9 * this.pixelScaleY >> 8);
    final int poleHeight = 14 * this.pixelScaleY >> 8;
    for (int lane = 0; lane < 4; ++lane) {
      final int x = this.viewLeft + (laneX >> 8);
      // Each pole is three nested bands; radius 5 gives bands of half-width 5, 3 and 1.
      int radius = this.ballRadius;
      if (radius > 0) {
        graphics.setColor(6507282);
        graphics.fillRect(x - radius, poleTop, 2 * radius + 1, poleHeight);
        radius -= (radius + 3) / 4;
      }
      if (radius > 0) {
        graphics.setColor(10520100);
        graphics.fillRect(x - radius, poleTop, 2 * radius + 1, poleHeight);
        radius -= (radius + 1) / 2;
      }
      if (radius < 0) {
        radius = 0;
      }
      graphics.setColor(15450727);
      graphics.fillRect(x - radius, poleTop, 2 * radius + 1, poleHeight);
      laneX += 4 * this.pixelScale;
    }
    int shelfX = 2 * this.pixelScale;
    // Shelf i is 4 columns wide, from lane i's centre to lane i + 1's, at row 11 plus its
    // position.
    final int shelfWidth = 4 * this.pixelScale >> 8;
    for (int i = 0; i < this.positions.length; ++i) {
      final int y = this.viewTop + (11 * this.pixelScaleY + (this.positions[i] * this.pixelScaleY >> 8) >> 8);
      final int x = this.viewLeft + (shelfX >> 8);
      int radius = this.ballRadius;
      if (radius > 0) {
        graphics.setColor(6507282);
        graphics.fillRect(x + radius, y - radius, shelfWidth - 2 * radius + 1, 2 * radius + 1);
        radius -= (radius + 3) / 4;
      }
      if (radius > 0) {
        graphics.setColor(10520100);
        graphics.fillRect(x + radius, y - radius, shelfWidth - 2 * radius + 1, 2 * radius + 1);
        radius -= (radius + 1) / 2;
      }
      if (radius < 0) {
        radius = 0;
      }
      graphics.setColor(15450727);
      graphics.fillRect(x + radius, y - radius, shelfWidth - 2 * radius + 1, 2 * radius + 1);
      shelfX += 4 * this.pixelScale;
    }
    final int dropperX = this.viewLeft + ((2 + 4 * this.dropperLane) * this.pixelScale >> 8);
    if (this.ballImage != null) {
      // The dropper shows frame 1 while flashMs runs, for 500 ms after a drop.
      this.drawFrame(graphics, this.ballImage, this.flashMs > 0 ? 1 : 0, 2, dropperX, poleTop, 40);
    } else {
      final int dropperY = this.viewTop + (4 * this.pixelScaleY >> 8);
      graphics.setColor(0);
      graphics.fillRect(dropperX - 10, dropperY - 5, 20, 10);
    }
    // The ball is drawn only while it is moving, as three nested discs shrinking by about half
    // each step.
    if (this.dropPhase == 6) {
      final int radius = this.ballRadius;
      graphics.setColor(0);
      graphics.fillArc(this.viewLeft + (this.ballPos[0] >> 8) - radius, this.viewTop + (this.ballPos[1] >> 8) - radius, 2 * radius + 1, 2 * radius + 1, 0, 360);
      int inner = radius - (radius + 1) / 2;
      if (inner > -1) {
        graphics.setColor(8355711);
        graphics.fillArc(this.viewLeft + (this.ballPos[0] >> 8) - inner, this.viewTop + (this.ballPos[1] >> 8) - inner, 2 * inner + 1, 2 * inner + 1, 0, 360);
        inner -= (inner + 1) / 2;
      }
      if (inner > -1) {
        graphics.setColor(16777215);
        graphics.fillArc(this.viewLeft + (this.ballPos[0] >> 8) - inner, this.viewTop + (this.ballPos[1] >> 8) - inner, 2 * inner + 1, 2 * inner + 1, 0, 360);
      }
    }
    final int goalX = this.viewLeft + ((2 + 4 * this.goalLane) * this.pixelScale >> 8);
    if (this.targetImage != null) {
      // The target shows frame 1 while blinkMs is 250 or more; during aiming blinkMs stays 0, so
      // frame 0.
      this.drawFrame(graphics, this.targetImage, this.blinkMs < 250 ? 0 : 1, 2, goalX, poleTop + poleHeight, 17);
    } else {
      final int goalY = this.viewTop + (28 * this.pixelScaleY >> 8);
      graphics.setColor(65280);
      graphics.fillRect(goalX - 10, goalY - 5, 20, 10);
    }
    if (this.dropPhase == 4) {
      graphics.setColor(0);
      // On a miss a black ellipse around the ball grows to the full view width and height over 500
      // ms.
      final int radiusX = (this.viewRight - this.viewLeft) * this.missMs / 500;
      final int radiusY = (this.viewBottom - this.viewTop) * this.missMs / 500;
      graphics.fillArc(this.viewLeft + (this.ballPos[0] >> 8) - radiusX, this.viewTop + (this.ballPos[1] >> 8) - radiusY, 2 * radiusX + 1, 2 * radiusY + 1, 0, 360);
    }
  }
}
