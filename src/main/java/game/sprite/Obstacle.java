/*
 * An obstacle that falls and is drawn each tick. Positions are 8.8 fixed point (256 units per
 * pixel). Its box can be tested for overlap with a Player2 paddle.
 */
package game.sprite;

final class Obstacle {
	int posX, posY;
	int index;
	int speed;
	SpriteDrawer renderer;

	Obstacle(PackedImage spr) {
		// 512 units is 2 pixels per moving advance.
		speed = 512;
		renderer = new SpriteDrawer(spr);
	}

	final boolean isBelowScreen() {
		// The sprite counts as below once its pixel top reaches 135 minus its height; for example,
		// a 10-pixel-tall sprite stops at posY >> 8 = 125.
		if ((posY >> 8) >= 135 - renderer.getHeight()) {
			return true;
		} else {
			return false;
		}
	}

	final void advance(boolean flag) {
		// When flag is false the obstacle keeps its place but is still drawn.
		if (flag) {
			posY += speed;
		}
		if (isBelowScreen()) {
			return;
		} else {
			renderer.moveTo(posX, posY);
			renderer.draw(-1, 0, 0, true);
			return;
		}
	}

	public final boolean collidesWith(Player2 paddle) {
		// Clips the two rectangles; they overlap only if the clipped box has positive width and
		// height, so touching edges do not collide. The paddle counts as 3 pixels (768) tall.
		int posX2 = Math.max(posX, paddle.getLeft());
		int posY2 = Math.max(posY, paddle.getTop());
		int scaleX2 = Math.min(posX + (renderer.getWidth() << 8),
				paddle.getRight());
		int scaleY2 = Math.min(posY + (renderer.getHeight() << 8),
				paddle.getTop() + 768);
		return posX2 < scaleX2 && posY2 < scaleY2;
	}

	public static boolean overlaps(int posX, int posY, int scaleX, int scaleY,
			Player2 player) {
		int posX2 = Math.max(posX, player.getLeft());
		int posY2 = Math.max(posY, player.getTop());
		int scaleX2 = Math.min(posX + (scaleX << 8), player.getRight());
		int scaleY2 = Math.min(posY + (scaleY << 8),
				player.getTop() + 768);

		if (posX2 < scaleX2) {
			return posY2 < scaleY2;
		} else {
			return false;
		}
	}
}
