/*
 * A horizontal paddle in 8.8 fixed point. Each steer call accelerates it, and update moves it,
 * clamps it between the walls and ends the trigger state after a timer. A Segment it carries in
 * target follows its position until release launches it. paint draws the paddle at the bottom, or
 * at the top when flag is set, as three coloured lines with track frames, plus a car sprite at its
 * leading end.
 */
package game.sprite;

import javax.microedition.lcdui.Graphics;

final class Player2 {

	int posX, posY, speed, width;
	int latchedTriggers, triggers, timer, state;
	static PackedImage carSprite, trackSprite;
	static SpriteDrawer carRenderer;
	boolean pulsing = false;
	int pulse = 0, pulseStep = 0;
	int level;
	Segment target;

	Player2() {
		// 64 pixels across and 126 pixels down.
		posX = 16384;
		posY = 32256;
		level = 2;
		width = Game.paddleWidths[level] << 8;
	}

	static void loadSprites() {
		carSprite = new PackedImage(7027);
		trackSprite = new PackedImage(7211);
		carRenderer = new SpriteDrawer(carSprite);
	}

	/**
	 * The first press sets speed to ±1, which the last step turns into ±512. Later presses add
	 * ±256 up to a cap of 1536.
	 */
	final void steer(boolean right) {
		int i = 1;
		if (right)
			i = 1;
		else
			i = -1;
		if (speed == 0)
			speed = i;
		else {
			// A press against the motion flips the sign before adding, so 1024 steered left
			// becomes -1024 and then -1280, rather than slowing down.
			if (Math.abs(speed + i * 256) < Math.abs(speed))
				speed = -speed;
			speed += i * 256;
			if (Math.abs(speed) > 1536)
				speed = i * 1536;
		}
		if (Math.abs(speed) == 1)
			speed *= 512;
	}

	private void resetSteer() {
		speed = 0;
	}

	final void release() {
		target.travel = target.speed;
		// The bounce offset scales with distance from the paddle centre: a Segment at the right
		// edge (width/2 off) gets +speed, and one at the centre gets 0. target must be non-null.
		target.bounce((target.posX - posX) * 2 * target.speed / width, true);
		target = null;
		Game.playSound(-9);
	}

	final void update() {
		if (target != null) {
			// This keeps the carried Segment inside the 2304 to 30464 play band by shrinking its
			// offset from the paddle.
			if (posX + target.distance + target.halfW >= 30464) {
				target.distance = 30464 - posX
						- target.halfW - 256;
			}
			if (posX + target.distance - target.halfW < 2304) {
				target.distance = 2304 - posX + target.halfW;
			}
			target.posX = posX + target.distance - 256;
			target.posY = posY - target.halfW - 512;
		}
		// Width is recomputed every tick so that a level change takes effect at once.
		width = Game.paddleWidths[level] << 8;
		if (state != 0) {
			// After 10 ticks a state-2 trigger drops to state 1 unless trigger bit 1 is still set;
			// anything else returns to 0.
			if (++timer > 10) {
				timer = 0;
				if (state == 2 && (triggers & 1) == 0)
					state = 1;
				else
					state = 0;
				latchedTriggers = triggers;
			}
		}
		posX += speed;
		// At a wall the paddle is placed exactly against it (2048 on the left, 30976 on the right)
		// and stops.
		if (posX - width / 2 < 2048) {
			posX = width / 2 + 2304 - 256;
			resetSteer();
		}
		if (posX + width / 2 > 30976) {
			posX = 30464 - width / 2 + 512;
			resetSteer();
		}
		if (Game.heldKeys == 0) {
			speed = 0;
		}
	}

	final void trigger(int i) {
		// A bit already latched in latchedTriggers is ignored until the timer expires and
		// latchedTriggers is reloaded.
		if ((i & latchedTriggers) != 0)
			return;
		triggers |= i;
		latchedTriggers |= i;
		// Bits 32 and above give state 1; lower bits give state 2.
		if (i >= 32) {
			state = 1;
		} else {
			state = 2;
		}
		timer = 0;
	}

	final void paint(Graphics g, boolean flag) {
		g.setColor(0xffffff);
		int i1 = 0;
		// A pulse lifts the paddle by pulse pixels. pulsing forces a single step, and stepping
		// then continues while pulse is non-zero.
		if (pulsing) {
			pulsing = false;
			pulse += pulseStep;
			i1 = pulse << 8;
		} else {
			if (pulse != 0) {
				pulse += pulseStep;
				i1 = pulse << 8;
			}
		}
		if (flag) {
			posY = 4352 - i1;
		} else {
			if (Game.state != 51) {
				posY = 32256 - i1;
			}
		}
		int k, l, i2;
		// The colours swap while the paddle is off its rest height, that is, during a pulse.
		if (posY == 32256
				|| (posY == 4352 && flag)) {
			k = 0x0444ff;
			l = 0x12ffff;
			i2 = 0x0444ff;
		} else {
			k = 0x12ffff;
			l = 0x0444ff;
			i2 = 0x12ffff;
		}

		PackedImage.targetGraphics = g;
		// Levels outside 0..4 have no entry in Game.paddleWidths, so nothing further is drawn.
		if (level < 0 || level >= 5) {
			return;
		}
		trackSprite.frame = 0;
		int j1 = (posX >> 8) - Game.paddleWidths[level] / 2;
		int k1 = (posX >> 8) + Game.paddleWidths[level] / 2;
		int l1 = posY >> 8;
		int j3 = 0;
		if (flag)
			j3 += 5;
		g.setColor(k);
		g.drawLine(j1 + 5, l1 + j3, k1 - 6, l1 + j3);
		g.setColor(l);
		g.drawLine(j1 + 5, l1 + 1 + j3, k1 - 6, l1 + 1 + j3);
		g.setColor(i2);
		g.drawLine(j1 + 5, l1 + 2 + j3, k1 - 6, l1 + 2 + j3);
		int k3 = 0;
		if (flag)
			k3++;
		else
			k3 += 2;
		if (level != 0) {
			// Filler frames are drawn every 2 pixels between the 10-pixel end pieces.
			int k2 = (Game.paddleWidths[level] - 20) / 2;
			for (int k4 = 0; k4 < k2; k4++) {
				if (flag)
					trackSprite.drawFrame(2, j1 + 10 + k4 * 2, l1 + k3);
				else
					trackSprite.drawFrame(3, j1 + 10 + k4 * 2, l1 + k3);
			}

			if (flag) {
				trackSprite.drawFrame(4, j1 + 10, l1 + k3);
				trackSprite.drawFrame(4, k1 - 10 - 1, l1 + k3);
			} else {
				trackSprite.drawFrame(1, j1 + 10 - 1, l1 + k3);
				trackSprite.drawFrame(1, k1 - 10, l1 + k3);
			}
		}
		k3 = 0;
		if (flag)
			k3++;
		if (flag) {
			trackSprite.drawFrame(6, j1, l1 + k3);
			trackSprite.drawFrame(7, k1 - 10, l1 + k3);
		} else {
			trackSprite.drawFrame(0, j1, l1 + k3);
			trackSprite.drawFrame(5, k1 - 10, l1 + k3);
		}
		int i = 0;
		if (flag)
			i -= 3;
		// The car is drawn at the left end when moving right, at the right end when moving left,
		// and not at all when stopped.
		if (speed > 0) {
			carRenderer.select(0);
			carRenderer.moveTo(j1 + 2 << 8, l1 + 4 + i << 8);
			carRenderer.draw(0, 0, 1, true);
		}
		if (speed < 0) {
			carRenderer.select(0);
			carRenderer.moveTo(k1 - 2 << 8, l1 + 4 + i << 8);
			carRenderer.draw(0, 0, 0, true);
		}
	}

	public final int getLeft() {
		return posX - width / 2;
	}

	public final int getRight() {
		return posX + width / 2;
	}

	public final int getTop() {
		return posY - 256;
	}

	public final int getBottom() {
		return posY + 2560;
	}
}
