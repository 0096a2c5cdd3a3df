package BBD;

import SellaNia.cMIDlet;
import game.sprite.Game;

public final class BBDGame {

    public static cMIDlet midlet;
    static BBDGame instance;
    static Game game;

    /**
     * midlet must be set before the Game is built: its constructor shows itself on midlet's
     * display and starts its own loop.
     */
    public BBDGame(cMIDlet midlet) {
        BBDGame.midlet = midlet;
        BBDGame.instance = this;
        BBDGame.game = new Game();
    }

    public static void startCore() {
        game.refreshDisplay();
    }

    public static void pauseCore() {
        game.hideNotify();
    }

    /**
     * Called by the game when its loop ends and by destroyApp; only the first call returns to the
     * launcher.
     */
    public static void shutdown(boolean flag) {
        if (midlet == null)
            return;
        // Cleared before the call, so a shutdown reached again while restartDemo runs, or any
        // later call, returns at the null check.
        cMIDlet m = midlet;
        midlet = null;
        m.restartDemo(flag);
    }
}
