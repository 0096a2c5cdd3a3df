package game.sprite;

/**
 * A ball. Position (the centre), velocity and sizes are 8.8 fixed point; the velocity is moved
 * once per frame and kept at length speed.
 */
final class Segment {

	int posX, posY;
	int dx, dy;
	int speed;
	/**
	 * The speed dx and dy were last scaled to; a new speed rescales them on the next move.
	 */
	int travel;
	/**
	 * Offset of a held ball from the paddle centre.
	 */
	int distance;
	int halfW, halfH;
	boolean attached, bounced, fromPuck;

	/**
	 * A ball at rest at (x, y), held d off the paddle centre, to be launched at speed spd.
	 */
	Segment(int x, int y, int d, int spd) {
		posX = x;
		posY = y;
		distance = d;
		speed = travel = spd;
		// Half the frame size in 8.8, as px * 256 / 2: a 6 px frame gives 768, or 3 px.
		halfW = Game.ballSprite.getFrameWidth() << 7;
		halfH = Game.ballSprite.getFrameHeight() << 7;
	}

	Segment(Segment s) {
		posX = s.posX;
		posY = s.posY;
		dx = s.dx;
		dy = s.dy;
		speed = s.speed;
		travel = s.travel;
		distance = s.distance;
		halfW = s.halfW;
		halfH = s.halfH;
		attached = s.attached;
		bounced = s.bounced;
		fromPuck = s.fromPuck;
	}

	final void move() {
		// A new speed set from outside is applied here, before the step, by rescaling the
		// velocity.
		if (travel != speed)
			reset();
		posX += dx;
		posY += dy;
	}

	/**
	 * Sets dx (kept within 7/8 of speed, so the ball never runs flat) and the matching dy, up or
	 * down. A ball already moving that way is left alone and false is returned.
	 */
	final boolean bounce(int newDx, boolean up) {
		// Repeated calls while the ball still overlaps the paddle leave the velocity as it is, so
		// it turns only once.
		if (up ? dy < 0 : dy > 0)
			return false;
		aim(newDx, up ? -1 : 1);
		return true;
	}

	private void aim(int newDx, int dirY) {
		// Worked numbers at speed 512 (2 px a frame): max 448, so dy is at least sqrt(262144 -
		// 200704) = 247.
		int max = speed * 7 / 8;
		if (newDx > max)
			newDx = max;
		if (newDx < -max)
			newDx = -max;
		dx = newDx;
		// dx and dy together keep length speed, rounded down by the integer root.
		dy = dirY * Game.integerSqrt(speed * speed - dx * dx);
		travel = speed;
	}

	/**
	 * Scales the velocity back to speed, keeping its direction; a ball at rest stays at rest.
	 */
	final void reset() {
		if (dx == 0 && dy == 0) {
			travel = speed;
			return;
		}
		int len = Game.integerSqrt(dx * dx + dy * dy);
		// aim clamps dx again and rebuilds dy from it, so the length ends at speed while dy keeps
		// its sign.
		aim(dx * speed / len, Game.sign(dy));
	}

	/**
	 * Whether the ball overlaps the paddle's top 3 px.
	 */
	final boolean touches(Player2 p) {
		return posX + halfW > p.getLeft() && posX - halfW < p.getRight()
				&& posY + halfH > p.getTop() && posY - halfH < p.getTop() + 768;
	}

	/**
	 * Draws the ball; it does not move it.
	 */
	final void draw() {
		Game.ballSprite.drawFrame(0, posX >> 8, posY >> 8);
	}
}
