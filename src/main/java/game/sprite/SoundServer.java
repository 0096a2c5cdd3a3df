/*
 * A background thread plays sound ids taken from a queue. start launches the thread at most once.
 * Each clip is played while holding the queue lock, followed by a 450 ms pause, so enqueue waits
 * during that time.
 */
package game.sprite;

import java.util.Vector;

public final class SoundServer implements Runnable {
	private boolean running;
	private Vector queue;
	private Game game;
	boolean stopRequested;

	public SoundServer(Game game) {
		stopRequested = false;
		running = false;
		queue = new Vector(150);
		this.game = game;
	}

	public final void enqueue(int i) {
		synchronized (queue) {
			// A request is accepted only when the queue is empty, so it holds at most one pending
			// id. A negative id asks the thread to stop the current clip.
			if (queue.size() == 0) {
				if (i < 0) {
					stopRequested = true;
				} else {
					queue.addElement(new Integer(i));
				}
			}
		}
	}

	public final void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	public final void run() {
		do {
			if (!running)
				break;
			synchronized (queue) {
				if (stopRequested) {
					stopRequested = false;
					Game.playSoundClip(-1);
					continue;
				} else if (queue.size() != 0) {
					try {
						int i = ((Integer) queue.firstElement()).intValue();
						// Only ids below 15 are played; a larger id is dropped.
						if (i < 15) {
							// flag starts true so that an IllegalStateException drops the clip; a
							// false return keeps the clip queued and retries it.
							boolean flag = true;
							try {
								flag = Game.playSoundClip(i);
							} catch (IllegalStateException illegalstateexception) {
							}
							if (flag)
								queue.removeElementAt(0);
							try {
								Thread.sleep(450L);
							} catch (Exception exception) {
							}
						} else {
							queue.removeElementAt(0);
						}
					} catch (Exception exception1) {
						System.out
								.println((new StringBuffer())
										.append("exceptie in sound server = ")
										.append(exception1).toString());
					}
				} else {
					Thread.yield();
				}
			}
			Thread.yield();
		} while (true);
		if (queue != null)
			queue.removeAllElements();
		queue = null;
		game = null;
	}
}
