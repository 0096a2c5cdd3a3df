import static org.junit.Assert.assertEquals;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import support.Phone;

/** Game 1's tests drive the real MIDlet: the launcher, keys as a user presses them, and the game's state. */
abstract class Game1TestBase
{
    static final String G = "QuavoZa.GameEngine";
    static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT, FIRE = Phone.FIRE,
            SOFT_L = Phone.SOFT_LEFT, SOFT_R = Phone.SOFT_RIGHT;

    /** Starts the suite and game 1 as a user does: sound yes, launcher item 0, fire, fire. */
    static void launch()
    {
        MIDlet m = Phone.start();
        Object c = Phone.get(m, "engine");
        until("the launcher's sound question", 30000, () -> Phone.getInt(c, "state") == 0);
        // SOFT_L answers yes to sound.
        Phone.press(SOFT_L);
        until("the launcher's menu", () -> Phone.getInt(c, "state") == 2);
        // Item 0, game 1, is selected by default.
        assertEquals(0, Phone.getInt(c, "menuItem"));
        Phone.press(FIRE);
        until("the game's start screen", () -> Phone.getInt(c, "state") == 7);
        Phone.press(FIRE);
        // 20 s allows for loading. The game field is set before its title shows.
        until("game 1's title", 20000, () -> Phone.get(m, "quavoZaGame") != null && title());
    }

    /** The game has ended and the launcher shows its end screen. */
    static void untilLauncherEnd()
    {
        MIDlet m = Phone.midlet();
        // The game field cleared and engine state 3 mean the launcher's end screen.
        until("the launcher's end screen", 20000, () -> Phone.get(m, "quavoZaGame") == null
                && Phone.get(m, "engine") != null && Phone.getInt(Phone.get(m, "engine"), "state") == 3);
    }

    static int gs()
    {
        return Phone.getInt(G, "gameState");
    }

    static boolean title()
    {
        // gs 5 covers both the title and play; titleScreen tells them apart.
        return gs() == 5 && (Boolean) Phone.get(G, "titleScreen");
    }

    static boolean scripted()
    {
        return (Boolean) Phone.get(G, "scripted");
    }

    /** New game from the title (its item 0 selected): level text, loading, the intro (skipped with fire). */
    static void newGame()
    {
        assertEquals("NEW GAME", label());
        tap(FIRE);
        until("the level's intro", 20000, () -> gs() == 5 && !title() && scripted());
        tap(FIRE);
        until("play", () -> !scripted());
    }

    /** Calls a static GameEngine method. */
    static Object call(String name, Object... args)
    {
        return Phone.call(G, name, args);
    }

    static String text(int table, int i)
    {
        return (String) call("getString", table, i);
    }

    /** The label of menu entry i as the menu draws it. */
    static String label(int i)
    {
        // menuItems holds menu ids; remapMenuId maps one to its text in table 0, so the label
        // follows toggles such as sound or the demo lock.
        return text(0, (Integer) call("remapMenuId", ((int[]) Phone.get(G, "menuItems"))[i]));
    }

    static String label()
    {
        return label(Phone.getInt(G, "menuSelection"));
    }

    static DisplayAccess keys()
    {
        return MIDletBridge.getMIDletAccess(Phone.midlet()).getDisplayAccess();
    }

    /** The game ignores keys pressed while its input lock runs. */
    static void unlocked()
    {
        until("the input lock", () -> Phone.getInt(G, "inputLock") == 0);
    }

    /** A short press: a frame sees it once. */
    static void tap(int key)
    {
        unlocked();
        keys().keyPressed(key);
        // Press and release are spread out so that a frame sees the key down once, and the next
        // tap is a new press.
        Phone.sleep(60);
        keys().keyReleased(key);
        Phone.sleep(150);
    }

    static void tap(int key, int times)
    {
        for (int i = 0; i < times; i++)
        {
            tap(key);
        }
    }

    /** Holds a key until the condition holds. */
    static void hold(int key, String what, BooleanSupplier done)
    {
        unlocked();
        keys().keyPressed(key);
        try
        {
            // The key is released even when the wait fails, so a failed step does not leave it
            // held.
            until(what, 20000, done);
        }
        finally
        {
            keys().keyReleased(key);
        }
        Phone.sleep(150);
    }

    static void until(String what, BooleanSupplier c)
    {
        until(what, 10000, c);
    }

    static void until(String what, long ms, BooleanSupplier c)
    {
        Phone.waitUntil(what, ms, c);
    }

    static byte[] savedRecord() throws Exception
    {
        // false means no store is created; a missing store throws. Each open is closed in finally.
        RecordStore rs = RecordStore.openRecordStore("KK", false);
        try
        {
            // With no comparator the order is not defined, so this expects a single record.
            return rs.enumerateRecords(null, null, false).nextRecord();
        }
        finally
        {
            rs.closeRecordStore();
        }
    }

    static void select(int item)
    {
        // DOWN wraps over six entries. Worked numbers: from 4 to 1 is (1 - 4 + 6) % 6 = 3 presses.
        tap(DOWN, (item - Phone.getInt(G, "menuSelection") + 6) % 6);
        assertEquals(item, Phone.getInt(G, "menuSelection"));
    }
}
