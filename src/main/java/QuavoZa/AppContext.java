package QuavoZa;

import SellaNia.cMIDlet;

public final class AppContext {

    public static cMIDlet midlet;
    static AppContext instance;
    static GameEngine controller;

    /**
     * Each construction overwrites the shared static midlet, instance and a new GameEngine.
     */
    public AppContext(cMIDlet midlet) {
        AppContext.midlet = midlet;
        AppContext.instance = this;
        AppContext.controller = new GameEngine();
    }

    /**
     * A core paused by pauseCore while its canvas stayed shown gets no showNotify from the display,
     * so it is resumed here.
     */
    public static void startCore() {
        if (GameEngine.paused && controller.isShown()) {
            controller.showNotify();
        }
        controller.requestRedraw();
    }

    public static void pauseCore() {
        controller.hideNotify();
    }

    public static void shutdown(boolean flag) {
        midlet.restartDemo(flag);
        // Cleared after exit so the midlet is dropped; any later startCore or shutdown call would
        // then dereference null.
        midlet = null;
    }
}
