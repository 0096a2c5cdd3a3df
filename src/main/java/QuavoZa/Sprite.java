/*
 * Holds the runtime state of the game's objects (the player kind 768, the kind 0x9906 actor, the
 * overlap-driven kinds 0x600b and 0x600c, and simpler kinds such as 20 and 0x400e) and runs their
 * per-tick behavior against the tile map and the input held in GameEngine. The kind picks the
 * setup in the constructor and the branch taken in tick(), update() and takeHit(); the shared int
 * fields mean different things per kind, and state[] carries the kind-specific rest. Animation
 * data also drives movement: setAnimation and advanceFrame add each frame's dx/dy to x and y, so
 * choosing a sequence moves the sprite. Positions are fixed point, where >> 12 gives a tile column
 * or row. The statics player, nearestLeft, nearestRight, phase and cooldown are shared by all
 * instances and are rewritten during the player's tick.
 */
package QuavoZa;

/**
 * One tile is 0x1000 world units. drawFrame maps a world value v to (v >> 8) * 11 / 16 screen
 * pixels, so a tile spans 11 pixels. computeBounds scales frame boxes by 4096 / 11 in the other
 * direction, so drawing and collision agree.
 */
public final class Sprite {
    /**
     * Runtime object state. Kind-specific data lives in {@code state[]}.
     */
    int kind;                  /* type id. */
    int x;                     /* x translation. */
    int y;                     /* y translation. */
    /**
     * Besides bit 1, bit 2 negates the frame dy in applyMotion, and 4 enables the wall check there
     * (tick clears it every tick). 0x40 stops drawing and excludes the sprite from findNeighbors,
     * and 0x80 freezes advanceFrame. 0x100 and 0x200 are rewritten by updateVisibility, and 0x400
     * and 0x800 are set and cleared by the climbing, hanging and crouching code.
     */
    int flags;                 /* 1: flip; */

    /**
     * For the player and kind 0x9906, values 0 to 3 are run by updateStateMachine: 0 waits for an
     * animation, then takes state[5]/state[6]; 1 is falling; 2 plays an animation before 3; 3
     * counts delay down to the final takeHit. Higher values are dispatched in updatePlayer and
     * updateEnemy. Kinds 0x600b and 0x600c use 0 and 1 for outside and inside their target.
     */
    int mode;                  /* status of character. */
    int subMode;
    /**
     * takeHit subtracts damage from it and floors it at 0, and many branches test timer <= 0 to
     * pick end animations. The player starts at 100, and kind 0x9906 at 50 or 80. Kind 0x600b
     * instead decrements it on each firing while it is positive, so a negative value is never
     * spent.
     */
    int timer;
    /**
     * tick() decrements it before any other logic, so code that sets delay = n sees n - 1 on the
     * next tick. It may go negative, and several branches test delay < 0 or delay <= 0.
     */
    int delay;                 /* counts down once per tick. */
    int spriteSet;             /* sprite set index, -1 if none. */
    int sequence;              /* current animation sequence. */
    /**
     * With frameCounter >= 0 this indexes frames inside sequence. With frameCounter < 0 it is a
     * slice index passed straight to renderSlice and decodeSliceBounds.
     */
    int frameIndex;            /* the pointer of current frame */
    /**
     * Counts the advanceFrame calls spent on the current frame. A negative value marks a
     * single-slice sprite whose frame never advances.
     */
    int frameCounter;          /* current time of current frame. */
    int eventId;
    /**
     * Written only into saveState's first slot; loadState does not restore it.
     */
    int spriteId;              /* id used when preserving the sprite. */
    int dx;                    /* x offset applied by the current frame. */
    int dy;                    /* y offset applied by the current frame. */
    /**
     * World-space box whose edges count as inside, as overlaps tests them. computeBounds(0)
     * rebuilds it, and updateVisibility calls that every time.
     */
    int[] bounds;              /* {x1,y1,x2,y2} bounding box */
    int layer;

    /**
     * Further slots for the player and kind 0x9906: [2] y at fall start, [3] vertical speed, [4]
     * horizontal drift, [5]/[6] mode and subMode after a mode-0 animation, [7] blink count, [10]
     * mode-3 wait after mode 2. Player: [11] meter capped at 50, [12]/[13] reach of the back and
     * front neighbor (1 close, 2 medium, 3 none), [14] queued attack subMode, [15] tick count,
     * [17] step-down count, [18] meter stage, [21] a count that blocks climb input. Kind 0x9906:
     * [11..19] from params, [20] recoil sequence, [21] dash latch.
     */
    int state[];
    /*
     * state[]: layout depends on the kind.
     * Kinds with 0x100: [0], [1] hold the last x and y.
     * Kinds with 0x4000: [0], [1] hold width and height of the box.
     * Player and 0x9906: [9] holds the half width used for tile checks.
     */
    static Sprite player;
    /**
     * Filled by findNeighbors during the player's tick, then replaced by claimNeighbor's result.
     * After the swap for a flipped player, nearestRight is the sprite in front of the player and
     * nearestLeft the one behind.
     */
    static Sprite nearestLeft;
    static Sprite nearestRight;
    /**
     * Step of the player's attack chain: 0 when standing or grabbing, 1 during the first strike, 2
     * during the second. updateAttack's subMode 24 reads it to choose the next strike.
     */
    static int phase;
    /**
     * Shared by all sprites. It is decremented once per player tick and set to 6 when a kind
     * 0x9906 attack ends. While it is positive it blocks triggerAttack and the attack choices in
     * chooseState.
     */
    static int cooldown;
    /**
     * For kinds 0x600b and 0x600c, the sprite whose box is tested. For the player, the sprite held
     * during a grab; while it is set, findNeighbors returns nothing, and the overlap kinds and
     * updateFollow stand down.
     */
    Sprite target;

    /**
     * Resolves the sprite set, sets up kind-specific state, computes the
     * bounding box and registers the sprite.
     */
    Sprite(int kind, int spriteSetId, int x, int y, int params[]) {
        this.x = x;
        this.y = y;
        this.layer = 4;
        this.kind = kind;
        // A negative id leaves spriteSet at -1, which makes drawFrame, advanceFrame and
        // computeBounds skip all frame data.
        if (spriteSetId < 0) {
            spriteSet = -1;
        } else {
            spriteSet = GameEngine.resourceIndex[spriteSetId];
        }
        switch (kind) {
            case 768: // 0x300 (player)
                eventId = 197;
                this.layer = 3;
                this.state = new int[23];
                // Half body width of 0x800, half a tile, so canSpanTiles and isClearPath test the
                // columns from x - 0x800 to x + 0x800. At x = 0x5800 those are columns 5 and 6.
                this.state[9] = 512 * 4;
                player = this;
                timer = 100;
                flags = 0x40000000;
                flags |= GameEngine.startFlags;
                mode = 4;
                subMode = 0;
                // setAnimation runs applyMotion, which adds the first frame's offset to x and y
                // before snapToGround moves y onto the floor.
                setAnimation(3);
                snapToGround();
                // Seeds the last-position slots and the fall start with the snapped position. The
                // first undo in tryMove or checkOnClimbable and the first fall height are then
                // measured from the ground.
                this.state[0] = this.x;
                this.state[1] = this.y;
                this.state[2] = this.y;
                break;
            case 20:
                mode = -1;
                timer = -1;
                this.state = new int[3];
                // no bounds and no registration for this kind
                return;
            case 16398: // 0x400e
                this.layer = 2;
                this.state = new int[7];
                this.state[0] = 10;
                this.state[1] = 10;
                // A negative frameCounter makes this a single-slice sprite: drawFrame uses
                // renderSlice, and advanceFrame leaves frameIndex alone. Its box comes from state
                // because the kind has bit 0x4000.
                frameCounter = -1;
                sequence = -1;
                // The start frame comes from params[0]; the 10 written just above is the box width.
                frameIndex = params[0];
                break;
            case 39174: // 0x9906
                this.state = new int[22];
                // params[0..8] lands in this.state[11..19], and params[8] and params[9] are read
                // below, so the caller array needs at least 10 entries. The copy starts at 11, so
                // writing this.state[9] afterwards overwrites nothing copied.
                System.arraycopy(params, 0, this.state, 11, 9);
                if (params[9] != 0) {
                    flags |= 1;
                }
                // Half width of 0xc00, wider than the player's 0x800. canSpanTiles, isClearPath,
                // canDash and the wall check in applyMotion read it.
                this.state[9] = 256 * 12;
                snapToGround();
                // params[8], which is also copied into state[19], picks a starting timer of 50 or
                // 80.
                if (params[8] == 0) {
                    timer = 50;
                } else {
                    timer = 80;
                }
                mode = 4;
                subMode = 2;
                setAnimation(10);
                break;
            case 24587: // 0x600b
                this.state = new int[6];
                // The caller array needs at least 7 entries: params[5] names the target and
                // params[6] the frame.
                System.arraycopy(params, 0, this.state, 0, 5);
                // Only bit 0 is kept: tick removes the sprite on its first firing when state[2]
                // equals 1.
                this.state[2] &= 1;
                // tick dereferences target on every call, so params[5] has to name a sprite that
                // findSpriteById can resolve.
                target = GameEngine.findSpriteById(params[5]);
                // This tests params, where the value-2 bit still exists; the copy in this.state[2]
                // was masked to bit 0 one line earlier.
                if ((params[2] & 2) != 0) {
                    timer = -1;
                }
                this.eventId = params[6];
                break;
            case 24588: // 0x600c
                this.state = new int[6];
                System.arraycopy(params, 0, this.state, 0, 6);
                // Kind 0x600c always watches the player. state[3], state[4] and state[5] become
                // the snapshot position and facing mode used in tick.
                target = player;
                break;
        }
        if ((this.kind & 0x4000) != 0) { // boundary sprite, bounds come from states.
            bounds =new int[4];
            bounds[0] = this.x;
            bounds[1] = this.y;
            // Width and height are stored in 256-unit steps, so state[0] = 10 gives a box 0xa00
            // wide.
            bounds[2] = this.x + (this.state[0] << 8);
            bounds[3] = this.y + (this.state[1] << 8);
        } else {
            computeBounds(0);
        }
        // Registration follows the state and bounds setup. Kind 20 returned above and is not
        // registered here.
        GameEngine.addSprite(this);
    }

    /* Draws the sprite for the current frame. */
    final void update() {

        if ((this.flags & 0x40) != 0)
            return;

        if ((this.kind & 0x100) != 0) {
            // blinking: skip every other frame while state[7] counts down.
            if (this.state[7] > 0) {
                // Trace with state[7] = 4: it drops to 3 (odd, hidden), then 2 (drawn), 1 (hidden)
                // and 0 (drawn), after which blinking stops.
                this.state[7]--;
                if ((this.state[7] & 1) == 1)
                    return;
            }
        }

        switch (this.kind) {
            case 20:
                // Kind 20 writes subMode into the engine's per-set frame slot before the shared
                // drawFrame call below.
                GameEngine.currentFrame[spriteSet] = subMode;
                break;

            case 16398:
                // With one tick per update, delay runs from 30 down to -1. Values 20 to 30 draw,
                // 19 to 0 return early, and -1 resets to 30, so the sprite shows for 11 of every
                // 31 ticks.
                if (delay < 0) {
                    delay = 30;
                }
                if (delay < 20) {
                    return;
                }
                break;

            case 39174:
                // The frame slot takes state[19], which holds params[8] from the constructor.
                GameEngine.currentFrame[spriteSet] = this.state[19];
                break;

            case 768:
                // The player is drawn 256 units lower and y is restored at once. computeBounds
                // shifts the box of 0x100 kinds by the same 0x100, so the box matches the picture.
                y += 256;
                drawFrame();
                y -= 256;
                return;
        }
        drawFrame();
    }

    /* Set a specific sequence number as current displaying sprite */
    final void setAnimation(int seq) {
        // Only a new sequence restarts from frame 0 and clears dx/dy. The old frame's offset is
        // not subtracted, so it stays in x and y as the base for the new sequence. Calling this
        // every tick with the same sequence keeps the running frame.
        if (seq != this.sequence) {
            this.sequence = seq;
            this.frameIndex = 0;
            this.frameCounter = 0;
            this.dx = 0;
            this.dy = 0;
        }
        // Always re-applies the current frame's offset. For an unchanged frame this moves nothing
        // unless the flip bits changed, in which case the offset is mirrored in place.
        applyMotion();
    }

    /**
     * Updates sprite coordinates from animation deltas and, when requested,
     * reverts movement if solid tiles are encountered in the leading horizontal window.
     */
    private void applyMotion() {
        // oldX is taken before the undo, so a blocked wall check below cancels all horizontal
        // change from this call. y is never restored.
        int oldX = x;
        x -= dx;
        y -= dy;
        // partData holds four equal-length tables back to back: the third holds per-frame dx and
        // the fourth per-frame dy. partStarts gives the index of each sequence's first frame.
        int animCount = GameEngine.partData[spriteSet].length >> 2;
        int animIdx = GameEngine.partStarts[spriteSet][this.sequence];
        animIdx += frameIndex;
        dx = GameEngine.partData[spriteSet][animIdx + animCount * 2] << 8;
        // (1 - 2 * bit 1) is +1 or -1, so a flipped sprite moves the other way.
        dx = dx * (1 - ((flags & 1) << 1)); /* mirrored when flipped */
        dy = GameEngine.partData[spriteSet][animIdx + animCount * 3] << 8;
        // flags & 2 is 0 or 2, so 1 - (flags & 2) is +1 or -1.
        dy = dy * (1 - (flags & 2));   /* inverted when flag 2 is set */

        x += dx;
        y += dy;

        if ((flags & 4) != 0) { /* check reachable */

            // Tests the tile row of y across the body columns from x - state[9] to x + state[9].
            // Any solid tile there puts x back to oldX.
            int detectY = y >> 12;
            int detectLeft, detectRight;
            detectLeft = (x - state[9]) >> 12;
            detectRight = (x + state[9]) >> 12;

            for (int i = detectLeft; i <= detectRight; ++i) {
                if (isSolid(tileAt(i, detectY))) {
                    if ((flags & 4) != 0)
                        x = oldX; /* Last status. */
                    break;
                }
            }
        }
    }

    /**
     * True only on the final frame of the sequence and, when that frame has a nonzero duration, on
     * its final tick. For a 4-frame sequence with duration 3, that is frameIndex 3 with
     * frameCounter 2. A zero duration never advances, so a last frame with duration 0 counts at
     * once.
     */
    private boolean atLastFrame() {
        if (frameIndex != GameEngine.partCount(spriteSet, sequence) - 1) {
            return false;
        }
        int ticks = GameEngine.readPartNibble(spriteSet, sequence, frameIndex);
        if ((ticks != 0) && (frameCounter != ticks - 1)) {
            return false;
        }
        return true;
    }

    /* Draw sprite */
    private void drawFrame() {
        if (spriteSet == -1)
            return;
        // World units become screen pixels via (v >> 8) * 11 / 16, with the scroll added in the
        // same scale plus a fixed 3/25 margin. x = 0x1000 at zero scroll draws at 3 + 11 = 14.
        int drawX = 3
                + (x >> 8) * 11 / 16
                + (GameEngine.scrollX >> 8) * 11 / 16;
        int drawY = 25
                + (y >> 8) * 11 / 16
                + (GameEngine.scrollY >> 8) * 11 / 16;
        if (frameCounter >= 0)
            GameEngine.renderPart(spriteSet, sequence, frameIndex, drawX, drawY, flags);
        else
            GameEngine.renderSlice(spriteSet, frameIndex, drawX, drawY, flags);
    }

    /**
     * Advances animation-frame counters and transitions to the next sequence frame only when
     * the delay from sprite data is reached.
     */
    final void advanceFrame() {
        int ticks;
        // Nothing advances without a sprite set, for single-slice sprites (frameCounter < 0), or
        // while flag 0x80 is set.
        if ((this.spriteSet == -1)
                || (frameCounter < 0)
                || ((this.flags & 0x80) != 0))
            return;
        // A frame duration of 0 holds the frame indefinitely.
        if ((ticks = GameEngine.readPartNibble(spriteSet, sequence, frameIndex)) == 0)
            return;
        frameCounter++;
        // With a duration of 3, the counter goes 1, 2, 3 and the frame changes on the third call.
        if (ticks > frameCounter)
            return;
        frameCounter = 0;
        frameIndex++;
        if (frameIndex >= GameEngine.partCount(spriteSet, sequence)) {
            // On wrap, the offsets are zeroed without calling applyMotion, so the last frame's
            // displacement stays in x and y. A looping sequence therefore moves the sprite by that
            // offset each loop. Frame 0's offset is added at the next setAnimation call.
            frameIndex = 0;
            dx = 0;
            dy = 0;
            return;
        }
        applyMotion();
    }

    /**
     * Computes the sprite bounding box.
     * When {@code which == 0}, the box of the current frame is converted to world coordinates
     * and stored in {@code bounds}.
     * Otherwise the stored box shrunk by {@code which} pixels on each side is returned.
     */
    private int[] computeBounds(int which) {
        int[] temp = new int[4];
        if (which == 0) {
            if ((this.kind & 0x4000) == 0) {
                if (spriteSet != -1) {
                    if (frameCounter >= 0)
                        GameEngine.decodePartBounds(spriteSet, temp, sequence, frameIndex, flags);
                    else
                        GameEngine.decodeSliceBounds(spriteSet, temp, frameIndex, flags);
                    // Frame boxes are in screen pixels and are scaled by 4096 / 11 into world
                    // units. A pixel offset of 11 becomes (11 << 12) / 11 = 0x1000, one tile.
                    temp[0] <<= 12;
                    temp[0] /= 11;
                    temp[0] += x;
                    temp[1] <<= 12;
                    temp[1] /= 11;
                    temp[1] += y;
                    temp[2] <<= 12;
                    temp[2] /= 11;
                    temp[2] += x;
                    temp[3] <<= 12;
                    temp[3] /= 11;
                    temp[3] += y;
                    // Matches the 256-unit lower drawing done in update for kinds with bit 0x100.
                    if ((this.kind & 0x100) != 0) {
                        temp[1] += 0x100;
                        temp[3] += 0x100;
                    }
                }
            } else {
                // Kinds with 0x4000 get the same size-from-state box as in the constructor.
                temp[0] = x;
                temp[1] = y;
                temp[2] = x + (state[0] << 8);
                temp[3] = y + (state[1] << 8);
            }
            bounds = temp;
        } else {
            // Returns a box shrunk by which << 8 on every side without touching bounds. which = 8
            // pulls each edge in by 0x800, half a tile.
            temp[0] = bounds[0] + (which << 8);
            temp[1] = bounds[1] + (which << 8);
            temp[2] = bounds[2] - (which << 8);
            temp[3] = bounds[3] - (which << 8);
        }
        return temp;
    }

    final void updateVisibility() {
        // Both visibility bits are rebuilt from scratch on each call, using a fresh box from
        // computeBounds(0).
        this.flags &= ~0x300;
        int bx[] = computeBounds(0);
        // 0x100 and 0x200 are set when the box meets the window of 0xb000 by 0x9e00 units starting
        // at (-scrollX, -scrollY). Otherwise 0x100 alone is set for a sprite within 0xb000 by
        // 0x4f00 of the player while no script runs. findNeighbors accepts 0x100 as an entry
        // condition.
        if (bx[0] < 0xb000 - GameEngine.scrollX && bx[2] >= -GameEngine.scrollX
                && bx[1] < 0x9e00 - GameEngine.scrollY && bx[3] >= -GameEngine.scrollY) {
            this.flags |= 0x100;
            this.flags |= 0x200;
        } else {
            if (!GameEngine.scripted && player != null
                    && Math.abs(player.x - this.x) < 0xb000
                    && Math.abs(player.y - this.y) < 0x4f00) {
                this.flags |= 0x100;
            }
        }
    }

    /* Check if this sprite is facing the other one */
    private boolean isFacing(Sprite child) {
        // The flip sign times the horizontal gap is >= 0 when the other sprite is ahead or level.
        // Kinds with 0x8000, such as 0x9906, count the other side as facing, so an unflipped
        // 0x9906 faces toward smaller x.
        if ((1 - ((flags & 1) << 1)) * (child.x - this.x) >= 0) {
            if ((this.kind & 0x8000) == 0)
                return true;
        } else {
            if ((this.kind & 0x8000) != 0)
                return true;
        }
        return false;
    }

    private void turnToward(Sprite target) {
        // Toggles the flip bit only when isFacing is false, so repeated calls leave the facing
        // unchanged.
        if (!isFacing(target))
            flags ^= 1;
    }

    /* Check if the player is within the given horizontal distance and 0x2000 vertically. */
    private boolean isNear(int dist) {
        Sprite target = player;
        // Both limits count as near: a gap of exactly dist, or exactly 0x2000, still returns true.
        if ((Math.abs(this.x - target.x) > dist)
                || (Math.abs(this.y - target.y) > 0x2000))
            return false;
        return true;
    }

    final void tick() {
        // delay is decremented first for every kind, and flag 4 is cleared. The wall check
        // therefore applies only on ticks whose update sets the flag again, as updatePlayer does
        // on every tick.
        delay--;
        this.flags &= ~0x4;

        switch (this.kind) {

            case 768: // 0x300 (player)
                updatePlayer();
                break;

            case 39174: // 0x9906
                updateEnemy();
                break;

            case 20:
                // Kind 20 drifts by state[1] and state[2] each tick, and removes itself once its
                // animation is on the last frame with timer 0.
                x += state[1];
                y += state[2];
                if (atLastFrame() && timer == 0)
                    GameEngine.removeSprite(this);
                break;

            case 24587: // 0x600b
            case 24588: // 0x600c

                Sprite target = this.target;
                // A target whose timer is spent, or one holding another sprite, resets this sprite
                // to outside without testing overlap.
                if ((target.timer <= 0) || (target.target != null) ) {
                    this.mode = 0;
                    break;
                }
                int[] rect;
                // While outside, the target's box is shrunk by 0x800 per side, so the target must
                // come well inside. Once inside, the full box is used, so firing happens once per
                // entry and re-arms only after the target has fully left.
                if (this.mode == 0) {
                    rect = target.computeBounds(8);
                } else {
                    rect = target.bounds;
                }
                if (overlaps(rect, bounds)) {
                    if (this.mode == 0) {
                        // Removal is requested, but the rest of this firing still runs.
                        if (state[2] == 1)
                            GameEngine.removeSprite(this);
                        if (this.kind == 24587) {
                            if (state[3] == 0xff && state[4] == 0xff) {
                                GameEngine.handleEvent(state[3], state[4]);
                            }
                            if (timer != 0) {
                                if (timer > 0)
                                    timer--;
                                this.mode = 0;
                            }
                        } else {
                            int startFlags = 0;
                            // Facing for the snapshot: 0 copies the player's flip bit, 1 forces
                            // flipped, and any other value gives unflipped. state[3] and state[4]
                            // are scaled by 256 into the saved position.
                            if (state[5] == 0) {
                                startFlags = player.flags & 1;
                            } else if (state[5] == 1) {
                                startFlags = 1;
                            }
                            GameEngine.saveSnapshot(state[3] << 8, state[4] << 8, startFlags, 0);
                        }
                    }
                    this.mode = 1;
                } else {
                    this.mode = 0;
                }
                break;
        }

        if ((this.kind & 0x100) != 0) {
            // Kinds with 0x100 record the end-of-tick position; tryMove and checkOnClimbable restore
            // from these to undo a blocked move.
            state[0] = x;
            state[1] = y;
        }
    }

    final void setTimer(int second) {
        // Stores a negative count, which tick never decrements.
        if (this.kind == 0x600b)
            this.timer = -second;
    }

    final int[] saveState() {
        int[] res;
        int len = 0;

        if (this.state != null) {
            len = this.state.length;
        }
        // Layout: [spriteId, x, y, flags, mode, subMode, timer] followed by a copy of state.
        // sequence, frame, delay and bounds are not included.
        res = new int[7 + len];
        res[0] = this.spriteId;
        res[1] = this.x;
        res[2] = this.y;
        res[3] = this.flags;
        res[4] = this.mode;
        res[5] = this.subMode;
        res[6] = this.timer;

        if (len > 0)
            System.arraycopy(this.state, 0, res, 7, len);

        return res;
    }

    final void loadState(int saved[]) {
        this.x = saved[1];
        this.y = saved[2];
        this.flags = saved[3];
        this.mode = saved[4];
        this.subMode = saved[5];
        this.timer = saved[6];
        // The tail is copied into the existing state array, so its length must not exceed
        // state.length. Slot 0, spriteId, is ignored.
        int len = saved.length - 7;
        if (len > 0) {
            System.arraycopy(saved, 7, this.state, 0, len);
        }
    }

    /**
     * Runs the modes shared by player and enemies (0 to 3).
     *
     * @return false when the current mode is not one of them
     */
    private boolean updateStateMachine() {
        // Returns true for modes 0 to 3, so the callers skip their own per-mode logic on that
        // tick.
        if (this.mode == 0) {

            // Mode 0 is a one-shot animation set by setAnimationWithArgs; at its end, control
            // passes to the stored mode.
            if (atLastFrame()) {
                this.mode = state[5];
                this.subMode = state[6];
            }

        } else if (this.mode == 1) {

            applyGravity();

        } else if (this.mode == 3) {

            // Mode 3 holds timer at 0 and waits for delay to reach 0, then calls
            // takeHit with status 0.
            timer = 0;
            setAnimation(2);

            // For 0x1000 kinds such as 0x9906, the wait is capped at 5 ticks and the sprite blinks
            // from delay 4, when state[7] = 4 hides two of the next four draws. startAnimation(2,
            // 100) therefore ends with removal about five ticks after the animation, not 100.
            if ((this.kind & 0x1000) != 0) {
                if (delay > 5)
                    delay = 5;

                if (delay == 4)
                    state[7] = 4;
            }
            if (delay == 0) {
                takeHit(0, 0);
            }

        } else if (this.mode == 2) {

            // Kind 0x9906's sequence 0x1d plays sound 4 once, on the first tick of frame 22, and
            // flips the sprite when it ends.
            if (((this.kind == 39174) && (this.sequence == 0x1d))
                    && (this.frameIndex == 22)
                    && (this.frameCounter == 0)) {
                GameEngine.playSound(4);
            }

            if (atLastFrame()) {
                this.mode = 3;
                this.delay = state[10];

                if ((this.kind == 39174) && (this.sequence == 0x1d)) {
                    this.flags ^= 1;
                }

                // A zero delay, from startAnimation's frameDelay, runs the final takeHit at once
                // instead of waiting in mode 3.
                if (this.delay == 0) {
                    takeHit(0, 0);
                }
            }

        } else
            return false;
        return true;
    }

    /**
     * anim plays now; nextMode and nextSubMode take over once it ends, via mode 0.
     */
    private void setAnimationWithArgs(int anim, int nextMode, int nextSubMode) {
        setAnimation(anim);
        state[5] = nextMode;
        state[6] = nextSubMode;
        this.mode = 0;
    }

    private void startAnimation(int animation, int frameDelay) {
        // Mode 2 plays the animation, then mode 3 waits frameDelay ticks before the final
        // takeHit(0, 0). timer is zeroed so that later timer <= 0 tests see the sprite as spent.
        setAnimation(animation);
        state[10] = frameDelay;
        this.mode = 2;
        this.timer = 0;
    }

    /* True when every tile under the body width in row yy is solid. */
    private boolean canSpanTiles(int xx, int yy) {
        // Body columns run from (x - state[9]) >> 12 to (x + state[9]) >> 12. Kind 0x9906 in
        // sequence 2 reaches 0x600 further on one side: right when unflipped, left when flipped.
        int left = (xx - state[9]) >> 12;
        int right = (xx + state[9]) >> 12;
        if ((this.kind == 39174) && (this.sequence == 2)) {
            if ((this.flags & 1) == 0) {
                right = xx + state[9] + 0x600 >> 12;
            } else {
                left = xx - state[9] - 0x600 >> 12;
            }
        }
        for (int i = left; i <= right; ++i) {
            if (!isSolid(tileAt(i, yy)))
                return false;
        }
        return true;
    }

    /* Moves down to the first solid row, then up to the free row above it. */
    private void snapToGround() {
        int row;
        // Example: from row 5, with rows 8 and 9 solid under the body, the first loop stops at 8,
        // the second steps up to 7, and y becomes 0x7f00, which is 0xf00 into the free row. If no
        // solid row appears before mapHeight, the first loop ends there.
        for (row = y >> 12; row < GameEngine.mapHeight && !canSpanTiles(x, row); row++) {
        }
        for (; row >= 0 && canSpanTiles(x, row); row--) {
        }
        y = (row << 12) + 0xf00;
    }

    private boolean checkFall() {
        int probeY = y >> 12;
        // More than three rows below the map bottom nothing is done here; applyGravity handles
        // that case with a final takeHit.
        if ((probeY - 3) >= GameEngine.mapHeight) {
            return false;
        }
        // A fully solid row directly below means standing: y is snapped and no fall starts.
        if (canSpanTiles(x, probeY + 1)) { /* has brick below, stop. */
            snapToGround();
            return false;
        }
        // The fall start in state[2] is kept when already falling, and when the player is in jump
        // subMode 3 or 4. setFallAnimation then measures from the original takeoff.
        if ((this != player) || (this.mode != 7) || (this.subMode <= 2)) {
            if (this.mode != 1)
                state[2] = y;
        }
        // Speeds are zeroed and the player's tick count is reset. The first gravity step runs at
        // once, so the caller sees the sprite already moved.
        state[3] = 0;
        state[4] = 0;
        if (this == player)
            state[15] = 0;
        mode = 1;
        applyGravity();
        return true;
    }

    /* Check for a tile of type 3 right below, beside the sprite. */
    private boolean checkLedge() {
        int dir = 0;
        boolean found = false;
        // blockX is the column of the body center. A type-3 tile under it adds 1, and one under
        // the column to its left subtracts 1; with both, the sum is 0. x snaps to column blockX +
        // dir, because the shift binds after the addition. The player then waits in mode 14; other
        // kinds play sequence 33 and, with delay 0, are removed at its end.
        int blockX = (x + 0x800) >> 12;
        int blockY = y >> 12;

        if (tileAt(blockX, blockY + 1) == 3) {
            dir++;
            found = true;
        }
        if (tileAt(blockX - 1, blockY + 1) == 3) {
            dir--;
            found = true;
        }
        if (found) {
            x = blockX + dir << 12;
            if (this.kind == 768) {
                delay = 15;
                this.mode = 14;
                setAnimation(3);
            } else {
                startAnimation(33, 0);
            }
        }
        return found;
    }

    private int clampStep(int index, int upper, int candidate) {
        // Adds candidate to state[index] and clamps it: a positive step caps at upper, and any
        // other step floors at upper. Example: 2816 + 512 with upper 3072 gives 3072, and 128 -
        // 128 with upper 0 gives 0.
        int newIndex = state[index] + candidate;
        if (candidate > 0) {
            if (newIndex > upper) {
                newIndex = upper;
            }
        } else {
            if (newIndex < upper) {
                newIndex = upper;
            }
        }
        state[index] = newIndex;
        return newIndex;
    }

    /**
     * Applies in-air physics (horizontal drift and gravity) and contextual landing behavior.
     */
    private void applyGravity() {
        int topRow;
        boolean leftSolid;
        boolean rightSolid;

        // Flag 0x40000000 makes the sprite a candidate for findNeighbors, and sequence 0 is shown
        // while airborne.
        this.flags |= 0x40000000;
        setAnimation(0);
        // Drift is scaled by 256 here. Vertical speed grows by 512 per tick up to 3072, so from
        // rest the fall moves 512, then 1024, then 1536.
        x += state[4] << 8;
        y += clampStep(3, 3072, 512);
        int leftOffset = (x - state[9]) >> 12;
        int rightOffset = (x + state[9]) >> 12;
        topRow = y >> 12;
        leftSolid = isSolid(tileAt(leftOffset, topRow));
        rightSolid = isSolid(tileAt(rightOffset, topRow));

        // When only one side column lies in a solid tile, the body is pushed out of it and drift
        // stops. Example with state[9] = 0x800 and solid left column 5: x = 0x5000 + 0x800 +
        // 0x1100 = 0x6900, which puts the left edge at 0x6100 in column 6.
        if (leftSolid && (!rightSolid)) {
            x = (leftOffset << 12) + state[9] + 0x1100;
            state[4] = 0;
        } else if (rightSolid && (!leftSolid)) {
            x = (rightOffset << 12) - state[9] - 0x100;
            state[4] = 0;
        }

        // With status 0, takeHit takes its final branch at once and the 1000
        // is not subtracted.
        if ((topRow - 3) >= GameEngine.mapHeight) {
            this.flags &= ~0xc00;
            takeHit(1000, 0);
            return;
        }

        int curX = x >> 12;
        // A player whose timer is not spent can catch edges in mid-air, unless state[21] is still
        // counting down. Flag 0x800 is set after more than five counted ticks.
        if ((this.kind == 0x300) && (timer > 0)) {     /* 0x300 player */
            int inc = 0;
            if (state[21] > 0) {
                state[21]--;
            } else {
                this.flags &= ~0xc00;
                if (state[15] > 5)
                    this.flags |= 0x800;
                // Each probe asks for a type-2 tile three rows up with free space beside and above
                // it, farthest column first; inc is the resulting column shift, and 999 means none
                // was found. Flipped, three column pairs to the left are tried; otherwise two to
                // the right.
                if ((this.flags & 1) != 0) {
                    if (isClearArea(curX - 3, curX - 2, topRow - 3, topRow - 4))
                        inc = 0;
                    else if (isClearArea(curX - 2, curX - 1, topRow - 3, topRow - 4))
                        inc = 1;
                    else if (isClearArea(curX - 1, curX - 0, topRow - 3, topRow - 4))
                        inc = 2;
                    else
                        inc = 999;
                } else {
                    if (isClearArea(curX + 2, curX + 1, topRow - 3, topRow - 4))
                        inc = 0;
                    else if (isClearArea(curX + 1, curX + 0, topRow - 3, topRow - 4))
                        inc = -1;
                    else
                        inc = 999;
                }
                if (inc != 999) {
                    // y is set 0xf00 into row topRow + 1, and mode 8 then plays sequences 15 and
                    // 16 through advanceSequence.
                    x = curX + inc << 12;
                    y = (topRow << 12) + 0x1000 + 0xf00;
                    this.mode = 8;
                    this.subMode = 1;
                    this.flags &= ~0xc00;
                    advanceSequence();
                    return;
                }
                // Otherwise a type-4 tile within three rows may be grabbed, or a climbable column
                // entered as mode 15 with vertical speed cleared.
                if (tryClimb(true))
                    return;
                if (isClimbable(x, y)) {
                    this.mode = 15;
                    this.subMode = 0;
                    state[3] = 0;
                    return;
                }
            }
        }
        // Landing needs the whole body row at y to be solid. y then snaps to the free row above,
        // and fall damage is taken from state[2].
        if (!canSpanTiles(x, topRow))
            return;

        this.flags &= ~0xc00;
        snapToGround();
        setFallAnimation();
    }

    private void setFallAnimation() {
        int delta;
        // delta is the fall height in rows, rounded: (y - state[2] + 0x800) >> 12. Over 14 rows is
        // a status-1 hit. Otherwise the damage is (delta - 7) * 10 with status 2, so 10 rows cost
        // 30, and 7 or fewer cost 0 after takeHit's floor.
        if ((delta = (y - state[2]) + 0x800 >> 12) > 14) {
            takeHit(1000, 1);
            return;
        }
        takeHit((delta - 7) * 10, 2);
    }

    /**
     * status 0 is final. The player moves pendingAction from 0 to 2 once; others enter mode 3
     * and notify. In mode 3 further calls do nothing. damage comes off timer, floored at 0.
     */
    private void takeHit(int damage, int status) {
        if (status == 0) {
            if (this == player) {
                if (GameEngine.pendingAction == 0) {
                    GameEngine.pendingAction = 2;
                    GameEngine.queueMenu(100, 0);
                }
            } else {
                this.mode = 3;
                GameEngine.removeSprite(this);
            }
            return;
        }
        // Hits other than the final one are ignored while the sprite waits in mode 3.
        if (this.mode == 3) {
            return;
        }
        if (damage < 0)
            damage = 0;
        timer -= damage;
        if (timer < 0)
            timer = 0;
        if (this.kind == 0x300) { /* 0x300 player */
            reactToHit(status);
            return;
        }
        if (this.kind == 0x9906) {
            // Statuses 4 and 5 come from the player's strikes. If the player's meter stage is 2,
            // the hit spends the meter (state[11] = -10, stage 0) and zeroes this sprite's timer.
            if (status > 3) {
                this.mode = 11;
                // 0x17 + status: 4 gives sequence 0x1b and 5 gives 0x1c.
                state[20] = 0x17 + status;
                if (player.state[18] == 2) {
                    player.state[11] = -10;
                    player.state[18] = 0;
                    GameEngine.dirtyFlags |= 0xffff0000;
                    timer = 0;
                    GameEngine.playSound(4);
                } else {
                    GameEngine.playSound(7);
                }
            } else if (status < 3) {
                this.flags |= 0x40000000;
                startAnimation(2, 100);
            } else if (timer <= 0) {
                startAnimation(2, 100);
            }
        }
    }

    /* Check solid tile in the 3 ups. */
    private boolean isClearPath() {
        // Checks the feet row and the two rows above across the body columns; any solid tile
        // blocks.
        int left = (x - state[9]) >> 12;
        int right = (x + state[9]) >> 12;
        int bottom = y >> 12;
        int h = 0;
        while (h < 3) {
            for (int i = left; i <= right; ++i) {
                if (isSolid(tileAt(i, bottom - h))) {
                    return false;
                }
            }
            ++h;
        }
        return true;
    }

    private boolean tryMove(int seq) {
        setAnimation(seq);
        if (!isClearPath()) {
            // A blocked move returns x to state[0], the position recorded at the end of the
            // previous tick; y is left as it is.
            x = state[0];
            return false;
        }
        return true;
    }

    /* Find the nearest live sprites on both sides within 0x2000 vertically. */
    private void findNeighbors() {
        Sprite child;
        nearestRight = null;
        nearestLeft = null;
        // While the sprite holds a target, both neighbors stay null, which turns off the
        // neighbor-based checks.
        if (target != null)
            return;
        for (int i = 0; i < GameEngine.spriteCount; ++i) {
            child = GameEngine.sprites[i];
            // Skips itself and hidden sprites (0x40). It needs 0x100 or 0x40000000, timer above 0,
            // and at most 0x2000 of vertical distance.
            if (child != this && (child.flags & 0x40) == 0) {
                if ((child.flags & 0x40000100) != 0) {
                    if ((child.timer > 0)
                            && (Math.abs(y - child.y)) <= 0x2000) {
                        // Sprites at equal x go to the right side.
                        if (x > child.x) {
                            if ((nearestLeft == null) || (nearestLeft.x < child.x))
                                nearestLeft = child;
                        } else if ((nearestRight == null) || (nearestRight.x > child.x)) {
                            nearestRight = child;
                        }
                    }
                }
            }
        }
        // For a flipped sprite the sides swap, so nearestRight is the one in front and nearestLeft
        // the one behind.
        if ((flags & 1) != 0) {
            child = nearestLeft;
            nearestLeft = nearestRight;
            nearestRight = child;
        }
    }

    private void boostMeter() {
        if (state[11] == 50) // meter already full, do nothing.
            return;
        state[11] += 10;
        // Example: 40 + 10 reaches 50 and, outside mode 11, sets meter stage 1, which updateIdle
        // turns into mode 11. Reaching 50 during mode 11 sets bumpVelocity instead.
        if (state[11] >= 50) {
            state[11] = 50;
            if (this.mode != 11) {
                // when meter is full
                state[18] = 1;
            } else {
                GameEngine.bumpVelocity = 3;
            }
        }
    }

    private Sprite claimNeighbor(Sprite sprite, int index) {
        int swap;
        // Starts at 3. A returned sprite can still carry 3 when it is 112 or more x >> 8 units
        // away.
        state[index] = 3;
        if (sprite != null) {
            int neighborX = sprite.x >> 12;
            int playerX = x >> 12;
            int dot = y >> 12;
            if (neighborX > playerX) {
                swap = playerX;
                playerX = neighborX;
                neighborX = swap;
            }
            // For 0x1000 kinds, every column between the two must be free at the feet row with a
            // solid tile below. A gap or wall returns null and leaves state[index] at 3.
            if ((sprite.kind & 0x1000) != 0) {
                for (int i = neighborX; i < playerX; ++i) {
                    if (isSolid(tileAt(i, dot)) || (!isSolid(tileAt(i, dot + 1)))) {
                        return null;
                    }
                }
            }
            // Distance is in x >> 8 units: under 80 is close (1), and 80 to 111 is medium (2).
            // Sprites 0x5000 apart give exactly 80, so medium.
            int distance = Math.abs(sprite.x - player.x) >> 8;
            if (distance < 80) {
                state[index] = 1;
            } else if (distance < 112) {
                state[index] = 2;
            }
            return sprite;
        }
        return null;
    }

    private void updatePlayer() {
        // Clears the highlight each tick; mode 14 sets it to 0 when no up key is given.
        GameEngine.setHighlight(-1);
        if (cooldown > 0)
            cooldown--;
        findNeighbors();
        nearestLeft = claimNeighbor(nearestLeft, 12);
        nearestRight = claimNeighbor(nearestRight, 13);
        // Sets wall-check flag 4 and the two top flag bits on every tick.
        this.flags |= 0xc0000004;
        // state[15] counts ticks. checkFall, updateIdle and the jump code reset it, and
        // applyGravity and updateJump compare it to decide on flag 0x800.
        state[15]++;

        if (!updateStateMachine()) {

            // state[20] survives only in modes 4 and 6.
            if ((mode != 4) && (mode != 6))
                state[20] = 0;

            switch (mode) {
                case 4: // stand
                    updateIdle();
                    break;

                case 6:
                    updateWalk();
                    break;

                case 7:
                    updateJump();
                    break;

                case 9:
                    updateCrouch();
                    break;

                case 10:
                    updateHang();
                    break;

                case 15:
                    updateClimb();
                    break;

                case 14:
                    // Mode 14, entered on a type-3 tile, gives delay ticks to press up. When delay
                    // runs out, startAnimation(62, 0) leads through mode 3 straight to the final
                    // takeHit.
                    if (delay > 0) {
                        setAnimation(3);
                        if (!tryEitherDirection())
                            GameEngine.setHighlight(0);
                    } else {
                        startAnimation(62, 0);
                    }
                    break;

                case 8:
                    advanceSequence();
                    break;

                case 11:
                    setAnimation(19);
                    // Mode 11 lasts until delay, set to 18 by updateIdle, goes negative. It then
                    // returns to standing with bumpVelocity reversed.
                    if (delay < 0) {
                        this.mode = 4;
                        this.subMode = 0;
                        delay = 30;
                        GameEngine.bumpVelocity = -3;
                    }
                    break;
            }
        }
    }

    private boolean tryEitherDirection() {
        // Up in the facing direction is tried first; otherwise the player turns when up is given
        // for the other side. In both cases checkPitClimb picks the actual move.
        if (upKeyDown(false, flags)) {
            checkPitClimb();
            return true;
        }
        if (upKeyDown(false, flags ^ 1)) {
            flags ^= 1;
            checkPitClimb();
            return true;
        }
        return false;
    }

    /* Player: Standing action. */
    private void updateIdle() {
        // A nonzero subMode means an attack chain is running, which updateAttack handles.
        if (this.subMode != 0) {
            state[20] = 0;
            updateAttack();
            return;
        }
        // Meter stage 1 enters mode 11 for 18 ticks and moves to stage 2, the stage at which the
        // next strike on kind 0x9906 spends the meter.
        if (state[18] == 1) {
            this.mode = 11;
            GameEngine.playSound(5);
            delay = 18;
            state[18] = 2;
            GameEngine.bumpVelocity = 3;
            return;
        }
        // Standing resets the combo step, the tick count and the input-lock count.
        phase = 0;
        state[15] = 0;
        state[21] = 0;
        if ((nearestLeft == null) && (nearestRight == null))
            setAnimation(3);
        else
            setAnimation(31);
        // The order matters: falling wins over combat input, combat over a type-3 tile underfoot,
        // and all of these over climbing, turning and walking.
        if (checkFall())
            return;
        if (reactToOthers())
            return;
        if (checkLedge())
            return;
        if (tryEitherDirection())
            return;
        // Held back turns with sequence 13 and then stands again; held front starts walking.
        if (backKeyDown(true)) { /* turn */
            flags ^= 1;
            setAnimationWithArgs(13, 4, 0);
        } else if (frontKeyDown(true)) { /* move */
            this.mode = 6;
        }
    }

    private boolean checkStepDown() {
        // xx is the center column. The two columns ahead are xx + 1 and xx + 2 when unflipped, and
        // xx - 2 and xx - 3 when flipped. dir is -1 unflipped and +1 flipped.
        int xx = (x + 0x800) >> 12;
        int dir = -1 + ((flags & 1) << 1);

        // Any solid tile ahead in the feet row or the two rows above stops walking.
        for (int j = 2; j >= 0; j--) {
            if (isSolid(tileAt(xx + 1 - (3 * (flags & 1)), (y >> 12) - j))
                    || (isSolid(tileAt(xx + 2 - (5 * (flags & 1)), (y >> 12) - j)))) {
                if (y != state[2]) {
                    this.mode = 4;
                    this.subMode = 0;
                } else {
                    setAnimationWithArgs(7, 4, 0);
                }
                state[20] = 0;
                return true;
            }
        }
        // No support under the far column ahead is treated as an edge: x snaps to the grid,
        // shifted by dir when the near column is empty too. The first edge keeps walking unless
        // down is pressed; the second in a row, or one with down pressed, drops into a crouch.
        if (!isSolid(tileAt(xx + 2 - (5 * (flags & 1)), (y >> 12) + 1))) {
            state[20] = 0;
            if (!isSolid(tileAt(xx + 1 - (3 * (flags & 1)), (y >> 12) + 1)))
                xx += dir;
            x = xx << 12;
            setAnimation(7);
            if ((state[17] < 1) && ((GameEngine.pressedInput & (GameEngine.KEY_DOWN | GameEngine.KEY_8)) == 0)) {
                this.mode = 6;
                state[17]++;
            } else {
                state[17] = 0;
                this.mode = 9;
                this.subMode = 0;
                updateCrouch();
            }
            return true;
        }
        state[17] = 0;
        return false;
    }

    private void updateWalk() {
        // Sequence 7 plays out even without input; only sequence 6 stops as soon as the front key
        // is released.
        if (!frontKeyDown(true) && this.sequence != 7) {
            this.mode = 4;
            this.subMode = 0;
            updateIdle();
            return;
        }
        if (this.sequence == 7)
            setAnimation(7);
        else
            setAnimation(6);
        if (checkLedge())
            return;
        // Sequence 6 checks for walls and edges; any other sequence here is 7, which returns to
        // standing at its end.
        if (this.sequence == 6) {
            if (checkStepDown())
                return;
        } else if (atLastFrame()) {
            this.mode = 4;
            this.subMode = 0;
            return;
        }
    }

    /* Picks the player's reaction to input and to the nearest sprites. */
    private boolean reactToOthers() {
        if ((nearestLeft == null || (state[12] == 3)) && (nearestRight == null || (state[13] == 3))
                && (GameEngine.levelVariant == 0) && (this.timer < 100)) {
            Sprite neighbor;
            for (int i = 0; i < GameEngine.spriteCount; ++i) {

                neighbor = GameEngine.sprites[i];
                if ((neighbor.mode == 3) && isFacing(neighbor)
                        && (Math.abs(this.x - neighbor.x) <= 0x3000)) {
                    Math.abs(this.y - neighbor.y); // result unused
                }
            }
        }

        // Fire starts the first strike (subMode 3) and clears the queued subMode. A close front
        // 0x1000 kind gets a chance to react through checkAttackRange.
        if ((GameEngine.pressedInput & (GameEngine.KEY_FIRE | GameEngine.KEY_5)) != 0) {
            state[14] = 0;
            if ((nearestRight != null) && ((nearestRight.kind & 0x1000) != 0)
                    && (state[13] == 1)) {
                nearestRight.checkAttackRange();
            }
            this.subMode = 3;
            return true;
        }
        if ((nearestLeft == null)
                && (nearestRight == null)) {
            return false;
        }
        // With only a close front neighbor, back retreats (subMode 1, 6 ticks) when column xx - 3
        // (xx + 2 when flipped) has ground below. With a close back neighbor, the player turns and
        // then starts subMode 3 through mode 0.
        if (backKeyDown(false)) {
            if (((nearestLeft == null) || (state[12] != 1))
                    && ((nearestRight != null) && (state[13] == 1))) {
                if (!isSolid(tileAt(((x + 0x800) >> 12) + 5 * (flags & 1) - 3, (y >> 12) + 1))) {
                    return false;
                }
                this.subMode = 1;
                this.delay = 6;
                return true;
            }
            if ((nearestLeft != null) && (state[12] == 1)) {
                flags ^= 1;
                setAnimationWithArgs(13, 4, 3);
                return true;
            }
        }
        // Front, with any front neighbor, steps forward through subMode 24.
        if (frontKeyDown(false) && (nearestRight != null)) {
            this.subMode = 24;
            return true;
        }
        return false;
    }

    /* Player: attack sub-modes. */
    private void updateAttack() {
        // Attack subModes chain through state[14]. Input during an animation stores the next
        // subMode there, and at the animation's end subMode takes it, where 0 returns to standing.
        // The strike branches clear state[14] when it equals their own subMode, so a strike does
        // not queue itself.
        if (this.subMode == 1) {

            // A blocked retreat sets delay to -1, which clears the queued subMode so the chain
            // ends.
            if (!tryMove(40))
                this.delay = -1;
            if (this.delay < 0)
                this.state[14] = 0;

        } else if (this.subMode == 3) {
            phase = 1;
            setAnimation(21);
            // Fire, or front with a front neighbor, queues the step subMode 24.
            if (((GameEngine.pressedInput & (GameEngine.KEY_FIRE | GameEngine.KEY_5)) != 0) || ((nearestRight != null) && frontKeyDown(false)))
                state[14] = 0x18;
            if (this.state[14] == 3)
                this.state[14] = 0;
            // The hit lands once, on the first tick of frame 1, and only on a close front
            // neighbor: status 4 with 10 damage, plus a meter boost.
            if ((frameIndex == 1) && (frameCounter == 0)
                    && (nearestRight != null) && (state[13] == 1)) {
                if ((nearestRight.kind & 0x100) != 0)
                    nearestRight.turnToward(this);

                nearestRight.takeHit(10, 4);
                boostMeter();
            }

        } else if (this.subMode == 24) {
            tryMove(20);
            if (((GameEngine.pressedInput & (GameEngine.KEY_FIRE | GameEngine.KEY_5)) != 0) && (!checkLedge())) {
                // The queued strike follows phase: phase 0 queues 3, phase 1 queues 4, and phase 2
                // queues the grab (5) only against a close 0x9906.
                if (phase < 2)
                    state[14] = 3 + phase;
                else if ((phase == 2)
                        && (nearestRight != null) && (nearestRight.kind == 39174)
                        && (state[13] == 1)) {
                    state[14] = 5;
                }
            }
            if (this.state[14] == 24)
                this.state[14] = 0;

        } else if (this.subMode == 4) {
            phase = 2;
            setAnimation(22);
            if (((GameEngine.pressedInput & (GameEngine.KEY_FIRE | GameEngine.KEY_5)) != 0) && (nearestRight != null)
                    && (nearestRight.kind == 39174) && (state[13] == 1)) {
                state[14] = 5;
            } else if (frontKeyDown(false) && (nearestRight != null))
                state[14] = 24;
            if (this.state[14] == 4)
                this.state[14] = 0;
            // The second strike hits on the first tick of frame 2 when the boxes overlap and the
            // neighbor is within reach, with status 5.
            if ((frameIndex == 2) && (frameCounter == 0) && (nearestRight != null)
                    && (state[13] != 3) && (overlaps(nearestRight.bounds, bounds))) {
                nearestRight.turnToward(this);
                nearestRight.takeHit(10, 5);
                boostMeter();
            }

        } else if (this.subMode == 5) { // grab the nearest sprite
            phase = 0;
            if ((nearestRight != null) && (state[13] == 1)) {
                // The grabbed sprite is turned to face the player, aligned in y and placed 0x3000
                // away on its own side. Mode 10 makes a 0x9906 run its held sequence.
                target = nearestRight;
                target.turnToward(this);
                target.y = y;
                if (target.x < x)
                    target.x = x - 12288;
                else
                    target.x = x + 12288;
                setAnimation(23);
                this.subMode = 7;
                target.mode = 10;
            } else {
                this.subMode = 0;
                setAnimation(31);
            }

        } else if (this.subMode == 7) { // holding the grabbed sprite
            setAnimation(23);
            this.state[14] = 0;
            // The grab ends at the last frame, clearing target so findNeighbors and the overlap
            // kinds work again. The meter gets one boost on frame 22.
            if (atLastFrame())
                target = null;
            if ((frameIndex == 22) && (frameCounter == 0))
                boostMeter();
        }
        // At the end of any attack animation the queued subMode takes over. A spent timer turns
        // this into mode 3 with 10 ticks left.
        if (atLastFrame()) {
            this.subMode = this.state[14];
            if (timer <= 0) {
                this.mode = 3;
                delay = 10;
            }
        }
    }

    /* Determine behavior of the next step. */
    private void checkPitClimb() {

        // block0, block1 and block2 are the center column and the two ahead of it (center - 1,
        // center - 2 and center - 3 when flipped). In each mask, bit i is set when row - i of that
        // column is solid, for i from 0 to 5.
        int center = (x + 0x800) >> 12;
        int block0, block1, block2;
        int row = y >> 12;
        int bit0 = 0;
        int bit1 = 0;
        int bit2 = 0;

        block2 = (center + 2) - (5 * (flags & 1));
        block1 = center + 1 - (3 * (flags & 1));
        block0 = center - (flags & 1);
        for (int i = 0; i < 6; i++) {
            if (isSolid(tileAt(block2, row - i))) {
                bit2 = bit2 | (1 << (i));
            }
            if (isSolid(tileAt(block1, row - i))) {
                bit1 = bit1 | (1 << (i));
            }
            if (isSolid(tileAt(block0, row - i))) {
                bit0 = bit0 | (1 << (i));
            }
        }

        int res;
        // 0x70 keeps bits 4 and 5, since bit 6 is never set. A solid tile four rows up in block2
        // with free space above, and a clear block1, gives res 5; the same pattern one column
        // closer gives -5. Example with row 10: block2 solid at row 6 and free at row 5 yields
        // 0x10.
        if (((bit2 & 0x70) == 0x10) && ((bit1 & 0x70) == 0x0)) {
            res = 5;
        } else if (((bit1 & 0x70) == 0x10) && ((bit0 & 0x70) == 0x0)) {
            res = -5;
        } else {
            // With the three lowest rows clear in both columns ahead, the player either starts
            // climbing a type-1 column one tile ahead and two rows up, or jumps in mode 7.
            if (((bit2 & 7) == 0) && ((bit1 & 7) == 0)) {
                if (isClimbable(x + ((flags & 1) == 0 ? 0x1000 : -0x1000), y - 8 * 0x400)) {
                    setAnimationWithArgs(97, 15, GameEngine.levelVariant == 0 ? 4 : 1);
                    state[19] = 1;
                } else {
                    this.mode = 7;
                    this.subMode = 0;
                    updateJump();
                }
                return;
            }
            // Otherwise a type-4 tile is tried; if none is found, sequence 7 plays and standing
            // resumes.
            if (!tryClimb(false)) {
                setAnimationWithArgs(7, 4, 0);
            }
            return;
        }

        // For -5, the center steps by -1 unflipped or +1 flipped before x snaps to the grid. y
        // goes 0xf00 into the feet row, and mode 8 plays the mount sequences starting at 14.
        if (res < 0)
            center += -1 + ((flags & 1) << 1);
        x = center << 12;
        y = (row << 12) + 0xf00;
        this.mode = 8;
        this.subMode = 0;
    }

    private boolean tryClimb(boolean confirm3) {
        // base is the center column (one less when flipped), and mid and far are the next two in
        // the facing direction. Rows are scanned upward from the feet: 3 of them when confirm3 is
        // set, otherwise 5.
        int facing = 1 - ((flags & 1) << 1);
        int base = ((x + 0x800) >> 12) - (flags & 1);
        int mid = base + facing;
        int far = mid + facing;
        int y0 = y >> 12;
        int height = confirm3 ? 3 : 5;

        for (int dy = 0; dy < height; ++dy) {
            int candidate;
            int bottom;
            int top;
            int drop;
            int baseT = tileAt(base, y0 - dy);
            int midT = tileAt(mid, y0 - dy);
            int farT = tileAt(far, y0 - dy);

            // The farthest type-4 tile wins, but far counts only when mid is solid.
            if ((farT == 4) && isSolid(midT)) {
                candidate = far;
            } else if (midT == 4) {
                candidate = mid;
            } else if (baseT == 4)
                candidate = base;
            else
                continue;

            // The tile behind the candidate must be neither type 5 nor solid.
            bottom = tileAt(candidate - facing, y0 - dy);
            if ((bottom == 5) || isSolid(bottom)) {
                continue;
            }

            top = y0 - dy;

            // step down while neither the tile three rows up nor the one below is of type 4
            for (drop = 0; drop < 3 && (tileAt(candidate, top - 3) != 4) && (tileAt(candidate, top + 1) != 4);
                    drop++, top++) {
            }

            // confirm3 also requires the tile four rows above the final row to be non-solid.
            if (confirm3 && isSolid(tileAt(candidate, top - 4))) {
                return false;
            }

            // Hanging position: column center, top of the row, with speeds zeroed and state[2]
            // reset so a later fall is measured from here.
            x = (candidate << 12) + 0x800;
            y = top << 12;
            state[3] = 0;
            state[2] = y;
            this.mode = 10;

            // delay is the hang time before updateHang starts sliding. With drop > 0 the slide
            // starts at once at speed 0x200.
            if (!confirm3) {
                if (drop == 0) {
                    this.delay = 12;
                } else {
                    this.delay = 0;
                    state[3] = 0x200;
                }
            } else {
                this.delay = 6;
            }
            updateHang();
            return true;
        }
        return false;
    }

    /* True when the four tiles from the given row upward are all of type 1. */
    private static boolean isClimbable(int x, int y) {
        int xx = x >> 12;
        int yy = y >> 12;
        for (int i = 0; i < 3; ++i) {
            if (tileAt(xx, yy - i) != 1)
                return false;
        }
        if (tileAt(xx, yy - 3) != 1) {
            return false;
        }
        return true;
    }

    private boolean checkHole() {
        int curX = x >> 12;
        // Tests the column at x: the tile four rows above the feet row must be type 5, the one
        // five rows up solid, and the one six rows up not solid.
        int curY = (y >> 12) - 3;
        curY--;
        if (tileAt(curX, curY) != 5) {
            return false;
        }
        curY--;
        return isSolid(tileAt(curX, curY)) && !isSolid(tileAt(curX, curY - 1));
    }

    private boolean tryCornerGrab() {
        int baseX = (((x + 0x800) >> 12) - (flags & 1));
        // A type-5 tile in the feet row of the base column snaps x beside it: (base << 12) - 0xa00
        // unflipped, + 0x1a00 flipped. For base 7 unflipped, x becomes 0x6600.
        if (tileAt(baseX, y >> 12) == 5) {
            x = (baseX << 12) - 0xa00 + 0x2400 * (flags & 1);
            return true;
        }
        return false;
    }

    /* Check if the player is still on a tile of type 1. */
    private boolean checkOnClimbable() {
        int curX = x >> 12;
        int curY = y >> 12;

        // A type-5 tile sends the sprite back to its previous end-of-tick position and plays
        // sequence 0x4f before returning to mode 15, subMode 0.
        if (tileAt(curX, curY) == 5) {
            x = state[0];
            y = state[1];
            delay = 15;
            setAnimationWithArgs(0x4f, 15, 0);
            return false;
        }
        // Leaving type-1 tiles lands with fall damage when the row below is solid, otherwise
        // starts a fall; the caller sees false in both cases.
        if (tileAt(curX, curY) != 1) {
            if (canSpanTiles(x, curY + 1)) {
                this.flags &= ~0xc00;
                state[2] = y;
                snapToGround();
                setFallAnimation();
            } else {
                checkFall();
            }
            return false;
        }
        return true;
    }

    private void updateClimb() {
        int solidCurrent;
        // All four inputs read as released while state[21] is nonzero.
        boolean leftPressed = (state[21] == 0) && ((GameEngine.heldInput & (GameEngine.KEY_LEFT | GameEngine.KEY_4 | GameEngine.KEY_1)) != 0);
        boolean rightPressed = (state[21] == 0) && ((GameEngine.heldInput & (GameEngine.KEY_RIGHT | GameEngine.KEY_6 | GameEngine.KEY_3)) != 0);
        boolean upPressed = (state[21] == 0) && ((GameEngine.heldInput & (GameEngine.KEY_UP | GameEngine.KEY_2)) != 0);
        boolean downPressed = (state[21] == 0) && ((GameEngine.heldInput & (GameEngine.KEY_DOWN | GameEngine.KEY_8)) != 0);
        int curX = x >> 12;
        int curY = y >> 12;
        // keyLeft holds the key toward the front: left when flipped, right otherwise.
        boolean keyLeft = (flags & 1) != 0 ? leftPressed : rightPressed;
        boolean solidRight;
        boolean solidLeft;
        solidCurrent = tileAt(curX, curY);
        // A sideways move needs the current tile to be type 1 and the neighbor on that side not to
        // be type 5.
        solidRight = solidCurrent == 1 && tileAt(curX + 1, curY) != 5;
        solidLeft = solidCurrent == 1 && tileAt(curX - 1, curY) != 5;

        flags &= ~0xc00;

        if (this.subMode == 0) {
            setAnimation(80);
            state[19] = 0;
            if (upPressed && isClimbable(x, y)) {
                this.subMode = 1;
                return;
            }
            if (downPressed) {
                this.subMode = 2;
                return;
            }
            if (leftPressed && solidLeft) {
                flags |= 1;
                setAnimationWithArgs(77, 15, 4);
                return;
            }
            if (rightPressed && solidRight) {
                flags &= ~1;
                setAnimationWithArgs(77, 15, 4);
                return;
            }
            // The player stays still for delay ticks, then slides down at up to 0x800 per tick,
            // accelerating by 64. More than five ticks past zero, flag 0x800 is set.
            if (delay < 0) {
                if (delay < -5) {
                    flags &= ~0x400;
                    flags |= 0x800;
                }
                y += clampStep(3, 0x800, 64);
                checkOnClimbable();
                return;
            }

        } else if ((this.subMode == 3) || (this.subMode == 4)) {
            // subMode 4 is an entry value that behaves like 3 from the next tick on.
            if (this.subMode == 4)
                this.subMode = 3;
            setAnimation(17);

            // With nothing to continue onto, a type-5 corner is grabbed, or the player leaves the
            // column as a jump. That jump is subMode 1 when up is held; otherwise it is subMode 3,
            // with an upward start speed of -128 and a drift of 2304 toward the facing side.
            if (!solidRight) {
                if (tryCornerGrab()) {
                    setAnimationWithArgs(76, 15, 0);
                    delay = 11;
                    state[3] = 0;
                    return;
                }
                flags &= ~0xc00;
                this.mode = 7;
                if ((GameEngine.heldInput & (GameEngine.KEY_UP | GameEngine.KEY_2)) != 0) {
                    this.subMode = 1;
                } else {
                    this.subMode = 3;
                    state[2] = y;
                    state[3] = -128;
                    state[4] = 2304 * (1 - ((flags & 1) << 1));
                    state[15] = 0;
                }
                updateJump();
                return;
            }

            // When state[19] is 1, set by the jump and pit-climb entries, up also counts as moving
            // on.
            if (state[19] == 1)
                keyLeft |= upPressed;

            if (tryCornerGrab() || !keyLeft) {
                setAnimationWithArgs(76, 15, 0);
                delay = 11;
                state[3] = 0;
                return;
            }

        } else if (this.subMode == 1) {
            setAnimation(71);
            // Climbing up stops when the four tiles above are no longer all type 1, and y returns
            // to its recorded value.
            if (!isClimbable(x, y)) {
                delay = 15;
                state[3] = 0;
                y = state[1];
                setAnimationWithArgs(0x4f, 15, 0);
                return;
            }
            flags |= 0x400;
            flags &= ~0x800;

            // At a hole, the player is placed 0x100 above the top of its row and stands after
            // sequence 0x54.
            if (checkHole()) {
                y = (y & ~0xfff) - 0x100;
                flags &= ~0x400;
                setAnimationWithArgs(0x54, 4, 0);
                return;
            }

            if (!upPressed) {
                setAnimationWithArgs(80, 15, 0);
                delay = 11;
                state[3] = 0;
                return;
            }

        } else if (this.subMode == 2) {

            setAnimation(85);
            // Climbing down continues while still on type 1; releasing down returns to idle after
            // sequence 80.
            if (checkOnClimbable()) {
                flags |= 0x800;
                flags &= ~0x400;
                if (!downPressed) {
                    setAnimationWithArgs(80, 15, 0);
                    delay = 11;
                }
            }
        }
    }

    /* Execute after jump */
    private void updateJump() {
        int flipped = flags & 1;
        flags &= ~0xc00;

        // subMode selects sequences 8 to 12. SubModes 0 to 2 advance one stage at each animation
        // end, 2 sets up the flight, 3 is the flight, and 4 is the landing set by reactToHit.
        setAnimation(8 + this.subMode);
        int curX = (x + 0x800) >> 12;
        int curY = y >> 12;
        // On frame 2 of the landing, a type-2 tile just below the feet, with free space beside it,
        // drops the player into a crouch. Unflipped, ground at column curX gives x = (curX - 1) <<
        // 12, and the two advanceFrame calls move the crouch sequence on by two frames.
        if ((this.subMode == 4) && (frameIndex == 2)) {
            int bitIndex = 999;
            if (isClearArea(curX - flipped, curX + 1 - (3 * flipped), curY + 1, curY)) {
                bitIndex = 1 - (2 * flipped);
            } else if (isClearArea(curX - 1 + flipped, curX - flipped, curY + 1, curY)) {
                bitIndex = 2 - (4 * flipped);
            }
            if (bitIndex != 999) {
                bitIndex = curX - bitIndex;
                x = bitIndex << 12;
                this.mode = 9;
                this.subMode = 0;
                updateCrouch();
                advanceFrame();
                advanceFrame();
                return;
            }
            checkLedge();
        }
        int front = (curX + 2) - (5 * flipped);
        // In the first stage, a ledge four or five rows up ahead is mounted directly. Unflipped,
        // front is curX + 2, so x becomes ((curX + 4) << 12) - 0x3c00 = (curX << 12) + 0x400.
        if ((this.subMode == 0)
                && (isClearArea(front - flipped, (front - 1) + flipped, curY - 4, curY - 5))) {

            x = ((front + 2) - (flipped << 2)) << 12;
            x += (-15360 + 30720 * flipped);
            y = (curY << 12) + 3840;
            this.mode = 8;
            this.subMode = 1;
            return;
        }

        // In the second stage, a ledge three or four rows up is mounted starting from sequence 15.
        // Every stage except the landing also tries a type-4 grab.
        if ((this.subMode == 1)
                && (isClearArea(front - 0, front - 1 + (flipped << 1), curY - 3, curY - 4))) {
            x = ((front + 2) - (3 * flipped)) << 12;
            x += (-15360 + 30720 * flipped);
            y = (curY << 12) + 0x1000 + 0xf00;
            this.mode = 8;
            this.subMode = 1;
            advanceSequence();
            return;
        } else if ((this.subMode != 4) && tryClimb(false)) {
            return;
        }

        // A climbable column catches the player. Level variant 0 enters the sideways subMode with
        // state[19] = 1; other variants climb up.
        if (isClimbable(x, y)) {
            this.mode = 15;
            if (GameEngine.levelVariant == 0) {
                this.subMode = 4;
                state[19] = 1;
            } else {
                this.subMode = 1;
            }
            updateClimb();
            return;
        }

        // With the front column free at feet and head height, the jump goes on. Otherwise x snaps
        // to the grid and the player falls or stands.
        boolean solidMid = isSolid(tileAt(front, curY));
        boolean solidHigh = isSolid(tileAt(front, curY - 1));
        if (!solidMid && !solidHigh) {

            if (!atLastFrame())
                return;

            if (this.subMode < 2) {
                this.subMode++;
                return;
            }
            // Takeoff ends: state[2] records the start height, vertical speed -128 goes upward,
            // and a drift of 2304 points toward the facing side.
            if (this.subMode == 2) {
                this.subMode = 3;
                state[2] = y;
                state[3] = -128;
                state[4] = 2304 * (1 - ((flags & 1) << 1));
                state[15] = 0;
                return;
            }

            if (this.subMode == 3) {
                // In flight, drift decays by 128 per tick toward 0 and is added to x unscaled,
                // while vertical speed grows by 128 up to 0x800. Landing is probed 0x2700 below y
                // and 0x1600 ahead (x - 0x2600 when flipped), the same offset reactToHit uses for
                // status 2.
                x += clampStep(4, 0, (128 * (-1 + (flipped << 1))));
                y += clampStep(3, 0x800, 128);
                curY = (y + 9984) >> 12;
                curX = (x + 5632) - (flipped * 15360);
                if (canSpanTiles(curX, curY) || canSpanTiles(curX, (y >> 12) + 1)) {
                    setFallAnimation();
                    return;
                }
                // Below a drift of 1280, the jump turns into a plain fall.
                if (Math.abs(state[4]) < 1280) {
                    state[4] = 0;
                    this.mode = 1;
                    applyGravity();
                } else {
                    if (state[15] > 3)
                        this.flags |= 0x800;
                    return;
                }
            } else if (this.subMode == 4) {

                // A spent timer at landing ends in mode 3 after 10 ticks.
                if (timer <= 0) {
                    startAnimation(2, 10);
                    return;
                }

                if (checkLedge())
                    return;

                int backZero = ((x + 0x800) >> 12) - flipped;
                int backCurX = (backZero - 1) + (flipped << 1);
                int back2 = (backZero - 2) + (flipped << 2);
                int backY = y >> 12;
                // If the tile under the center column is solid but the one behind it is not, x
                // moves 0x2000 toward the facing side. In the same case one column further back,
                // it moves 0x1000.
                if (isSolid(tileAt(backZero, backY + 1)) && !isSolid(tileAt(backCurX, backY + 1))) {
                    x += 0x2000 - (flipped << 14);
                } else if (isSolid(tileAt(backCurX, backY + 1)) && !isSolid(tileAt(back2, backY + 1)))
                    x += 0x1000 - (flipped << 13);

                this.mode = 4; /* back to stand */
                this.subMode = 0;
                state[20] = 1536 * (1 - ((flags & 1) << 1));
            }
            return;

        } else {

            x = curX << 12;
            if (checkFall())
                return;
            setAnimation(3);
            this.mode = 4;
            this.subMode = 0;
        }
    }

    /* Plays sequences 14 to 16, then returns to standing. */
    private void advanceSequence() {
        // Flag 4 is cleared so the wall check does not undo the mount offsets. Sequences 14, 15
        // and 16 run for subModes 0, 1 and 2; entering at subMode 1 skips 14, and reaching 3
        // returns to standing.
        this.flags &= ~4;
        setAnimation(14 + this.subMode);
        if (atLastFrame())
            this.subMode++;
        if (this.subMode == 3) {
            this.mode = 4;
            this.subMode = 0;
        }
    }

    private void updateCrouch() {
        this.flags |= 0x800;
        this.flags &= ~0x404;

        if (this.subMode == 0) {
            setAnimation(50);
            if (atLastFrame()) {
                this.subMode = 1;
                return;
            }
        } else {
            setAnimation(51);
            // From the held crouch, up or back turns the player around and stands. Down or front
            // first tries a type-4 grab facing backward, then hops off: x moves 0x1400 toward the
            // facing side, y moves 0x1800 down, and state[2] is set 0x2a00 above so fall damage
            // counts from there.
            if (((GameEngine.pressedInput & (GameEngine.KEY_UP | GameEngine.KEY_2)) != 0) || backKeyDown(false)) {
                flags ^= 1;
                flags &= ~0xc00;
                setAnimationWithArgs(52, 4, 0); /* turn round */
                return;
            } else if (((GameEngine.pressedInput & (GameEngine.KEY_DOWN | GameEngine.KEY_8)) != 0) || frontKeyDown(false)) {
                flags &= ~0xc00;
                flags ^= 1;
                if (tryClimb(true))
                    return;
                flags ^= 1;
                x += 0x1400 - (flags & 1) * 0x2800;
                y += 0x1800;
                state[2] = y - 0x2a00;
                state[3] = 0;
                state[4] = 0;
                state[15] = 0;
                this.mode = 1;
                applyGravity();
                return;
            }
        }
    }

    private void updateHang() {
        this.flags &= ~4;
        int facing = flags & 1;
        // stick to a fixed offset inside the tile.
        x = (x & ~0xfff) + 0x400 + (facing << 11);
        // Up held pulls up with sequence 28, and down held lowers with sequence 30; both zero the
        // vertical speed.
        if ((GameEngine.heldInput & (GameEngine.KEY_UP | GameEngine.KEY_2)) != 0) {
            this.flags |= 0x400;
            this.flags &= ~0x800;
            setAnimation(28);
            state[3] = 0;

        } else if ((GameEngine.heldInput & (GameEngine.KEY_DOWN | GameEngine.KEY_8)) != 0) {
            this.flags |= 0x800;
            this.flags &= ~0x400;
            setAnimation(30);
            state[3] = 0;

        } else {

            // Up toward the back turns the player and jumps away as jump subMode 1.
            if (upKeyDown(false, flags ^ 1)) {
                y += 0x1700;
                x = (x & ~0xfff) + 0x800;
                flags ^= 1;
                this.mode = 7;
                this.subMode = 1;
                updateJump();
                return;
            }

            // Once 28 or 30 finishes, or in any other sequence, the hang pose 29 shows. After
            // delay runs out, the player slides down, accelerating by 64 up to 0x800.
            if (((this.sequence != 28) && (this.sequence != 30))
                    || atLastFrame()) {
                setAnimation(29);
                if (delay <= 0) {
                    this.flags &= ~0x400;
                    this.flags |= 0x800;
                    y += clampStep(3, 0x800, 64);
                }
            }
        }

        int curX = x >> 12;
        int curY = y >> 12;
        int base = curX;
        int mid = base;
        int midNew = mid + (-1 + (facing << 1));
        int far = midNew + (-1 + (facing << 1));

        // Holding up with a type-2 tile three rows up and free space mounts the ledge. x moves to
        // far, which is curX - 2 unflipped and curX + 2 flipped.
        if (((GameEngine.heldInput & (GameEngine.KEY_UP | GameEngine.KEY_2)) != 0)
                && isClearArea(base, midNew, curY - 3, curY - 4)) {
            x = far << 12;
            y = (curY << 12) + 0x1000 + 0xf00;
            this.mode = 8;
            this.subMode = 1;
            this.flags &= ~0xc00;
            advanceSequence();
            return;
        }

        // When the three tiles above are type 4 but the current one is not, the player has slid
        // past the bottom. It is moved -0x1000 (+0x800 when flipped) and 0x2800 down, then falls
        // or lands.
        if ((tileAt(curX, curY - 1) == 4) && (tileAt(curX, curY - 2) == 4) && (tileAt(curX, curY - 3) == 4)) {
            if (tileAt(curX, curY) != 4) {
                x += -0x1000 + (flags & 1) * 0x1800;
                y += 0x2800;
                if (!checkFall()) {
                    state[2] = y;
                    setFallAnimation();
                }
                this.flags &= ~0xc00;
            }
            return;
        }

        if (this.sequence != 28) {
            y += 0x800;
        }
        setAnimation(29);
    }

    /* Pushes the player or this sprite aside when both stand too close. */
    private void updateFollow() {
        int dir = 1;
        int animID = player.sequence;
        // Does nothing while the player holds a target or has a spent timer.
        if (player.target != null || player.timer <= 0)
            return;
        // During the player's strike, grab and retreat sequences, nobody is pushed. dir 1 pushes
        // the player. dir 2 pushes this sprite instead, and is chosen while this sprite is in
        // sequence 4 or 6, or the player is in a crouch, mount, jump or climb sequence.
        if ((animID == 21)
                || (animID == 22)
                || (animID == 23)
                || (animID == 40)) {
            return;
        } else if ((this.sequence == 6)
                || (this.sequence == 4)) {
            dir = 2;
        } else if ((animID == 14)
                || (animID == 15)
                || (animID == 16)
                || (animID == 50)
                || (animID == 51)
                || (animID == 52)
                || (animID == 9)
                || (animID == 10)
                || (animID == 11)
                || (animID == 97)
                || (animID == 80)
                || (animID == 77)
                || (animID == 76)
                || (animID == 17)
                || (animID == 71)
                || (animID == 79)
                || (animID == 85)) {
            dir = 2;
        }

        final int dist = 10240;
        if ((Math.abs(player.y - y) > 0x2a00)
                || (Math.abs(x - player.x) > dist))
            return;
        // A falling player at least 0x1000 higher lands on this sprite, which enters mode 7 for 7
        // ticks and takes a status-3 hit of 10.
        if ((player.mode == 1) && ((y - player.y) >= 0x1000)) {
            mode = 7;
            delay = 7;
            takeHit(10, 3);
            return;
        }

        // The pushed sprite is placed exactly 10240 from the other one, on its own side. If the
        // player would end inside a wall, this sprite moves instead; if that is blocked too,
        // nothing moves.
        int offset = dist;
        if (player.x < x)
            offset = -dist;

        // 1: move the player
        if (dir == 1) {
            int saveX = player.x;
            player.x = x + offset;
            if (!player.isClearPath()) {
                player.x = saveX;
                dir = 2;
            } else {
                player.checkFall();
            }
        }

        // 2: move this sprite
        if (dir == 2) {
            int saveX = x;
            x = player.x - offset;
            if (!isClearPath()) {
                x = saveX;
            } else {
                checkFall();
            }
        }
    }

    private void checkAttackRange() {
        // Called on the front 0x9906 when the player strikes. With a chance of state[14] percent,
        // while facing the player and with two free ground tiles ahead, it switches to mode 6,
        // subMode 1.
        if (((randomPercent() < state[14]) && isFacing(player) && canDash(2, 1, false))) {
            mode = 6;
            subMode = 1;
        }
    }

    /* length: available tiles on ground, height: available tiles above ground */
    private boolean canDash(int length, int height, boolean clear) {
        // Steps length columns in the move direction, reversed when clear is set. Each column
        // needs a type-2 tile in the row under the feet and height non-solid tiles above it, and
        // the body span after moving length tiles must rest on type 2 throughout. Example: at
        // column 5, unflipped, length 2 tests columns 6 and 7.
        int xTile = x >> 12;
        int moveDir = 1 - ((flags & 1) << 1);
        int yCheck = (y >> 12) + 1;
        if (clear)
            moveDir = -moveDir;
        for (int i = 0; i < length; i++) {

            if (tileAt(xTile += moveDir, yCheck) != 2)
                return false;

            for (int j = 1; j <= height; ++j) {
                if (isSolid(tileAt(xTile, yCheck - j))) {
                    return false;
                }
            }
        }
        int quantum = (moveDir == 1) ? (length << 12) : -(length << 12);
        int nextXLeft = (x + quantum - state[9]) >> 12;
        int nextXRight = (x + quantum + state[9]) >> 12;
        for (int i = nextXLeft; i <= nextXRight; ++i) {
            if (tileAt(i, yCheck) != 2) {
                return false;
            }
        }
        return true;
    }

    private void triggerAttack(int animation, int frameID, int timer, int status) {
        // The attack is dropped, with a 7-tick pause, in any of these cases: the player holds a
        // target, this sprite is not one of the player's neighbors, the player is in sequence 26
        // or 0 or in mode 14, the player's timer is spent, or the shared cooldown runs. Player
        // sequence 19 switches to subMode 1 instead.
        if ((player.target != null)
                || (this != nearestLeft && this != nearestRight)
                || (player.sequence == 26)
                || (player.sequence == 0)
                || (player.mode == 14)
                || (player.timer <= 0)
                || (cooldown > 0)) {
            subMode = 0;
            delay = 7;
        } else if (player.sequence == 19)
            subMode = 1;
        else {
            setAnimation(animation);
            // The timer parameter is the damage. It is dealt once, on the first tick of frame
            // frameID, when the boxes overlap.
            if ((frameIndex == frameID)
                    && (frameCounter == 0)
                    && overlaps(player.bounds, bounds)) {
                player.takeHit(timer, status);
            }

            // Finishing sets the shared cooldown to 6 ticks. Sequence 17 continues into subMode 6,
            // which watches for the player's stagger in updateEnemy.
            if (atLastFrame()) {
                subMode = 0;
                delay = 7;
                cooldown = 6;
                if (animation == 17)
                    subMode = 6;
            }
        }
    }

    private void updateEnemy() {
        if (updateStateMachine()) {
            return;
        }

        // A held sprite (mode 10) is not checked for type-3 tiles.
        if ((this.mode != 10) && checkLedge())
            return;

        // While the player is in sequence 19, the sprite dashes toward the player once if two free
        // ground tiles lie ahead. state[21] latches until the player leaves that sequence.
        if (player.sequence == 19) {
            if ((state[21] == 0) && canDash(2, 1, false)) {
                turnToward(player);
                this.mode = 6;
                this.subMode = 1;
                state[21] = 1;
            } else {
                delay = 7;
            }
        } else {
            state[21] = 0;
        }

        switch (this.mode) {
            // ===============================
            case 4:
                // A player within 0x6000 switches this sprite to alert mode 5.
                if (isNear(0x6000)) {
                    this.mode = 5;
                    this.subMode = 0;
                    delay = 1;
                    break;
                }

                // subMode 0 waits delay ticks, then turns around with the wall check on and walks
                // through sequence 3 and subMode 1.
                if (subMode == 0) {
                    setAnimation(10);
                    if (delay == 0) {
                        flags |= 4;
                        flags ^= 1;
                        setAnimationWithArgs(3, 4, 1);
                    }
                } else {
                    if (subMode == 2) {
                        setAnimation(10);
                    }
                    // Walk limit, with state[11] as center and state[12] as reach in x >> 8 units.
                    // Unflipped, walking stops once x >> 8 <= state[11] - state[12]; flipped, once
                    // x >> 8 >= state[11] + state[12]. The sprite then waits state[13] ticks.
                    // Example: 400 and 64 stop an unflipped walker at 336.
                    if (((state[11] - (x >> 8)) * (-1 + ((flags & 1) << 1))) + state[12] <= 0) {
                        this.subMode = 0;
                        delay = state[13];
                    } else if (subMode == 2) {
                        subMode = 1;
                    } else {
                        this.flags |= 4;
                        setAnimation(4);
                    }
                }
                updateFollow();
                break;

            // ===============================
            case 5:
                // In alert, the sprite faces the player, then keeps watching while the player is
                // within 0xc000, or returns to walking.
                if (subMode == 0) {
                    setAnimation(5);
                    turnToward(player);
                    if (delay <= 0) {
                        if (isNear(0xc000)) {
                            this.subMode = 1;
                        } else {
                            this.mode = 4;
                            this.subMode = 2;
                        }
                    }
                    break;
                }

                if (subMode == 1) {
                    // Within 0x6000 it engages as mode 6 with sound 6. Beyond 0xc000, or with no
                    // ground to move on, it walks again.
                    if (isNear(0x6000)) {
                        this.mode = 6;
                        this.subMode = 0;
                        delay = 1;
                        GameEngine.playSound(6);
                        break;
                    }
                    if (!isNear(0xc000)) {
                        this.mode = 4;
                        this.subMode = 2;
                        break;
                    }
                    if (canDash(3, 2, true)) {
                        this.flags |= 4;
                        setAnimation(6);
                    } else {
                        this.mode = 4;
                        this.subMode = 2;
                    }
                }
                break;

            // ===============================
            case 7:
                // After a hit from above: sequence 7, then standing, or mode 3 when the timer is
                // spent.
                setAnimation(7);
                if (delay <= 0) {
                    if (timer <= 0) {
                        this.mode = 3;
                        delay = 100;
                    } else {
                        setAnimationWithArgs(8, 4, 2);
                    }
                }
                break;

            // ===============================
            case 10:
                // Held by the player: sequence 29 then mode 3, where the 5-tick cap ends it soon
                // after.
                this.flags |= 0x40000000;
                startAnimation(29, 100);
                break;

            // ===============================
            case 11:
                // Recoil from a player strike. Afterward the sprite re-engages while its timer
                // lasts; otherwise it plays sound 7 and waits in mode 3, unless a fall or a type-3
                // tile took over.
                this.flags |= 4;
                // state[20] is 0x1b or 0x1c, set by takeHit.
                setAnimation(this.state[20]);
                if (atLastFrame()) {
                    if (this.timer > 0) {
                        this.mode = 6;
                        this.subMode = 0;
                        this.delay = 2;
                    } else if (!checkFall() && !checkLedge()) {
                        GameEngine.playSound(7);
                        this.flags |= 0x40000000;
                        this.delay = 100;
                        this.mode = 3;
                    }
                }
                break;

            // ================================
            default:
                // Mode 6 and any other mode not handled above push apart from the player and may
                // start falling; only mode 6 goes further.
                updateFollow();
                if (checkFall())
                    return;

                if (this.mode != 6)
                    break;

                // subMode 0 waits in sequence 22 until delay is spent, then chooseState rolls the
                // next action.
                if (this.subMode == 0) {
                    if (delay > 0) {
                        setAnimation(22);
                    } else {
                        chooseState();
                    }
                    return;
                }

                // subMode 2 steps when the ground allows and rolls again at once; otherwise it
                // pauses for 7 ticks.
                if (this.subMode == 2) {
                    if (canDash(1, 1, true)) {
                        this.flags |= 4;
                        setAnimation(6);
                        chooseState();
                    } else {
                        this.subMode = 0;
                        this.delay = 7;
                        setAnimation(22);
                    }
                    return;
                }
                // subMode 3 hits on frame 6 for 0x14 with status 4; subMode 4 hits on frame 4 for
                // 0xf with status 3.
                if (this.subMode == 3) {
                    triggerAttack(17, 6, 0x14, 4);
                    return;
                }
                if (this.subMode == 4) {
                    triggerAttack(18, 4, 0xf, 3);
                    return;
                }
                if (this.subMode == 1) {
                    this.flags |= 4;
                    setAnimation(21);
                    if (atLastFrame()) {
                        this.subMode = 0;
                        this.delay = 7;
                        break;
                    }
                    return;
                }
                // The counter is set up below with delay 6, so its hit of 20 lands when delay
                // reaches 4, two ticks later.
                if (this.subMode == 5) {
                    setAnimation(10);
                    if (delay == 4) {
                        player.takeHit(20, 4);
                    }
                    if (delay == 0) {
                        this.subMode = 0;
                        this.delay = 7;
                        break;
                    }
                    return;
                }

                setAnimation(22);
                // Player sequence 26 is the status-4 stagger from reactToHit (0x16 + 4). The
                // window is frame 3 or later, within 0x3000 horizontally and 0x800 vertically.
                if ((frameIndex >= 3)
                        && (player.sequence == 26)
                        && (isFacing(player))
                        && (Math.abs(player.x - x) < 12288)
                        && (Math.abs(player.y - y) < 2048)) {
                    this.subMode = 5;
                    this.delay = 6;
                } else if (atLastFrame()) {
                    this.subMode = 0;
                    this.delay = 1;
                }
                break;
        }
    }

    private void chooseState() {
        turnToward(player);

        // rand is a percentage roll compared with cumulative chances from params. Within 0x4000
        // and with no cooldown, state[17] picks subMode 4 and state[18] more picks 1. Up to
        // 0x6000, state[15] picks 2 and state[16] more picks 3. Up to 0xc000, state[15] +
        // state[16] picks 2. Farther away, the sprite walks. Example: 30 and 20 with rand 40 at a
        // distance of 0x5000 give 3.
        int rand = randomPercent();
        int saveState = subMode;
        subMode = 0;
        if (isNear(0x4000)) {
            if (cooldown <= 0) {
                if (rand < state[17])
                    subMode = 4;
                else if ((rand < (state[17] + state[18])) && canDash(2, 1, false))
                    subMode = 1;
            }
        } else if (isNear(0x6000)) {
            if (rand < state[15])
                subMode = 2;
            else if ((rand < state[15] + state[16]) && (cooldown <= 0))
                subMode = 3;
        } else if (isNear(0xc000)) {
            if (rand < state[15] + state[16]) {
                subMode = 2;
            }
        } else {
            mode = 4;
            subMode = 2;
            return;
        }
        // An unchanged result sets delay 1, so subMode 0 rolls again on the next tick.
        if (saveState == subMode)
            delay = 1;
    }

    private static int randomPercent() {
        // Reduces a random int modulo 100 for comparison with the percentage chances in state.
        return Math.abs(GameEngine.random.nextInt()) % 100;
    }

    private static boolean overlaps(int[] r1, int[] r2) {
        // Edges count as inside, so boxes that only touch overlap.
        if ((r1[0] <= r2[2]) && (r1[2] >= r2[0]) && (r1[1] <= r2[3]) && (r1[3] >= r2[1])) {
            return true;
        }
        return false;
    }

    /* True when (l, t) is of type 2 and the other three tiles are not solid. */
    private static boolean isClearArea(int l, int r, int t, int b) {
        if ((tileAt(l, t) == 2) && (!isSolid(tileAt(l, b))) && (!isSolid(tileAt(r, t))) && !isSolid(tileAt(r, b)))
            return true;
        return false;
    }

    private static int tileAt(int xx, int yy) {
        return GameEngine.tileAt(xx, yy);
    }

    /* Check if tile is not moveable */
    private static final boolean isSolid(int tile) {
        // Only types 2 and 3 block; types 1, 4 and 5 are tested by value elsewhere.
        if ((tile == 2) || (tile == 3))
            return true;
        return false;
    }

    /* True when the key toward the back of the sprite is down. */
    private boolean backKeyDown(boolean held) {
        // held picks GameEngine.heldInput; otherwise pressedInput is read.
        int keys = held ? GameEngine.heldInput : GameEngine.pressedInput;
        if ((this.flags & 1) == 0) {
            // Unflipped the back keys are left and 4; flipped they are right and 6.
            if ((keys & (GameEngine.KEY_LEFT | GameEngine.KEY_4)) != 0)
                return true;
        } else if ((keys & (GameEngine.KEY_RIGHT | GameEngine.KEY_6)) != 0)
            return true;
        return false;
    }

    /* True when the key toward the front of the sprite is down. */
    private boolean frontKeyDown(boolean held) {
        int keys = held ? GameEngine.heldInput : GameEngine.pressedInput;
        // Mirror of backKeyDown: left and 4 when flipped, right and 6 otherwise.
        if ((this.flags & 1) != 0) {
            if ((keys & (GameEngine.KEY_LEFT | GameEngine.KEY_4)) != 0)
                return true;
        } else if ((keys & (GameEngine.KEY_RIGHT | GameEngine.KEY_6)) != 0)
            return true;
        return false;
    }

    private static boolean upKeyDown(boolean held, int flags) {
        int keys = held ? GameEngine.heldInput : GameEngine.pressedInput;
        // True when up or 2 is down, 3 is down while unflipped, or 1 is down while flipped.
        if (((keys & (GameEngine.KEY_UP | GameEngine.KEY_2)) == 0)
                && (((keys & GameEngine.KEY_3) == 0) || ((flags & 1) != 0))
                && (((keys & GameEngine.KEY_1) == 0) || ((flags & 1) == 0)))
            return false;
        return true;
    }

    /* Player reaction to a hit of the given kind. */
    private void reactToHit(int status) {
        // Clears state[20] before choosing a reaction.
        state[20] = 0;
        if (status == 2) {
            // A damaging landing during a jump probes the ground 0x1600 ahead (x - 0x2600 when
            // flipped) by shifting x around snapToGround. It keeps the snapped y, raises it by
            // 0x1700, and enters landing subMode 4.
            if (this.mode == 7) {
                int temp = 0x1600 - (((flags & 1) * 60) << 8);
                x += temp;
                snapToGround();
                x -= temp;
                y -= 0x1700;
                this.subMode = 4;
            } else if (this.timer > 0) {
                // Otherwise a player with timer left plays sequence 1 and stands, while a spent
                // one plays 60 and ends through mode 3 after 10 ticks.
                setAnimationWithArgs(1, 4, 0);
            } else {
                startAnimation(60, 10);
            }
        } else if (status == 1) {
            // A fall of more than 14 rows snaps the player to the ground and plays 60.
            snapToGround();
            startAnimation(60, 10);
        } else if (((status == 3) || (status == 4)) && !checkFall()) {
            if (timer <= 0) {
                if (status == 3)
                    startAnimation(62, 10);
                else
                    startAnimation(0x1a, 10);
            } else {
                // 0x16 + status gives 25 for status 3 and 26 for status 4; enemies counter
                // sequence 26.
                setAnimationWithArgs(0x16 + status, 4, 0);
                GameEngine.playSound(11);
            }
        }
        // Sound 9 plays for any hit that leaves the timer at 0.
        if (this.timer <= 0) {
            GameEngine.playSound(9);
        }
    }
}
