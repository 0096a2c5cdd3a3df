package game.sprite;

/**
 * One placed, animated use of a PackedImage. The position is 8.8 fixed point. An image with an
 * animTable plays animations: animTable[2a] is the step count of animation a and animTable[2a+1]
 * its first step in extraInfo, where a step is frame, hold (in draws), and two unused bytes. An
 * image without animations treats an animation index as a plain frame index.
 */
final class SpriteDrawer {

	PackedImage image;
	int posX, posY;
	/**
	 * anim starts at -1 so that the constructor's select(0) is not skipped as already playing.
	 */
	int anim = -1, step, hold, frame;
	boolean added, dead;

	SpriteDrawer(PackedImage image) {
		this.image = image;
		select(0);
	}

	final void moveTo(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Selecting the animation already playing keeps its place.
	 */
	final void select(int i) {
		if (i == anim)
			return;
		anim = i;
		step = 0;
		dead = false;
		showStep();
	}

	private void showStep() {
		if (image.animTable == null) {
			frame = anim;
			hold = 0;
			return;
		}
		image.selectFrame(anim * 2, step);
		frame = image.frame;
		hold = image.extraInfo[image.offset + 1];
	}

	/**
	 * Draws animation a (-1 for the selected one) at the position with palette p and frame
	 * variant v (the next frame, e.g. the other facing); advance steps the animation once its
	 * hold runs out. A one-shot animation stays on its last step and is then dead.
	 */
	final void draw(int a, int p, int v, boolean advance) {
		if (a != -1)
			select(a);
		image.paletteIndex = p;
		image.drawFrame(frame + v, posX >> 8, posY >> 8);
		// Reset because the PackedImage is shared, so the next drawer does not inherit palette p.
		image.paletteIndex = 0;
		if (!advance || image.animTable == null || dead)
			return;
		// A hold of n shows the step for n draws: 3 gives 2, 1, then 0 and a step. A hold of 0 or
		// 1 steps on the first draw.
		if (--hold > 0)
			return;
		if (step + 1 < image.animTable[anim * 2]) {
			step++;
			showStep();
		} else {
			// dead is cleared only by selecting a different animation; selecting the same one
			// returns early and keeps it.
			dead = true;
		}
	}

	final int getWidth() {
		// Four bytes per frame. & 0xff reads the size as 0..255.
		return image.frameInfo[frame * 4] & 0xff;
	}

	final int getHeight() {
		return image.frameInfo[frame * 4 + 1] & 0xff;
	}
}
