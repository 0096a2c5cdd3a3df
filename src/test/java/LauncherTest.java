/*
 * Drives the launcher through the emulator as a user would, with sound on, reading the canvas's
 * private fields and calling its private methods through Phone's reflection helpers. JUnit runs
 * the tests in name order, and each starts from the screen the one before it left, mostly the menu
 * (state 2), so a_ must boot the suite first. From f_ on, the launcher's canvas is gone and game 1
 * runs. g_ ends the MIDlet and must stay last. Key presses, state waits and pixel samples of the
 * off-screen image are the only contact with the running code.
 */
import static org.junit.Assert.*;
import static support.Phone.*;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import support.Phone;

/** The launcher as a user drives it, sound on: menu, options, game 1's start and its end screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LauncherTest
{
    static Object canvas()
    {
        // The field is null once game 1 has started (f_ asserts this), so tests after that keep
        // their own reference to the canvas.
        return get(midlet(), "engine");
    }

    static int state()
    {
        return getInt(canvas(), "state");
    }

    static void waitState(int s)
    {
        // Every state wait shares this 20 s limit.
        waitUntil("state " + s, 20000, () -> state() == s);
    }

    /** Starts the suite and answers the sound question with the given key. */
    static MIDlet boot(int soundKey)
    {
        MIDlet m = Phone.start();
        // The start states are awaited in the order the start sequence reaches them; the sound key
        // is pressed only once state 0 is showing, and the menu (state 2) follows the answer.
        waitState(5);
        waitState(9);
        waitState(0);
        press(soundKey);
        waitState(2);
        return m;
    }

    /** Hides the canvas behind another screen and shows it again. */
    static void interrupt()
    {
        Object c = canvas();
        Display d = Display.getDisplay(midlet());
        // An empty Form takes the canvas off the display; waiting for isShown to go false ensures
        // the canvas has seen the hide before it is shown again, and callers then expect a
        // different state (10 from the menu, 12 from the start screen, 11 from the end screen).
        d.setCurrent(new Form(""));
        waitUntil("the canvas hidden", 5000, () -> !((javax.microedition.lcdui.Canvas) c).isShown());
        d.setCurrent((javax.microedition.lcdui.Canvas) c);
    }

    /** Records the URLs the MIDlet asks the device to open. */
    static StringBuffer urls()
    {
        StringBuffer b = new StringBuffer();
        // Only messages sent after this call are recorded, so callers register just before the
        // action they watch.
        Message.addListener((level, title, text, t) -> b.append(text));
        return b;
    }

    /** The last key: held until the MIDlet has gone, since it ends the MIDlet. */
    static void pressAndWaitDestroyed(MIDlet m, int key)
    {
        // Only pressed, never released: the press ends the MIDlet, and the wait passes once the
        // emulator has dropped its context.
        MIDletBridge.getMIDletAccess(m).getDisplayAccess().keyPressed(key);
        waitUntil("the MIDlet destroyed", 10000, () -> MIDletBridge.getMIDletContext(m) == null);
    }

    /** White pixels of screen rows y0..y1, by pixel or (columns) by x. */
    static BitSet white(int y0, int y1, boolean columns)
    {
        // Rows are 128 px wide and y1 is inclusive: white(141, 151, false) reads 11 rows, 1408
        // pixels.
        int[] px = new int[128 * (y1 - y0 + 1)];
        ((Image) get(midlet(), "screenImage")).getRGB(px, 0, 128, 0, y0, 128, y1 - y0 + 1);
        BitSet b = new BitSet();
        for (int i = 0; i < px.length; i++)
        {
            // The mask drops alpha, so only the colour must be pure white.
            if ((px[i] & 0xFFFFFF) == 0xFFFFFF)
            {
                // In column mode a bit x is set if any sampled row is white at x, which gives a
                // line's horizontal extent; in pixel mode the set keeps the whole shape, so two
                // sets are equal only for identical drawings.
                b.set(columns ? i % 128 : i);
            }
        }
        return b;
    }

    @Test
    public void a_startRunsIntroLoadingSplashThenSoundQuestion()
    {
        // SOFT_LEFT answers yes, as the soundEnabled check shows.
        boot(SOFT_LEFT);
        assertSame(canvas(), current());
        assertTrue((Boolean) get("SellaNia.cMIDlet", "soundEnabled"));
        assertNotNull(get(canvas(), "leftReel"));
    }

    @Test
    public void b_menuCyclesItsItemsAndFirePlaysTheMusic()
    {
        Set<BitSet> bands = new HashSet<>();
        int[] keys = {RIGHT, '6', LEFT, '4'};
        // Starting from item 0, RIGHT and '6' each move one item right and LEFT and '4' one left:
        // 1, 2, 1, 0.
        int[] items = {1, 2, 1, 0};
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            assertEquals(items[i], getInt(canvas(), "menuItem"));
            // Gives the canvas time to draw the new item before its band is sampled.
            sleep(200);
            bands.add(white(141, 151, false));
            if (items[i] == 2)
            {
                waitUntil("item 2's text", 2000, () -> !white(72, 88, false).isEmpty());
            }
        }
        // Four samples, but item 1 appears twice, so three distinct drawings prove each item
        // differs.
        assertEquals("each item shows its own text", 3, bands.size());
        // A tap shorter than a frame is still seen, once.
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyPressed(RIGHT);
        MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess().keyReleased(RIGHT);
        sleep(400);
        assertEquals(1, getInt(canvas(), "menuItem"));
        press(LEFT);
        press(FIRE);
        waitState(7);
        Object player = ((Object[]) get(canvas(), "players"))[0];
        // 400 is the MMAPI Player.STARTED state.
        assertEquals("menu music started", 400, ((Number) call(player, "getState")).intValue());
        press(SOFT_RIGHT);
        waitState(2);
    }

    @Test
    public void c_optionsContinueAboutAndQuitNo()
    {
        // From the menu, SOFT_LEFT opens state 10, where FIRE on the first entry returns to the
        // menu; the second entry opens state 14.
        press(SOFT_LEFT);
        waitState(10);
        press(FIRE);
        waitState(2);
        press(SOFT_LEFT, DOWN, FIRE);
        waitState(14);
        String version = midlet().getAppProperty("MIDlet-Version");
        assertEquals("1.0.0", version);
        // Each character takes 4 px including a 1 px gap, and the last gap is not drawn: the five
        // characters of "1.0.0" alone would span 19 px. The measured width runs from the first
        // white column to one past the last.
        int width = 4 * (call(canvas(), "getString", 38) + version).length() - 1;
        waitUntil("the version line", 2000, () -> {
            BitSet line = white(88, 93, true);
            return line.length() - line.nextSetBit(0) == width;
        });
        press(SOFT_RIGHT);
        waitState(10);
        // These keypad digits reach the quit question (state 13); FIRE on its preselected no
        // returns to state 10.
        press('8', '5');
        waitState(13);
        assertEquals("no is preselected", 2, getInt(canvas(), "selectedIndex"));
        press(FIRE);
        waitState(10);
        press(UP, UP, FIRE);
        waitState(2);
    }

    @Test
    public void d_interruptionAndPauseOnTheMenu() throws Exception
    {
        interrupt();
        waitState(10);
        press(FIRE);
        waitState(2);
        // The lifecycle is driven directly; while paused, ten samples 40 ms apart must all show
        // one frame count.
        MIDletBridge.getMIDletAccess(midlet()).pauseApp();
        assertTrue((Boolean) get(canvas(), "paused"));
        Set<Object> counts = new HashSet<>();
        for (int i = 0; i < 10; i++, sleep(40))
        {
            counts.add(get(canvas(), "stateFrameCount"));
        }
        assertEquals("no frames while paused", 1, counts.size());
        MIDletBridge.getMIDletAccess(midlet()).startApp();
        sleep(500);
        assertFalse("resumed", (Boolean) get(canvas(), "paused"));
        // Passes once the count differs from every value seen while paused.
        waitUntil("frames again", 2000, () -> !counts.contains(get(canvas(), "stateFrameCount")));
        assertEquals(2, state());
    }

    @Test
    public void e_packStringTablesAndKeyMasks()
    {
        Object c = canvas();
        // /d1 has 8 offsets, so 7 entries; entry 4 is empty (zero-terminated strings).
        call(c, "Resource_Open", "/d1", true);
        // Eight offsets bound seven entries, 0 to 6, so 7 and -1 are out of range; entry 4 has no
        // bytes and also gives null.
        assertEquals(8, getInt(c, "ResourcesCount"));
        assertEquals(256, ((byte[]) call(c, "Res_GetData", 1, false)).length);
        assertNull(call(c, "Res_GetData", 4, false));
        assertNotNull(call(c, "Res_GetData", 6, false));
        assertNull(call(c, "Res_GetData", 7, false));
        assertNull(call(c, "Res_GetData", -1, false));
        byte[] shared = (byte[]) call(c, "Res_GetData", 0, false);
        byte[] copy = (byte[]) call(c, "Res_GetData", 0, true);
        // Without the copy flag the same shared array comes back on each call; with it, an equal
        // new array.
        assertSame(shared, call(c, "Res_GetData", 0, false));
        assertNotSame(shared, copy);
        assertArrayEquals(shared, copy);
        call(c, "Resource_Close");
        assertEquals("", call(c, "getString", 0));
        assertEquals("ENABLE SOUND?", call(c, "getString", 1));
        assertEquals("NEW GAME", call(c, "getString", 44));
        assertEquals("", call(c, "getString", 45));
        // With an end table, each end is one past the string's terminator.
        Object strings = get(c, "Strings"), ends = get(c, "StringsPosition");
        call(c, "loadTextTables", "AB|CDE|".getBytes(), new byte[] {2, 0, 3, 0, 7, 0});
        assertEquals("AB", call(c, "getString", 0));
        assertEquals("CDE", call(c, "getString", 1));
        set(c, "Strings", strings);
        set(c, "StringsPosition", ends);
        int[] codes = {UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, '0', '2', '4', '5', '6', '8'};
        int[] bits = {0x400, 0x800, 0x1000, 0x2000, 0x4000, 0x8000, 0x10000, 1, 4, 0x10, 0x20, 0x40, 0x100};
        for (int i = 0; i < codes.length; i++)
        {
            // Directional and soft keys take bits 0x400 and up; each digit takes 1 << digit, so
            // '5' gives 0x20 and '8' gives 0x100; an unmapped code gives 0.
            assertEquals("key " + codes[i], bits[i], call(c, "getKeyMask", codes[i]));
        }
        assertEquals(0, call(c, "getKeyMask", 99));
    }

    @Test
    public void f_startScreenItsOptionsThenGame1Starts()
    {
        press(FIRE);
        waitState(7);
        press(SOFT_RIGHT);
        waitState(2);
        press(FIRE);
        waitState(7);
        // On the start screen (state 7), SOFT_LEFT opens its options, state 12; the third options
        // entry returns to the menu, where '5' acts like FIRE.
        press(SOFT_LEFT);
        waitState(12);
        press(FIRE);
        waitState(7);
        press(SOFT_LEFT, DOWN, FIRE);
        waitState(2);
        press('5');
        waitState(7);
        interrupt();
        waitState(12);
        press(FIRE);
        waitState(7);
        // Kept before game 1 starts, because the MIDlet's field is cleared then.
        Object c = canvas();
        press(FIRE);
        waitUntil("game 1", 10000, () -> get(midlet(), "quavoZaGame") != null);
        assertNull(get(midlet(), "bbdGame"));
        assertNull(get(midlet(), "engine"));
        // The loading bar's 20 frames are the last the canvas counted before handing over.
        assertEquals("the loading bar ran", 20, getInt(c, "stateFrameCount"));
        for (String f : new String[] {"textSprite", "menuImage", "offscreen", "menuSprite", "controlsSprite"})
        {
            assertNull(f + " freed", get(c, f));
        }
        assertNull("music stopped", ((Object[]) get(c, "players"))[0]);
    }

    @Test
    public void g_endScreenOfGame1ArmsThenOpensItsLink()
    {
        // Kept because midlet() cannot be used to check the context once the MIDlet is gone.
        MIDlet m = midlet();
        // game 1 ends from its own menu: exit, then yes
        Game1TestBase.until("game 1's title", 20000, Game1TestBase::title);
        Game1TestBase.tap(LEFT);
        Game1TestBase.tap(FIRE);
        Game1TestBase.until("exit's question", () -> getInt(Game1TestBase.G, "menuId") == 2 && getInt(Game1TestBase.G, "wipeStep") == 9);
        Game1TestBase.tap(SOFT_LEFT);
        Game1TestBase.untilLauncherEnd();
        waitUntil("the end screen", 5000, () -> canvas() == current() && get(canvas(), "textSprite") != null);
        assertEquals(3, state());
        assertEquals(0, getInt(canvas(), "menuItem"));
        interrupt();
        waitState(11);
        press(FIRE);
        waitState(3);
        // On the end screen (state 3) the first FIRE only arms the link; SOFT_LEFT disarms it and
        // opens state 11, and two FIREs return and re-arm it.
        press(FIRE);
        assertTrue("armed", (Boolean) get("SellaNia.GameCanvas", "linkArmed"));
        press(SOFT_LEFT);
        waitState(11);
        assertFalse((Boolean) get("SellaNia.GameCanvas", "linkArmed"));
        press(FIRE, FIRE);
        waitState(3);
        assertNotNull(MIDletBridge.getMIDletContext(m));
        StringBuffer urls = urls();
        // The armed FIRE opens the link and ends the MIDlet, so the link is checked only after
        // destruction.
        pressAndWaitDestroyed(m, FIRE);
        waitUntil("the link", 5000, () -> urls.toString().contains("http://localhost/kiko"));
    }
}
