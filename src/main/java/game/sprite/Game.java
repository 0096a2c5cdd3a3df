/*
 * Runs a 128 by 160 block-breaker game on a GameCanvas. The constructor shows the canvas and
 * starts a thread in run, which repaints about every 16 ms until state becomes -1, then releases
 * sprites and calls BBDGame.shutdown. Each paint latches the key bits gathered by the key
 * callbacks and advances runStateMachine one frame for the current state: loading, main menu,
 * help, play, pause, dialog, confirmation or life loss. It then draws the bottom labels and
 * applies deferred key releases. Almost all data lives in static fields shared by these methods,
 * so one state sets fields that later frames and other states read. Sprites come from packed
 * resource files and texts from a string table, and sounds are MIDI slices of one file played
 * through a SoundServer queue.
 */
package game.sprite;

import BBD.BBDGame;
import SellaNia.cMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Its own thread in run and the UI callbacks (key events, paint, hideNotify, showNotify) all work
 * on the same static fields below.
 */
public final class Game extends GameCanvas implements Runnable
{
    /**
     * Receives clip ids through enqueue. It is sent -1 when sound is switched off, when the canvas
     * is hidden, and when playSound asks for a stop.
     */
    private static SoundServer soundManager;
    /**
     * Set by the return-to-menu confirmation. The main menu consumes it by clearing lastSoundId
     * and requesting sound 6.
     */
    public static boolean restartRequested = false;
    // byte offsets of each MIDI clip inside /BBD/s.dat; the last entry is the total size
    static final short[] soundOffsets = { 0, 1093, 1578, 1715, 1793, 1946, 2092, 4596, 4764, 4892, 5012, 5012, 5201, 5429, 5550,
            5652, 5760 };
    /**
     * Menu background, loaded in loading step 1. If loading throws it stays null, and the menu
     * screens draw without it.
     */
    static Image splashImage = null;
    /**
     * Size of menuItems. pollAction and the three-row menu wrap the cursor modulo this count, so
     * it must stay positive.
     */
    static int menuItemCount;
    static String[] menuItems;
    /**
     * Pause menu labels. Five slots are allocated, but the pause menu wraps over four, so only
     * indices 0 to 3 are shown.
     */
    static String[] pauseItems;
    /**
     * Brick count at the last ball-speed recomputation in play. A change makes every free ball get
     * a new speed.
     */
    static int prevBricksLeft = 0;
    /**
     * Shared state of the ball-speed ramp. computeBallSpeed reads and writes these; startLevel
     * clears speedRamp, the first launch stamps speedTime, and losing the last ball restarts the
     * ramp.
     */
    static int rampStep = 0;
    static int lastSpeed = 0;
    static int rampSpeed = 0;
    static boolean speedRamp = false;
    static boolean speedClamped = false;
    static long speedTime = 0L;
    /**
     * Tilt steps that computeBallSpeed applies at 256 each. startLevel and a lost life reset it to
     * 0.
     */
    static int tiltInput = 0;
    /**
     * Background colour last filled by buildLevelImage. The help screen repaints a small corner
     * with it.
     */
    static int bgColor = 0;
    /**
     * Set by hideNotify when a confirmation was open. On its next frame the pause menu or main
     * menu reopens that dialog and clears the flag.
     */
    static boolean pendingMenuConfirm = false;
    static boolean pendingQuitConfirm = false;
    /**
     * One background colour per world 0..4. buildLevelImage and drawMessages index it by world.
     */
    static int[] levelColors = { 9700036, 131821, 701718, 13303808, 14907656 };
    /**
     * Paddle width in px, indexed by player.level 0..4. Half of each entry, shifted left by 8,
     * bounds a ball resting on the paddle.
     */
    static int[] paddleWidths = { 19, 22, 31, 35, 39 };
    /**
     * String table filled by loadTexts. Screens address entries by fixed index, and selectHint
     * takes the last three.
     */
    static String[] texts;
    /**
     * Sprite whose frames 0 to 3 drawSprite maps its types onto.
     */
    static PackedImage backdrop;
    /**
     * Five slots. loadGameSprites fills index 0, and buildLevelImage draws the slot for the world
     * it is given.
     */
    static PackedImage[] menuSprites;
    /**
     * State a confirmation dialog returns to on No. The pause menu, main menu and sound screen
     * store 7, 20 and 47; drawConfirm offers ending or restarting only when it is 7 or 20.
     */
    static int returnState = 0;
    /**
     * -1 while no confirmation has just closed. drawConfirm sets 0 on confirm, and the menu states
     * reset it to -1 at the start of each frame before checking it.
     */
    int confirmTimer = -1;
    /**
     * Highlighted button of the confirmation dialog: true marks the left one (texts[54]), false
     * the right one (texts[55]). Every dialog opens with false.
     */
    static boolean confirmChoice = true;
    static String[] hintTexts;
    static boolean levelDone;
    /**
     * Highest levelIndex recorded in world 0. It is raised when a dialog ends there, and by
     * startLevel for levels below 1.
     */
    static int bestLevel = 0;
    /**
     * -1 selects the full-screen loading bar. Any other value selects the compact bar, drawn with
     * offsets 70 across and 104 down.
     */
    static int loadingLayout = -1;
    /**
     * The three quote texts (texts 60 to 62), filled the first time the quote panel opens.
     * quotePlacementType picks one of them at random.
     */
    static String[] quotes;
    static int quotePlacementType;
    /**
     * Coin amount printed on the quote panel: 500 + 100 * (levelIndex + selectedWorld * 10). For
     * levelIndex 3 in world 1 that is 500 + 1300 = 1800.
     */
    static int bonusPoints;
    /**
     * Bonuses spawned minus bonuses caught. startLevel resets it to 0.
     */
    static int bonusBase = 0;
    /**
     * Id of the clip last started by playSoundClip, or -1 after stopSound. playSound checks it in
     * the menu states.
     */
    static int lastSoundId = -1;
    /**
     * Fonts for drawText. Entries 0 and 1 are filled, and callers set their frame field before
     * drawing text with them.
     */
    static PackedImage[] hudSprites;
    static PackedImage panelSprite;
    /**
     * Template sprite given to every bonus Obstacle. The bonus index selects its frame.
     */
    static PackedImage brickSprite;
    /**
     * Falling bonuses, packed in slots 0..bonusCount-1 of 20. updateBonuses removes one by moving
     * the last entry into its slot.
     */
    static Obstacle[] bonuses;
    static int bonusCount = 0;
    /**
     * 14 flags, one per bonus index. While a flag is false, catching that bonus shows its
     * description text for 50 frames.
     */
    static boolean[] bonusSeen;
    /**
     * Slot 0 is the debris sprite spawned while the paddle sinks after a lost life.
     */
    static PackedImage[] ballSprites;
    /**
     * Live effects, packed in slots 0..particleCount-1 of 60. addParticle refuses new ones once
     * the count passes 50.
     */
    static SpriteDrawer[] particles;
    static int particleCount;
    /**
     * 50 flags. Catching the special drop on level 0 sets the flag for that level, and loading
     * clears all of them.
     */
    static boolean[] unlocked;
    /**
     * Sprite of the special drop. startLevel chooses it from brickSprites, and its frame is
     * levelIndex % 10.
     */
    static PackedImage activeBrick;
    static PackedImage[] brickSprites;
    /**
     * Position of the special drop in 1/256 px, since drawing shifts it right by 8. dropY -1 means
     * no drop is falling.
     */
    static int dropX;
    static int dropY;
    static PackedImage ballSprite;
    /**
     * Shared generator for the quote roll, the quote choice, debris offsets and extra-ball
     * directions.
     */
    static Random random = new Random();
    /**
     * A value of 0..2 from abs(nextInt() % 3). A result of 1 opens the quote panel instead of
     * advancing the start panel.
     */
    static int rollResult = 0;
    /**
     * Reused by several states: the menu cursor in menus and pause, the step counter while
     * loading, the help page number, and a copy of player.speed during play. Code that changes
     * state often sets it too, since each state reads it in its own way.
     */
    static int menuSelection;
    /**
     * Counts frames in play, pause and dialogs. A dialog accepts keys only from frame 10, and the
     * pause arrows move on frameCounter % 4.
     */
    static int frameCounter;
    static Sprite arena;
    /**
     * World times ten plus level: levelIndex / 10 is the world, and levelIndex % 10 + 1 is the
     * level number shown. Index 23 is world 2, level 4.
     */
    static int levelIndex;
    /**
     * The paddle. Its positions use 1/256 px units like the balls, so posX 16384 is x 64.
     */
    static Player2 player;
    static int[] speedLevels;
    static int startX;
    static int selectedWorld;
    /**
     * Flipped on every paddle contact.
     */
    static boolean bounceDirection;
    static int hudWorld;
    static int hudSelection;
    /**
     * Balls in slots 0..ballCount-1 of 9. balls[0] is the template for extra balls, and
     * player.target is the ball resting on the paddle.
     */
    static Segment[] balls;
    static int ballCount;
    /**
     * Bits 0x1 and 0x2 are set during loading.
     */
    static int unlockFlags;
    /**
     * Lives, 10 at start and capped at 99 on every frame. Play ends when a lost life brings it to
     * 0.
     */
    static int lives;
    /**
     * Coins, starting at 100. Each frame caps them at 99999999, and the penalty for losing the
     * last ball stops at 0.
     */
    static long coins;
    static long[] lastTimes;
    static boolean soundEnabled;
    /**
     * Entry count and 32-bit little-endian values, read from levels.dat by loadLevels.
     */
    static int levelCount;
    static int[] levelData;
    /**
     * True while the quote panel replaces the level start panel.
     */
    static boolean quoteShown;
    /**
     * Start sequence of a level: 0 shows the start panel, 1 waits for a launch key, and 2 or more
     * is running play.
     */
    static int startStage;
    /**
     * State entered when the dialog ends. It is reset to 5 after every dialog, so play follows by
     * default.
     */
    static int afterDialogState;
    static boolean ballLost;
    /**
     * Dialog pages. lineIndex is the page shown and lineCount the page count, which is at most 2
     * after a '*' split.
     */
    static String[] lines;
    static int lineIndex;
    static int lineCount;
    static int extraCounter;
    static long launchCount;
    /**
     * Dialogs completed since the level started. The world intro dialog opens only while it is 0.
     */
    static int continueCount;
    /**
     * Last hint chosen by selectHint. Catching the special drop shows it as the message.
     */
    static String lastLabel;
    /**
     * Result of buildLevelImage for the help screen. It is the same Image object as offscreen, so
     * any later buildLevelImage call also changes what it shows.
     */
    static Image menuImage;
    /**
     * Set on each play frame while clockRunning holds. run charges elapsed time to timeLeft only
     * on passes where it is set, then clears it.
     */
    static boolean timeFlag;
    static boolean clockRunning;
    /**
     * Milliseconds left. 180000 is three minutes, and drawHud shows it as m:ss.
     */
    static long timeLeft;
    /**
     * Sprites slid in beside the dialog, indexed by selectedWorld. loadLevelSprites fills slot 0.
     */
    static PackedImage[] particleSprites;
    /**
     * Bar labels for drawMessages, which swaps the two before drawing. The value a state stores in
     * bottomText ends up at the left (x 1), and topText at the right (x 127). An empty pair draws
     * nothing.
     */
    static String topText;
    static String bottomText;
    /**
     * Compared with hudSelection and hudWorld by shouldRedraw. startLevel sets both to -1.
     */
    static int lastSelection;
    static int lastWorld;
    /**
     * redrawNeeded asks the play frame to redraw the whole arena and HUD. redrawOnce lets
     * shouldRedraw answer true once when nothing has changed.
     */
    static boolean redrawNeeded;
    static boolean redrawOnce;
    /**
     * Frame count wrapped to 0..255.
     */
    static int frameTick;
    /**
     * Lives taken when the last ball is lost while bricks remain.
     */
    static int lifeCost;
    static boolean hintShown;
    /**
     * Multiplies the 300-coin bonus reward and the 1500-coin drop reward. It is reset to 1 on a
     * new game and on a lost life.
     */
    static int scoreMultiplier;
    /**
     * textY is the x position of the sprite beside the dialog, sliding from 99 to 83; the dialog
     * text appears once the sprite arrives. dialogY is the top of the dialog box.
     */
    static int textY;
    static int dialogY;
    /**
     * When false, ball movement is skipped for one frame. The play frame sets it back to true
     * after the ball loop.
     */
    static boolean ballsActive;
    /**
     * Set by showNotify. The main menu consumes it to restart sound 6.
     */
    static boolean resumeRequested;
    static boolean levelStarted;
    /**
     * 128x160 buffer that every level and menu background is drawn into. buildLevelImage returns
     * this buffer itself.
     */
    Image offscreen;
    /**
     * 20 slots each, cleared on every change of state.
     */
    static String[] textCache;
    static int[][] dataCache;
    /**
     * Status line drawn in the HUD while messageTimer counts down from 50 during play.
     */
    static String messageText;
    static int messageTimer;
    /**
     * Key bits. heldKeys is what is down, prevKeys what was down at the last latch, and
     * pressedKeys what became down since then. releasedKeys holds releases deferred until after
     * the next paint. The bit values come from keyToAction.
     */
    static int prevKeys;
    static int pressedKeys;
    static int heldKeys;
    static int releasedKeys;
    /**
     * Current state number; -1 stops run. lastState detects a change between frames, and
     * returnToState is where a pause or a hide returns to.
     */
    static int state;
    static int lastState;
    static int returnToState;
    /**
     * While true, the key callbacks are ignored.
     */
    static boolean paused;
    /**
     * True while the world intro dialog is open, which keeps the start panel from showing.
     */
    static boolean waitingInput;
    /**
     * lastFrameTime feeds the clock. lastRepaint, timeout and previousState form the stall check
     * in run, and lastRepaint -1 means no pass has happened yet.
     */
    static long lastFrameTime;
    static long lastRepaint;
    static long timeout;
    static long previousState;
    /**
     * Start time of the last clip. playSoundClip refuses a new clip within 100 ms of it.
     */
    static long lastSoundTime;
    /**
     * Every clip, read in one piece from /BBD/s.dat on first use and kept.
     */
    static byte[] soundData;
    static int soundCallCount;
    static Player currentPlayer;
    static VolumeControl volumeControl;
    /**
     * Raw bytes of the packed sprite file being unpacked. loadBinaryResource sets it, and it is
     * dropped once the sprites are built.
     */
    static byte[] resourceBuffer;
    
    // speed given to free balls; grows with the level and with the share of bricks already cleared
    static int computeBallSpeed() {
        // The floor speed rises 5 per level: 832 at level 0, 882 at level 10.
        final int minSpeed = 832 + 5 * Game.levelIndex;
        if (!Sprite.finished) {
            int i;
            // When the brick count is below its peak, the gap counts 1.8 times. With peak 100 and
            // 50 bricks left, i = 50 - 40 = 10. i may go negative, which the clamp below absorbs.
            if ((i = Sprite.bricksLeft) != Sprite.peakBricks) {
                i = Sprite.bricksLeft - (Sprite.peakBricks - Sprite.bricksLeft) * 4 / 5;
            }
            int n;
            // Linear from minSpeed at i == peakBricks up to 1408 at i == 0. Example: level 0, peak
            // 100, i 10 gives 1408 - 57 = 1351. Sprite.peakBricks must be nonzero here.
            if ((n = 1408 - (1408 - minSpeed) * i / Sprite.peakBricks) > 1408) {
                n = 1408;
            }
            // Outside the ramp, one recomputation may raise the speed above lastSpeed by at most
            // one step of the range. Level 0 with peak 100 allows 576 / 100 = 5 per call.
            if (n - Game.lastSpeed > (1408 - minSpeed) / Sprite.peakBricks && !Game.speedRamp) {
                n = Game.lastSpeed + (1408 - minSpeed) / Sprite.peakBricks;
                Game.speedClamped = true;
            }
            // rampStep spreads the target over 15 seconds. At level 0 with n at 1408 it is 576 /
            // 15 = 38.
            Game.rampStep = (n - 832 + 5 * Game.levelIndex) / 15;
            // Outside the ramp, calls within 200 ms of speedTime return the stored lastSpeed,
            // raised to minSpeed if needed. A later call takes a new timestamp, applies tilt and
            // stores the new speed.
            if (!Game.speedRamp) {
                if (System.currentTimeMillis() - Game.speedTime <= 200L && Game.speedTime != 0L) {
                    if (Game.lastSpeed < minSpeed) {
                        Game.lastSpeed = minSpeed;
                    }
                    return Game.lastSpeed;
                }
                Game.speedTime = System.currentTimeMillis();
                // Each unit of tiltInput shifts the speed by 256, still kept within minSpeed..1408.
                if (Game.tiltInput != 0) {
                    if ((n += Game.tiltInput * 256) < minSpeed) {
                        n = minSpeed;
                    }
                    if (n > 1408) {
                        n = 1408;
                    }
                }
                Game.lastSpeed = n;
                return n;
            }
            // During the ramp, a ball not yet launched (speedTime 0) gets the floor speed.
            if (Game.speedTime == 0L) {
                return minSpeed;
            }
            int seconds = 1;
            if (Game.speedTime != 0L) {
                seconds = (int)((System.currentTimeMillis() - Game.speedTime) / 1000L);
            }
            // Linear ramp for 15 s. With rampStep 38 at level 0, after 10 s the target is 380 +
            // 832 = 1212. At 15 s it reaches about n, and normal computation resumes with a fresh
            // timestamp.
            if (seconds <= 15) {
                Game.rampSpeed = Game.rampStep * seconds + 832 + 5 * Game.levelIndex;
                Game.lastSpeed = Game.rampSpeed;
            }
            else {
                Game.speedRamp = false;
                Game.speedTime = System.currentTimeMillis();
            }
            return Game.rampSpeed;
        }
        // Once Sprite.finished is set, the speed is a fixed 1280 plus tilt, kept within
        // minSpeed..1408.
        int n2 = 1280;
        if (Game.tiltInput != 0) {
            if ((n2 = 1280 + Game.tiltInput * 256) < minSpeed) {
                n2 = minSpeed;
            }
            if (n2 > 1408) {
                n2 = 1408;
            }
        }
        return n2;
    }
    
    /**
     * Returns 1 for zero and for positive values, and -1 otherwise.
     */
    public static int sign(final int n) {
        if (n >= 0) {
            return 1;
        }
        return -1;
    }
    
    /**
     * Reads an unsigned little-endian 16-bit value from the first two bytes: 0x10 followed by 0x02
     * gives 0x0210 = 528.
     */
    private static int readShort(final byte[] array) {
        return (array[0] & 0xFF) | (array[1] & 0xFF) << 8;
    }
    
    /**
     * Same as readShort, but reads the bytes at offset and offset + 1.
     */
    private static int readShortAt(final byte[] array, final int offset) {
        return (array[offset] & 0xFF) | (array[offset + 1] & 0xFF) << 8;
    }
    
    /**
     * Reads a little-endian 32-bit value. A top byte of 0x80 or more gives a negative int.
     */
    private static int readInt(final byte[] array) {
        return (array[0] & 0xFF) | (array[1] & 0xFF) << 8 | (array[2] & 0xFF) << 16 | (array[3] & 0xFF) << 24;
    }
    
    /**
     * Moves the cursor for one frame of a menu and reports confirmation. Bits 0x505 (codes -1, -3,
     * '2', '4') step back and bits 0x500A (codes -2, -4, '6', '8') step forward, so pressing both
     * in one frame nets zero. Confirm is bits 0x80810 (codes -5, -6, '5'). Bit 0x100000 (code -7)
     * also returns true, and callers test it separately as a back key.
     */
    private static boolean pollAction(final int count) {
        if ((Game.pressedKeys & 0x505) != 0x0) {
            playSound(-2);
            --Game.menuSelection;
        }
        if ((Game.pressedKeys & 0x500A) != 0x0) {
            playSound(-2);
            ++Game.menuSelection;
        }
        // Wraps a selection in -1..count to 0..count-1; with count = 6, -1 becomes 5. count must
        // be positive.
        Game.menuSelection = (Game.menuSelection + count) % count;
        boolean confirmed = (Game.pressedKeys & 0x80810) != 0x0;
        if ((Game.pressedKeys & 0x100000) != 0x0) {
            confirmed = true;
        }
        return confirmed;
    }
    
    /**
     * Draws the bottom label bar at y 152 with font 0, frame 0. In a quit confirmation opened from
     * anywhere but the main menu, a strip of the world colour is painted over the left label
     * first.
     */
    private static void drawMessages(final Graphics graphics) {
        final String bottomText = Game.bottomText;
        Game.bottomText = Game.topText;
        Game.topText = bottomText;
        if (Game.topText.compareTo("") == 0 && Game.bottomText.compareTo("") == 0) {
            return;
        }
        Game.hudSprites[0].frame = 0;
        PackedImage.targetGraphics = graphics;
        if (Game.state == 40 && Game.returnState != 20) {
            if (Game.selectedWorld >= 0 && Game.selectedWorld < 5) {
                graphics.setColor(Game.levelColors[Game.selectedWorld]);
            }
            else {
                graphics.setColor(Game.levelColors[0]);
            }
            graphics.fillRect(0, 152, 35, 8);
        }
        if (Game.topText.compareTo("") != 0) {
            drawText(0, 1, 152, Game.topText, 0);
        }
        if (Game.bottomText.compareTo("") != 0) {
            drawText(0, 127, 152, Game.bottomText, 1);
        }
    }
    
    /**
     * The full-screen bar fills percent * 50 / 100 - 3 px, so 20 gives 7. The compact bar, used
     * when loadingLayout is not -1, fills percent * 35 / 100 - 1 px.
     */
    private static void drawLoadingBar(final Graphics graphics, final int percent) {
        Game.bottomText = "";
        Game.topText = "";
        int offsetY = 0;
        int barX = 0;
        // The full layout clears the screen and prints texts[32] above the bar. The compact layout
        // draws only the bar.
        if (Game.loadingLayout == -1) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(4456538);
            graphics.fillRect(0, 0, 128, 160);
            Game.hudSprites[1].frame = 1;
            drawTextCentered(1, 64, 78, Game.texts[32], 2);
        }
        else {
            offsetY = 104;
            barX = 70;
        }
        if (Game.loadingLayout != -1) {
            graphics.setColor(0);
            graphics.drawRect(barX - 1, 95 + offsetY - 1, 37, 4);
            graphics.setColor(16730112);
            graphics.drawRect(barX, 95 + offsetY, 35, 2);
            graphics.setColor(16777215);
            graphics.fillRect(1 + barX, 96 + offsetY, percent * 35 / 100 - 1, 1);
            return;
        }
        graphics.setColor(7995628);
        graphics.drawRect(40, 98 + offsetY, 48, 7);
        graphics.setColor(3724031);
        graphics.drawRect(39, 97 + offsetY, 50, 9);
        graphics.setColor(2765820);
        graphics.drawRect(38, 96 + offsetY, 52, 11);
        graphics.setColor(16777215);
        // The fill and its four edge lines all end at x 40 + percent / 2 - 3. At 100 that is x 87,
        // one short of the inner frame's right edge at x 88.
        graphics.fillRect(41, 101 + offsetY, percent * 50 / 100 - 3, 2);
        graphics.setColor(11534335);
        graphics.drawLine(41, 100 + offsetY, 40 + percent * 50 / 100 - 3, 100 + offsetY);
        graphics.drawLine(41, 103 + offsetY, 40 + percent * 50 / 100 - 3, 103 + offsetY);
        graphics.setColor(3724031);
        graphics.drawLine(41, 99 + offsetY, 40 + percent * 50 / 100 - 3, 99 + offsetY);
        graphics.drawLine(41, 104 + offsetY, 40 + percent * 50 / 100 - 3, 104 + offsetY);
    }
    
    /**
     * Returns true and sets redrawNeeded whenever the HUD selection or world differs from the
     * recorded values. When they match, it returns true on the one call that sets redrawOnce, and
     * false after that.
     */
    private static boolean shouldRedraw() {
        if (Game.lastSelection == Game.hudSelection && Game.lastWorld == Game.hudWorld) {
            if (!Game.redrawOnce) {
                return Game.redrawOnce = true;
            }
            return false;
        }
        else {
            Game.redrawNeeded = true;
            return true;
        }
    }
    
    /**
     * Types 1 to 4 draw backdrop frames 2, 1, 3 and 0 at x, y; any other type draws nothing. The
     * main menu uses types 1 and 2, the pause menu 3 and 4, and play draws type 2 in the
     * bottom-left corner.
     */
    private static void drawSprite(final Graphics graphics, final int x, final int y, final int type, final int color) {
        graphics.setColor(color != 16711935 ? -16777216 : -1);
        switch (type) {
            case 1: {
                Game.backdrop.drawFrame(2, x, y);
                break;
            }
            case 2: {
                Game.backdrop.drawFrame(1, x, y);
                return;
            }
            case 3: {
                Game.backdrop.drawFrame(3, x, y);
                return;
            }
            case 4: {
                Game.backdrop.drawFrame(0, x, y);
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Draws the play HUD with fonts 0 and 1: the status message near the bottom while its timer
     * runs, then the time, coins and lives.
     */
    private static void drawHud(final Graphics graphics, final boolean summary) {
        graphics.setClip(0, 0, 128, 160);
        Game.hudSprites[1].frame = 1;
        Game.hudSprites[0].frame = 3;
        if (Game.messageTimer != 0 && Game.messageText != null) {
            drawText(0, 64, 141, Game.messageText, 2);
        }
        final int seconds;
        // Example: 125000 ms gives "2:05". summary selects the large centred layout instead of the
        // top bar.
        final int minutes = (seconds = (int)Game.timeLeft / 1000) / 60;
        final int secs = seconds % 60;
        final int minTens = minutes / 10 % 10;
        final int minOnes = minutes % 10;
        final int secTens = secs / 10 % 10;
        final int secOnes = secs % 10;
        final String string = (minTens + minOnes) + ":" + secTens + secOnes;
        if (summary) {
            drawText(0, 64, 30, Game.texts[33] + string, 2);
            drawText(1, 64, 55, Game.texts[34] + Game.coins, 2);
        }
        else {
            drawText(1, 118, 1, string, 2);
            drawText(1, 64, 1, "$" + Game.coins, 2);
        }
        // Lives are printed left-aligned at x 11 in both layouts.
        drawText(1, 11, 1, "" + Game.lives, 0);
    }
    
    // draws each '\'-terminated segment of the text on its own line
    private static void drawWrappedText(final String text, final int x, final int y, final int align, final int font) {
        int start = 0;
        int lineNo = 0;
        int lineHeight = 8;
        if (font == 1) {
            lineHeight = 11;
        }
        // Only text closed by a backslash is drawn. Anything after the last backslash is left out,
        // so every line needs its terminator. Lines step 8 px apart, or 11 px for font 1.
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\\') {
                final String line = text.substring(start, i);
                start = i + 1;
                drawTextCentered(font, x, y + lineNo * lineHeight, line, align);
                ++lineNo;
            }
        }
    }
    
    /**
     * Draws one frame of the dialog. The side sprite slides left 10 px per frame until x 83 (99,
     * 89, then 83). The box is drawn at dialogY with three rounded borders, and the current page
     * is printed only once the sprite has arrived. Font 0 is left on frame 1 afterwards.
     */
    private static void drawDialog(final Graphics graphics) {
        if (Game.textY > 83) {
            if ((Game.textY -= 10) < 83) {
                Game.textY = 83;
            }
        }
        Game.particleSprites[Game.selectedWorld].drawFrame(0, Game.textY, 104);
        graphics.setColor(5388717);
        graphics.fillRoundRect(2, Game.dialogY, 123, 50, 20, 20);
        graphics.setColor(16711925);
        graphics.drawRoundRect(2, Game.dialogY, 123, 50, 20, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawRoundRect(3, Game.dialogY + 1, 121, 48, 20, 20);
        graphics.setColor(12977379);
        graphics.drawRoundRect(4, Game.dialogY + 2, 119, 46, 19, 19);
        Game.hudSprites[0].frame = 0;
        if (Game.textY <= 83) {
            drawWrappedText(Game.lines[Game.lineIndex], 7, Game.dialogY + 5, 0, 0);
        }
        Game.hudSprites[0].frame = 1;
    }
    
    /**
     * The PackedImage constructors here run after loadBinaryResource has published the l1 bytes to
     * PackedImage.rawData. The buffer reference is dropped only once all of them are built.
     */
    private void loadLevelSprites() {
        loadBinaryResource("/BBD/l1", 8605);
        Game.backdrop = new PackedImage(0);
        Game.panelSprite = new PackedImage(198);
        (Game.hudSprites = new PackedImage[7])[0] = new PackedImage(282);
        Game.hudSprites[1] = new PackedImage(2084);
        (Game.particleSprites = new PackedImage[1])[0] = new PackedImage(4339);
        (Game.brickSprites = new PackedImage[1])[0] = new PackedImage(5757);
        Game.brickSprite = new PackedImage(7301);
        Game.resourceBuffer = null;
    }
    
    /**
     * Same pattern for the l3 file. It fills menuSprites[0], Sprite.sprite and its drawer,
     * ballSprite and ballSprites[0], and lets Player2.loadSprites read its own sprites, all while
     * PackedImage.rawData holds this file.
     */
    private void loadGameSprites() {
        loadBinaryResource("/BBD/l3", 7966);
        (Game.menuSprites = new PackedImage[5])[0] = new PackedImage(0);
        Sprite.sprite = new PackedImage(6232);
        Sprite.spriteDrawer = new SpriteDrawer(Sprite.sprite);
        Game.ballSprite = new PackedImage(6863);
        Player2.loadSprites();
        (Game.ballSprites = new PackedImage[1])[0] = new PackedImage(7535);
        Game.resourceBuffer = null;
    }
    
    /**
     * Draws and runs one frame of a yes/no dialog: mode 0 ends the game on yes, and mode 1 returns
     * to the main menu. Keys 0x140C (codes -3, -4, '4', '6') swap the highlighted button. On
     * confirm, a dialog opened from any state but 7 or 20 just returns to returnState whatever is
     * highlighted. Otherwise the left button carries out the mode and the right one returns.
     */
    private void drawConfirm(final Graphics graphics, final int mode) {
        Game.bottomText = Game.texts[51];
        Game.topText = "";
        drawPanel(graphics, 14, 34, 100, 50);
        Game.hudSprites[1].frame = 1;
        Game.hudSprites[0].frame = 1;
        if (Game.returnState == 7) {
            if (mode == 0) {
                drawText(0, 64, 40, Game.texts[53], 2);
                drawText(0, 64, 50, Game.texts[85], 2);
            }
            else {
                drawText(0, 64, 40, Game.texts[53] + " ?", 2);
            }
        }
        else {
            drawText(0, 64, 40, Game.texts[53] + " ?", 2);
        }
        if (Game.confirmChoice) {
            Game.hudSprites[1].frame = 0;
            drawText(1, 41, 65, Game.texts[54], 0);
        }
        else {
            drawText(0, 41, 67, Game.texts[54], 0);
        }
        if (!Game.confirmChoice) {
            Game.hudSprites[1].frame = 0;
            drawText(1, 87, 65, Game.texts[55], 1);
        }
        else {
            drawText(0, 87, 67, Game.texts[55], 1);
        }
        if ((Game.pressedKeys & 0x140C) != 0x0) {
            Game.confirmChoice = !Game.confirmChoice;
            playSound(-2);
        }
        if ((Game.pressedKeys & 0x80810) != 0x0) {
            if (Game.returnState != 7 && Game.returnState != 20) {
                Game.state = Game.returnState;
            }
            else if (Game.confirmChoice) {
                if (mode == 0) {
                    Game.state = -1;
                }
                else if (mode == 1) {
                    Game.state = 20;
                    Game.restartRequested = true;
                    Game.menuSelection = 0;
                }
            }
            else {
                Game.state = Game.returnState;
            }
            this.confirmTimer = 0;
        }
    }
    
    /**
     * Advances the current state by one frame and draws it. Before the switch it wraps frameTick,
     * caps coins and lives, and on a state change empties the caches and requests garbage
     * collection. After the switch, the back (0x100000) and pause (0x80000) bits are removed from
     * heldKeys, so each key event reports a press only once.
     */
    private void runStateMachine(final Graphics graphics) {
        Game.frameTick = (Game.frameTick + 1 & 0xFF);
        if (Game.coins > 99999999L) {
            Game.coins = 99999999L;
        }
        if (Game.lives > 99) {
            Game.lives = 99;
        }
        if (Game.state != Game.lastState) {
            Game.lastState = Game.state;
            for (int j = 0; j < 20; ++j) {
                Game.textCache[j] = null;
                Game.dataCache[j] = null;
            }
            System.gc();
            System.gc();
        }
        switch (Game.state) {
            case 5: {
                // Play ends once timeLeft has fallen by BBDGame.midlet.maxIdleTime from the 180000
                // start. With a value of 60000, it stops at 120000 ms left.
                if (Game.timeLeft <= 180000 - BBDGame.midlet.maxIdleTime) {
                    Game.state = -1;
                    break;
                }
                // Free balls get a new speed whenever the brick count changes, and on every frame
                // while the ramp or the step clamp is in effect. peakBricks only ever grows.
                if (Game.prevBricksLeft != Sprite.bricksLeft || Game.speedRamp || Game.speedClamped) {
                    Game.prevBricksLeft = Sprite.bricksLeft;
                    if (Sprite.bricksLeft > Sprite.peakBricks) {
                        Sprite.peakBricks = Sprite.bricksLeft;
                    }
                    for (int i = 0; i < Game.ballCount; ++i) {
                        if (Game.balls[i] != Game.player.target && !Game.balls[i].attached && Game.balls[i] != null) {
                            Game.balls[i].speed = computeBallSpeed();
                        }
                    }
                }
                ++Game.frameCounter;
                // Sets the labels for the start panel. drawMessages is skipped in play, so the
                // panel branch prints texts[52] itself.
                if (Game.startStage == 0) {
                    Game.topText = "";
                    Game.bottomText = Game.texts[52];
                }
                if (!Game.redrawNeeded) {
                    Game.redrawNeeded = shouldRedraw();
                }
                // The arena is fully redrawn on the start panel and whenever a redraw was
                // requested; otherwise Sprite.draw gets false.
                Game.arena.draw(graphics, Game.startStage == 0 || Game.redrawNeeded);
                // The first level of each world below 60 opens the world intro dialog once per
                // level, while continueCount is 0. Its two pages are texts 29 + 2 * world and the
                // one after; world 2 uses texts 33 and 34.
                if (Game.levelIndex < 60 && Game.levelIndex % 10 == 0 && Game.continueCount < 1) {
                    openDialog(2);
                    Game.waitingInput = true;
                    Game.lines[0] = Game.texts[29 + Game.selectedWorld * 2];
                    Game.lines[1] = Game.texts[29 + Game.selectedWorld * 2 + 1];
                    Game.state = 33;
                }
                if (Game.messageText != null && Game.messageTimer != 0) {
                    --Game.messageTimer;
                }
                // Start panel showing the world name, level number and coins. Any key then either
                // opens the quote panel, on one roll in three, or moves on to the launch prompt.
                if (Game.startStage == 0 && !Game.waitingInput) {
                    Game.bottomText = "";
                    Game.hudSprites[0].frame = 0;
                    drawHud(graphics, false);
                    if (!Game.quoteShown) {
                        drawPanel(graphics, 15, 40, 98, 48);
                        Game.hudSprites[1].frame = 1;
                        drawText(1, 64, 45, Game.texts[16 + worldTextOffset(Game.selectedWorld)], 2);
                        Game.hudSprites[0].frame = 1;
                        drawText(1, 64, 55, Game.texts[17] + " " + (Game.levelIndex % 10 + 1), 2);
                        drawText(1, 64, 70, Game.texts[34] + Game.coins, 2);
                        if (Game.pressedKeys != 0) {
                            Game.rollResult = Math.abs(Game.random.nextInt() % 3);
                            if (Game.rollResult == 1) {
                                Game.quoteShown = true;
                                if (Game.quotes == null) {
                                    Game.quotes = new String[3];
                                    Game.quotes[0] = Game.texts[60];
                                    Game.quotes[1] = Game.texts[61];
                                    Game.quotes[2] = Game.texts[62];
                                }
                                Game.quotePlacementType = Math.abs(Game.random.nextInt() % 3);
                            }
                            else {
                                ++Game.startStage;
                            }
                        }
                    }
                    else {
                        drawPanel(graphics, 20, 35, 88, 58);
                        Game.hudSprites[0].frame = 1;
                        Game.hudSprites[1].frame = 1;
                        drawText(1, 64, 38, Game.texts[63], 2);
                        Game.bonusPoints = 500 + 100 * (Game.levelIndex + Game.selectedWorld * 10);
                        final String quote = Game.quotes[Game.quotePlacementType] + "!";
                        final int index;
                        // The quote is split at '*' into two lines. Without '*', index is -1 and
                        // the whole quote goes on the second line. The '!' appended above is cut
                        // off again by length - 1, so it is never shown.
                        if ((index = quote.indexOf("*")) != -1) {
                            drawText(0, 64, 53, quote.substring(0, index), 2);
                        }
                        drawText(0, 64, 61, quote.substring(index + 1, quote.length() - 1), 2);
                        drawText(1, 64, 73, Game.texts[64], 2);
                        drawText(1, 64, 83, "$" + Game.bonusPoints, 2);
                        if (Game.pressedKeys != 0) {
                            ++Game.startStage;
                            Game.quoteShown = false;
                        }
                    }
                    if (Game.startStage > 0) {
                        drawSprite(graphics, 1, 153, 2, 0);
                        break;
                    }
                    Game.hudSprites[0].frame = 0;
                    drawText(0, 1, 152, Game.texts[52], 0);
                    break;
                }
                // Launch prompt. The clock stays stopped until a launch key, bits 0x810 (codes -5
                // and '5'), is pressed.
                if (Game.startStage == 1) {
                    Game.topText = "";
                    Game.bottomText = "";
                    Game.hudSprites[0].frame = 0;
                    drawText(0, 64, 102, Game.texts[18], 2);
                    drawSprite(graphics, 1, 153, 2, 0);
                    Game.clockRunning = false;
                    // Keys 16 and 2048 start play; launchCount counts starts.
                    if ((Game.pressedKeys & 0x810) != 0x0) {
                        ++Game.launchCount;
                        Game.clockRunning = true;
                        ++Game.startStage;
                    }
                }
                if (Game.redrawNeeded || Game.hintShown) {
                    drawHud(graphics, false);
                    Game.redrawNeeded = false;
                }
                if (Game.clockRunning) {
                    Game.timeFlag = true;
                }
                // Normal play, while the paddle has not latched bit 0x2000. Steering needs exactly
                // one direction group held, 0x404 (codes -3, '4') or 0x1008 (codes -4, '6');
                // holding both steers neither way.
                if ((Game.player.latchedTriggers & 0x2000) == 0x0) {
                    if (((Game.heldKeys & 0x404) != 0x0) ^ ((Game.heldKeys & 0x1008) != 0x0)) {
                        if ((Game.heldKeys & 0x404) != 0x0) {
                            Game.player.steer(false);
                        }
                        if ((Game.heldKeys & 0x1008) != 0x0) {
                            Game.player.steer(true);
                        }
                    }
                    if ((Game.pressedKeys & 0x810) != 0x0) {
                        // The first launch stamps speedTime, which starts the speed ramp in
                        // computeBallSpeed.
                        if (Game.speedTime == 0L) {
                            Game.speedTime = System.currentTimeMillis();
                        }
                        Game.clockRunning = true;
                        if (Game.player.target != null) {
                            Game.player.release();
                        }
                    }
                }
                else if (Game.player.state == 0) {
                    if ((Game.player.latchedTriggers & 0x2000) != 0x0) {
                        Game.balls[Game.ballCount] = new Segment(16384, 30720, computeBallSpeed() / 3, computeBallSpeed());
                        Game.player.target = Game.balls[Game.ballCount++];
                    }
                    Game.player.latchedTriggers = 1;
                    Game.player.triggers = 1;
                    Game.player.posX = 16384;
                }
                // During play menuSelection carries player.speed; pausing resets it to 0.
                Game.menuSelection = Game.player.speed;
                Game.player.update();
                updateBonuses(true);
                updateDrop();
                updateParticles();
                // Moves, collides and draws each ball unless a ball was lost. player.target is the
                // ball on the paddle, and it is only kept within the paddle's width.
                if (!Game.ballLost && Game.ballsActive) {
                    for (int i = 0; i < Game.ballCount; ++i) {
                        if (Game.balls[i] != Game.player.target) {
                            Game.balls[i].move();
                            Game.arena.collide(Game.balls[i]);
                            // bounced turns true once the ball's bottom passes 2 px (512 units)
                            // above the paddle top. It stays true until a top hit clears it.
                            Game.balls[i].bounced |= Game.balls[i].posY + Game.balls[i].halfH > Game.player.posY - 512;
                            if (Game.balls[i].touches(Game.player)) {
                                Game.bounceDirection = !Game.bounceDirection;
                                // A contact with posY - halfW already below that line is a side
                                // hit; the first one while moving down reverses dx. Otherwise it
                                // is a top hit, and bounce receives the offset from the paddle
                                // centre scaled by speed over width: offset 1280, speed 1024 and
                                // width 5120 give 1280 * 2 * 1024 / 5120 = 512. A true result from
                                // bounce starts the paddle pulse.
                                if (Game.balls[i].posY - Game.balls[i].halfW > Game.player.posY - 512) {
                                    if (!Game.balls[i].bounced && Game.balls[i].dy > 0) {
                                        Game.balls[i].bounced = true;
                                        Game.balls[i].dx = -Game.balls[i].dx;
                                    }
                                }
                                else {
                                    Game.balls[i].bounced = false;
                                    if (Game.balls[i].bounce((Game.balls[i].posX - Game.player.posX) * 2 * Game.balls[i].speed / Game.player.width, true)) {
                                        Game.player.pulsing = true;
                                        Game.player.pulse = -3;
                                        Game.player.pulseStep = 1;
                                    }
                                }
                            }
                            if (Game.balls[i] != null) {
                                Game.balls[i].draw();
                            }
                            // A ball whose top passes 128 px is removed by swapping in the last
                            // ball; --i makes the swapped-in ball run this frame too. Losing the
                            // last ball while bricks remain costs 1000 coins, never going below 0.
                            if (Game.balls[i].posY - Game.balls[i].halfH > 32768) {
                                if (--Game.ballCount <= 0) {
                                    if (Sprite.bricksToClear > 0) {
                                        Game.coins -= 1000L;
                                    }
                                    if (Game.coins < 0L) {
                                        Game.coins = 0L;
                                    }
                                    break;
                                }
                                Game.balls[i] = Game.balls[Game.ballCount];
                                Game.balls[Game.ballCount] = null;
                                --i;
                            }
                        }
                        else if (Game.balls[i].attached) {
                            Game.balls[i].draw();
                        }
                        else {
                            // keep the ball resting on the paddle within its width
                            final int minX = Game.player.posX - (Game.paddleWidths[Game.player.level] / 2 << 8);
                            final int maxX = Game.player.posX + (Game.paddleWidths[Game.player.level] / 2 << 8);
                            if (minX > Game.balls[i].posX) {
                                Game.balls[i].posX = minX;
                            }
                            if (maxX < Game.balls[i].posX) {
                                Game.balls[i].posX = maxX;
                            }
                            Game.balls[i].draw();
                        }
                    }
                }
                // Re-armed after every play frame.
                Game.ballsActive = true;
                Game.player.paint(graphics, false);
                // With no bricks, bonuses or drop left and Sprite.endDelay negative, state -1
                // stops the run loop.
                if (Sprite.bricksToClear == 0 && Game.bonusCount == 0 && Game.dropY == -1 && Sprite.endDelay < 0) {
                    Game.state = -1;
                    break;
                }
                // Life loss restarts the speed ramp from the floor: speedRamp is set and
                // speedTime is cleared until the next launch.
                if (Game.ballCount == 0 && (Game.player.triggers & 0x2000) == 0x0) {
                    playSound(4);
                    Game.bonusCount = 0;
                    Game.dropY = -1;
                    if (Sprite.bricksToClear != 0) {
                        Game.lives -= Game.lifeCost;
                        Game.tiltInput = 0;
                        Game.lastSpeed = computeBallSpeed();
                        Game.speedRamp = true;
                        Game.rampSpeed = 832;
                        Game.speedTime = 0L;
                    }
                    // The paddle falls back to level 2 (31 px wide). Trigger 8192 latches bit
                    // 0x2000, which sends later frames through the new-ball branch once state 51
                    // has played the sinking animation.
                    Game.messageText = null;
                    Game.player.level = 2;
                    Game.hintShown = false;
                    Game.scoreMultiplier = 1;
                    Game.player.trigger(8192);
                    Game.state = 51;
                    Game.clockRunning = false;
                }
                // Code -6 (bit 0x80000) opens the pause menu.
                if ((Game.pressedKeys & 0x80000) != 0x0) {
                    togglePause(true);
                }
                break;
            }
            // Pause menu. It redraws the frozen scene and shows one item at a time between arrows
            // that move 3 px every two frames; the cursor wraps over four items. Back (0x100000)
            // forces item 0, which resumes play.
            case 7: {
                Game.topText = Game.texts[46];
                Game.bottomText = Game.texts[51];
                this.confirmTimer = -1;
                Game.arena.draw(graphics, true);
                drawHud(graphics, false);
                for (int i = 0; i < Game.balls.length; ++i) {
                    if (Game.balls[i] != null) {
                        Game.balls[i].draw();
                    }
                }
                Game.player.paint(graphics, false);
                ++Game.frameCounter;
                String soundLabel = "";
                if (Game.menuSelection == 1) {
                    soundLabel = (Game.soundEnabled ? Game.texts[58] : Game.texts[59]);
                }
                Game.hudSprites[1].frame = 0;
                drawText(1, 64, 100, Game.pauseItems[Game.menuSelection] + soundLabel, 2);
                final int arrowShift = (Game.frameCounter % 4 < 2) ? 3 : 0;
                drawSprite(graphics, 19 + arrowShift, 100, 3, 16711935);
                drawSprite(graphics, 109 - arrowShift, 100, 4, 16711935);
                if (pollAction(4)) {
                    if ((Game.pressedKeys & 0x100000) != 0x0) {
                        Game.menuSelection = 0;
                    }
                    switch (Game.menuSelection) {
                        case 0: {
                            togglePause(false);
                            drawHud(graphics, false);
                            break;
                        }
                        case 1: {
                            Game.soundEnabled = !Game.soundEnabled;
                            if (!Game.soundEnabled) {
                                Game.soundManager.enqueue(-1);
                            }
                            break;
                        }
                        // Item 2 opens the return-to-menu dialog and item 3 the quit dialog. Both
                        // come back here on No, because returnState is 7.
                        case 2: {
                            if (this.confirmTimer == -1) {
                                Game.confirmChoice = false;
                                Game.topText = "";
                                Game.state = 54;
                                Game.returnState = 7;
                            }
                            break;
                        }
                        case 3: {
                            if (this.confirmTimer == -1) {
                                Game.confirmChoice = false;
                                Game.topText = "";
                                Game.state = 40;
                                Game.returnState = 7;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    playSound(-2);
                }
                if ((Game.pressedKeys & 0x100000) != 0x0) {
                    togglePause(false);
                }
                // Dialogs interrupted by hideNotify are reopened here and drawn in the same frame,
                // with confirmChoice already false.
                if (Game.pendingQuitConfirm) {
                    Game.state = 40;
                    drawConfirm(graphics, 0);
                    Game.pendingQuitConfirm = false;
                }
                if (Game.pendingMenuConfirm) {
                    Game.state = 54;
                    drawConfirm(graphics, 1);
                    Game.pendingMenuConfirm = false;
                }
                break;
            }
            // First state after start-up: blanks the screen, reads levels.dat and moves on to
            // loading with 10 lives.
            case 10: {
                PackedImage.targetGraphics = graphics;
                graphics.setClip(0, 0, 128, 160);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                loadLevels();
                Game.state = 13;
                Game.lives = 10;
                break;
            }
            // Loading runs one step per frame, each ending with the progress bar: texts and first
            // sprites (20), splash (40), game sprites (60), background image (70), menu labels
            // (80), then the main menu (100). Step 2 adds 2, so the counter jumps over 3.
            case 13: {
                Game.topText = " ";
                Game.bottomText = " ";
                try {
                    switch (Game.menuSelection) {
                        case 0: {
                            if (Game.lastTimes == null) {
                                Game.lastTimes = new long[10];
                                Game.bonusSeen = new boolean[14];
                                Game.unlocked = new boolean[50];
                            }
                            loadLevelSprites();
                            loadTexts("/BBD/strings.str");
                            ++Game.menuSelection;
                            drawLoadingBar(graphics, 20);
                            break;
                        }
                        case 1: {
                            Game.particles = null;
                            if (Game.splashImage == null) {
                                try {
                                    Game.splashImage = Image.createImage("/BBD/splash");
                                }
                                catch (Exception ignored) {}
                            }
                            ++Game.menuSelection;
                            drawLoadingBar(graphics, 40);
                            break;
                        }
                        case 2: {
                            loadGameSprites();
                            Game.ballSprites[0].frame = 0;
                            for (int i = 0; i < 50; ++i) {
                                Game.unlocked[i] = false;
                            }
                            Game.unlockFlags |= 0x1;
                            Game.unlockFlags |= 0x2;
                            playSound(6);
                            Game.textY = 100;
                            Game.menuSelection += 2;
                            drawLoadingBar(graphics, 60);
                            break;
                        }
                        case 4: {
                            Game.topText = "";
                            Game.bottomText = "";
                            Game.activeBrick = null;
                            Game.menuImage = buildLevelImage(5, false);
                            PackedImage.targetGraphics = graphics;
                            drawLoadingBar(graphics, 70);
                            ++Game.menuSelection;
                            break;
                        }
                        case 5: {
                            if (Game.hintTexts == null) {
                                Game.hintTexts = new String[3];
                                for (int i = 0; i < 3; ++i) {
                                    Game.hintTexts[i] = selectHint(i);
                                }
                            }
                            Game.menuItemCount = 6;
                            Game.menuItems = new String[Game.menuItemCount];
                            Game.menuItems[0] = Game.texts[1];
                            Game.menuItems[1] = Game.texts[36] + (Game.soundEnabled ? Game.texts[58] : Game.texts[59]);
                            Game.menuItems[2] = Game.texts[8];
                            Game.menuItems[3] = Game.texts[10];
                            Game.menuItems[4] = Game.texts[9];
                            Game.menuItems[5] = Game.texts[0];
                            Game.pauseItems = new String[5];
                            Game.pauseItems[0] = Game.texts[35];
                            Game.pauseItems[1] = Game.texts[36];
                            Game.pauseItems[2] = Game.texts[37];
                            Game.pauseItems[3] = Game.texts[38];
                            ++Game.menuSelection;
                            drawLoadingBar(graphics, 80);
                            break;
                        }
                        case 6: {
                            Game.menuSelection = 0;
                            drawLoadingBar(graphics, 100);
                            Game.returnToState = 13;
                            Game.state = 20;
                            PackedImage.releaseBuffer();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    // A failed step lowers the counter by one. The next frames rerun the step
                    // before it and then retry the failing step; a failure in step 0 retries step
                    // 0.
                    if (Game.menuSelection > 0) {
                        --Game.menuSelection;
                    }
                    ex.printStackTrace();
                }
                break;
            }
            case 20: {
                // Main menu. After a resume or a return from play, the clip record is cleared
                // first: in this state playSound sends a stop instead of a clip while lastSoundId
                // is set.
                if (Game.resumeRequested) {
                    Game.resumeRequested = false;
                    Game.lastSoundId = -1;
                    playSound(6);
                }
                else if (Game.restartRequested) {
                    Game.lastSoundId = -1;
                    playSound(6);
                    Game.restartRequested = false;
                }
                this.confirmTimer = -1;
                Game.topText = "";
                Game.bottomText = Game.texts[51];
                PackedImage.targetGraphics = graphics;
                graphics.setClip(0, 0, 128, 160);
                if (Game.splashImage != null) {
                    graphics.drawImage(Game.splashImage, 0, 0, 0);
                }
                drawSprite(graphics, 79, 84, 1, 16711935);
                drawSprite(graphics, 79, 126, 2, 16711935);
                // Draws three rows centred on the cursor, wrapping at both ends. With six items
                // and the cursor on 0, the rows are items 5, 0 and 1.
                for (int l = -1; l < 2; ++l) {
                    final int item = (Game.menuSelection + l + Game.menuItemCount) % Game.menuItemCount;
                    if (l == 0) {
                        Game.hudSprites[1].frame = 0;
                    }
                    else {
                        Game.hudSprites[1].frame = 1;
                    }
                    drawText(1, 83, 103 + l * 10, Game.menuItems[item], 2);
                }
                // Confirm on item 0 starts world 0 level 0 with three minutes and multiplier 1, or
                // ends the game when cMIDlet.resetWasPaused returns false. Item 1 toggles sound
                // and relabels itself, 2 opens help, 3 the info screen, and 5 the quit dialog.
                // Back only moves the cursor to item 0.
                if (pollAction(Game.menuItemCount)) {
                    if ((Game.pressedKeys & 0x100000) != 0x0) {
                        Game.menuSelection = 0;
                    }
                    else {
                        switch (Game.menuSelection) {
                            case 0: {
                                if (!cMIDlet.resetWasPaused()) {
                                    Game.state = -1;
                                    return;
                                }
                                Game.menuSelection = 0;
                                Game.selectedWorld = 0;
                                Game.levelIndex = Game.selectedWorld * 10;
                                startLevel(Game.levelIndex);
                                Game.returnToState = 20;
                                Game.state = 5;
                                playSound(-3);
                                Game.timeLeft = 180000L;
                                Game.scoreMultiplier = 1;
                                break;
                            }
                            case 1: {
                                Game.soundEnabled = !Game.soundEnabled;
                                if (!Game.soundEnabled) {
                                    Game.soundManager.enqueue(-1);
                                }
                                else {
                                    playSound(6);
                                }
                                Game.menuItems[Game.menuSelection] = Game.texts[36] + (Game.soundEnabled ? Game.texts[58] : Game.texts[59]);
                                break;
                            }
                            case 2: {
                                Game.menuImage = buildLevelImage(5, false);
                                Game.state = 23;
                                break;
                            }
                            case 3: {
                                Game.state = 24;
                                break;
                            }
                            case 5: {
                                if (this.confirmTimer == -1) {
                                    Game.confirmChoice = false;
                                    Game.topText = "";
                                    Game.state = 40;
                                    Game.returnState = 20;
                                }
                                break;
                            }
                            default: {
                                Game.menuItems[Game.menuSelection] = "UZAM[CENO";
                                break;
                            }
                        }
                    }
                    // Cleared so the pending-dialog code below cannot see the same press.
                    Game.pressedKeys = 0;
                }
                if (Game.pendingQuitConfirm) {
                    Game.state = 40;
                    drawConfirm(graphics, 0);
                    Game.pendingQuitConfirm = false;
                }
                if (Game.pendingMenuConfirm) {
                    Game.state = 54;
                    drawConfirm(graphics, 1);
                    Game.pendingMenuConfirm = false;
                }
                break;
            }
            // Help screen over the menu background: page 2 shows a title and two texts, page 3 one
            // text. Back or up keys go back a page, and confirm or down keys go forward. Reaching
            // 1 or 4 returns to the main menu with the cursor on help (item 2).
            case 23: {
                Game.hudSprites[0].frame = 1;
                PackedImage.targetGraphics = graphics;
                PackedImage.targetGraphics.drawImage(Game.menuImage, 0, 0, 0);
                graphics.setColor(Game.bgColor);
                // Covers the top-left 10x9 px of the background with the world colour.
                graphics.fillRect(0, 0, 10, 9);
                Game.bottomText = Game.texts[52];
                Game.topText = Game.texts[46];
                switch (Game.menuSelection) {
                    case 2: {
                        drawText(1, 64, 18, Game.texts[7], 2);
                        drawMultilineText(graphics, 84, 30, 10);
                        drawMultilineText(graphics, 87, 70, 10);
                        Game.bottomText = Game.texts[52];
                        break;
                    }
                    case 3: {
                        drawMultilineText(graphics, 88, 30, 10);
                        Game.bottomText = Game.texts[83];
                        break;
                    }
                    default: {
                        break;
                    }
                }
                if (Game.pressedKeys != 0) {
                    if ((Game.pressedKeys & 0x100505) != 0x0) {
                        --Game.menuSelection;
                    }
                    else if ((Game.pressedKeys & 0x8500A) != 0x0) {
                        ++Game.menuSelection;
                    }
                    if (Game.menuSelection == 1 || Game.menuSelection == 4) {
                        Game.menuSelection = 2;
                        Game.state = 20;
                        Game.pressedKeys = 0;
                    }
                    Game.pressedKeys = 0;
                }
                break;
            }
            // Info screen with fixed lines and the MIDlet-Version attribute. Only the back key
            // (0x100000) returns to the main menu; other keys are swallowed.
            case 24: {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, 128, 160);
                final String appProperty = BBDGame.midlet.getAppProperty("MIDlet-Version");
                drawTextCentered(0, 64, 50, "INFO A PODPORA ", 2);
                drawTextCentered(0, 64, 60, "WWW.STUDIO.EXAMPLE", 2);
                drawTextCentered(0, 64, 70, "SUPPORT@STUDIO.EXAMPLE", 2);
                drawTextCentered(0, 64, 90, "BLOCK BREAKER DELUXE", 2);
                drawTextCentered(0, 64, 100, "VERZE " + appProperty, 2);
                drawTextCentered(0, 64, 110, "(C) 2004 STUDIO", 2);
                Game.topText = Game.texts[83];
                Game.bottomText = "";
                if (Game.pressedKeys != 0) {
                    if ((Game.pressedKeys & 0x100000) != 0x0) {
                        Game.state = 20;
                        Game.pressedKeys = 0;
                    }
                    Game.pressedKeys = 0;
                }
                break;
            }
            // Dialog frame: redraws the arena, the HUD when play follows, and the dialog. A page
            // with '*' past its first character is split into pages 0 and 1, and lineCount is
            // capped at 2.
            case 33: {
                final int world = Game.levelIndex / 10;
                Game.arena.draw(graphics, true);
                if (Game.afterDialogState == 5) {
                    drawHud(graphics, false);
                }
                Game.topText = Game.texts[56];
                Game.bottomText = Game.texts[89];
                final int index;
                if ((index = Game.lines[Game.lineIndex].indexOf("*")) > 0) {
                    ++Game.lineCount;
                    Game.lines[1] = new String(Game.lines[0].substring(index + 1, Game.lines[0].length()));
                    Game.lines[0] = new String(Game.lines[0].substring(0, index));
                }
                if (Game.lineCount > 2) {
                    Game.lineCount = 2;
                }
                drawDialog(graphics);
                // From frame 10 on, back jumps to the last page and confirm advances one page.
                // Passing the last page counts the dialog in continueCount, records bestLevel in
                // world 0 and switches to afterDialogState.
                int jumpToEnd = 0;
                if (Game.frameCounter >= 10 && (Game.pressedKeys & 0x100000) != 0x0) {
                    Game.lineIndex = Game.lineCount - 1;
                    jumpToEnd = 1;
                }
                if ((Game.frameCounter >= 10 && (Game.pressedKeys & 0x80810) != 0x0) || jumpToEnd != 0) {
                    if (++Game.lineIndex == Game.lineCount) {
                        ++Game.continueCount;
                        Game.waitingInput = false;
                        if (0 == world && Game.levelIndex > Game.bestLevel) {
                            Game.bestLevel = Game.levelIndex;
                        }
                        if (Game.levelDone) {
                            Game.levelDone = false;
                        }
                        Game.state = Game.afterDialogState;
                        if (Game.state == 5) {
                            Game.redrawNeeded = true;
                        }
                        Game.afterDialogState = 5;
                    }
                }
                ++Game.frameCounter;
                break;
            }
            case 40: {
                drawConfirm(graphics, 0);
                break;
            }
            // Sound settings screen with a single row. Back restores all six main menu labels,
            // since this screen overwrote menuItems[0], and returns to the menu.
            case 47: {
                Game.topText = Game.texts[46];
                Game.bottomText = Game.texts[51];
                this.confirmTimer = -1;
                Game.menuItems[0] = Game.texts[36];
                graphics.setClip(0, 0, 128, 160);
                if (Game.splashImage != null) {
                    graphics.drawImage(Game.splashImage, 0, 0, 0);
                }
                for (int k = 0; k < 1; ++k) {
                    String s = "";
                    if (k == 0) {
                        s = (Game.soundEnabled ? Game.texts[5] : Game.texts[6]);
                    }
                    if (k == Game.menuSelection) {
                        Game.hudSprites[1].frame = 0;
                    }
                    else {
                        Game.hudSprites[1].frame = 1;
                    }
                    drawText(1, 88, 93 + k * 10, Game.menuItems[k] + s, 2);
                }
                if ((Game.pressedKeys & 0x100000) != 0x0) {
                    Game.state = 20;
                    Game.menuItems[0] = Game.texts[1];
                    Game.menuItems[1] = Game.texts[36] + (Game.soundEnabled ? Game.texts[58] : Game.texts[59]);
                    Game.menuItems[2] = Game.texts[8];
                    Game.menuItems[3] = Game.texts[10];
                    Game.menuItems[4] = Game.texts[9];
                    Game.menuItems[5] = Game.texts[0];
                    Game.menuSelection = 0;
                }
                if ((Game.pressedKeys & 0x80810) != 0x0) {
                    switch (Game.menuSelection) {
                        case 0: {
                            Game.soundEnabled = !Game.soundEnabled;
                            if (!Game.soundEnabled) {
                                Game.soundManager.enqueue(-1);
                            }
                            break;
                        }
                        case 1: {
                            if (this.confirmTimer == -1) {
                                Game.confirmChoice = false;
                                Game.topText = "";
                                Game.state = 40;
                                Game.returnState = 47;
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                break;
            }
            // Life-loss animation. The paddle sinks half a pixel (128 units) per frame and sheds a
            // debris particle at a random offset, until posY reaches 33280 (130 px). Play then
            // resumes, or the run ends when no lives are left.
            case 51: {
                Game.bottomText = "";
                Game.topText = "";
                Game.arena.draw(graphics, true);
                drawHud(graphics, false);
                if (Game.player.posY < 33280) {
                    final SpriteDrawer spriteDrawer;
                    (spriteDrawer = new SpriteDrawer(Game.ballSprites[0])).moveTo(Game.player.posX - 1024 + Game.random.nextInt() % 2560, Game.player.posY + Game.random.nextInt() % 1024);
                    addParticle(spriteDrawer);
                    updateParticles();
                    Game.player.posY += 128;
                    break;
                }
                Game.state = 5;
                if (Game.lives == 0) {
                    playSound(4);
                    Game.menuSelection = 0;
                    Game.state = -1;
                }
                Game.particleCount = 0;
                break;
            }
            case 54: {
                drawConfirm(graphics, 1);
                break;
            }
            default: {
                break;
            }
        }
        // Subtracting clears the bit here, because it is known to be set.
        if ((Game.heldKeys & 0x100000) != 0x0) {
            Game.heldKeys -= 1048576;
        }
        if ((Game.heldKeys & 0x80000) != 0x0) {
            Game.heldKeys -= 524288;
        }
        Thread.yield();
    }
    
    /**
     * Drops the arena, the menu image and the particle references before a level is rebuilt.
     */
    private void releaseResources() {
        Game.menuImage = null;
        Game.arena = null;
        if (Game.particles != null) {
            for (int i = 0; i < Game.particleCount; ++i) {
                Game.particles[i] = null;
            }
        }
        Game.particleCount = 0;
    }
    
    /**
     * Returns one of the last three texts (index 0..2) and also stores it as lastLabel.
     */
    private static String selectHint(final int index) {
        return Game.lastLabel = Game.texts[Game.texts.length - 3 + index];
    }
    
    /**
     * Pausing saves the state and opens the pause menu at item 0. Resuming resets every live ball
     * and returns to the saved state. If that saved state was the pause menu itself, the next
     * resume target becomes play (5).
     */
    private static void togglePause(final boolean pause) {
        if (pause) {
            Game.returnToState = Game.state;
            Game.state = 7;
            Game.menuSelection = 0;
        }
        else {
            for (int i = 0; i < Game.ballCount; ++i) {
                Game.balls[i].reset();
            }
            Game.state = Game.returnToState;
            if (Game.returnToState == 7) {
                Game.returnToState = 5;
            }
        }
    }
    
    /**
     * Input is cleared so keys held across the interruption do not stay latched, and sound is
     * stopped. A confirmation dialog (40 or 54) is replaced by its caller's state and reopened
     * later through pendingQuitConfirm or pendingMenuConfirm with the second choice selected.
     */
    public final void hideNotify() {
        Game.prevKeys = 0;
        Game.pressedKeys = 0;
        Game.heldKeys = 0;
        Game.releasedKeys = 0;
        Game.soundManager.enqueue(-1);
        Game.returnToState = Game.state;
        Game.paused = true;
        if (Game.returnToState == 40) {
            Game.confirmChoice = false;
            Game.returnToState = Game.returnState;
            Game.pendingQuitConfirm = true;
        }
        else if (Game.returnToState == 54) {
            Game.confirmChoice = false;
            Game.returnToState = Game.returnState;
            Game.pendingMenuConfirm = true;
        }
        // Only play that is past the start panel (startStage > 0) goes to the pause menu. Every
        // other state, including play before start, is restored directly.
        if (Game.returnToState != 5) {
            togglePause(false);
        }
        else if (Game.returnToState == 5 && Game.startStage == 0) {
            togglePause(false);
        }
        else {
            Game.menuSelection = 0;
            Game.state = 7;
        }
    }
    
    /**
     * Re-enables input and flags the resume for the main menu. Other states carry on as hideNotify
     * left them.
     */
    protected final void showNotify() {
        Game.paused = false;
        Game.resumeRequested = true;
    }
    
    /**
     * Builds a level. Indices 1..59 and above 70 return right after the shared resets, so only
     * indices below 1 and 60..70 build anything. Play is forced (state 5) when the world changes,
     * and for 60..69.
     */
    private void startLevel(final int levelIndex) {
        Game.levelStarted = true;
        Game.speedRamp = false;
        Game.levelDone = false;
        Game.ballLost = false;
        Game.tiltInput = 0;
        releaseResources();
        if (levelIndex > Game.bestLevel && levelIndex < 1) {
            Game.bestLevel = levelIndex;
        }
        if (levelIndex >= 1 && (levelIndex < 60 || levelIndex > 70)) {
            return;
        }
        if (Game.levelIndex != -1 && Game.levelIndex / 10 != levelIndex / 10 || levelIndex >= 60 && levelIndex < 70) {
            Game.state = 5;
        }
        Game.continueCount = 0;
        Game.messageText = null;
        Game.bonusCount = 0;
        Game.ballCount = 0;
        Game.timeLeft = 180000L;
        Game.bonusBase = 0;
        Game.hintShown = false;
        if (levelIndex < 1 || levelIndex >= 60 && levelIndex < 70) {
            Game.levelIndex = levelIndex;
        }
        // The background is drawn before the Sprite is created, and then shared as its image.
        // buildLevelImage reads Game.levelIndex for the caption, so that field must be set first.
        final Image image = buildLevelImage(levelIndex / 10, true);
        (Game.arena = new Sprite()).init(levelIndex);
        Game.arena.image = image;
        Game.player = new Player2();
        Game.balls = new Segment[9];
        Game.particles = new SpriteDrawer[60];
        Game.bonuses = new Obstacle[20];
        // The first ball rests on the paddle at y 125 px (32000) as player.target.
        Game.balls[Game.ballCount] = new Segment(Game.player.posX, 32000, computeBallSpeed() / 3, computeBallSpeed());
        Game.player.target = Game.balls[Game.ballCount++];
        Game.startStage = 0;
        Game.frameCounter = 0;
        Game.dropY = -1;
        Game.lastSelection = -1;
        Game.lastWorld = -1;
        if (levelIndex >= 60 && levelIndex < 70) {
            Game.activeBrick = Game.brickSprites[0];
        }
        else {
            Game.activeBrick = Game.brickSprites[Game.levelIndex / 10];
        }
        if (levelIndex < 1) {
            selectHint(levelIndex);
        }
        else {
            selectHint(0);
        }
        // Keys are cleared so the press that chose the level does not also dismiss the start
        // panel.
        Game.heldKeys = 0;
        Game.pressedKeys = 0;
    }
    
    /**
     * Draws the world colour, the world picture, the arena frame and, if asked, the level caption
     * into offscreen, then returns offscreen itself. Every caller gets the same Image, so
     * menuImage and the arena image both show whatever was drawn last. Worlds outside 0..4 fall
     * back to 0.
     */
    private Image buildLevelImage(int world, final boolean withCaption) {
        if (world < 0 || world >= 5) {
            world = 0;
        }
        final Graphics graphics;
        PackedImage.targetGraphics = graphics = this.offscreen.getGraphics();
        graphics.setClip(0, 0, 128, 160);
        Game.bgColor = Game.levelColors[world];
        graphics.setColor(Game.bgColor);
        graphics.fillRect(0, 0, 128, 160);
        Game.menuSprites[world].drawFrame(0, 9, 15);
        drawArenaFrame();
        if (withCaption) {
            Game.panelSprite.frame = 0;
            Game.panelSprite.drawFrame(0, 1, 2);
            drawTextCentered(1, 64, 149, Game.texts[17] + " " + (Game.levelIndex % 10 + 1), 2);
        }
        PackedImage.releaseBuffer();
        return this.offscreen;
    }
    
    /**
     * Draws nested lines in four colours along each edge of the rectangle from (5, 11) to (122,
     * 138) that surrounds the play area.
     */
    private void drawArenaFrame() {
        final Graphics graphics;
        (graphics = this.offscreen.getGraphics()).setColor(16711902);
        graphics.drawLine(6, 12, 121, 12);
        graphics.drawLine(6, 137, 121, 137);
        graphics.drawLine(5, 13, 5, 136);
        graphics.setColor(16777215);
        graphics.drawLine(6, 13, 6, 136);
        graphics.setColor(16410111);
        graphics.drawLine(7, 13, 7, 135);
        graphics.setColor(0);
        graphics.drawLine(8, 15, 8, 135);
        graphics.setColor(16711902);
        graphics.drawLine(122, 13, 122, 136);
        graphics.setColor(16777215);
        graphics.drawLine(121, 13, 121, 136);
        graphics.setColor(16410111);
        graphics.drawLine(120, 14, 120, 135);
        graphics.setColor(0);
        graphics.drawLine(119, 15, 119, 135);
        graphics.setColor(16711902);
        graphics.drawLine(7, 11, 120, 11);
        graphics.setColor(16777215);
        graphics.drawLine(7, 12, 120, 12);
        graphics.setColor(16410111);
        graphics.drawLine(7, 13, 120, 13);
        graphics.setColor(0);
        graphics.drawLine(8, 14, 119, 14);
        graphics.setColor(16711902);
        graphics.drawLine(7, 138, 120, 138);
        graphics.setColor(16777215);
        graphics.drawLine(7, 137, 120, 137);
        graphics.setColor(16410111);
        graphics.drawLine(7, 136, 120, 136);
        graphics.setColor(0);
        graphics.drawLine(9, 135, 119, 135);
    }
    
    /**
     * font indexes hudSprites; loadLevelSprites fills entries 0 and 1, and font 7 or above draws
     * nothing. align 0, 1 and 2 give the anchors Graphics.LEFT, RIGHT and HCENTER; other values
     * keep LEFT.
     */
    private static void drawText(final int font, final int x, final int y, final String text, final int align) {
        int anchor = Graphics.LEFT;
        if (font >= 7) {
            return;
        }
        switch (align) {
            case 0: {
                anchor = Graphics.LEFT;
                break;
            }
            case 1: {
                anchor = Graphics.RIGHT;
                break;
            }
            case 2: {
                anchor = Graphics.HCENTER;
                break;
            }
            default: {
                break;
            }
        }
        Game.hudSprites[font].drawText(PackedImage.targetGraphics, text, x, y, anchor);
    }
    
    /**
     * Behaves exactly like drawText. The align argument, not the name, decides whether the text is
     * centred.
     */
    private static void drawTextCentered(final int font, final int x, final int y, final String text, final int align) {
        int anchor = Graphics.LEFT;
        if (font >= 7) {
            return;
        }
        switch (align) {
            case 0: {
                anchor = Graphics.LEFT;
                break;
            }
            case 1: {
                anchor = Graphics.RIGHT;
                break;
            }
            case 2: {
                anchor = Graphics.HCENTER;
                break;
            }
            default: {
                break;
            }
        }
        Game.hudSprites[font].drawText(PackedImage.targetGraphics, text, x, y, anchor);
    }
    
    /**
     * Accepts a particle while particleCount is at most 50, so up to 51 of the 60 slots fill. A
     * rejected particle is not marked as added.
     */
    static void addParticle(final SpriteDrawer spriteDrawer) {
        if (Game.particleCount > 50) {
            return;
        }
        spriteDrawer.added = true;
        Game.particles[Game.particleCount++] = spriteDrawer;
    }
    
    /**
     * A dead particle is removed by moving the last one into its slot, and that slot is checked
     * again. Live particles draw themselves.
     */
    private static void updateParticles() {
        for (int i = 0; i < Game.particleCount; ++i) {
            if (Game.particles[i].dead) {
                if (--Game.particleCount <= 0) {
                    break;
                }
                Game.particles[i] = Game.particles[Game.particleCount];
                Game.particles[Game.particleCount] = null;
                --i;
            }
            else {
                Game.particles[i].draw(0, 0, 0, true);
            }
        }
    }
    
    /**
     * Starts a bonus for a brick type. Types 0 and 30 or more give nothing, and 29 starts the
     * special drop. Other types become Obstacle index type - 1, after 6, 7 and 12 are remapped to
     * 2, 3 and 4. So type 12 becomes index 3, the 500-coin bonus, and type 1 becomes index 0, the
     * extra life.
     */
    static void spawnBonus(int type, final int x, final int y) {
        if (type == 0 || type >= 30) {
            return;
        }
        switch (type) {
            case 6: {
                type = 2;
                break;
            }
            case 7: {
                type = 3;
                break;
            }
            case 12: {
                type = 4;
                break;
            }
            default: {
                break;
            }
        }
        // x is kept between 9 px (2304) and 108 px (27648). For example, x 3000 becomes 2304
        // because 3000 - 1280 < 2304.
        int snapX = x;
        if (snapX - 1280 < 2304) {
            snapX = 2304;
        }
        if (snapX + 2560 >= 30464) {
            snapX = 27648;
        }
        if (type == 29) {
            Game.dropX = snapX;
            Game.dropY = y;
            return;
        }
        final Obstacle obstacle;
        (obstacle = new Obstacle(Game.brickSprite)).index = type - 1;
        obstacle.renderer.select(obstacle.index);
        obstacle.posX = snapX;
        obstacle.posY = y;
        Game.bonuses[Game.bonusCount++] = obstacle;
        ++Game.bonusBase;
    }
    
    /**
     * Moves the special drop down 2 px (512 units) per frame. While it is above the paddle top and
     * the paddle has not latched 0x2000, touching the paddle collects it: sound 14, the level
     * unlocked on level 0, the hint shown as a 50-frame message, and 1500 coins times the
     * multiplier. Passing the paddle top, or the 0x2000 latch, removes it.
     */
    private static void updateDrop() {
        if (Game.dropY > -1) {
            Game.dropY += 512;
            if ((Game.player.latchedTriggers & 0x2000) == 0x0 && Game.dropY < Game.player.getTop()) {
                System.out.println(Game.levelIndex);
                Game.activeBrick.frame = Game.levelIndex % 10;
                final int width = Game.activeBrick.getFrameWidth();
                final int height = Game.activeBrick.getFrameHeight();
                if (Obstacle.overlaps(Game.dropX, Game.dropY, width, height, Game.player)) {
                    playSound(14);
                    if (Game.levelIndex < 1) {
                        Game.unlocked[Game.levelIndex] = true;
                    }
                    Game.dropY = -1;
                    Game.messageText = Game.lastLabel;
                    Game.messageTimer = 50;
                    Game.coins += 1500 * Game.scoreMultiplier;
                }
            }
            else {
                Game.dropY = -1;
            }
        }
        if (Game.dropY > -1) {
            Game.activeBrick.frame = Game.levelIndex % 10;
            // The drop is drawn only while its bottom stays above y 135 px; below that it is
            // removed.
            if ((Game.dropY >> 8) + Game.activeBrick.getFrameHeight() < 135) {
                Game.activeBrick.drawFrame(Game.levelIndex % 10, Game.dropX >> 8, Game.dropY >> 8);
                return;
            }
            Game.dropY = -1;
        }
    }
    
    /**
     * Removal swaps in the last entry and steps back so it is also checked. While
     * player.latchedTriggers has bit 0x2000 set, bonuses keep falling and cannot be collected.
     */
    private static void updateBonuses(final boolean move) {
        for (int i = 0; i < Game.bonusCount; ++i) {
            if (Game.bonuses[i].isBelowScreen()) {
                if (--Game.bonusCount <= 0) {
                    break;
                }
                Game.bonuses[i] = Game.bonuses[Game.bonusCount];
                Game.bonuses[Game.bonusCount] = null;
                --i;
            }
            else if ((Game.player.latchedTriggers & 0x2000) != 0x0 || !Game.bonuses[i].collidesWith(Game.player)) {
                Game.bonuses[i].advance(move);
            }
            else {
                // While bonusSeen is false for the kind, catching it shows texts[12 + index].
                // Every catch pays 300 coins times the multiplier, then applies the kind's effect:
                // 0 adds a life up to 99, 1 releases the resting ball and adds two balls, 2 widens
                // the paddle, and 3 adds 500 more coins.
                if (!Game.bonusSeen[Game.bonuses[i].index]) {
                    Game.messageText = Game.texts[12 + Game.bonuses[i].index];
                    Game.messageTimer = 50;
                }
                Game.coins += 300 * Game.scoreMultiplier;
                --Game.bonusBase;
                switch (Game.bonuses[i].index) {
                    case 0: {
                        if (Game.lives < 99) {
                            ++Game.lives;
                        }
                        break;
                    }
                    case 1: {
                        if (Game.player.target != null) {
                            Game.player.release();
                        }
                        spawnBalls(2, false);
                        break;
                    }
                    case 2: {
                        growPaddle(Game.player);
                        break;
                    }
                    case 3: {
                        Game.coins += 500L;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                playSound(-9);
                if (Game.bonusCount > 0) {
                    Game.bonuses[i] = Game.bonuses[--Game.bonusCount];
                    Game.bonuses[Game.bonusCount] = null;
                    --i;
                }
            }
        }
    }
    
    /**
     * String table format: a little-endian count, then for each string a little-endian length
     * followed by that many bytes. Each byte becomes one char directly, so bytes of 0x80 and up
     * turn into chars 0xFF80..0xFFFF by sign extension. A read failure is only printed, leaving
     * texts filled as far as reading got.
     */
    private static void loadTexts(final String path) {
        int count = 0;
        int len = 0;
        try {
            // path.getClass() is the String class, and the absolute path makes the lookup
            // independent of that class's package.
            final DataInputStream resourceAsStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            final byte[] header = new byte[2];
            resourceAsStream.readFully(header);
            Game.texts = new String[count = readShort(header)];
            for (int i = 0; i < count; ++i) {
                final byte[] lenBytes = new byte[2];
                resourceAsStream.readFully(lenBytes);
                final byte[] bytes = new byte[len = readShortAt(lenBytes, 0)];
                resourceAsStream.readFully(bytes);
                final StringBuffer sb = new StringBuffer();
                sb.setLength(len);
                for (int j = 0; j < len; ++j) {
                    sb.setCharAt(j, (char)bytes[j]);
                }
                Game.texts[i] = sb.toString();
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Integer square root by recursion on n / 4. The root of n >> 2 is doubled plus one, and this
     * guess is lowered by one if its square exceeds n. For 10: the root of 2 is 1, so r = 3, and 9
     * <= 10 gives 3. n must not be negative.
     */
    static int integerSqrt(int n) {
        if (n == 0) {
            n = 0;
        }
        else {
            final int root = integerSqrt(n >> 2);
            int r = (root << 1) + 1;
            if (n < r * r) {
                --r;
            }
            n = r;
        }
        return n;
    }
    
    /**
     * Creates the 128x160 offscreen buffer, makes this canvas current, copies the sound setting
     * from cMIDlet, starts the game thread, switches to full screen and starts the sound server.
     */
    public Game() {
        super(false);
        this.offscreen = Image.createImage(128, 160);
        Display.getDisplay(BBDGame.midlet).setCurrent(this);
        Game.soundEnabled = cMIDlet.soundEnabled;
        new Thread(this).start();
        this.setFullScreenMode(true);
        Game.soundManager = new SoundServer(this);
        Game.soundManager.start();
    }
    
    /**
     * A press or repeat sets the action bit, unless input is paused.
     */
    protected final void keyPressed(final int keyCode) {
        if (Game.paused) {
            return;
        }
        Game.heldKeys |= keyToAction(keyCode);
    }
    
    protected final void keyRepeated(final int keyCode) {
        if (Game.paused) {
            return;
        }
        Game.heldKeys |= keyToAction(keyCode);
    }
    
    /**
     * A release clears the bit at once only if a paint has already latched the press. Otherwise
     * the clear is deferred to clearReleased, so a tap shorter than one frame still registers as a
     * press.
     */
    protected final void keyReleased(final int keyCode) {
        if (Game.paused) {
            return;
        }
        if ((Game.prevKeys & keyToAction(keyCode)) != 0x0) {
            Game.heldKeys &= ~keyToAction(keyCode);
        }
        else {
            Game.releasedKeys |= keyToAction(keyCode);
        }
    }
    
    // maps a device key code to its action bit
    private static int keyToAction(final int keyCode) {
        // Digit keys '0'..'9' (codes 48..57) map to 65536 and to 128 up to 32768, and '*' and '#'
        // (42, 35) map to 131072 and 262144. The listed negative codes map to bits 1 to 64,
        // 0x80000 and 0x100000. Any other code gives 0.
        switch (keyCode) {
            default: {
                return 0;
            }
            case -11: {
                return 64;
            }
            case -10: {
                return 32;
            }
            case -5: {
                return 16;
            }
            case -3: {
                return 4;
            }
            case -4: {
                return 8;
            }
            case -6: {
                return 524288;
            }
            case -7: {
                return 1048576;
            }
            case 35: {
                return 262144;
            }
            case 42: {
                return 131072;
            }
            case -1: {
                return 1;
            }
            case -2: {
                return 2;
            }
            case 48: {
                return 65536;
            }
            case 49: {
                return 128;
            }
            case 50: {
                return 256;
            }
            case 51: {
                return 512;
            }
            case 52: {
                return 1024;
            }
            case 53: {
                return 2048;
            }
            case 54: {
                return 4096;
            }
            case 55: {
                return 8192;
            }
            case 56: {
                return 16384;
            }
            case 57: {
                return 32768;
            }
        }
    }
    
    /**
     * pressedKeys gets only the bits that are down now and were not down at the last latch: prev
     * 0x10 with held 0x810 gives 0x800.
     */
    private static void latchInput() {
        Game.pressedKeys = (~Game.prevKeys & Game.heldKeys);
        Game.prevKeys = Game.heldKeys;
    }
    
    /**
     * Applies the releases that keyReleased deferred, after the frame that saw the press.
     */
    private static void clearReleased() {
        Game.heldKeys &= ~Game.releasedKeys;
        Game.releasedKeys = 0;
    }
    
    private void loadLevels() {
        try {
            // The relative name is resolved next to this class's package. A read failure is
            // printed and leaves levelData filled as far as reading got, or null.
            final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("levels.dat"));
            final byte[] array = new byte[2];
            resourceAsStream.readFully(array);
            Game.levelCount = readShort(array);
            Game.levelData = new int[Game.levelCount];
            final byte[] array2 = new byte[4];
            for (int i = 0; i < Game.levelCount; ++i) {
                resourceAsStream.readFully(array2);
                Game.levelData[i] = readInt(array2);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Wakes a paused canvas, then requests a repaint.
     */
    public final void refreshDisplay() {
        if (Game.paused) {
            Game.paused = false;
            // A canvas paused while still shown is resumed here: showing it again can bring a late
            // hideNotify, pausing it again.
            if (this.isShown())
                this.showNotify();
            else
                Display.getDisplay(BBDGame.midlet).setCurrent(this);
        }
        this.repaint();
    }
    
    /**
     * Game loop running at most one pass per 16 ms and busy-yielding for the rest. Each pass
     * checks for a stall, charges the clock, and repaints synchronously through serviceRepaints.
     * Once state is -1, it stops sound, drops the sprites and shuts the application down.
     */
    public final void run() {
        while (Game.state != -1) {
            final long currentTimeMillis = System.currentTimeMillis();
            // Stall limit: 1000 ms when this pass and the previous one are both in play, and 5000
            // ms otherwise. A longer gap between passes is treated as the canvas being hidden and
            // shown again, which can open the pause menu.
            Game.timeout = ((Game.state == 5 && Game.previousState == Game.state) ? 1000 : 5000);
            Game.previousState = Game.state;
            Thread.yield();
            if (currentTimeMillis - Game.lastRepaint > Game.timeout && Game.lastRepaint != -1L) {
                this.hideNotify();
                this.showNotify();
            }
            Game.lastRepaint = currentTimeMillis;
            // The clock is charged only on passes where timeFlag was set, which play does while
            // clockRunning holds. lastFrameTime advances on every pass, so unflagged time is never
            // charged later. The first pass charges 0 because lastFrameTime starts at 0.
            if (Game.timeFlag) {
                int elapsed = (int)(currentTimeMillis - Game.lastFrameTime);
                if (Game.lastFrameTime == 0L) {
                    elapsed = 0;
                    Game.lastFrameTime = System.currentTimeMillis();
                }
                Game.timeLeft -= elapsed;
                if (Game.timeLeft < 0L) {
                    Game.timeLeft = 0L;
                }
                Game.timeFlag = false;
            }
            Game.lastFrameTime = currentTimeMillis;
            this.repaint();
            this.serviceRepaints();
            while (System.currentTimeMillis() - currentTimeMillis < 16L) {
                Thread.yield();
            }
        }
        this.releaseAll();
        BBDGame.shutdown(true);
    }
    
    /**
     * One frame. Input is latched before the state machine so pressedKeys covers this frame only.
     * Exceptions from the frame are printed so painting continues, and deferred releases are
     * applied last. Outside play the bottom labels are drawn; in play past the start panel, the
     * prompt mark is drawn in the corner.
     */
    public final void paint(final Graphics graphics) {
        System.gc();
        latchInput();
        PackedImage.targetGraphics = graphics;
        try {
            runStateMachine(graphics);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        if (Game.startStage >= 1 && Game.state == 5) {
            Game.hudSprites[0].frame = 0;
            drawSprite(graphics, 1, 153, 2, 0);
        }
        if (Game.state != 5) {
            drawMessages(graphics);
        }
        clearReleased();
    }
    
    /**
     * Sends a clip id to the sound server. Requests are dropped while loading (state 13), for ids
     * outside 0..14, and while sound is off. In the main menu and the sound screen, a request
     * while lastSoundId is set sends a stop (-1) instead.
     */
    static void playSound(final int id) {
        System.out.println("playsound = " + id);
        System.out.println("lastSound = " + Game.lastSoundId);
        if (Game.state == 13) {
            return;
        }
        if (id >= 15) {
            return;
        }
        if (id < 0) {
            return;
        }
        if (!Game.soundEnabled) {
            return;
        }
        if (Game.lastSoundId < 0 || (Game.state != 20 && Game.state != 47)) {
            Game.soundManager.enqueue(id);
        }
        else {
            Game.soundManager.enqueue(-1);
        }
    }
    
    /**
     * Plays a clip by id. The whole clip file is read on the first call, and a failed read returns
     * false; a call within 100 ms of the last clip start also returns false. Otherwise any id
     * below 15 stops the current player, and ids 0..14 then start a MIDI player on that slice at
     * volume 35. Media errors are printed and still return true.
     */
    static boolean playSoundClip(final int id) {
        ++Game.soundCallCount;
        if (Game.soundData == null) {
            try {
                final DataInputStream resourceAsStream = new DataInputStream("".getClass().getResourceAsStream("/BBD/s.dat"));
                Game.soundData = new byte[Game.soundOffsets[Game.soundOffsets.length - 1]];
                resourceAsStream.readFully(Game.soundData);
                resourceAsStream.close();
            }
            catch (Exception ex) {
                System.out.println("Cannot read sound " + ex.toString());
                return false;
            }
        }
        if (System.currentTimeMillis() - Game.lastSoundTime < 100L) {
            return false;
        }
        if (id < 15) {
            try {
                stopSound();
                if (id >= 0) {
                    // Clip id spans soundOffsets[id] up to soundOffsets[id + 1], so id up to 14 stays
                    // inside the table.
                    Game.currentPlayer = Manager.createPlayer(new ByteArrayInputStream(Game.soundData, Game.soundOffsets[id], Game.soundOffsets[id + 1] - Game.soundOffsets[id]), "audio/midi");
                    Game.currentPlayer.realize();
                    Game.lastSoundId = id;
                    Game.currentPlayer.prefetch();
                    Game.volumeControl = (VolumeControl)Game.currentPlayer.getControl("VolumeControl");
                    Game.volumeControl.setLevel(35);
                    Game.currentPlayer.start();
                    Game.lastSoundId = id;
                    Game.currentPlayer.getDuration();
                    Game.lastSoundTime = System.currentTimeMillis();
                    return true;
                }
                return true;
            }
            catch (IOException ex) {
                System.out.println("SOUND: " + ex);
                return true;
            }
            catch (MediaException ex) {
                System.out.println("NR=" + id + " EXCEPTION CREATING MEDIA " + ex);
                return true;
            }
            catch (Exception ex) {
                System.out.println("PSR SOUND: " + ex);
                return true;
            }
        }
        return true;
    }
    
    /**
     * Stops, deallocates and closes the current player. Exceptions are swallowed, including the
     * one on the first call while currentPlayer is still null, and lastSoundId is cleared either
     * way.
     */
    private static void stopSound() {
        try {
            Game.currentPlayer.stop();
            Game.currentPlayer.deallocate();
            Game.currentPlayer.close();
            System.gc();
        }
        catch (Exception ex) {}
        Game.lastSoundId = -1;
    }
    
    /**
     * Opens the dialog with count lines, a fresh 10-frame input delay, and the picture starting at
     * 99.
     */
    private static void openDialog(final int count) {
        Game.frameCounter = 0;
        Game.lineIndex = 0;
        Game.lineCount = count;
        Game.textY = 99;
        Game.dialogY = 15;
        Game.state = 33;
    }
    
    /**
     * Offset added to 16 to pick the world name: worlds 0..4 give texts 16, 18, 20, 21 and 22. Any
     * other value falls back to world 0.
     */
    private static int worldTextOffset(final int world) {
        switch (world) {
            case 0: {
                return 0;
            }
            case 1: {
                return 2;
            }
            case 2: {
                return 4;
            }
            case 3: {
                return 5;
            }
            case 4: {
                return 6;
            }
            default: {
                return 0;
            }
        }
    }
    
    /**
     * Adds up to count copies of balls[0], stopping at 9 balls. Each copy gets an upward dy from
     * balls[0]. Its dx comes from a random ball among those that existed before the call
     * (ballCount - i stays that number), plus speed minus a random 0..min(4095, 2 * speed - 1), so
     * roughly between -speed and +speed. At least one ball must exist, or the modulo divides by
     * zero.
     */
    private static void spawnBalls(final int count, final boolean fromPuck) {
        for (int i = 0; i < count; ++i) {
            if (Game.ballCount >= 9) {
                return;
            }
            Game.balls[Game.ballCount] = new Segment(Game.balls[0]);
            Game.balls[Game.ballCount].dx = Game.balls[(Game.random.nextInt() & 0xFFF) % (Game.ballCount - i)].dx + (computeBallSpeed() - (Game.random.nextInt() & 0xFFF) % (computeBallSpeed() * 2));
            Game.balls[Game.ballCount].dy = -Math.abs(Game.balls[0].dy);
            Game.balls[Game.ballCount].reset();
            Game.balls[Game.ballCount].fromPuck = fromPuck;
            ++Game.ballCount;
        }
    }
    
    /**
     * Widens the paddle one level, up to 4 (39 px), and fires the trigger for the new level: 4096,
     * 128, 1024 or 512 for levels 1 to 4. At level 4 the level stays at 4 and trigger 512 fires
     * again.
     */
    private static void growPaddle(final Player2 paddle) {
        if (paddle.level < 4) {
            ++paddle.level;
        }
        switch (paddle.level) {
            case 1: {
                paddle.trigger(4096);
                return;
            }
            case 2: {
                paddle.trigger(128);
                return;
            }
            case 3: {
                paddle.trigger(1024);
                return;
            }
            case 4: {
                paddle.trigger(512);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // draws a text split at '*' into centred lines
    private static void drawMultilineText(final Graphics graphics, final int textIndex, final int y, final int lineHeight) {
        // Each '*' ends a centred line and moves down by lineHeight. The text after the last '*'
        // is always drawn, so a text without '*' is a single line.
        int lineY = y;
        int start = -1;
        int index;
        while ((index = Game.texts[textIndex].indexOf("*", start + 1)) != -1) {
            drawTextCentered(0, 64, lineY, Game.texts[textIndex].substring(start + 1, index), 2);
            start = index;
            lineY += lineHeight;
        }
        drawTextCentered(0, 64, lineY, Game.texts[textIndex].substring(start + 1, Game.texts[textIndex].length()), 2);
    }
    
    /**
     * The fill is 1 px narrower than w, with three border rings around it.
     */
    private static void drawPanel(final Graphics graphics, final int x, final int y, final int w, final int h) {
        final int fillW = w - 1;
        graphics.setColor(4456538);
        graphics.fillRect(x, y, fillW, h);
        graphics.setColor(7995628);
        graphics.drawRect(x - 2, y - 2, fillW + 4, h + 4);
        graphics.setColor(3724031);
        graphics.drawRect(x - 1, y - 1, fillW + 2, h + 2);
        graphics.setColor(2765820);
        graphics.drawRect(x, y, fillW, h);
    }
    
    /**
     * The buffer is always size bytes, whether or not the read succeeds, and is published to
     * PackedImage either way.
     */
    private static void loadBinaryResource(final String path, final int size) {
        Game.resourceBuffer = new byte[size];
        try {
            final DataInputStream resourceAsStream = new DataInputStream(path.getClass().getResourceAsStream(path));
            resourceAsStream.readFully(Game.resourceBuffer);
            resourceAsStream.close();
        }
        catch (Exception ex) {}
        PackedImage.rawData = Game.resourceBuffer;
    }
    
    /**
     * Called once after the loop ends. It stops sound and drops the sprite and image references.
     */
    private void releaseAll() {
        stopSound();
        Game.backdrop = null;
        Game.menuSprites = null;
        Game.hudSprites = null;
        Game.panelSprite = null;
        Game.brickSprite = null;
        Game.ballSprites = null;
        Game.activeBrick = null;
        Game.brickSprites = null;
        Game.ballSprite = null;
        Game.particleSprites = null;
        Game.splashImage = null;
    }
    
    static {
        // Starting values: state 10 makes the first paint read levels.dat, and lastRepaint -1
        // keeps run from treating the first pass as a stall. The clock starts at three minutes and
        // the coins at 100.
        Game.speedLevels = new int[] { 8, 7, 7, 6, 6 };
        Game.startX = 0;
        Game.selectedWorld = 0;
        Game.bounceDirection = true;
        Game.hudWorld = 0;
        Game.hudSelection = 0;
        Game.unlockFlags = 0;
        Game.coins = 100L;
        Game.soundEnabled = true;
        Game.quoteShown = false;
        Game.afterDialogState = 5;
        Game.ballLost = false;
        Game.lines = new String[3];
        Game.extraCounter = 0;
        Game.launchCount = 0L;
        Game.timeFlag = true;
        Game.clockRunning = false;
        Game.timeLeft = 180000L;
        Game.particleSprites = null;
        Game.topText = "";
        Game.bottomText = "";
        Game.redrawNeeded = false;
        Game.redrawOnce = false;
        Game.frameTick = 0;
        Game.lifeCost = 1;
        Game.hintShown = false;
        Game.scoreMultiplier = 1;
        Game.textY = 0;
        Game.dialogY = 0;
        Game.ballsActive = true;
        Game.resumeRequested = false;
        Game.levelStarted = true;
        Game.textCache = new String[20];
        Game.dataCache = new int[20][];
        Game.messageText = null;
        Game.messageTimer = 0;
        Game.prevKeys = 0;
        Game.pressedKeys = 0;
        Game.heldKeys = 0;
        Game.releasedKeys = 0;
        Game.state = 10;
        Game.lastState = 0;
        Game.returnToState = 0;
        Game.paused = false;
        Game.waitingInput = false;
        Game.lastFrameTime = 0L;
        Game.lastRepaint = -1L;
        Game.timeout = 2000L;
        Game.previousState = -1L;
        Game.lastSoundTime = 0L;
        Game.soundCallCount = 0;
    }
}
