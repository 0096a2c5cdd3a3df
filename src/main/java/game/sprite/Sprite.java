package game.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The brick wall and the arena walls. Game.levelData holds one int per level: bit r * 8 + c set
 * means a brick in row r (0 at the top), column c. Bricks take one hit.
 */
final class Sprite {

	static final int COLUMNS = 8, ROWS = 4;
	/**
	 * Brick size and pitch in px, and the top left corner of the wall.
	 */
	static final int BRICK_W = 12, BRICK_H = 5, PITCH_X = 13, PITCH_Y = 6, LEFT = 12, TOP = 30;
	/**
	 * Inner walls in 8.8: left 9 px, right 119 px, top 15 px.
	 */
	static final int WALL_L = 2304, WALL_R = 30464, WALL_T = 3840;
	/**
	 * Coins for a brick, and the chance (1 in n) that it drops a capsule.
	 */
	static final int BRICK_COINS = 100, CAPSULE_CHANCE = 4;

	static boolean finished;
	/**
	 * Bricks left; peakBricks is the count the level started with (at least 1).
	 */
	static int bricksLeft, peakBricks;
	/**
	 * Bricks still to break before the level is clear.
	 */
	static int bricksToClear;
	/**
	 * Frames until a cleared level may end; -1 when nothing is pending.
	 */
	static int endDelay;
	static PackedImage sprite;
	static SpriteDrawer spriteDrawer;

	Image image;
	boolean[] bricks = new boolean[COLUMNS * ROWS];
	boolean dropSpawned;

	final void init(int level) {
		int mask = 0;
		if (Game.levelData != null && level < Game.levelData.length)
			mask = Game.levelData[level];
		int n = 0;
		for (int i = 0; i < bricks.length; i++) {
			// >>> reads bit 31, the sign bit, like any other, so row 3 column 7 works.
			bricks[i] = (mask >>> i & 1) != 0;
			if (bricks[i])
				n++;
		}
		bricksLeft = bricksToClear = n;
		// Worked numbers: 20 bricks at the start drop the kind 29 capsule once bricksLeft reaches
		// 10.
		peakBricks = Math.max(n, 1);
		finished = n == 0;
		endDelay = -1;
		dropSpawned = false;
	}

	/**
	 * full repaints the whole screen image; otherwise only the arena inside the HUD strip and the
	 * label row. Counts down endDelay.
	 */
	final void draw(Graphics g, boolean full) {
		if (full)
			g.drawImage(image, 0, 0, 0);
		else {
			// Only the arena is repainted; the clip then goes back to the full 128 x 160 screen
			// for the bricks.
			g.setClip(5, 11, 118, 128);
			g.drawImage(image, 0, 0, 0);
			g.setClip(0, 0, 128, 160);
		}
		PackedImage.targetGraphics = g;
		for (int i = 0; i < bricks.length; i++) {
			if (bricks[i]) {
				spriteDrawer.moveTo(brickX(i) << 8, brickY(i) << 8);
				// Row r draws as animation (or frame) r + 1: row 0 as 1, row 3 as 4.
				spriteDrawer.draw(1 + i / COLUMNS, 0, 0, false);
			}
		}
		if (endDelay >= 0)
			endDelay--;
	}

	static int brickX(int i) {
		// Worked numbers: brick 9 is column 1, row 1, at x = 12 + 13 = 25 and y = 30 + 6 = 36.
		return LEFT + i % COLUMNS * PITCH_X;
	}

	static int brickY(int i) {
		return TOP + i / COLUMNS * PITCH_Y;
	}

	/**
	 * Bounces the ball off the walls and the bricks it overlaps, breaking them. A brick the ball
	 * entered from above or below flips dy, one entered from the side flips dx (each at most once
	 * a call). Returns whether a brick broke.
	 */
	final boolean collide(Segment b) {
		if (b.posX - b.halfW < WALL_L) {
			b.posX = WALL_L + b.halfW;
			// abs rather than negation, so a ball already heading away from the wall is never
			// turned back into it.
			b.dx = Math.abs(b.dx);
		}
		if (b.posX + b.halfW > WALL_R) {
			b.posX = WALL_R - b.halfW;
			b.dx = -Math.abs(b.dx);
		}
		if (b.posY - b.halfH < WALL_T) {
			b.posY = WALL_T + b.halfH;
			b.dy = Math.abs(b.dy);
		}
		boolean flipX = false, flipY = false, hit = false;
		// Taken as the y before this frame's move. Only y is compared, so a corner entry counts as
		// from above or below.
		int prevY = b.posY - b.dy;
		for (int i = 0; i < bricks.length; i++) {
			if (!bricks[i])
				continue;
			int l = brickX(i) << 8, t = brickY(i) << 8;
			int r = l + (BRICK_W << 8), bt = t + (BRICK_H << 8);
			if (b.posX + b.halfW <= l || b.posX - b.halfW >= r
					|| b.posY + b.halfH <= t || b.posY - b.halfH >= bt)
				continue;
			// Already level with the brick before this move: it came in from the side.
			if (prevY + b.halfH > t && prevY - b.halfH < bt)
				flipX = true;
			else
				flipY = true;
			breakBrick(i);
			hit = true;
		}
		// The flips are applied once after the loop, so two bricks hit in the same frame reverse
		// dy once, not twice.
		if (flipX)
			b.dx = -b.dx;
		if (flipY)
			b.dy = -b.dy;
		return hit;
	}

	private void breakBrick(int i) {
		bricks[i] = false;
		bricksLeft--;
		bricksToClear--;
		// Worked numbers: with scoreMultiplier 2 a brick gives 200 coins.
		Game.coins += BRICK_COINS * Game.scoreMultiplier;
		int x = brickX(i) << 8, y = brickY(i) << 8;
		SpriteDrawer debris = new SpriteDrawer(sprite);
		debris.moveTo(x, y);
		Game.addParticle(debris);
		Game.playSound(2);
		// The level ends only after the 30 draws counted down in draw.
		if (bricksToClear == 0) {
			finished = true;
			endDelay = 30;
		}
		// Once per level, since init clears dropSpawned. The brick that drops it never also rolls
		// a capsule.
		if (!dropSpawned && bricksLeft <= peakBricks / 2) {
			dropSpawned = true;
			Game.spawnBonus(29, x, y);
		} else if (Game.bonusCount < Game.bonuses.length
				&& (Game.random.nextInt() & 0x7fffffff) % CAPSULE_CHANCE == 0) {
			// & 3 picks capsule kind 1 to 4.
			Game.spawnBonus(1 + (Game.random.nextInt() & 3), x, y);
		}
	}
}
