/*
 * Runs a tile-scrolling game on a 128x160 full-screen canvas: the constructor starts a thread
 * whose run loop loads the resource packs and then repaints about every 100 ms, and paint
 * dispatches on gameState to the title, loading, gameplay, pause menu, paged dialog or info
 * screen. Nearly all state is static and shared by these paths, and a small stack
 * (pushState/popState) brings back the previous state and menu when a screen closes. drawLoading
 * loads a level over three paint calls, then enterPhase spawns sprites from the level data, while
 * updateGame ticks sprites, moves the camera after playerSprite and runs byte-coded scripts that
 * drive script actors and the camera. Graphics are run-length-encoded modules that decodeRle
 * expands into 4444 pixel arrays for DirectGraphics, and progress is kept as two bytes in a record
 * store.
 */
package QuavoZa;

import SellaNia.cMIDlet;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Key events arrive on the UI thread and only set heldInput and releasedInput; paint turns them
 * into per-frame pressedInput edges, and the game logic runs inside paint, which the run loop
 * drives synchronously through repaintNow.
 */
public final class GameEngine extends FullCanvas implements Runnable {

    /**
     * All 18 resource slots start at -1 (not loaded), and the canvas becomes the current
     * displayable before the loop thread starts repainting it.
     */
    public GameEngine() {
        for (int i = 0; i < 18; i++) {
            resourceIndex[i] = -1;
        }

        soundOn = cMIDlet.soundEnabled;
        Display.getDisplay(AppContext.midlet).setCurrent(this);
        new Thread(this).start();
    }

    public final void requestRedraw() {
        repaint();
    }

    /**
     * Loads everything in a fixed order, then loops until gameState becomes GS_EXIT or the summed
     * time of gameplay frames passes maxPauseMs, saving progress and releasing resources on the
     * way out.
     */
    public final void run() {
        Thread.yield();

        // The face image is optional: a failed load leaves it null, and drawHudBars then skips it.
        if (faceImage == null) {
            try {
                faceImage = Image.createImage("/QuavoZa/face");
            } catch (Exception _ex) {
            }
        }

        Sprite.player = null;
        // Free memory is measured right after a collection; above 200000 bytes loadResource
        // pre-decodes the modules of every resource, otherwise only those of resource 7.
        System.gc();
        highMemory = Runtime.getRuntime().freeMemory() > 200000L;
        // In pack d, blob 0 is the game data table, blobs 1 and 2 are the two string tables and
        // blobs 3 to 14 are the twelve sounds read by the loop below.
        loadBlobs("/QuavoZa/d");
        gameData = loadedBlobs[0];
        stringTables[0] = loadedBlobs[1];
        stringTables[1] = loadedBlobs[2];
        sounds = new Sound[12];

        for (int i = 0; i < 12; i++) {
            byte[] soundData = loadedBlobs[i + 3];
            sounds[i] = new Sound(soundData, 1);
            if (i == 2 || i == 3) {
                sounds[i].setGain(50);
            } else {
                sounds[i].setGain(125);
            }
        }

        // loadedBlobs is the single buffer every pack load fills, so it is dropped before the next
        // load to let the collector reclaim the previous pack.
        loadedBlobs = null;
        resourceCount = 0;
        System.gc();
        loadBlobs("/QuavoZa/s");

        // Resource ids 15 to 17 take the first three slots: for i = 15 the slot is 0 and the blob
        // is (15 - 18) + 3 = 0, up to slot 2 from blob 2. drawLoading later frees only slots from
        // 3 on and resets resourceCount to 3, so these three survive level changes.
        for (int i = 15; i < 18; i++) {
            resourceIndex[i] = resourceCount++;
            loadResource(resourceIndex[i], (i - 18) + 3);
        }

        loadedBlobs = null;
        System.gc();
        // Reads saved flags and progress from the record store; with no record, savedProgress
        // becomes -1.
        syncProgress(false);
        // All sprite lists are fixed at 64 entries: addSprite refuses sprites past that limit and
        // removeSprite stops recording ids once removedIds is full.
        sprites = new Sprite[64];
        flaggedSprites = new Sprite[64];
        removedIds = new int[64];
        removedSnapshotIds = new int[64];
        // Startup follows the same sequence as menu action 17: a GS_SPLASH entry with menu 0 is
        // pushed as the bottom of the state stack, then loading starts at step 0 with
        // showLevelPrompt false, so the splash image is shown instead of level text.
        loadedLevel = -1;
        stackTop = -1;
        stateTick = 0;
        gameState = GS_SPLASH;
        playSound(3);
        // startAttract makes the last loading step start script 0 in looping mode, and titleScreen
        // keeps paint drawing the intro menu over that running level.
        startAttract = true;
        titleScreen = true;
        setMenu(0, 0);
        pushState();
        gameState = GS_LOADING;
        loadStep = 0;
        stateTick = 0;
        showLevelPrompt = false;
        frameCounter = 0;
        // maxPauseMs is the limit on the summed duration of gameplay frames; see the tickPending
        // check below.
        maxPauseMs = AppContext.midlet.idleTimeout;

        while (gameState != GS_EXIT) {
            long frameStart = System.currentTimeMillis();
            // pauseTimer is set when gameplay starts in enterPhase and is cleared here 3000 ms
            // later; while it is set, hideNotify does not open the pause menu.
            if (pauseTimer != -1L && frameStart - pauseTimer >= 3000L) {
                pauseTimer = -1L;
            }

            // The 5000 ms tolerance applies outside gameplay and on the first gameplay frame after
            // a state change, which covers loading steps that load packs or sleep for a second.
            frameTimeout = gameState == GS_GAME && lastState == gameState ? 1000L : 5000L;
            lastState = gameState;
            Thread.yield();
            // a long gap between frames means the app was suspended without notification
            if (frameStart - lastFrameTime > frameTimeout && lastFrameTime != -1L && !titleScreen) {
                // Calling both handlers lets hideNotify open the pause menu under the same
                // conditions as a real suspend, after which showNotify resumes painting with a
                // short input lock.
                hideNotify();
                showNotify();
            }

            lastFrameTime = frameStart;
            // While paused the loop only spins; lastFrameTime is still updated above, so resuming
            // does not trip the gap check.
            if (paused) {
                continue;
            }

            // inputLock counts down once per frame, and keyPressed and keyRepeated ignore keys
            // until it reaches 0.
            if (inputLock > 0) {
                inputLock--;
            }

            long paintStart = System.currentTimeMillis();
            // paint runs synchronously here, then the loop busy-waits until 100 ms have passed
            // since the paint began, which caps the rate at about ten frames per second.
            repaintNow();

            while (System.currentTimeMillis() - paintStart < 100L) {
                Thread.yield();
            }

            // paint sets tickPending only for gameplay frames outside the title screen, so only
            // those frames add their duration to elapsedPause; once the sum passes maxPauseMs the
            // loop ends.
            if (!tickPending) {
                continue;
            }

            tickPending = false;
            elapsedPause += System.currentTimeMillis() - frameStart;
            if (elapsedPause <= maxPauseMs) {
                continue;
            }
            break;
        }

        // Progress is saved before resources are released, also when the exit came from the time
        // limit.
        syncProgress(true);
        releaseResources();
        AppContext.shutdown(true);
    }

    /**
     * Frame step for every state. pressedInput holds keys held now but not in the previous frame:
     * prevInput = KEY_UP and heldInput = KEY_UP | KEY_FIRE give pressedInput = KEY_FIRE. The
     * painting flag drops re-entrant calls.
     */
    public final void paint(Graphics g) {
        // Cleared first, so a frame in any other state, or one that returns early, does not count
        // toward elapsedPause.
        tickPending = false;
        if (paused || painting) {
            return;
        }

        painting = true;

        try {
            pressedInput = (~prevInput) & heldInput;
            prevInput = heldInput;
            graphics = g;
            graphics.setClip(0, 0, 128, 160);

            // On the title screen drawIntro runs first and updateGame still runs, which keeps the
            // looping attract script moving under the menu.
            if (gameState == GS_GAME) {
                if (!titleScreen) {
                    tickPending = true;
                }

                if (titleScreen) {
                    drawIntro();
                }

                updateGame();
            } else if (gameState == GS_SPLASH) {
                drawIntro();
            } else if (gameState == GS_INFO) {
                drawCredits();
            } else if (gameState == GS_DIALOG) {
                // The page is drawn only while stateTick is 0, that is on entry and after a page
                // change; later frames redraw just the soft key labels and the corner label.
                if (stateTick == 0) {
                    graphics.setClip(0, 0, 128, 160);
                    graphics.setColor(0xff000000);
                    graphics.fillRect(0, 0, 128, 160);
                    drawColor = 15716966;
                    if (dialogPage != -1) {
                        // The page text is string menuKind + dialogPage of table 1: menuKind 24 on
                        // page 2 shows string 26.
                        drawWrappedText(1, menuKind + dialogPage, 64, 80, 3);
                    }
                }

                stateTick++;
                if (menuKind != 0) {
                    // Kinds 3 and 7 page only forward, with right or fire, and show no left label
                    // because 26 is the empty label; other kinds page both ways with left and
                    // right.
                    if (menuKind == 3 || menuKind == 7) {
                        drawButtons(26, 23);
                    } else {
                        drawButtons(22, 23);
                    }

                    drawHud();
                    if ((pressedInput & (KEY_LEFT | KEY_4)) != 0 && menuKind != 3 && menuKind != 7) {
                        stateTick = 0;
                        dialogPage--;
                    } else if ((pressedInput & (KEY_RIGHT | KEY_6))
                            != 0 || (menuKind == 3 || menuKind == 7) && (pressedInput & (KEY_FIRE | KEY_5))
                            != 0) {
                        dialogPage++;
                        stateTick = 0;
                    }

                    // Paging below 0 or past maxChoice, or the right soft key, closes the dialog.
                    // prevX = -2112 forces a full tile redraw when the scene comes back, and a
                    // dialog opened over loading restarts loading from step 0 with the level
                    // prompt.
                    if (dialogPage < 0 || dialogPage > maxChoice || (pressedInput & KEY_SOFT_RIGHT)
                            != 0) {
                        prevX = -2112;
                        popState();
                        stateTick = 0;
                        if (gameState == GS_LOADING) {
                            loadStep = 0;
                            showLevelPrompt = true;
                        }
                    }
                }
            } else if (gameState == GS_PAUSE) {
                updateMenu();
            } else if (gameState == GS_LOADING) {
                drawLoading();
            }

            if (showDebugMarker) {
                graphics.setColor(0xff0000);
                graphics.fillRect(0, 0, 20, 20);
            }

            // A key released before any frame saw it left heldInput set and marked releasedInput;
            // heldInput is cleared only now, so a quick tap still counts for this one frame.
            if (releasedInput != 0) {
                heldInput = 0;
            }

            releasedInput = 0;
            graphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        painting = false;
    }

    /**
     * Called by the platform when the canvas is hidden and by the run loop after a long frame gap.
     * It stops painting, forces a full redraw and clears all input, then pushes pause menu 1 only
     * during gameplay outside the title screen, once pauseTimer has lapsed, with no pendingAction
     * and no queued message screen.
     */
    protected final void hideNotify() {
        paused = true;
        dirtyFlags = -1;
        stateTick = 0;
        releasedInput = 0;
        heldInput = 0;
        pressedInput = 0;
        prevInput = 0;
        if (pauseTimer != -1L) {
            return;
        }

        if (gameState != GS_GAME || titleScreen) {
            return;
        }

        if (pendingAction != 0) {
            return;
        }

        if (queuedArg >= 0) {
            return;
        } else {
            pushState();
            gameState = GS_PAUSE;
            setMenu(1, 0);
            return;
        }
    }

    /**
     * Resuming locks input for five frames so a key still down from before the suspend is not
     * taken as a new press; justShown lets drawIntro replay the title sound.
     */
    protected final void showNotify() {
        setInputLock(5);
        paused = false;
        justShown = true;
    }

    /**
     * serviceRepaints returns only after paint has run, so the run loop's 100 ms timing covers the
     * whole frame.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Draws string 24 of table 0 at the bottom-right corner; anchor 40 is Graphics.BOTTOM |
     * Graphics.RIGHT.
     */
    private static void drawHud() {
        drawText(getString(0, 24), 127, 159, 40);
    }

    /**
     * Draws soft key labels from string table 0, where 26 means no label. In a dialog they sit at
     * y 82, elsewhere at the bottom edge; anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT.
     */
    private static void drawButtons(int left, int right) {
        drawColor = 15716966;
        if (left != 26) {
            if (gameState == GS_DIALOG) {
                drawText(getString(0, left), 2, 82, 36);
            } else {
                drawText(getString(0, left), 2, 159, 36);
            }
        }

        if (right != 26) {
            if (gameState == GS_DIALOG) {
                drawText(getString(0, right), 126, 82, 40);
            } else {
                drawText(getString(0, right), 126, 159, 40);
            }
        }
    }

    /**
     * Slice of resource slot resourceIndex[17] that drawHudBars blinks in the HUD; -1 hides it,
     * and queueMenu, startScript and resetLevelState set it back to -1.
     */
    static void setHighlight(int frame) {
        highlightFrame = frame;
    }

    /**
     * Draws a 16-pixel gauge: the filled part is length pixels wide with a line on its second row,
     * and the rest from x + length is filled in the kind's background colour. Kinds 0 and 2 have
     * their own colours, any other kind uses the third set.
     */
    private static void drawBar(int x, int y, int kind, int length) {
        int fill;
        int edge;
        int rest;

        if (kind == 0) {
            fill = 9699584;
            edge = 16711680;
            rest = 5838342;
        } else if (kind == 2) {
            fill = 13421772;
            edge = 16777215;
            rest = 470582;
        } else {
            fill = 28592;
            edge = 41215;
            rest = 470582;
        }

        if (length > 0) {
            graphics.setColor(fill);
            graphics.fillRect(x, y, length, 2);
            graphics.setColor(edge);
            graphics.drawLine(x, y + 1, x + length, y + 1);
        }

        graphics.setColor(rest);
        graphics.fillRect(x + length, y, (16 - length) + 1, 3);
    }

    /**
     * Redraws only the HUD parts whose dirty bits are set: 0x10000 the black top and bottom bands,
     * face image and left soft label, 0x20000 the gauge from playerSprite.timer, 0x40000 the gauge
     * from state[11]. Each gauge marks itself dirty when its pixel length changes.
     */
    private static void drawHudBars() {
        // Maps the timer onto 0..16 pixels with rounding: timer 100 gives (99 * 16 + 100) / 100 =
        // 16, timer 50 gives (49 * 16 + 100) / 100 = 8.
        int levelBar = ((((playerSprite.timer - 1) * 16) + 100) / 100);
        if (lastLevelBar != levelBar) {
            dirtyFlags |= 0x20000;
        }

        // Same mapping against 50: state[11] = 50 gives (49 * 16 + 50) / 50 = 16, state[11] = 25
        // gives (24 * 16 + 50) / 50 = 8.
        int scoreBar = ((((playerSprite.state[11] - 1) * 16) + 50) / 50);
        if (lastScoreBar != scoreBar) {
            dirtyFlags |= 0x40000;
        }

        graphics.setClip(0, 0, 128, 160);
        // The highlight blinks because it is drawn on even frames only.
        if (highlightFrame >= 0 && (frameCounter & 1) == 0) {
            renderSlice(resourceIndex[17], highlightFrame, 64, 119, 0);
        }

        graphics.setColor(0);
        graphics.drawLine(0, 134, 128, 134);
        if ((dirtyFlags & 0x10000) != 0) {
            graphics.fillRect(0, 134, 128, 26);
            graphics.fillRect(0, 0, 128, 25);
            if (faceImage != null) {
                graphics.drawImage(faceImage, 8, 141, Graphics.TOP | Graphics.LEFT);
            }

            drawButtons(21, 26);
        }

        if ((dirtyFlags & 0x20000) != 0) {
            drawBar(28, 149, 0, levelBar);
            lastLevelBar = levelBar;
        }

        // While state[18] is 2 the second gauge flashes full on four of every eight frames;
        // setting lastScoreBar to 0 makes the check at the top mark it dirty on a later frame
        // whenever its real length is not 0, so it is redrawn at that length.
        if (playerSprite.state[18] == 2 && (frameCounter % 8) < 4) {
            drawBar(28, 153, 2, 16);
            lastScoreBar = 0;
        } else if ((dirtyFlags & 0x40000) != 0) {
            drawBar(28, 153, 1, scoreBar);
            lastScoreBar = scoreBar;
        }

        if (playerSprite.state[18] == 2) {
            drawText(getString(0, 19), 46, 148, 20);
        }

        // Clears the HUD bits and keeps the low 16 bits, which other code uses, such as bit 2 set
        // by updateScript.
        dirtyFlags &= 65535;
    }

    /**
     * Linear search by eventId over the live sprites, returning the first match or null; script
     * opcode 34 binds actors with it.
     */
    static Sprite findSpriteById(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].eventId == id) {
                return sprites[i];
            }
        }

        return null;
    }

    /**
     * Registers a sprite for ticking and drawing. While enterPhase spawns, sprites get serial ids
     * 1, 2, 3 and so on in spawn-data order, which stays stable because the same data is read each
     * time; an id removed before the last snapshot is refused, so a reload does not bring that
     * sprite back. Sprites made at other times get id -1 and are never recorded as removed.
     */
    static boolean addSprite(Sprite sprite) {
        if (spawning) {
            sprite.spriteId = ++spawnSerial;

            for (int i = 0; i < removedSnapshotCount; i++) {
                if (sprite.spriteId == removedSnapshotIds[i]) {
                    return false;
                }
            }
        } else {
            sprite.spriteId = -1;
        }

        // Returns false once all 64 slots are used; the sprite is then neither in sprites nor in
        // flaggedSprites.
        if (spriteCount < 64) {
            sprites[spriteCount] = sprite;
            spriteCount++;
            if ((sprite.kind & 0x800) != 0) {
                flaggedSprites[flaggedCount] = sprite;
                flaggedCount++;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Marks a sprite for removal with flag 4096; updateGame drops marked sprites after its tick
     * loop, so removal during a tick never shifts the array being walked. flaggedSprites loses the
     * sprite by swapping in the last entry, so its order is not kept.
     */
    static void removeSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }

        // Only spawned sprites (id not -1) other than the player are recorded, and only while
        // removedIds has room; saveSnapshot copies this list.
        if (sprite.spriteId != -1 && removedCount < removedIds.length && sprite != playerSprite) {
            removedIds[removedCount++] = sprite.spriteId;
        }

        if ((sprite.kind & 0x800) != 0) {
            for (int i = 0; i < flaggedCount; i++) {
                if (flaggedSprites[i] == sprite) {
                    flaggedSprites[i] = flaggedSprites[flaggedCount - 1];
                    flaggedSprites[flaggedCount - 1] = null;
                    flaggedCount--;
                    break;
                }
            }
        }

        sprite.flags |= 4096;
    }

    /**
     * In phase 2 the first byte of spawnData is the number of 5-byte entity records copied into
     * entityData; after them come sprite records of one count byte followed by that many
     * little-endian 16-bit values, padded with zeros to 15. Value 0 is the kind, values 1 and 2
     * the position and values 3 to 14 the parameters handed to the sprite.
     */
    private static void enterPhase(int phase) {
        // Phase bit 2 rebuilds the level's sprites from spawnData. Bit 8 switches to gameplay.
        // drawLoading calls them separately with 2 and then 8.
        if ((phase & 2) != 0) {
            spawnSerial = 0;
            spawning = true;
            int pos = 0;
            byte[] data = spawnData;
            int[] array = new int[15];
            int[] array2 = new int[12];
            pos++;
            entityCount = data[0];
            if (entityCount != 0) {
                // entityData holds 25 bytes, so at most five entity records fit.
                System.arraycopy(data, 1, entityData, 0, entityCount * 5);
                pos = 1 + entityCount * 5;
            }

            while (pos < data.length) {
                int valueCount = data[pos++] & 255;

                int i1;
                for (i1 = 0; i1 < valueCount; i1++) {
                    // The short cast sign-extends each value, so positions and parameters can be
                    // negative.
                    array[i1] = (short) (
                            (data[pos++] & 255) + ((data[pos++] & 255) << 8));
                }

                while (i1 < 15) {
                    array[i1] = 0;
                    i1++;
                }

                int kind = array[0];
                // Positions are scaled by 16/11 and shifted into 8.8 fixed point: a value of 11
                // gives 11 * 16 / 11 = 16, then 16 << 8 = 4096.
                int spawnX = array[1] * 16 / 11 << 8;
                int spawnY = array[2] * 16 / 11 << 8;
                System.arraycopy(array, 3, array2, 0, 12);
                int typeIndex = kind & 255;
                // The type joins the record's low byte with a high byte read from gameData at
                // twice that index; the following gameData byte is the variant.
                int type = typeIndex + ((gameData[typeIndex * 2] & 255) << 8);
                byte variant = gameData[typeIndex * 2 + 1];
                // Type 768 becomes playerSprite. It starts at the snapshot's start point when one
                // exists (startX and startY not -1), otherwise at this record's position, in both
                // cases 256 (one unit) higher, and the camera jumps to it at once with a full tile
                // redraw.
                if (type == 768) {
                    if (startX == -1 && startY == -1) {
                        startX = spawnX;
                        startY = spawnY;
                        startFlags = array2[0];
                    }

                    playerSprite = new Sprite(type, variant, startX, startY - 256, null);
                    updateCamera();
                    scrollX = targetScrollX;
                    scrollY = targetScrollY;
                    prevX = -2112;
                    continue;
                }

                new Sprite(type, variant, spawnX, spawnY, array2);
            }

            spawning = false;
            // Restoring a snapshot of the same level: the removed-id list comes back first, then
            // each spawned sprite whose spriteId equals entry 0 of a saved state loads that state.
            if (savedLevel == savedProgress && savedSprites != null) {
                for (int i = 0; i < removedSnapshotCount; i++) {
                    removedIds[i] = removedSnapshotIds[i];
                }

                removedCount = removedSnapshotCount;

                for (int i = 0; i < spriteCount; i++) {
                    for (int int3 = 0; int3 < savedSpriteCount; int3++) {
                        if (savedSprites[int3][0] == sprites[i].spriteId) {
                            sprites[i].loadState(savedSprites[int3]);
                        }
                    }
                }
            }

            // The snapshot's pendingEvent is replayed with argument 1 once all sprites exist.
            if (pendingEvent != 0) {
                handleEvent(pendingEvent, 1);
            }

            System.gc();
        }

        // Phase 8 enters gameplay with a full redraw; pauseTimer opens the 3000 ms window in which
        // suspends do not open the pause menu, sound 2 plays unless this is the attract level, and
        // script 1 runs unless a snapshot was taken.
        if ((phase & 8) != 0) {
            prevX = -2112;
            dirtyFlags = -1;
            gameState = GS_GAME;
            pauseTimer = System.currentTimeMillis();
            if (!startAttract) {
                playSound(2);
            }

            if (!snapshotTaken) {
                startScript(1, false);
            }

            setInputLock(10);
        }
    }

    /**
     * Drops every per-level reference and counter so enterPhase(2) can rebuild the level.
     * playerSprite is cleared before endScript runs, so endScript skips its player reset.
     */
    private static void resetLevelState() {
        playerSprite = null;
        Sprite.player = null;
        Sprite.nearestLeft = null;
        Sprite.nearestRight = null;

        for (int i = 0; i < 64; i++) {
            sprites[i] = null;
            flaggedSprites[i] = null;
        }

        spriteCount = 0;
        flaggedCount = 0;
        entityCount = 0;
        pendingAction = 0;
        prevX = -2112;
        bumpOffset = 0;
        bumpVelocity = 0;
        queuedScript = -1;
        queueTimer = -1;
        queuedArg = -1;
        highlightFrame = -1;
        lastLevelBar = -1;
        lastScoreBar = -1;
        endScript();
        System.gc();
    }

    /**
     * Reads a 4-bit value per map cell from mapNibbles, two cells per byte with even indexes in
     * the high nibble: x = 3, y = 1 on a 10-wide map is index 13, the low nibble of byte 6.
     * Outside the map it returns 2 to the left, right and above, and 0 below.
     */
    static int tileAt(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0) {
            return 2;
        } else if (y >= mapHeight) {
            return 0;
        } else {
            int i;
            if (((i = x + (y * mapWidth)) % 2 == 0)) {
                return (mapNibbles[i / 2] & 240) >> 4;
            } else {
                return mapNibbles[i / 2] & 15;
            }
        }
    }

    /**
     * Forgets the checkpoint: start position -1 makes enterPhase use the spawn record's position,
     * and no saved sprite states or removed ids are restored.
     */
    private static void clearSnapshot() {
        startX = -1;
        startY = -1;
        startFlags = 0;
        pendingEvent = 0;
        savedSprites = null;
        removedCount = 0;
        savedSpriteCount = 0;
        removedSnapshotCount = 0;
        snapshotTaken = false;
    }

    /**
     * Records a checkpoint: the restart point, a flag value, an event to replay, the state of
     * every sprite with kind bit 8192, and a copy of the removed-id list. savedLevel ties it to
     * the current savedProgress, and drawLoading keeps it only while the two still match.
     */
    static void saveSnapshot(int x, int y, int extra, int event) {
        startX = x;
        startY = y;
        startFlags = extra;
        pendingEvent = event;
        snapshotTaken = true;
        savedLevel = savedProgress;
        savedSpriteCount = 0;
        // 64 entries match the sprite array, so every sprite can be saved.
        savedSprites = new int[64][];
        System.gc();

        for (int i = 0; i < spriteCount; i++) {
            if ((sprites[i].kind & 8192) != 0) {
                savedSprites[savedSpriteCount++] = sprites[i].saveState();
            }
        }

        for (int i = 0; i < removedCount; i++) {
            removedSnapshotIds[i] = removedIds[i];
        }

        removedSnapshotCount = removedCount;
    }

    /**
     * Codes 100 to 199 set the timer of every sprite with that eventId. Code 249 with arg 0 sets
     * pendingAction 1, which updateGame turns into message screen 100 after the next drawn frame;
     * any other arg queues message screen 100 with that arg at once. 251 starts script arg, 255
     * with arg 255 exits, and 204 queues script arg for the next frame or cancels the queue with
     * arg 255. Other codes do nothing.
     */
    static void handleEvent(int event, int arg) {
        if (event >= 100 && event <= 199) {
            for (int i = 0; i < spriteCount; i++) {
                if (sprites[i].eventId == event) {
                    sprites[i].setTimer(arg);
                }
            }
        } else {
            if (event == 249) {
                if (arg == 0) {
                    pendingAction = 1;
                    return;
                }

                pendingAction = 2;
                queueMenu(100, arg);
                return;
            }

            if (event == 251) {
                startScript(arg, false);
                return;
            }

            if (event == 255) {
                if (arg == 255) {
                    gameState = GS_EXIT;
                    return;
                }
            } else if (event == 204) {
                if (arg == 255) {
                    queueTimer = -1;
                    queuedScript = -1;
                    return;
                }

                queuedScript = arg;
                queueTimer = 0;
            }
        }
    }

    /**
     * Computes the scroll target, the negated player position plus a screen offset, that drawScene
     * eases toward. 22528 is 88 << 8, which at the 11/16 unit-to-pixel scale is 60.5 pixels, half
     * the 121-pixel view, so the centring branches put the middle of the bounds box mid-view;
     * otherwise the offset depends on facing, sequence and mode.
     */
    private static void updateCamera() {
        Sprite sprite = playerSprite;
        int[] bounds = sprite.bounds;
        boolean isSwinging = sprite.sequence == 17;
        if (bumpOffset > 0 || (isSwinging && levelVariant == 0)) {
            targetScrollX = -(bounds[0] + bounds[2]) / 2 + 22528;
            targetScrollY = -(bounds[1] + bounds[3]) / 2 + (viewH / 2 << 8);
        } else {
            boolean facing = (sprite.flags & 1) == 0
                    ^ sprite.mode == 10;
            if (isSwinging) {
                targetScrollX = -sprite.x + (facing ? 8960 : 35840);
            } else if (sprite.mode != 15 && sprite.sequence != 77
                    && sprite.sequence != 76 && sprite.sequence != 80
                    && sprite.sequence != 79) {
                targetScrollX = -sprite.x + (facing ? 14848 : 29952);
            } else {
                targetScrollX = -(bounds[0] + bounds[2]) / 2 + 22528;
            }

            targetScrollY = -sprite.y;
            if ((sprite.flags & 1024) != 0) {
                targetScrollY += 40448;
            } else if (isSwinging) {
                targetScrollY = -(bounds[1] + bounds[3]) / 2 + (viewH << 8);
            } else if ((sprite.flags & 2048) != 0) {
                targetScrollY += 13312;
            } else if (sprite.mode != 10 && sprite.mode != 9) {
                if (sprite.mode == 15) {
                    targetScrollY += 40448;
                } else if (sprite.sequence == 84 && sprite.frameIndex > 0 && sprite.frameIndex < 7) {
                    targetScrollY += 50432;
                } else {
                    targetScrollY += 30208;
                }
            } else {
                targetScrollY += 20224;
            }
        }

        // While state[15] exceeds 4 or sequence 17 is running, consecutive sequence-17 frames
        // facing one way build a streak that shifts the target by up to 12288 (48 << 8) over six
        // frames: a streak of 3 adds 12288 * 3 / 6 = 6144. Any other frame resets that direction's
        // streak.
        if ((sprite.state[15] > 4 || isSwinging) && bumpOffset == 0) {
            if (isSwinging && (sprite.flags & 1) != 0) {
                inputStreakRight++;
            } else {
                inputStreakRight = 0;
            }

            if (isSwinging && (sprite.flags & 1) == 0) {
                inputStreakLeft++;
            } else {
                inputStreakLeft = 0;
            }

            targetScrollX += inputStreakRight < 6 ? (12288 * inputStreakRight / 6) : 12288;
            targetScrollX -= inputStreakLeft < 6 ? (12288 * inputStreakLeft / 6) : 12288;
        }
    }

    /**
     * Draws the play view. Outside the pause menu it first moves the scroll: during a script it
     * copies the script camera, otherwise it moves halfway to the target each frame, so -1000
     * heading for -3000 becomes -2000. Tiles, sky and tile buffer, entity strips and sprites are
     * then drawn in that order.
     */
    private static void drawScene() {
        if (gameState != GS_PAUSE) {
            // minX puts the right map edge at the right side of the 121-pixel view: for mapWidth
            // 20, (220 - 121) << 8 = 25344, times 16 / 11 gives 36864, so minX = -36864.
            int minX = -((mapWidth * 11 - 121 << 8) * 16) / 11;
            int minY = -((mapHeight * 11 - 109 << 8) * 16) / 11;
            if (scripted) {
                scrollX = camX;
                scrollY = camY;
            } else {
                scrollY = (scrollY + targetScrollY) / 2;
                scrollX = (scrollX + targetScrollX) / 2;
            }

            // snap the scroll position to even screen pixels
            scrollX >>= 8;
            scrollY >>= 8;
            // Example: scrollX = -10000 becomes -40 units, -27 pixels, -28 after clearing bit 0,
            // then -40 units and finally -10240.
            scrollX = scrollX * 11 / 16;
            scrollY = scrollY * 11 / 16;
            scrollX &= ~1;
            scrollY &= ~1;
            scrollX = scrollX * 16 / 11;
            scrollY = scrollY * 16 / 11;
            scrollX <<= 8;
            scrollY <<= 8;
            if (scrollX > 0) {
                scrollX = 0;
            }

            if (scrollX < minX) {
                scrollX = minX;
            }

            if (scrollY > 0) {
                scrollY = 0;
            }

            if (scrollY < minY) {
                scrollY = minY;
            }

            // bumpOffset moves by bumpVelocity and stays within 0 to 24, and reaching either end
            // stops it; the black side bars drawn last narrow the view by that many pixels on each
            // side.
            bumpOffset += bumpVelocity;
            if (bumpOffset < 0) {
                bumpOffset = 0;
                bumpVelocity = 0;
            }

            if (bumpOffset > 24) {
                bumpOffset = 24;
                bumpVelocity = 0;
            }
        }

        // left and top are the view's position in whole units, 16 per tile, which redrawTiles
        // turns into tile columns and rows.
        int left = -(scrollX >> 8);
        int top = -(scrollY >> 8);

        for (int i3 = 0; i3 < spriteCount; i3++) {
            sprites[i3].updateVisibility();
        }

        // The view starts at (3, 25) and is 121 pixels wide; during a script outside the splash
        // state it is 95 pixels tall instead of 109.
        viewX = 3;
        viewW = 121;
        if (gameState == GS_SPLASH) {
            viewY = 25;
            viewH = 109;
        } else if (!scripted) {
            viewY = 25;
            viewH = 109;
        } else {
            viewY = 25;
            viewH = 95;
        }

        redrawTiles(left, top);
        drawBackground();

        // Each entity record is 5 bytes: tile x, tile y, width and height in tiles, and an
        // animation phase 0 to 2. It is drawn only when it overlaps the visible tile range, where
        // scrollX >> 12 turns 8.8 units into tiles (256 * 16 = 4096).
        for (int i4 = 0; i4 < entityCount; i4++) {
            byte[] b = entityData;
            int i5 = 5 * i4;
            if (b[i5] <= 11 - (scrollX >> 12)
                    && b[i5] >= -(scrollX >> 12) - b[i5 + 2]
                    && b[i5 + 1] <= 9 - (scrollY >> 12)
                    && b[i5 + 1] >= -(scrollY >> 12) - b[i5 + 3]) {
                graphics.setClip(viewX, viewY, viewW, viewH);
                int rowY = 25 + b[i5 + 1] * 11 + (scrollY * 11 >> 12);
                byte b1 = b[i4 * 5 + 4];
                DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
                // Strips are copied from frame 0 of module 0 of resource slot resourceIndex[7], a
                // source 33 pixels wide; the first row uses source row block 0 and later rows
                // block 2 (offset 2 * 363 = 726). Starting phase tiles further left and stepping
                // 33 pixels makes the pattern slide one tile per phase.
                int startCol = 3 + (scrollX * 11 >> 12) + b[i5] * 11;
                graphics.clipRect(startCol, rowY, b[i5 + 2] * 11, b[i5 + 3] * 11);

                int int1 = 0;
                while (int1 < b[i5 + 3]) {
                    int int2 = startCol;
                    // Rows above y 14 are skipped and a row below 134 ends the record; copies
                    // starting left of -30 are skipped and one past 124 ends the row.
                    if (rowY >= 14) {
                        if (rowY > 134) {
                            break;
                        }

                        int int3;
                        if (int1 == 0) {
                            int3 = 0;
                        } else {
                            int3 = 2;
                        }

                        int int4 = int2 - b1 * 11;
                        int int5 = -b1;
                        while (int5 < b[i5 + 2]) {
                            if (int4 >= -30) {
                                if (int4 > 124) {
                                    break;
                                }

                                dg.drawPixels(cachedFrames[resourceIndex[7]][0][0], true, int3 * 11 * 3 * 11, 33,
                                        int4, rowY, 33, 11, 0, 4444);
                            }

                            int5 += 3;
                            int4 += 33;
                        }
                    }

                    int1++;
                    rowY += 11;
                }

                // The phase advances once per drawn frame except under the pause menu, so the
                // strips stand still while paused.
                if (gameState != GS_PAUSE) {
                    b[i4 * 5 + 4] = (byte) ((b1 + 1) % 3);
                }
            }
        }

        graphics.setClip(viewX, viewY, viewW, viewH);
        // Outside scripts, live sprites with a bit of 0x80000200 are updated by layer 2, then 3,
        // then 4; during a script only the 16 actor slots are, skipping actors with flag 64.
        if (!scripted) {
            for (int i = 2; i <= 4; i++) {
                for (int i2 = 0; i2 < spriteCount; i2++) {
                    if (sprites[i2].layer == i && (sprites[i2].flags & 0x80000200) != 0) {
                        sprites[i2].update();
                    }
                }
            }
        } else {
            for (int i = 0; i < 16; i++) {
                Sprite sprite;
                if ((sprite = scriptActors[i]) != null && (sprite.flags & 64) == 0
                        && (sprite.flags & 0x80000200) != 0) {
                    sprite.update();
                }
            }
        }

        // The black bars cover bumpOffset pixels at each side of the view.
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.fillRect(0, viewY, viewX + bumpOffset, viewH);
        graphics.fillRect(viewX + viewW - bumpOffset, viewY, 128, viewH);
    }

    /**
     * Keeps the 132x121 wrap-around tile buffer in step with the view, which spans 12 tile columns
     * and 11 rows. A move smaller than the view redraws only the newly exposed column strip and
     * row strip; a larger jump redraws all of it. prevX = -2112 forces that case, since -2112 >> 4
     * = -132 is at least 12 columns from any column of 0 or more.
     */
    private static void redrawTiles(int x, int y) {
        int col = x >> 4;
        int row = y >> 4;
        int prevCol = prevX >> 4;
        int prevRow = prevY >> 4;
        if (Math.abs(col - prevCol) < 12 && Math.abs(row - prevRow) < 11) {
            if (col != prevCol || row != prevRow) {
                int fromCol;
                int toCol;
                // Example: x moving from 32 to 48 (column 2 to 3) redraws column 14 (prevCol + 12)
                // for all rows; the row range of the second call is empty because the row did not
                // change, so redrawRegion skips it.
                if (x > prevX) {
                    fromCol = prevCol + 12;
                    toCol = col + 12;
                } else {
                    fromCol = col;
                    toCol = prevCol;
                }

                redrawRegion(fromCol, row, toCol, row + 11);
                if (x > prevX) {
                    fromCol = col;
                    toCol = prevCol + 12;
                } else {
                    fromCol = prevCol;
                    toCol = col + 12;
                }

                int fromRow;
                int toRow;
                if (y > prevY) {
                    fromRow = prevRow + 11;
                    toRow = row + 11;
                } else {
                    fromRow = row;
                    toRow = prevRow;
                }

                redrawRegion(fromCol, fromRow, toCol, toRow);
            }
        } else {
            redrawRegion(col, row, col + 12, row + 11);
        }

        prevX = x;
        prevY = y;
    }

    /**
     * Renders map cells in columns [i, int10) and rows [int2, i11) into mapPixels, with the ends
     * clamped to the map. Each 11x11 cell lands at (col * 11 mod 132, row * 11 mod 121), which
     * makes the buffer wrap. Values below 127 are modules of the tile resource, and a negative
     * mapTiles byte (bit 7) flags the cell for overlay pixels from the strip of slot
     * resourceIndex[7].
     */
    private static void redrawRegion(int i, int int2, int int10, int i11) {
        short[] aS = mapPixels;
        if (int10 > mapWidth) {
            int10 = mapWidth;
        }

        if (i11 > mapHeight) {
            i11 = mapHeight;
        }

        if ((i != int10) && (int2 != i11)) {
            for (int i12 = i; i12 < int10; i12++) {
                for (int i13 = int2; i13 < i11; i13++) {
                    int i14 = i12 + (i13 * mapWidth);
                    int i15 = (i12 * 11 % 132) + ((i13 * 11 % 121) * 132);
                    int i16;
                    // Value 127 has no tile module: an unflagged cell is filled with 3855, the
                    // value later passes look for, and a flagged one copies a block of the overlay
                    // strip chosen by its neighbours.
                    if ((i16 = mapTiles[i14] & 127) == 127) {
                        if (mapTiles[i14] >= 0) {
                            for (int i17 = 0; i17 < 11; i17++) {
                                for (int i18 = 0; i18 < 11; i18++) {
                                    aS[i15++] = 3855;
                                }

                                i15 += 121;
                            }
                        } else {
                            int i19;
                            // A flagged cell flanked by flagged cells and above another flagged
                            // cell is left as is, apart from its top row getting 3855 when the
                            // cell above is unflagged. A flanked cell on the last row or over an
                            // unflagged cell uses block 1 (363); a cell that is not flanked uses
                            // block 2 (726). The column term i12 % 3 * 11 repeats the 33-pixel
                            // strip every three columns.
                            if (mapTiles[i14 - 1] < 0 && mapTiles[i14 + 1] < 0) {
                                if (i13 != mapHeight - 1 && mapTiles[i14 + mapWidth] < 0) {
                                    if (mapTiles[i14 - mapWidth] >= 0) {
                                        for (int i21 = 0; i21 < 11; i21++) {
                                            aS[i15++] = 3855;
                                        }
                                    }

                                    continue;
                                }

                                i19 = 363 + i12 % 3 * 11;
                            } else {
                                i19 = 726 + i12 % 3 * 11;
                            }

                            // The source advances 33 per row (11 + 22) and the buffer 132 (11 +
                            // 121).
                            for (int i20 = 0; i20 < 11; i20++) {
                                for (int i22 = 0; i22 < 11; i22++) {
                                    aS[i15] = cachedFrames[resourceIndex[7]][0][0][i19];
                                    i15++;
                                    i19++;
                                }

                                i15 += 121;
                                i19 += 22;
                            }
                        }
                    } else {
                        // currentFrame is set to 0 so decodeRle uses the first colour table of the
                        // tile resource; the module is decoded straight into the wrap-around
                        // buffer with stride 132.
                        currentFrame[tileResource] = 0;
                        decodeRle(
                                tileResource,
                                streamStarts[tileResource][i16],
                                i15,
                                11,
                                11,
                                132,
                                streamData[tileResource],
                                aS);
                        // In a flagged tile, pixels left at 3855 by the tile module take overlay
                        // pixels instead: block 0 when the cell above is unflagged, block 2 (726)
                        // when the cell below is flagged, block 1 (363) otherwise.
                        if (mapTiles[i14] < 0) {
                            int i23;
                            if (mapTiles[i14 - mapWidth] >= 0) {
                                i23 = 0;
                            } else if (i13 < mapHeight - 1 && mapTiles[i14 + mapWidth] < 0) {
                                i23 = 726;
                            } else {
                                i23 = 363;
                            }

                            int i24 = i23 + (i12 % 3 * 11);

                            for (int int1 = 0; int1 < 11; int1++) {
                                for (int int3 = 0; int3 < 11; int3++) {
                                    if (aS[i15] == 3855) {
                                        aS[i15] = cachedFrames[resourceIndex[7]][0][0][i24];
                                    }

                                    i15++;
                                    i24++;
                                }

                                i15 += 121;
                                i24 += 22;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Blits the wrap-around buffer so the view starts at its pixel (startCol, startRow), drawn
     * with transparency over the sky. The buffer is split at its right and bottom edges into w1 x
     * h1 from the start point plus the w2 columns and h2 rows that wrap round: startCol 100 gives
     * w1 = 32 and w2 = 100, and the clip trims the excess.
     */
    private static void drawBackground() {
        int startCol = -(scrollX * 11 >> 12) % 132;
        int startRow = -(scrollY * 11 >> 12) % 121;
        int w1 = 132 - startCol;
        int w2 = 132 - w1;
        int h1 = 121 - startRow;
        int h2 = 121 - h1;
        graphics.setClip(viewX, viewY, viewW, viewH);

        // sky gradient
        for (int i = 0; i < 22; i++) {
            graphics.setColor(-16777216 + (((239 * i + 352) / 22 & 255) << 16)
                    + (((9 * i + 5412) / 22 & 255) << 8)
                    + ((33 * i + 4884) / 22 & 255));
            graphics.fillRect(3, 25 + i * 5, 121, 5);
        }

        // the tile buffer wraps around, so it is drawn in four parts
        pixelDrawer = DirectUtils.getDirectGraphics(graphics);
        pixelDrawer.drawPixels(
                mapPixels,
                true,
                startCol + (startRow * 132),
                132,
                3,
                25,
                w1,
                h1,
                0,
                4444);
        pixelDrawer.drawPixels(
                mapPixels,
                true,
                startRow * 132,
                132,
                3 + w1,
                25,
                w2,
                h1,
                0,
                4444);
        pixelDrawer.drawPixels(
                mapPixels,
                true,
                startCol,
                132,
                3,
                25 + h1,
                w1,
                h2,
                0,
                4444);
        pixelDrawer.drawPixels(
                mapPixels,
                true,
                0,
                132,
                3 + w1,
                25 + h1,
                w2,
                h2,
                0,
                4444);
    }

    /**
     * Shows message screen kind with argument arg, which updateGame draws while queuedArg is 0 or
     * more. It sets the high dirty bits for a full HUD redraw, stops the view bump and locks input
     * for ten frames, so the key that caused it does not also answer it.
     */
    static void queueMenu(int kind, int arg) {
        queuedArg = arg;
        queuedKind = kind;
        dirtyFlags |= -1 << 16;
        bumpVelocity = 0;
        bumpOffset = 0;
        highlightFrame = -1;
        setInputLock(10);
    }

    /**
     * Enters scripted mode, in which updateGame runs updateScript instead of ticking sprites; with
     * loop true the script restarts at its body start instead of ending.
     */
    private static void startScript(int index, boolean loop) {
        scripted = true;
        scriptLoop = loop;
        bumpOffset = 0;
        bumpVelocity = 0;
        highlightFrame = -1;
        initScript(index);
        dirtyFlags = -1;
    }

    /**
     * scriptBytes holds the scripts back to back: each is a 16-bit little-endian length, then, for
     * a non-zero length, a 16-bit loop offset and the body, while a zero length takes two bytes
     * only (script 0 of length 10 moves the position 4 + 10 = 14). Afterwards scriptPos is the
     * body start, scriptEnd its end and scriptLoopPos an absolute position; the camera starts at
     * the scroll with its fraction bits cleared and 16 empty actor slots are made.
     */
    private static void initScript(int index) {
        scriptIndex = 0;
        scriptPos = 0;
        scriptEnd = (scriptBytes[scriptPos] & 255) + ((scriptBytes[scriptPos + 1] & 255) << 8);

        // skip over the preceding scripts
        while (scriptIndex < index) {
            scriptIndex++;
            if (scriptEnd > 0) {
                scriptPos += 4 + scriptEnd;
            } else {
                scriptPos += 2;
            }

            scriptEnd = (scriptBytes[scriptPos] & 255) + ((scriptBytes[scriptPos + 1] & 255) << 8);
        }

        scriptPos += 2;
        if (scriptEnd > 0) {
            scriptLoopPos = (scriptBytes[scriptPos] & 255) + ((scriptBytes[scriptPos + 1] & 255) << 8);
            scriptPos += 2;
            if (scriptLoopPos >= 0) {
                scriptLoopPos += scriptPos;
            }
        }

        scriptEnd += scriptPos;
        scriptCursor = scriptPos;
        scriptWait = 0;
        camX = scrollX & -256;
        camY = scrollY & -256;
        camTargetX = 0;
        camTargetY = 0;
        camFrames = 0;
        scriptActors = new Sprite[16];
    }

    /**
     * Leaves scripted mode: clears player flags 1024 and 2048 (mask -3073 is ~3072), puts the
     * player in mode 4, recomputes the camera, jumps the scroll to the target with a full tile
     * redraw and locks input for five frames.
     */
    private static void endScript() {
        if (!scripted) {
            return;
        }

        scripted = false;
        scriptLoop = false;
        dirtyFlags |= -1 << 16;
        if (playerSprite != null) {
            playerSprite.flags &= -3073;
            playerSprite.mode = 4;
            playerSprite.subMode = 0;
            updateCamera();
            setInputLock(5);
        }

        scriptActors = null;
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        prevX = -2112;
    }

    /**
     * Per-frame script step: counts down scriptDelay and sets dirty bit 2 when it hits 0, handles
     * the skip and pause keys, eases the camera, ticks and animates actors, then runs opcodes.
     */
    private static void updateScript() {
        if (scriptDelay > 0) {
            scriptDelay--;
            if (scriptDelay == 0) {
                dirtyFlags |= 2;
            }
        }

        // Keys count only in one-shot scripts that have run at least one opcode. Holding fire
        // moves the cursor forward to scriptLoopPos when it has not yet passed it, or ends the
        // script when scriptLoopPos is negative; the left soft key opens pause menu 1.
        if (!scriptLoop && scriptCursor > scriptPos) {
            if ((prevInput & (KEY_FIRE | KEY_5)) != 0) {
                if (scriptLoopPos < 0) {
                    endScript();
                    return;
                }

                if (scriptCursor <= scriptLoopPos) {
                    scriptCursor = scriptLoopPos;
                    scriptWait = 0;
                }
            } else if ((pressedInput & KEY_SOFT_LEFT) != 0) {
                pushState();
                gameState = GS_PAUSE;
                setMenu(1, 0);
                stateTick = 0;
                return;
            }
        }

        // Each frame covers 1/camFrames of the remaining distance, which is linear motion: 0
        // heading for -3000 over 3 frames gives -1000, -2000, then -3000.
        if (camFrames > 0) {
            camX = (((camFrames - 1) * camX) + camTargetX) / camFrames;
            camY = (((camFrames - 1) * camY) + camTargetY) / camFrames;
            camFrames--;
        }

        for (int i = 0; i < 16; i++) {
            Sprite sprite2;
            if ((sprite2 = scriptActors[i]) != null) {
                sprite2.updateVisibility();
                if ((sprite2.flags & 128) == 0) {
                    // The player is animated here but not ticked, and actors with flag 128 are
                    // neither.
                    if (sprite2 != playerSprite) {
                        sprite2.tick();
                    }

                    sprite2.advanceFrame();
                }
            }
        }

        runScriptOps();
    }

    /**
     * Executes opcodes until a wait or the end of the body. Operands follow the opcode byte: actor
     * slots are signed bytes, other single-byte operands unsigned and 16-bit operands
     * little-endian. An opcode not listed consumes only its own byte.
     */
    private static void runScriptOps() {
        while (true) {
            // Opcode 42 sets the wait and this check counts it down on the next pass, so a wait of
            // 1 ends this frame's run and the next opcode runs on the following frame.
            if (scriptWait > 0) {
                scriptWait--;
                return;
            }

            // At the end of the body a looping script starts over at scriptPos; otherwise
            // endScript leaves scripted mode.
            if (scriptCursor >= scriptEnd) {
                if (scriptLoop) {
                    scriptCursor = scriptPos;
                    scriptWait = 0;
                    return;
                }

                endScript();
                return;
            }

            switch (scriptBytes[scriptCursor++]) {
                case 42: {
                    scriptWait = scriptBytes[scriptCursor++] & 255;
                    break;
                }
                // Opcodes 23 and 24 set and clear flag bits of an actor.
                case 23: {
                    byte byte3 = scriptBytes[scriptCursor++];
                    int int3 = scriptBytes[scriptCursor++] & 255;
                    scriptActors[byte3].flags
                            |= int3;
                    break;
                }
                case 24: {
                    byte byte4 = scriptBytes[scriptCursor++];
                    int int4 = scriptBytes[scriptCursor++] & 255;
                    scriptActors[byte4].flags
                            &= ~int4;
                    break;
                }
                // Opcode 21 creates a type 20 sprite with the given variant in an actor slot, at a
                // position given in whole units.
                case 21: {
                    byte byte5 = scriptBytes[scriptCursor++];
                    int int5 = scriptBytes[scriptCursor++] & 255;
                    int int6 = (scriptBytes[scriptCursor++] & 255) + ((scriptBytes[scriptCursor++] & 255) << 8);
                    int int7 = (scriptBytes[scriptCursor++] & 255) + ((scriptBytes[scriptCursor++] & 255) << 8);
                    scriptActors[byte5] = new Sprite(20, int5, int6 << 8, int7 << 8, null);
                    break;
                }
                // Opcode 30 moves an actor to a position given in whole units.
                case 30: {
                    byte byte6 = scriptBytes[scriptCursor++];
                    int int8 = (scriptBytes[scriptCursor++] & 255) + ((scriptBytes[scriptCursor++] & 255) << 8);
                    int int9 = (scriptBytes[scriptCursor++] & 255) + ((scriptBytes[scriptCursor++] & 255) << 8);
                    scriptActors[byte6].x = int8 << 8;
                    scriptActors[byte6].y = int9 << 8;
                    break;
                }
                // Opcode 34 binds the sprite with the given eventId to an actor slot; a missing id
                // stores null, which updateScript treats as an empty slot.
                case 34: {
                    byte byte7 = scriptBytes[scriptCursor++];
                    int int10 = scriptBytes[scriptCursor++] & 255;
                    scriptActors[byte7] = findSpriteById(int10);
                    break;
                }
                case 26: {
                    byte byte8 = scriptBytes[scriptCursor++];
                    int int11 = scriptBytes[scriptCursor++] & 255;
                    scriptActors[byte8].setAnimation(int11);
                    break;
                }
                case 33: {
                    byte byte9 = scriptBytes[scriptCursor++];
                    byte byte1 = scriptBytes[scriptCursor++];
                    scriptActors[byte9].subMode = byte1;
                    break;
                }
                // Opcode 11 sets a camera target in whole units, negated like scrollX, reached
                // over n frames; n = 0 jumps there at once.
                case 11: {
                    int int12 = (scriptBytes[scriptCursor++] & 255) + ((scriptBytes[scriptCursor++] & 255) << 8);
                    int int13 = (scriptBytes[scriptCursor++] & 255) + ((scriptBytes[scriptCursor++] & 255) << 8);
                    int int14 = scriptBytes[scriptCursor++] & 255;
                    camTargetX = -(int12 << 8);
                    camTargetY = -(int13 << 8);
                    if (int14 == 0) {
                        camX = camTargetX;
                        camY = camTargetY;
                    }

                    camFrames = int14;
                    break;
                }
                // Opcode 43 hands an event code and argument to handleEvent, so a script can start
                // another script, queue a message or exit.
                case 43: {
                    int int15 = scriptBytes[scriptCursor++] & 255;
                    int int16 = scriptBytes[scriptCursor++] & 255;
                    handleEvent(int15, int16);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static void clipFullScreen() {
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Gameplay step. A queued script starts when queueTimer runs out, but only if the player's
     * timer is positive and no pendingAction is set; while the player is in mode 1 the check is
     * repeated two frames later. Then one of three paths runs: the script, the queued message
     * screen, or normal play.
     */
    private static void updateGame() {
        if (queueTimer >= 0) {
            queueTimer--;
            if (queueTimer < 0 && playerSprite.timer > 0 && pendingAction == 0) {
                if (playerSprite.mode != 1) {
                    startScript(queuedScript, false);
                    queuedScript = -1;
                } else {
                    queueTimer = 1;
                }
            }
        }

        if (scripted) {
            updateScript();
            // If updateScript ended the script this frame, nothing is drawn; endScript has already
            // requested a full redraw for the next frame.
            if (scripted) {
                drawScene();
                clipFullScreen();
                return;
            }
        } else if (queuedArg >= 0) {
            drawScene();
            drawHudBars();
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0xff000000);
            graphics.fillRect(0, 0, 128, 160);
            drawColor = 15716966;
            // Message 100 shows table 1 string 10 when arg is 0, else strings 10 + arg and 11. The
            // left soft key clears the level and runs enterPhase(10), phases 2 and 8 together, to
            // respawn it from spawnData and the snapshot; the right soft key exits through action
            // 14.
            if (queuedKind == 100) {
                if (queuedArg == 0) {
                    drawWrappedText(1, 10, 64, 80, 3);
                } else {
                    drawWrappedText(1, 10 + queuedArg, 64, 68, 3);
                    drawWrappedText(1, 11, 64, 92, 3);
                }

                drawButtons(17, 18);
                if ((pressedInput & KEY_SOFT_LEFT) != 0) {
                    resetLevelState();
                    enterPhase(10);
                    return;
                }

                if ((pressedInput & KEY_SOFT_RIGHT) != 0) {
                    runMenuAction(14);
                    return;
                }
            }
        } else {
            // The left soft key opens pause menu 1 unless a pendingAction is set.
            if (pendingAction == 0 && (pressedInput & KEY_SOFT_LEFT) != 0) {
                pushState();
                gameState = GS_PAUSE;
                setMenu(1, 0);
                stateTick = 0;
                return;
            }

            frameCounter++;

            // Only sprites not marked removed and with a bit of 0x40000100 are ticked; removal
            // during this loop only sets flag 4096.
            for (int i = 0; i < spriteCount; i++) {
                if ((sprites[i].flags & 4096) == 0 && (sprites[i].flags & 0x40000100) != 0) {
                    sprites[i].tick();
                }
            }

            // drop removed sprites and compact the list
            int num = 0;
            for (int j = 0; j < spriteCount; j++) {
                if ((sprites[j].flags & 4096) != 0) {
                    sprites[j] = null;
                } else {
                    if (num != j) {
                        sprites[num] = sprites[j];
                        sprites[j] = null;
                    }
                    num++;
                }
            }
            spriteCount = num;

            // A tick can change gameState or start a script, and the frame then ends without
            // drawing.
            if (gameState != GS_GAME || scripted) {
                return;
            }

            updateCamera();
            drawScene();
            drawHudBars();

            // Animation frames advance after drawing, so each frame shows the state the tick
            // produced.
            for (int k = 0; k < spriteCount; k++) {
                if ((sprites[k].flags & 0x40000100) != 0) {
                    sprites[k].advanceFrame();
                }
            }

            // pendingAction 1 from event 249 becomes message screen 100 here, after the frame is
            // drawn, and moves to 2 so later frames do not queue it again.
            if (pendingAction == 1) {
                pendingAction = 2;
                queueMenu(100, 0);
            }
        }
    }

    /**
     * Pause and options menu overlay. On its first frame (stateTick 0) it redraws the scene,
     * darkens the screen with a half-transparent black quad, blacks out the top and bottom bands
     * and draws the outlined items; later frames redraw only the item colours. Items are 13 pixels
     * apart: six items start at y 80 - 39 + 3 = 44.
     */
    private static void updateMenu() {
        graphics.setClip(0, 0, 128, 160);
        if (stateTick == 0) {
            dirtyFlags = -1;
            drawScene();
            if (scripted) {
                clipFullScreen();
            } else {
                drawHudBars();
            }

            int[] array = new int[8];
            // One array holds both coordinate lists of the quad: x at 0..3 (0, 128, 128, 0) and y
            // at 4..7 (0, 0, 160, 160).
            array[1] = 128;
            array[2] = 128;
            array[6] = 160;
            array[7] = 160;
            DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);
            dg.fillPolygon(array,
                           0,
                           array,
                           4,
                           4,
                           0x80000000);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 22);
            graphics.fillRect(0, 138, 128, 22);
            drawButtons(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        }

        int i = 80 - (((menuItems.length - 2) * 13) >> 1) + 3;
        int i2 = 0;

        for (int i3 = 0; i3 <= menuItems.length - 3; i3++) {
            String string = getString(0, remapMenuId(menuItems[i3]));
            if (stateTick == 0) {
                // outline
                drawColor = 0;
                drawText(string, 64 - 1, i + (i2 * 13) - 1, 17);
                drawText(string, 64, i + (i2 * 13) - 1, 17);
                drawText(string, 64 + 1, i + (i2 * 13) - 1, 17);
                drawText(string, 64 - 1, i + (i2 * 13), 17);
                drawText(string, 64 + 1, i + (i2 * 13), 17);
                drawText(string, 64 - 1, i + (i2 * 13) + 1, 17);
                drawText(string, 64, i + (i2 * 13) + 1, 17);
                drawText(string, 64 + 1, i + (i2 * 13) + 1, 17);
            }

            // Only menu 1 draws the selected item in a different colour.
            drawColor = menuId != 1 || i2 != menuSelection ? 15716966 : 0xffffff;
            drawText(string, 64, i + (i2 * 13), 17);
            i2++;
        }

        handleMenuInput();
        stateTick = 1;
        // Actions picked here run in the same frame, and stateTick = 0 forces a full menu redraw
        // afterwards.
        if (pendingMenu != -1) {
            runMenuAction(pendingMenu);
            stateTick = 0;
            pendingMenu = -1;
        }
    }

    private static void enterMenu(int menu) {
        pushState();
        setMenu(menu, 0);
    }

    /**
     * Items with bit 131072 cannot be selected: the selection moves forward past them, wrapping to
     * 0. When no item is selectable the selection stays as given.
     */
    private static void setMenu(int menu, int selection) {
        menuId = menu;
        menuSelection = selection;
        menuItems = menuTable[menu];
        selectableCount = 0;

        // the last two entries are the soft key actions
        for (int i = 0; i < menuItems.length - 2; i++) {
            if ((menuItems[i] & 131072) == 0) {
                selectableCount++;
            }
        }

        if (selectableCount > 0) {
            while ((menuItems[menuSelection] & 131072) != 0) {
                menuSelection++;
                if (menuSelection > menuItems.length - 3) {
                    menuSelection = 0;
                }
            }
        }

        pendingMenu = -1;
    }

    /**
     * Title transition for menus other than 0. Each call advances the running script and draws the
     * scene, then covers the view above wipeX1 and below wipeX2 in black whose alpha drops by 18
     * per step from 255, the bands moving 4 pixels per step for the first eight steps. From step 0
     * the first eight calls return true, so drawIntro draws nothing else; then wipeStep stays at 9
     * and it returns false.
     */
    private static boolean playWipe() {
        if (menuId == 0) {
            return false;
        }

        if (wipeStep <= 7) {
            wipeX1 -= 4;
            wipeX2 += 4;
            wipeX3 -= 4;
            wipeX4 += 4;
        }

        if (stateTick == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
        }

        updateScript();
        drawScene();
        graphics.setClip(0, 0, 128, 160);
        DirectGraphics dg = DirectUtils.getDirectGraphics(graphics);

        // One array holds both quads: x at 0..3 and 4..7, y at 8..11 (25 down to wipeX1) and
        // 12..15 (wipeX2 down to 134).
        int[] array = new int[16];
        array[1] = 128;
        array[2] = 128;
        array[5] = 128;
        array[6] = 128;
        array[8] = 25;
        array[9] = 25;
        array[10] = wipeX1;
        array[11] = wipeX1;
        array[12] = wipeX2;
        array[13] = wipeX2;
        array[14] = 134;
        array[15] = 134;
        dg.fillPolygon(array,
                       0,
                       array,
                       8,
                       4,
                       ((255 - (18 * wipeStep)) << 24));
        dg.fillPolygon(array,
                       4,
                       array,
                       12,
                       4,
                       ((255 - (18 * wipeStep)) << 24));
        wipeStep++;
        if (wipeStep <= 8) {
            stateTick = 0;
            return true;
        } else {
            wipeStep = 9;
            return false;
        }
    }

    /**
     * Static info screen with text and the app version; the right soft key returns to the previous
     * state.
     */
    private static void drawCredits() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        drawHud();
        String version = AppContext.midlet.getAppProperty("MIDlet-Version");
        drawText("INFO A PODPORA", 64, 40, 17);
        drawText("WWW.STUDIO.EXAMPLE ", 64, 50, 17);
        drawText("SUPPORT@STUDIO.EXAMPLE", 64, 60, 17);
        drawText("", 64, 70, 17);
        drawText("KING KONG", 64, 90, 17);
        drawText("VERZE " + version, 64, 100, 17);
        drawText("\u00a9 2005 STUDIO", 64, 110, 17);
        checkBack();
    }

    private static void checkBack() {
        if ((pressedInput & KEY_SOFT_RIGHT) != 0) {
            popState();
        }
    }

    /**
     * Title menu drawn over the attract level. The first showNotify after start passes without
     * sound, later ones replay sound 3. Menus 0 and 2 redraw the full-screen splash art each
     * frame, and the selected item's label is drawn at y 135, with the arrow labels when there is
     * a choice.
     */
    private static void drawIntro() {
        if (justShown && firstIntro) {
            justShown = false;
            firstIntro = false;
        }

        if (justShown) {
            playSound(3);
            justShown = false;
        }

        if (playWipe()) {
            return;
        }

        if (menuId == 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if (splash1Image == null) {
                try {
                    splash1Image = Image.createImage("/KingKong/splash1");
                } catch (Exception ex) {
                }
            }

            if (splash1Image != null) {
                graphics.drawImage(splash1Image, 64, 0, Graphics.TOP | Graphics.HCENTER);
            }

            if (splash2Image == null) {
                try {
                    splash2Image = Image.createImage("/KingKong/splash2");
                } catch (Exception ex2) {
                }
            }

            if (splash2Image != null) {
                graphics.drawImage(splash2Image, 64, 160 - 12, Graphics.TOP | Graphics.HCENTER);
            }

            drawText(getString(0, 22), 6 + 1, 135, 24);
            drawText(getString(0, 23), 128 - 6 - 1, 135, 20);
        }

        if (menuId == 2) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if (splash1Image == null) {
                try {
                    splash1Image = Image.createImage("/KingKong/splash1");
                } catch (Exception ex3) {
                }
            }

            if (splash1Image != null) {
                graphics.drawImage(splash1Image, 64, 0, Graphics.TOP | Graphics.HCENTER);
            }

            if (splash2Image == null) {
                try {
                    splash2Image = Image.createImage("/KingKong/splash2");
                } catch (Exception ex4) {
                }
            }

            if (splash2Image != null) {
                graphics.drawImage(splash2Image, 64, 160 - 12, Graphics.TOP | Graphics.HCENTER);
            }
        }

        graphics.setClip(0, 0, 128, 160);
        drawColor = 15716966;
        drawText(getString(0, remapMenuId(menuItems[menuSelection])), 64, 135, 17);
        drawButtons(menuItems[menuItems.length - 2], menuItems[menuItems.length - 1]);
        if (menuId != 0 && selectableCount > 1) {
            drawText(getString(0, 22), 6 + 1, 135, 24);
            drawText(getString(0, 23), 128 - 6 - 1, 135, 20);
        }

        stateTick = 1;
        // A choice made on the previous frame runs here before input is read again, so the chosen
        // item's label is on screen for one frame first.
        if (pendingMenu != -1) {
            runMenuAction(pendingMenu);
            pendingMenu = -1;
            return;
        }

        handleMenuInput();
    }

    // entry 8 toggles between its "on" and "off" label
    private static int remapMenuId(int id) {
        if (id == 8) {
            if (soundOn) {
                return id;
            } else {
                return id + 1;
            }
        }

        return id;
    }

    private static void handleMenuInput() {
        // Stepping back uses (sel - 3 + length) % (length - 2), which is sel - 1 modulo the item
        // count: with six items (length 8) selection 0 goes to 5. selectableCount above 1
        // guarantees both do-while loops find another selectable item.
        if (selectableCount > 1) {
            if ((pressedInput & (KEY_UP | KEY_2 | KEY_LEFT | KEY_4)) != 0) {
                do {
                    menuSelection = ((menuSelection - 3)
                            + menuItems.length) % (menuItems.length - 2);
                } while ((menuItems[menuSelection] & 131072) != 0);

                stateTick = 0;
            } else if ((pressedInput & (KEY_DOWN | KEY_8 | KEY_RIGHT | KEY_6)) != 0) {
                do {
                    menuSelection = (menuSelection + 1) % (menuItems.length - 2);
                } while ((menuItems[menuSelection] & 131072) != 0);

                stateTick = 0;
            }
        }

        // Each soft key picks its own action id unless it is the empty id 26; fire picks the
        // selected item only when there is a choice.
        if ((pressedInput & KEY_SOFT_LEFT) != 0) {
            if (menuItems[menuItems.length - 2] != 26) {
                pendingMenu = menuItems[menuItems.length - 2];
            }
        } else if ((pressedInput & KEY_SOFT_RIGHT) != 0) {
            if (menuItems[menuItems.length - 1] != 26) {
                pendingMenu = menuItems[menuItems.length - 1];
            }
        } else if ((pressedInput & (KEY_FIRE | KEY_5)) != 0 && selectableCount > 1) {
            pendingMenu = menuItems[menuSelection];
        }
    }

    /**
     * Actions are dispatched on the low 16 bits, so bit 131072, which disables an item, does not
     * change its action. Action 1 delegates to 7 + savedProgress, 7 starts level 0, 8 toggles
     * sound, 10 resumes, 14 exits, 17 returns to the title flow and 21 runs the selected item.
     */
    private static void runMenuAction(int action) {
        switch (action & 65535) {
            case 1: {
                runMenuAction(7 + savedProgress);
                return;
            }

            case 2: {
                firstRun = true;
                fromMenu = true;
                if (!cMIDlet.resetWasPaused()) {
                    gameState = GS_EXIT;
                    return;
                }

                runMenuAction(7);
                return;
            }

            case 3: {
                menuTable[0][2] = 25;
                return;
            }

            case 4: {
                // In the pause menu the selection is reset before pushing, so returning to it
                // shows item 0.
                if (gameState == GS_PAUSE) {
                    menuSelection = 0;
                }

                pushState();
                gameState = GS_DIALOG;
                menuKind = 24;
                maxChoice = 3;
                dialogPage = 0;
                return;
            }

            case 5: {
                pushState();
                gameState = GS_INFO;
                return;
            }

            case 12: {
                if (gameState == GS_PAUSE) {
                    menuSelection = 0;
                }

                enterMenu(3);
                return;
            }

            case 11: {
                if (gameState == GS_PAUSE) {
                    menuSelection = 0;
                }

                menuTable[1][3] = 25;
                return;
            }

            case 6: {
                if (gameState == GS_PAUSE) {
                    menuSelection = 0;
                }

                enterMenu(2);
                return;
            }

            case 7: {
                // Pushes the current state, then loads level 0 with the level prompt and no
                // checkpoint (savedLevel -1), leaving the title screen.
                pushState();
                savedProgress = 0;
                savedLevel = -1;
                gameState = GS_LOADING;
                loadStep = 0;
                stateTick = 0;
                showLevelPrompt = true;
                titleScreen = false;
                break;
            }

            case 8: {
                // Turning sound off stops the current sound, turning it on during gameplay plays
                // sound 3; stateTick 0 redraws the menu with the label remapMenuId swaps.
                soundOn = !soundOn;
                if (!soundOn) {
                    stopSound();
                } else if (gameState == GS_GAME) {
                    playSound(3);
                }

                stateTick = 0;
                return;
            }

            case 14: {
                gameState = GS_EXIT;
                return;
            }

            case 20: {
                if (gameState == GS_PAUSE) {
                    runMenuAction(10);
                    return;
                }
            }

            // falls through when not paused
            case 15:
            case 18: {
                popState();
                return;
            }

            case 10: {
                setInputLock(2);
                popState();
                dirtyFlags = -1;
                return;
            }

            case 17: {
                // Same reset as at startup: the stack is emptied, a GS_SPLASH entry with menu 0 is
                // pushed and the attract level loads without the prompt.
                startAttract = true;
                titleScreen = true;
                stackTop = -1;
                stateTick = 0;
                gameState = GS_SPLASH;
                setMenu(0, 0);
                pushState();
                gameState = GS_LOADING;
                loadStep = 0;
                stateTick = 0;
                showLevelPrompt = false;
                return;
            }

            case 21: {
                // Runs the selected item through this switch again; with nothing selectable the
                // action does nothing.
                if (selectableCount > 0) {
                    runMenuAction(menuItems[menuSelection]);
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * The stack has eight entries, so more than eight nested pushes without a pop would overflow
     * it; menu action 17 empties it by resetting stackTop. A push resets the selection so the new
     * screen starts at item 0.
     */
    private static void pushState() {
        stackTop++;
        stackState[stackTop] = gameState;
        stackMenuKind[stackTop] = menuId;
        stackMenuIndex[stackTop] = menuSelection;
        menuSelection = 0;
        stateTick = 0;
    }

    /**
     * Restores the state, menu and selection; setMenu moves the selection off unselectable items
     * again.
     */
    private static void popState() {
        gameState = stackState[stackTop];
        setMenu(stackMenuKind[stackTop], stackMenuIndex[stackTop]);
        stackTop--;
        stateTick = 0;
    }

    // loading screen; each frame performs one loading step
    private static void drawLoading() {
        // The first loading frame draws the background: either the level prompt, table 1 string 24
        // + savedProgress after saving progress, or the splash image; then the frame of the
        // progress bar.
        if (stateTick == 0) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 160);
            if (showLevelPrompt) {
                syncProgress(true);
                drawColor = 15716966;
                drawWrappedText(1, 24 + savedProgress, 64, 70, 3);
            } else {
                if (splashMainImage == null) {
                    try {
                        splashMainImage = Image.createImage("/QuavoZa/splash_main");
                    } catch (Exception ex) {
                    }
                }

                if (splashMainImage != null) {
                    graphics.drawImage(splashMainImage, 64, 0, Graphics.TOP | Graphics.HCENTER);
                }
            }

            graphics.setColor(4337419);
            graphics.drawRect(32, 150, 64, 6);
            graphics.drawRect(34, 152, 60, 2);
            stateTick = 1;
        }

        drawColor = 15716966;
        drawText(getString(1, 23), 64, 141, 17);
        // The bar grows 30 pixels per step, showing 0, 30 and then 60 of its 60-pixel inner width.
        int i = 60 * loadStep / 2;
        graphics.setColor(9204786);
        graphics.fillRect(34, 152, i, 2);
        // Step 0 frees the tile buffer and, when a different level was loaded, clears resource
        // slots from 3 on and resets resourceCount to 3, keeping the three shared slots loaded by
        // run.
        if (loadStep == 0) {
            mapPixels = null;
            System.gc();

            if (loadedLevel != savedProgress) {
                for (int i2 = 0; i2 < 15; i2++) {
                    resourceIndex[i2] = -1;
                }

                mapTiles = null;
                tileResource = -1;
                mapNibbles = null;
                scriptBytes = null;
                spawnData = null;
                loadedLevel = -1;
                for (int i3 = 3; i3 < resourceCount; i3++) {
                    palette[i3] = null;
                    sliceStarts[i3] = null;
                    sliceBounds[i3] = null;
                    pixelData[i3] = null;
                    partStarts[i3] = null;
                    partData[i3] = null;
                    if (frameIndexTable[i3] != null) {
                        for (int i5 = 0; i5 < frameIndexTable[i3].length; i5++) {
                            frameIndexTable[i3][i5] = null;
                        }

                        frameIndexTable[i3] = null;
                    }

                    streamData[i3] = null;
                    streamStarts[i3] = null;
                    cachedFrames[i3] = null;
                    currentFrame[i3] = 0;
                }

                resourceCount = 3;
                System.gc();
            }

            // A checkpoint belongs to one level, so loading another level discards it.
            if (savedLevel != savedProgress) {
                clearSnapshot();
            }

            resetLevelState();
        } else if (loadStep == 1) {
            int level;
            // savedProgress -1, meaning no saved record, loads level 0.
            if ((level = savedProgress) < 0) {
                level = 0;
            }

            // levelVariant picks the level pack's blobs, the resource list at 119 + variant * 7
            // and the tile blob.
            levelVariant = gameData[133 + level];
            int listPos = 119 + levelVariant * 7;
            byte resourceListSize = gameData[listPos];
            listPos++;
            // Packs are read only when loadedLevel is -1, which step 0 sets when the level
            // changed, so restarting the same level reuses everything already decoded.
            if (loadedLevel == -1) {
                loadBlobs("/KingKong/l0a");

                byte blobBase = gameData[133 + level];
                mapTiles = loadedBlobs[blobBase];
                mapNibbles = loadedBlobs[1 + blobBase];
                spawnData = loadedBlobs[2 + blobBase];
                scriptBytes = loadedBlobs[3 + blobBase];
                // The map's width and height are the last two bytes of mapTiles.
                mapWidth = mapTiles[mapTiles.length - 2] & 255;
                mapHeight = mapTiles[mapTiles.length - 1] & 255;
                loadedBlobs = null;
                System.gc();

                scrollX = 0;
                scrollY = 0;
                loadBlobs("/QuavoZa/s");

                // Each listed resource id gets the next slot and its blob index from gameData[104
                // + id]; resourceIndex maps ids to slots for the drawing code.
                for (int i3 = 0; i3 < resourceListSize; i3++) {
                    byte resource = gameData[listPos + i3];
                    resourceIndex[resource] = resourceCount++;
                    byte blob = gameData[104 + resource];
                    loadResource(resourceIndex[resource], blob);
                    System.gc();
                }

                loadedBlobs = null;
                System.gc();

                loadedLevel = savedProgress;
                loadBlobs("/QuavoZa/t");

                tileResource = resourceCount++;
                loadResource(tileResource, levelVariant);

                loadedBlobs = null;
                System.gc();
            }
        } else {
            // Step 2 allocates the 132x121 tile buffer (15972 pixels), spawns the level, enters
            // gameplay, starts the looping attract script if requested and locks input for ten
            // frames.
            mapPixels = new short[15972];
            enterPhase(2);
            stateTick = 0;
            enterPhase(8);
            if (startAttract) {
                startScript(0, true);
                startAttract = false;
            }
            setInputLock(10);
        }

        loadStep++;
        // While firstRun is set, each loading step sleeps one second; fromMenu, cleared after
        // every step, exempts one step.
        if (firstRun && !fromMenu) {
            try {
                Thread.sleep(1000L);
            } catch (Exception ex) {
            }
        }
        fromMenu = false;
    }

    /**
     * Sets the number of frames for which key presses are ignored and clears all input state, so
     * no key carries over into the next screen.
     */
    private static void setInputLock(int lock) {
        inputLock = lock;
        prevInput = 0;
        pressedInput = 0;
        heldInput = 0;
    }

    /**
     * Only one key is tracked at a time: a press replaces heldInput instead of adding to it.
     */
    protected final void keyPressed(int keyCode) {
        if (inputLock > 0) {
            return;
        }

        heldInput = mapKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        if (inputLock > 0) {
            return;
        }

        heldInput = mapKey(keyCode);
    }

    /**
     * Releases are taken even during an input lock. A key paint has already seen (it is in
     * prevInput) is cleared at once; otherwise it goes to releasedInput so paint still reports it
     * for one frame.
     */
    protected final void keyReleased(int keyCode) {
        int key = mapKey(keyCode);
        if ((prevInput & key) != 0) {
            heldInput &= ~key;
        } else {
            releasedInput |= key;
        }
    }

    /**
     * Negative codes are the device's navigation and soft keys; 42, 35 and 48 to 57 are the
     * character codes of '*', '#' and '0' to '9'. Any other key maps to 0.
     */
    private static int mapKey(int keyCode) {
        switch (keyCode) {
            case -1:
                return KEY_UP;
            case -2:
                return KEY_DOWN;
            case -3:
                return KEY_LEFT;
            case -4:
                return KEY_RIGHT;
            case -5:
                return KEY_FIRE;
            case -6:
                return KEY_SOFT_LEFT;
            case -7:
                return KEY_SOFT_RIGHT;
            case 42:
                return KEY_STAR;
            case 35:
                return KEY_POUND;
            case 48:
                return KEY_0;
            case 49:
                return KEY_1;
            case 50:
                return KEY_2;
            case 51:
                return KEY_3;
            case 52:
                return KEY_4;
            case 53:
                return KEY_5;
            case 54:
                return KEY_6;
            case 55:
                return KEY_7;
            case 56:
                return KEY_8;
            case 57:
                return KEY_9;
            default:
                return 0;
        }
    }

    /**
     * Only one sound plays at a time, since the current one is stopped first; nothing happens
     * while sound is off.
     */
    static void playSound(int index) {
        if (!soundOn) {
            return;
        }

        stopSound();
        sounds[index].play(1);
        currentSound = index;
    }

    /**
     * currentSound is reset only if it was still playing.
     */
    private static void stopSound() {
        if (currentSound >= 0 && sounds[currentSound].getState() == Sound.SOUND_PLAYING) {
            sounds[currentSound].stop();
            currentSound = -1;
        }
    }

    // strings are stored zero-terminated; '~' is replaced by the version
    private static String getString(int table, int index) {
        // Finds string index by counting zero terminators: index 2 starts right after the second
        // zero byte, and the end scan stops at the next zero.
        int count = 0;
        int pos = 0;
        while (count != index) {
            if (stringTables[table][pos] == 0) {
                count++;
            }
            pos++;
        }

        int start = pos;
        for (; stringTables[table][pos] != 0 && pos != stringTables[table].length; pos++) {
        }

        String s;
        // Only the first '~' is replaced.
        if ((s = new String(stringTables[table], start, pos - start)).indexOf("~") != -1) {
            s = new StringBuffer().append(s.substring(0, s.indexOf("~")))
                    .append(AppContext.midlet.getAppProperty("MIDlet-Version"))
                    .append(s.substring(s.indexOf("~") + 1, s.length())).toString();
        }

        if (s.equals("BLOQUEADO EN DEMO")) {
            s = "BLOQUEADO";
        }

        return s;
    }

    /**
     * Progress lives in record store "KK" as one 2-byte record, byte 0 savedFlags and byte 1
     * savedProgress. Saving overwrites the first record or adds one; loading with no record gives
     * flags 0 and progress -1. Failures are ignored, and closing is a separate step so the store
     * is closed even after a failed read or write.
     */
    private static void syncProgress(boolean save) {
        RecordStore store = null;
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("KK", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] record = new byte[2];
                record[0] = (byte) savedFlags;
                record[1] = (byte) savedProgress;
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
                } else {
                    store.addRecord(record, 0, record.length);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                // Bytes are signed, so a stored -1 reads back as -1.
                savedFlags = record[0];
                savedProgress = record[1];
            } else {
                savedFlags = 0;
                savedProgress = -1;
            }

            enumeration.destroy();
        } catch (Exception ex) {
        }

        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Stops sound and drops every resource slot and image before shutdown, clearing nested tables
     * before their parent.
     */
    private static void releaseResources() {
        stopSound();
        for (int i = 0; i < 11; i++) {
            palette[i] = null;
            sliceStarts[i] = null;
            sliceBounds[i] = null;
            pixelData[i] = null;
            partStarts[i] = null;
            partData[i] = null;
            if (frameIndexTable[i] != null) {
                for (int j = 0; j < frameIndexTable[i].length; j++) {
                    frameIndexTable[i][j] = null;
                }

                frameIndexTable[i] = null;
            }

            streamData[i] = null;
            streamStarts[i] = null;
            if (cachedFrames[i] != null) {
                for (int j = 0; j < cachedFrames[i].length; j++) {
                    if (cachedFrames[i][j] != null) {
                        for (int k = 0; k < cachedFrames[i][j].length; k++) {
                            cachedFrames[i][j][k] = null;
                        }

                        cachedFrames[i][j] = null;
                    }
                }

                cachedFrames[i] = null;
            }

            cachedFrames[i] = null;
        }

        faceImage = null;
        splashMainImage = null;
        splash1Image = null;
        splash2Image = null;
        System.gc();
    }

    // a pack starts with the blob count, then each blob as a 16-bit length and its data
    private static void loadBlobs(String path) {
        try {
            DataInputStream in;
            int count;
            // The first byte is the blob count and each length is little-endian; "a".getClass()
            // only serves to resolve the absolute path. A failure is swallowed and leaves the
            // blobs read so far.
            loadedBlobs = new byte[count = (in = new DataInputStream("a".getClass().getResourceAsStream(path))).read()][];
            for (int i = 0; i < count; i++) {
                loadedBlobs[i] = new byte[(in.read() & 255) + ((in.read() & 255) << 8)];
                in.readFully(loadedBlobs[i]);
            }

            in.close();
            System.gc();
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * gameState values; GS_EXIT ends the run loop.
     */
    static final int GS_EXIT = 0;
    static final int GS_SPLASH = 2;
    static final int GS_LOADING = 3;
    static final int GS_GAME = 5;
    static final int GS_PAUSE = 6;
    static final int GS_DIALOG = 7;
    static final int GS_INFO = 9;
    /**
     * Input bit masks, one bit per key; the input fields below are OR-combinations of them.
     */
    static final int KEY_0 = 1;
    static final int KEY_1 = 2;
    static final int KEY_2 = 4;
    static final int KEY_3 = 8;
    static final int KEY_4 = 16;
    static final int KEY_5 = 32;
    static final int KEY_6 = 64;
    static final int KEY_7 = 128;
    static final int KEY_8 = 256;
    static final int KEY_9 = 512;
    static final int KEY_UP = 1024;
    static final int KEY_DOWN = 2048;
    static final int KEY_LEFT = 4096;
    static final int KEY_RIGHT = 8192;
    static final int KEY_FIRE = 16384;
    static final int KEY_SOFT_LEFT = 32768;
    static final int KEY_SOFT_RIGHT = 65536;
    static final int KEY_STAR = 262144;
    static final int KEY_POUND = 524288;
    static Image faceImage = null;
    static Image splashMainImage = null;
    static Image splash1Image = null;
    static Image splash2Image = null;
    /**
     * Decode buffer for modules that are not cached, so such a module must have at most 1150
     * pixels.
     */
    static short[] scratchPixels = new short[1150];
    /**
     * Per-slot tables filled by loadResource for 11 slots: palette holds each module's width and
     * height, pixelData the pieces of each slice in four planes, sliceStarts and partStarts
     * cumulative start indexes, and partData the part entries in four planes.
     */
    static byte[][] palette = new byte[11][];
    static short[][] sliceStarts = new short[11][];
    static byte[][] sliceBounds = new byte[11][];
    static byte[][] pixelData = new byte[11][];
    static short[][] partStarts = new short[11][];
    static byte[][] partData = new byte[11][];
    /**
     * frameIndexTable[slot][frame] maps RLE colour indexes to 4444 colours, and currentFrame picks
     * the table that decodeRle and drawSlice use.
     */
    static short[][][] frameIndexTable = new short[11][][];
    static byte[] indexMask = new byte[11];
    static byte[] indexShift = new byte[11];
    static int[] frameCount = new int[11];
    static int[] currentFrame = new int[11];
    static int drawColor;
    static byte[][] streamData = new byte[11][];
    static short[][] streamStarts = new short[11][];
    /**
     * cachedFrames[slot][module][frame] are fully decoded modules, or null where drawSlice decodes
     * on every draw.
     */
    static short[][][][] cachedFrames = new short[11][][][];
    static boolean highMemory;
    static boolean startAttract = false;
    static boolean titleScreen = false;
    static boolean showDebugMarker = false;
    /**
     * Time when gameplay last started, -1 otherwise; run resets it 3000 ms later.
     */
    public static long pauseTimer = -1L;
    static int lineHeight = 12;
    static Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Random random = new Random();
    static int gameState;
    static int stateTick;
    static int frameCounter;
    static boolean paused = false;
    static boolean painting = false;
    /**
     * Maps resource ids 0 to 17 to loaded slots, -1 when not loaded.
     */
    static int[] resourceIndex = new int[18];
    static int resourceCount;
    static Sprite playerSprite;
    /**
     * 0 for none, 1 when event 249 requested message screen 100, 2 once it is queued.
     */
    static int pendingAction;
    /**
     * Limit in ms on the summed gameplay frame time kept in elapsedPause; tickPending marks the
     * frames that count.
     */
    int maxPauseMs;
    long elapsedPause = 0L;
    boolean tickPending = false;
    static long lastFrameTime = -1L;
    static long frameTimeout = 1000L;
    static long lastState = -1L;
    static boolean justShown = false;
    static Graphics graphics;
    static int maxChoice = 1;
    static int dialogPage;
    static int menuKind;
    /**
     * Redraw bits: -1 forces everything, and bits 0x10000, 0x20000 and 0x40000 drive drawHudBars.
     */
    static int dirtyFlags;
    static int lastLevelBar;
    static int lastScoreBar;
    static int highlightFrame;
    static int entityCount;
    /**
     * Up to five 5-byte entity records from spawnData.
     */
    static byte[] entityData = new byte[25];
    static Sprite[] sprites;
    static int spriteCount;
    static Sprite[] flaggedSprites;
    static int flaggedCount;
    static byte[] spawnData;
    static int mapWidth;
    static int mapHeight;
    /**
     * One byte per map cell: the low 7 bits are a tile module (127 for none) and bit 7 is the
     * overlay flag read by redrawRegion; the last two bytes are the width and height.
     */
    static byte[] mapTiles;
    static byte[] mapNibbles;
    static int tileResource;
    static int loadedLevel;
    static int levelVariant;
    /**
     * Level number from the record store, -1 before any save; savedLevel is the level the
     * checkpoint belongs to.
     */
    static int savedProgress;
    static int savedLevel;
    static int savedFlags;
    static byte[] gameData;
    /**
     * Checkpoint sprite states; entry 0 of each is the spriteId that enterPhase matches on
     * respawn.
     */
    static int[][] savedSprites;
    static int savedSpriteCount;
    static int startX;
    static int startY;
    static int startFlags;
    static int pendingEvent;
    static boolean snapshotTaken;
    static boolean spawning;
    static int spawnSerial;
    static int removedCount;
    /**
     * spriteIds removed so far (reset by clearSnapshot, restored from the checkpoint on respawn),
     * and the copy taken at the last checkpoint, which addSprite consults.
     */
    static int[] removedIds;
    static int removedSnapshotCount;
    static int[] removedSnapshotIds;
    static int queuedScript;
    static int queueTimer;
    static int inputStreakRight;
    static int inputStreakLeft;
    /**
     * Scroll values are negated world positions in 8.8 fixed point, 256 per unit and 16 units per
     * 11-pixel tile; 0 is the map's left or top edge.
     */
    static int targetScrollX;
    static int targetScrollY;
    public static int bumpOffset;
    public static int bumpVelocity;
    static int scrollX;
    static int scrollY;
    private static int viewX;
    private static int viewY;
    private static int viewW;
    private static int viewH;
    /**
     * View position in units at the last tile redraw; -2112 forces a full redraw.
     */
    static int prevX;
    static int prevY;
    /**
     * 132x121 wrap-around pixel buffer of the map in 4444 format.
     */
    static short[] mapPixels;
    static DirectGraphics pixelDrawer;
    /**
     * Argument of the queued message screen, -1 while none is showing.
     */
    static int queuedArg;
    static int queuedKind;
    static byte[] scriptBytes;
    static boolean scripted;
    static int scriptIndex;
    static int scriptPos;
    static int scriptLoopPos;
    static int scriptEnd;
    static int scriptCursor;
    static int scriptWait;
    static int camX;
    static int camY;
    static int camTargetX;
    static int camTargetY;
    static int camFrames;
    static boolean scriptLoop;
    static Sprite[] scriptActors;
    static int scriptDelay;
    static int menuId;
    static int menuSelection;
    static int[] menuItems;
    static int selectableCount;
    static int pendingMenu;
    /**
     * Each row lists item ids, then the left and right soft key action ids, with 26 as an empty
     * key; actions 3 and 11 overwrite entries of this static table, and the change lasts while the
     * class stays loaded.
     */
    private static int[][] menuTable = {{2, 8, 3, 4, 5, 6, 21, 26}, {10, 8, 4, 11, 12, 6, 21, 20}, {13, 14, 15},
            {16, 17, 18}};
    static int wipeStep;
    static int wipeX1;
    static int wipeX2;
    static int wipeX3;
    static int wipeX4;
    static boolean firstIntro = true;
    /**
     * State stack of depth 8 used by pushState and popState.
     */
    private static int[] stackState = new int[8];
    private static int[] stackMenuKind = new int[8];
    private static int[] stackMenuIndex = new int[8];
    private static int stackTop;
    static int loadStep;
    static boolean showLevelPrompt;
    public static boolean firstRun = false;
    public static boolean fromMenu = true;
    /**
     * prevInput holds keys held last frame, pressedInput new presses this frame, heldInput keys
     * currently down and releasedInput releases no frame has seen yet.
     */
    static int prevInput;
    static int pressedInput;
    static int heldInput;
    static int releasedInput;
    static int inputLock;
    static Sound[] sounds;
    static int currentSound = -1;
    static boolean soundOn = true;
    private static byte[][] stringTables = new byte[2][];
    /**
     * Blobs of the most recently loaded pack; loadResource reads from it, so a pack must be loaded
     * before each batch and dropped after it.
     */
    static byte[][] loadedBlobs;

    /**
     * Parses one blob into slot: module count and a width and height per module; a 16-bit piece
     * count and four planes of pieces; a 16-bit slice count and slice sizes; a 16-bit part entry
     * count and four planes; the part list count and list sizes. With modules there follow the
     * frame and entry counts, colour tables, index mask and shift, per-module stream lengths and
     * the stream bytes.
     */
    private static void loadResource(int slot, int blobIndex) {
        byte[] src = loadedBlobs[blobIndex];
        int index = 0;
        System.gc();

        int moduleCount = src[index++] & 255;
        if (moduleCount > 0) {
            palette[slot] = new byte[moduleCount << 1];
            System.arraycopy(src, index, palette[slot], 0, moduleCount << 1);
            index += palette[slot].length;
        }

        int pixelCount = (src[index++] & 255) | ((src[index++] & 255) << 8);

        if (pixelCount > 0) {
            pixelData[slot] = new byte[pixelCount << 2];
            System.arraycopy(src, index, pixelData[slot], 0, pixelCount << 2);
            index += pixelCount << 2;
        }

        int sliceCount = (src[index++] & 255) | ((src[index++] & 255) << 8);

        if (sliceCount > 0) {
            sliceStarts[slot] = new short[sliceCount + 1];
            for (int i = 0; i < sliceCount; i++) {
                // Sizes are summed into start indexes: sizes 3 and 2 give starts 0, 3 and 5.
                sliceStarts[slot][i + 1] = (short) (sliceStarts[slot][i] + src[index++]);
            }

            // bounding box of every slice: min x, min y, width, height
            sliceBounds[slot] = new byte[sliceCount << 2];
            for (int i = 0; i < sliceCount; i++) {
                byte span = (byte) (sliceStarts[slot][i + 1] - sliceStarts[slot][i]);

                sliceBounds[slot][(i << 2)] = -1;
                sliceBounds[slot][(i << 2) + 1] = -1;

                for (int j = 0; j < span; j++) {
                    int cell = pixelData[slot].length >> 2;
                    int pos = sliceStarts[slot][i] + j;
                    int palIdx = pixelData[slot][pos] & 255;
                    byte offX = pixelData[slot][pos + cell];
                    byte offY = pixelData[slot][pos + 2 * cell];

                    if (sliceBounds[slot][(i << 2)] > offX) {
                        sliceBounds[slot][(i << 2)] = offX;
                    }

                    if (sliceBounds[slot][(i << 2) + 1] > offY) {
                        sliceBounds[slot][(i << 2) + 1] = offY;
                    }

                    // Width and height are measured from the minimum found so far, using each
                    // module's size from palette.
                    if (sliceBounds[slot][(i << 2) + 2]
                            < offX + palette[slot][palIdx << 1] - sliceBounds[slot][(i << 2)]) {
                        sliceBounds[slot][(i << 2) + 2] = (byte) (offX + palette[slot][palIdx << 1]
                                - sliceBounds[slot][(i << 2)]);
                    }

                    if (sliceBounds[slot][(i << 2) + 3]
                            < offY + palette[slot][(palIdx << 1) + 1] - sliceBounds[slot][(i << 2) + 1]) {
                        sliceBounds[slot][(i << 2) + 3] = (byte) (offY + palette[slot][(palIdx << 1) + 1]
                                - sliceBounds[slot][(i << 2) + 1]);
                    }
                }
            }
        }

        int partEntryCount = (src[index++] & 255) | ((src[index++] & 255) << 8);

        if (partEntryCount > 0) {
            partData[slot] = new byte[partEntryCount * 4];
            System.arraycopy(src, index, partData[slot], 0, partEntryCount * 4);
            index += partEntryCount * 4;
        }

        int partListCount = src[index++] & 255;

        if (partListCount > 0) {
            partStarts[slot] = new short[partListCount + 1];

            for (int i = 0; i < partListCount; i++) {
                partStarts[slot][i + 1] = (short) (partStarts[slot][i] + src[index++]);
            }
        }

        // A resource without modules has only layout tables and nothing to decode.
        if (moduleCount <= 0) {
            System.gc();
            return;
        }

        frameCount[slot] = src[index++] & 255;
        int entryCount = src[index++] & 255;

        // Room is made for three colour tables, one per frame.
        frameIndexTable[slot] = new short[3][];
        for (int i = 0; i < frameCount[slot]; i++) {
            frameIndexTable[slot][i] = new short[entryCount];
            for (int j = 0; j < entryCount; j++) {
                frameIndexTable[slot][i][j] = (short) ((src[index++] & 255) | ((src[index++] & 255) << 8));
            }
        }

        // decodeRle splits each byte with these: the colour index is the bits above indexShift
        // masked by indexMask, the run length the low indexShift bits.
        indexMask[slot] = src[index++];
        indexShift[slot] = src[index++];

        if (moduleCount > 0) {
            streamStarts[slot] = new short[moduleCount];
            int dataSize = 0;

            for (int i = 0; i < moduleCount; i++) {
                streamStarts[slot][i] = (short) dataSize;
                dataSize += (src[index++] & 255) | ((src[index++] & 255) << 8);
            }

            streamData[slot] = new byte[dataSize];
            System.arraycopy(src, index, streamData[slot], 0, dataSize);
            index += dataSize;
            cachedFrames[slot] = null;

            // The slot of resource 0 carries pre-decoded modules after its streams, each a module
            // number followed by RLE data, and decodeRle returns where the next one starts.
            if (slot == resourceIndex[0]) {
                cachedFrames[slot] = new short[moduleCount][][];

                // the rest of the blob holds pre-decoded modules
                while (index < src.length) {
                    byte module = src[index++];
                    int id = module << 1;
                    int w = palette[slot][id] & 255;
                    int h = palette[slot][id + 1] & 255;

                    cachedFrames[slot][module] = new short[1][w * h];
                    index = decodeRle(slot, index, 0, w, h, w, src, cachedFrames[slot][module][0]);
                }
            }

            // With plenty of memory every module is pre-decoded; the slot of resource 7 always is,
            // because redrawRegion and drawScene read its pixels straight from the cache.
            if (highMemory || slot == resourceIndex[7]) {
                int frames = frameCount[slot];

                if (cachedFrames[slot] == null) {
                    cachedFrames[slot] = new short[moduleCount][][];
                }

                for (int module = 0; module < moduleCount; module++) {
                    int size;
                    if (module == moduleCount - 1) {
                        size = streamData[slot].length - streamStarts[slot][module];
                    } else {
                        size = streamStarts[slot][module + 1] - streamStarts[slot][module];
                    }

                    if (size > 0) {
                        int id = module << 1;
                        int w = palette[slot][id] & 255;
                        int h = palette[slot][id + 1] & 255;

                        cachedFrames[slot][module] = new short[frames][w * h];
                        // Frames are decoded from last to first, leaving currentFrame at 0.
                        for (int i = frames - 1; i >= 0; i--) {
                            currentFrame[slot] = i;
                            decodeRle(slot, streamStarts[slot][module], 0, w, h, w, streamData[slot],
                                    cachedFrames[slot][module][i]);
                        }
                    }
                }
            }
        }

        System.gc();
    }

    /**
     * Reads the high nibble of plane 1 for entry sliceType of part list idx.
     */
    static int readPartNibble(int slot, int idx, int sliceType) {
        return (partData[slot][partStarts[slot][idx] + sliceType + (partData[slot].length >> 2)]
                & 240) >> 4;
    }

    /**
     * Number of entries in part list libraryId, from consecutive start indexes.
     */
    static int partCount(int slot, int libraryId) {
        return partStarts[slot][libraryId + 1] - partStarts[slot][libraryId];
    }

    /**
     * Bounds of one part entry: plane 0 gives the slice's low 8 bits, bits 2 and 3 of plane 1
     * become bits 8 and 9, and bit 0 toggles the horizontal flip. A plane 1 value of 5 adds 256 to
     * the slice index and flips it.
     */
    static void decodePartBounds(int slot, int[] out, int depth, int partIdx, int frameMode) {
        int off = partData[slot].length >> 2;
        int base = partStarts[slot][depth] + partIdx;

        decodeSliceBounds(slot, out,
                partData[slot][base] & 255 | (partData[slot][base + off] & 12) << 6,
                frameMode ^ partData[slot][base + off] & 1);
    }

    /**
     * Writes left, top, right and bottom of a slice's box; flip bits mirror it around 0, so min x
     * -2 with width 10 gives -2 to 8, or -8 to 2 when flipped.
     */
    static void decodeSliceBounds(int slot, int[] out, int sliceType, int frameMode) {
        int off = sliceType << 2;
        byte minX = sliceBounds[slot][off++];
        byte minY = sliceBounds[slot][off++];
        int w = sliceBounds[slot][off++] & 255;
        int h = sliceBounds[slot][off] & 255;
        if ((frameMode & 1) != 0) {
            out[0] = (-minX) - w;
        } else {
            out[0] = minX;
        }

        if ((frameMode & 2) != 0) {
            out[1] = (-minY) - h;
        } else {
            out[1] = minY;
        }

        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    /**
     * Same entry decoding as decodePartBounds, but draws the slice at (sx, sy).
     */
    static void renderPart(int slot, int idx, int partIdx, int sx, int sy, int frameMode) {
        int off = partData[slot].length >> 2;
        int base = partStarts[slot][idx] + partIdx;

        renderSlice(slot, partData[slot][base] & 255 | (partData[slot][base + off] & 12) << 6,
                sx, sy, frameMode ^ partData[slot][base + off] & 1);
    }

    /**
     * Draws every piece of a slice relative to (sx, sy).
     */
    static void renderSlice(int slot, int sliceType, int sx, int sy, int frameMode) {
        int count = sliceStarts[slot][sliceType + 1] - sliceStarts[slot][sliceType];
        for (int i = 0; i < count; i++) {
            renderPiece(slot, sliceType, i, sx, sy, frameMode);
        }
    }

    /**
     * Plane 3 of a piece holds two extra module index bits (bits 6 and 7 become bits 8 and 9) and
     * four flip bits XORed into frameMode. A flipped piece mirrors its offset and shifts left or
     * up by its own size so it lands on the other side of the anchor.
     */
    private static void renderPiece(int slot, int sliceType, int cellIndex, int sx, int sy, int frameMode) {
        int stride = pixelData[slot].length >> 2;
        int base = sliceStarts[slot][sliceType] + cellIndex;
        int overflow = pixelData[slot][base + stride * 3] & 255;
        int idx = pixelData[slot][base] & 255 | (overflow & 192) << 2;
        int x = (frameMode & 1) != 0 ? sx - pixelData[slot][base + stride] : sx + pixelData[slot][base + stride];
        int y = (frameMode & 2) != 0 ? sy - pixelData[slot][base + stride * 2]
                : sy + pixelData[slot][base + stride * 2];
        if ((frameMode & 1) != 0) {
            x -= palette[slot][idx << 1] & 255;
        }

        if ((frameMode & 2) != 0) {
            y -= palette[slot][(idx << 1) + 1] & 255;
        }

        drawSlice(slot, idx, x, y, frameMode ^ overflow & 15);
    }

    /**
     * Skips modules outside the clip. Cached modules use the frame chosen by currentFrame; others
     * are decoded into scratchPixels on every draw.
     */
    private static void drawSlice(int slot, int module, int sx, int sy, int frameMode) {
        boolean cached = false;
        if (cachedFrames[slot] != null && cachedFrames[slot][module] != null) {
            cached = true;
        }

        int dims = module << 1;
        int w = palette[slot][dims] & 255;
        int h = palette[slot][dims + 1] & 255;

        if (w > 0 && h > 0) {
            int cx = graphics.getClipX();
            int cy = graphics.getClipY();
            int cw = graphics.getClipWidth();
            int ch = graphics.getClipHeight();

            if (sx + w >= cx && sy + h >= cy && sx < cx + cw && sy < cy + ch) {
                short[] pixels;
                if (cached) {
                    pixels = cachedFrames[slot][module][currentFrame[slot]];
                } else {
                    pixels = scratchPixels;
                    decodeRle(slot, streamStarts[slot][module], 0, w, h, w, streamData[slot], pixels);
                }

                DirectUtils.getDirectGraphics(graphics)
                        .drawPixels(pixels, true, 0, w, sx, sy, w, h,
                        ((frameMode & 1) != 0 ? DirectGraphics.FLIP_HORIZONTAL : 0) + ((frameMode & 2) != 0 ? DirectGraphics.FLIP_VERTICAL : 0), 4444);
            }
        }
    }

    // run-length decoding into 4444 pixels; returns the position after the read data
    private static int decodeRle(int slot, int baseOffset, int dest, int w, int h,
            int stride, byte[] packed, short[] out) {
        // Runs can cross row ends because remRun carries over, and dest skips stride - w at each
        // row end so the output can be a window of a wider buffer. With shift 4 and mask 15, byte
        // 0x35 gives colour index 3 and a run of 5.
        short[] lookup = frameIndexTable[slot][currentFrame[slot]];
        short color = 0;
        int remRun = 0;
        byte idxMask = indexMask[slot];
        byte idxShift = indexShift[slot];
        int lenMask = (1 << idxShift) - 1;
        int rem = baseOffset;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                if (remRun == 0) {
                    byte nextByte = packed[rem++];
                    int colIdx = nextByte >> idxShift & idxMask;

                    remRun = nextByte & lenMask;
                    color = lookup[colIdx];
                }

                remRun--;
                out[dest++] = color;
            }

            dest += stride - w;
        }

        return rem;
    }

    // punctuation characters in the string tables stand for Czech capitals
    private static void drawText(String text, int x, int y, int anchor) {
        // Three fixed strings use the plain font, all other text the bold one.
        if (!text.equals("SUPPORT@STUDIO.EXAMPLE")
                && !text.equals("WWW.STUDIO.EXAMPLE ")
                && !text.equals("\u00a9 2005 STUDIO")) {
            graphics.setFont(boldFont);
        } else {
            graphics.setFont(plainFont);
        }

        graphics.setColor(drawColor);
        int len = text.length();
        String current = "";
        // swap records that the character was substituted, so the raw character is not appended;
        // it is reset at the end of that iteration.
        boolean swap = false;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            // A newline draws the text so far and moves down lineHeight pixels.
            if (ch == '\n') {
                graphics.drawString(current, x, y, anchor);
                current = "";
                y += lineHeight;
            } else if (ch == ']') {
                swap = true;
                current = new StringBuffer().append(current).append("\u0147").toString();
            } else if (ch == '[') {
                swap = true;
                current = new StringBuffer().append(current).append("\u00da").toString();
            } else if (ch == '{') {
                swap = true;
                current = new StringBuffer().append(current).append("\u010c").toString();
            } else if (ch == '}') {
                swap = true;
                current = new StringBuffer().append(current).append("\u0160").toString();
            } else if (ch == ';') {
                swap = true;
                current = new StringBuffer().append(current).append("\u013a").toString();
            } else if (ch == ':') {
                swap = true;
                current = new StringBuffer().append(current).append("\u00d3").toString();
            } else if (ch == ',') {
                swap = true;
                current = new StringBuffer().append(current).append("\u011a").toString();
            } else if (ch == '*') {
                swap = true;
                current = new StringBuffer().append(current).append("\u00dd").toString();
            } else if (ch == '#') {
                swap = true;
                current = new StringBuffer().append(current).append("\u0158").toString();
            }

            if (ch == '(') {
                swap = true;
                current = new StringBuffer().append(current).append("\u017d").toString();
            }

            if (ch == ')') {
                swap = true;
                current = new StringBuffer().append(current).append("\u016e").toString();
            } else if (!swap) {
                current = new StringBuffer().append(current).append(ch).toString();
            } else {
                swap = false;
            }
        }

        graphics.drawString(current, x, y, anchor);
    }

    /**
     * Splits a string from the given table at '\n' and draws the lines lineHeight apart.
     * lineEnds[i] is where line i starts and lineEnds[i + 1] - 1 where it ends: "AB\nC" gives
     * starts 0, 3 and 5, so lines "AB" and "C". lineEnds has room for at most 18 newlines.
     */
    private static void drawWrappedText(int bufferIndex, int lineIndex, int x, int y, int flags) {
        int lines = 0;
        String s = getString(bufferIndex, lineIndex);
        int totLength = s.length();
        int[] lineEnds = new int[20];
        for (int i = 0; i < totLength; i++) {
            if (s.charAt(i) == '\n') {
                lineEnds[++lines] = i + 1;
            }
        }

        lineEnds[++lines] = totLength + 1;

        // vertical centering: shift up by half the block and anchor at the top
        if ((flags & 2) != 0) {
            // Anchor 3 (HCENTER | VCENTER) becomes 17 (HCENTER | TOP) because drawString does not
            // take VCENTER; three lines of 12 pixels move y up by 18.
            y -= (lineHeight * lines) >> 1;
            flags = (flags & ~2) | 16;
        }

        for (int i = 0; i < lines; i++) {
            drawText(s.substring(lineEnds[i], lineEnds[i + 1] - 1), x, y
                    + i * lineHeight, flags);
        }
    }
}
