import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import support.Phone;

/** Game 2's main menu, pause menu and sound, in one run started from the launcher's item 1. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game2Test
{
    /** Player.getState(): STARTED, and CLOSED once stopped. */
    private static final int STARTED = 400, CLOSED = 0;

    private static int playerState()
    {
        Object p = Phone.get(Game2.G, "currentPlayer");
        // No player at all counts as CLOSED.
        return p == null ? CLOSED : (Integer) Phone.call(p, "getState");
    }

    @Test
    public void a_mainMenuAndSound()
    {
        Game2.enter(true);
        String[] texts = (String[]) Phone.get(Game2.G, "texts");
        String[] items = (String[]) Phone.get(Game2.G, "menuItems");
        assertEquals(0, Game2.i("menuSelection"));
        // the menu music plays with the launcher's sound on
        Phone.waitUntil("the menu music", 5000, () -> Game2.i("lastSoundId") == 6 && playerState() == STARTED);
        Game2.press(Phone.UP);
        // Six entries; UP from 0 wraps to 5.
        assertEquals(5, Game2.i("menuSelection"));
        Game2.press(Phone.DOWN, Phone.DOWN);
        assertEquals(1, Game2.i("menuSelection"));
        // The label is texts[36] followed by texts[58] while sound is on, texts[59] while it is
        // off.
        assertEquals(texts[36] + texts[58], items[1]);
        // an id past the clip table is dropped, so the queue takes requests again
        Object sounds = Phone.get(Game2.G, "soundManager");
        Vector<?> queue = (Vector<?>) Phone.get(sounds, "queue");
        // Waiting for the queue to empty first makes 15 the only request left in it.
        Phone.waitUntil("an empty queue", 3000, queue::isEmpty);
        Phone.call(sounds, "enqueue", 15);
        Phone.waitUntil("the id dropped", 3000, queue::isEmpty);
        // sound off: the label follows and the stop request silences the music
        Game2.press(Phone.FIRE);
        assertEquals(texts[36] + texts[59], items[1]);
        // A stop leaves the player CLOSED and lastSoundId at -1.
        Phone.waitUntil("the music to stop", 5000, () -> playerState() == CLOSED && Game2.i("lastSoundId") == -1);
        Game2.press(Phone.FIRE);
        assertEquals(texts[36] + texts[58], items[1]);
        Phone.waitUntil("the music again", 5000, () -> Game2.i("lastSoundId") == 6 && playerState() == STARTED);
        // help: pages 2 and 3, forward and back, then out to the menu
        Game2.press(Phone.DOWN, Phone.FIRE);
        // State 23 is help. menuSelection serves as its page, starting at 2; SOFT_LEFT goes
        // forward, UP back, SOFT_RIGHT out.
        assertEquals(23, Game2.state());
        assertEquals(2, Game2.i("menuSelection"));
        Game2.press(Phone.SOFT_LEFT);
        assertEquals(3, Game2.i("menuSelection"));
        Game2.press(Phone.UP);
        assertEquals(2, Game2.i("menuSelection"));
        Game2.press(Phone.SOFT_RIGHT);
        assertEquals(20, Game2.state());
        // the version screen reads the suite's version; only the right soft key returns
        Game2.press(Phone.DOWN, Phone.FIRE);
        assertEquals(24, Game2.state());
        // The version screen reads this suite property.
        assertEquals("1.0.0", Phone.midlet().getAppProperty("MIDlet-Version"));
        Game2.press(Phone.FIRE);
        assertEquals(24, Game2.state());
        Game2.press(Phone.SOFT_RIGHT);
        assertEquals(20, Game2.state());
        // the disabled entry does nothing but change its label
        Game2.press(Phone.DOWN, Phone.FIRE);
        assertEquals(20, Game2.state());
        assertEquals(4, Game2.i("menuSelection"));
        assertNotEquals(texts[9], items[4]);
    }

    @Test
    public void b_pauseMenu() throws Exception
    {
        // From entry 4, DOWN twice wraps through 5 to 0, the start entry.
        Game2.press(Phone.DOWN, Phone.DOWN);
        assertEquals(0, Game2.i("menuSelection"));
        Game2.startAndLaunch();
        // the system pauses the app: the game stops in its pause menu, and goes on from there
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        assertTrue((Boolean) Phone.get(Game2.G, "paused"));
        assertEquals(7, Game2.state());
        // While it stands still, the ball is set to fly straight up and down over the unmoved
        // paddle, so no life is lost in the play below, however the bricks and the frames fall.
        Object launched = ((Object[]) Phone.get(Game2.G, "balls"))[0];
        // Written while the loop stands still in the pause menu, so no frame moves the ball
        // between the two writes.
        Phone.set(launched, "posX", Phone.getInt(Phone.get(Game2.G, "player"), "posX"));
        Phone.set(launched, "dx", 0);
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        // Two frames let the loop take back control and clear paused.
        Game2.frames();
        assertFalse((Boolean) Phone.get(Game2.G, "paused"));
        // Fire on the pause menu's first entry resumes play (state 5).
        Game2.press(Phone.FIRE);
        assertEquals(5, Game2.state());
        Game2.press(Phone.SOFT_LEFT);
        assertEquals(7, Game2.state());
        Object ball = ((Object[]) Phone.get(Game2.G, "balls"))[0];
        int y = Phone.getInt(ball, "posY");
        // timeLeft is in ms; 180000 at the start is 3 minutes.
        long clock = (Long) Phone.get(Game2.G, "timeLeft");
        Phone.sleep(500);
        assertEquals("the ball stands still", y, Phone.getInt(ball, "posY"));
        assertEquals("the clock stands still", clock, Phone.get(Game2.G, "timeLeft"));
        // resume
        Game2.press(Phone.FIRE);
        assertEquals(5, Game2.state());
        Phone.waitUntil("the ball to move", 3000, () -> Phone.getInt(ball, "posY") != y);
        // sound
        Game2.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.FIRE);
        assertEquals(7, Game2.state());
        assertFalse((Boolean) Phone.get(Game2.G, "soundEnabled"));
        Game2.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get(Game2.G, "soundEnabled"));
        // quit asks first, with no selected: no returns to the pause menu
        Game2.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(40, Game2.state());
        assertFalse((Boolean) Phone.get(Game2.G, "confirmChoice"));
        Game2.press(Phone.FIRE);
        assertEquals(7, Game2.state());
        // back to the menu asks too: no, then yes
        Game2.press(Phone.UP, Phone.FIRE);
        assertEquals(54, Game2.state());
        Game2.press(Phone.FIRE);
        assertEquals(7, Game2.state());
        Game2.press(Phone.FIRE);
        assertEquals(54, Game2.state());
        Game2.press(Phone.LEFT, Phone.FIRE);
        assertEquals(20, Game2.state());
        Phone.waitUntil("the menu music", 5000, () -> Game2.i("lastSoundId") == 6);
    }

    @Test
    public void c_quitAsksThenReturnsToTheLauncher()
    {
        Game2.press(Phone.UP);
        assertEquals(5, Game2.i("menuSelection"));
        Game2.press(Phone.FIRE);
        assertEquals(40, Game2.state());
        assertFalse((Boolean) Phone.get(Game2.G, "confirmChoice"));
        Game2.press(Phone.FIRE);
        assertEquals(20, Game2.state());
        // FIRE reopens the question and RIGHT moves the choice. The last fire is a plain
        // Phone.press, since Game2.press would wait for frames of a game that has ended.
        Game2.press(Phone.FIRE, Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Game2.waitLauncherEndScreen();
        // the end screen's options: quit, and yes ends the MIDlet
        Phone.press(Phone.SOFT_LEFT, Phone.UP, Phone.FIRE);
        LauncherTest.waitState(13);
        Phone.press(Phone.UP);
        LauncherTest.pressAndWaitDestroyed(Phone.midlet(), Phone.FIRE);
    }
}

/** Shared steps of the game 2 tests. */
final class Game2
{
    static final String G = "game.sprite.Game", S = "game.sprite.Sprite";

    private Game2()
    {
    }

    static int i(String field)
    {
        return Phone.getInt(G, field);
    }

    static int state()
    {
        return i("state");
    }

    static Object engine()
    {
        return Phone.get(Phone.midlet(), "engine");
    }

    private static int engineState()
    {
        Object e = engine();
        // -1 while the MIDlet has no engine.
        return e == null ? -1 : Phone.getInt(e, "state");
    }

    /** Waits for two more of the game's frames. */
    static void frames()
    {
        int tick = i("frameTick");
        // frameTick wraps at 256, so the difference is masked. Worked numbers: 254 to 0 gives (0 -
        // 254) & 0xFF = 2.
        Phone.waitUntil("game 2's frames", 10000, () -> (i("frameTick") - tick & 0xFF) >= 2);
    }

    /** Phone.hold, then two more frames: the game has seen the key, however slow its frames. */
    static void hold(int key, long ms)
    {
        Phone.hold(key, ms);
        frames();
    }

    static void press(int... keys)
    {
        for (int key : keys)
        {
            hold(key, 250);
        }
    }

    /** Boots the launcher, answers its sound question, and picks its item 1: RIGHT, then fire, fire. */
    static void enter(boolean sound)
    {
        MIDlet m = Phone.start();
        Phone.waitUntil("the launcher's sound question", 30000, () -> engineState() == 0);
        // SOFT_LEFT answers yes to sound, SOFT_RIGHT no.
        Phone.press(sound ? Phone.SOFT_LEFT : Phone.SOFT_RIGHT);
        Phone.waitUntil("the launcher's menu", 5000, () -> engineState() == 2);
        Phone.press(Phone.RIGHT);
        Phone.waitUntil("item 1", 3000, () -> Phone.getInt(engine(), "menuItem") == 1);
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitUntil("game 2", 10000, () -> Phone.get(m, "bbdGame") != null);
        Phone.waitUntil("game 2's main menu", 20000, () -> state() == 20);
        // The game's sound follows the launcher's answer.
        assertEquals(sound, Phone.get(G, "soundEnabled"));
    }

    /** From the main menu's start entry: the world's intro dialog, the start panel, the launch prompt. */
    static void toPrompt()
    {
        press(Phone.FIRE);
        assertEquals(33, state());
        String[] texts = (String[]) Phone.get(G, "texts");
        String[] lines = (String[]) Phone.get(G, "lines");
        assertEquals(texts[29], lines[0]);
        assertEquals(texts[30], lines[1]);
        // the dialog takes keys after 10 frames; fire shows its second page, then closes it
        Phone.waitUntil("the dialog to take keys", 3000, () -> i("frameCounter") >= 10);
        press(Phone.FIRE);
        assertEquals(1, i("lineIndex"));
        press(Phone.FIRE);
        assertEquals(5, state());
        assertEquals(0, i("startStage"));
        // the panel (one time in three a bonus panel follows it), then the prompt
        while (i("startStage") == 0)
        {
            press(Phone.FIRE);
        }
        assertEquals(1, i("startStage"));
        assertEquals("no play time used yet", 180000L, Phone.get(G, "timeLeft"));
    }

    static void startAndLaunch()
    {
        toPrompt();
        press(Phone.FIRE);
        assertEquals(2, i("startStage"));
        // A null target shows the ball was launched.
        assertNull("launched", Phone.get(Phone.get(G, "player"), "target"));
    }

    /** The game ended and the launcher shows its end screen with game 2 selected. */
    static void waitLauncherEndScreen()
    {
        Phone.waitUntil("the launcher's end screen", 10000, () -> engineState() == 3);
        assertEquals(1, Phone.getInt(engine(), "menuItem"));
        assertNull(Phone.get(Phone.midlet(), "bbdGame"));
        // The game leaves its state at -1 when it ends.
        assertEquals(-1, state());
        Phone.waitUntil("the launcher on screen", 5000, () -> Phone.current() == engine());
        // A changing elapsedTime shows that the launcher's frames are running again.
        long frame = Phone.getInt(engine(), "elapsedTime");
        Phone.waitUntil("the launcher's frames", 3000, () -> Phone.getInt(engine(), "elapsedTime") != frame);
    }
}
