/*
 * Drives game 1 through the launcher with Game1TestBase's helpers, which press keys on the
 * emulated display and poll the engine's static fields by name. The three tests share one MIDlet
 * and must run in name order. job1 launches it and ends on the title with EXIT selected. job3And4
 * starts a level from there and ends at the launcher's end screen, and job4 starts game 1 again
 * from that screen. Most steps wait with until instead of asserting at once, because the game
 * applies keys on its own later frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import support.Phone;

/**
 * Game 1 (package QuavoZa) from the launcher's item 0: its title and menu (job 1), the pause menu (job 3)
 * and the level saved in the record store (job 4). The steps run in order on one MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game1Test extends Game1TestBase
{
    @Test
    public void job1TitleMenu()
    {
        // Only this first test launches; each later test starts from the state the one before it
        // leaves.
        launch();
        assertTrue("the attract script runs", scripted());
        assertEquals("NEW GAME", label());
        tap(RIGHT);
        assertEquals("the launcher's sound choice", "SOUND ON", label());
        tap(FIRE);
        // soundOn is read as a Boolean, and the poll allows for the toggle to show on a later
        // frame.
        until("sound off", () -> !(Boolean) Phone.get(G, "soundOn"));
        assertEquals("SOUND OFF", label());
        tap(RIGHT);
        assertEquals("SELECT LEVEL", label());
        tap(FIRE);
        // In the demo the level entry opens nothing and only its label changes; title() checks
        // that the title is still up.
        until("the demo lock's label", () -> "LOCKED IN DEMO".equals(label()));
        assertTrue(title());

        tap(RIGHT);
        tap(FIRE);
        until("help", () -> gs() == 7);
        // Help starts at page 0, so the k-th RIGHT gives page k: taps 1, 2 and 3 give pages 1, 2
        // and 3, and LEFT then steps back to 2.
        for (int page = 1; page <= 3; page++)
        {
            tap(RIGHT);
            assertEquals(page, Phone.getInt(G, "dialogPage"));
        }
        tap(LEFT);
        assertEquals(2, Phone.getInt(G, "dialogPage"));
        assertTrue(text(1, 27).startsWith("WALK ON"));
        // From page 2, one RIGHT reaches page 3 and the next goes past the last page, which closes
        // help.
        tap(RIGHT, 2);
        until("help closed past its last page", () -> title());

        tap(RIGHT);
        assertEquals("INFO", label());
        tap(FIRE);
        until("info", () -> gs() == 9);
        tap(SOFT_R);
        until("back from info", () -> title());

        tap(RIGHT);
        tap(FIRE);
        // The wait needs both the question's label and wipeStep at 9.
        until("exit's question after its wipe", () -> "QUIT THE GAME?".equals(label()) && Phone.getInt(G, "wipeStep") == 9);
        tap(SOFT_R);
        // menuId 0 is the title menu; the selection stays on EXIT, where the next test starts.
        until("no: back to the menu", () -> Phone.getInt(G, "menuId") == 0 && title());
        assertEquals("EXIT", label());
    }

    @Test
    public void job3And4PauseMenuAndSavedLevel() throws Exception
    {
        // RIGHT from EXIT wraps to NEW GAME, and LEFT wraps the other way (as further down), so
        // fire starts a new game.
        tap(RIGHT);
        tap(FIRE);
        until("the level text", () -> gs() == 3 && (Boolean) Phone.get(G, "showLevelPrompt"));
        assertTrue(text(1, 24).startsWith("LEVEL 1"));
        // openRecordStore with false throws while the store "KK" does not exist yet; the catch
        // turns that into false, so polling goes on until byte 1 of the first record is 0.
        until("the level saved", () -> {
            try
            {
                return savedRecord()[1] == 0;
            }
            catch (Exception e)
            {
                return false;
            }
        });
        // Loading can take a while, hence the 20 s limit.
        until("the intro", 20000, () -> gs() == 5 && scripted());
        tap(FIRE);
        until("play", () -> !scripted() && Phone.get(G, "pauseTimer").equals(-1L));

        // Showing another Displayable hides the game as a call would; the game must go to its
        // pause menu (state 6) and, once shown again, stay there with RESUME selected.
        Displayable game = Display.getDisplay(Phone.midlet()).getCurrent();
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("Incoming call"));
        until("pause on an interruption", () -> gs() == 6);
        Display.getDisplay(Phone.midlet()).setCurrent(game);
        until("shown again", () -> !(Boolean) Phone.get(G, "paused"));
        assertEquals("RESUME", label());
        tap(FIRE);
        until("resumed", () -> gs() == 5);
        // the system pauses the app: the game stops in its pause menu, and goes on from there
        MIDletBridge.getMIDletAccess(Phone.midlet()).pauseApp();
        assertTrue((Boolean) Phone.get(G, "paused"));
        assertEquals(6, gs());
        MIDletBridge.getMIDletAccess(Phone.midlet()).startApp();
        until("started again", () -> !(Boolean) Phone.get(G, "paused"));
        tap(FIRE);
        until("resumed", () -> gs() == 5);
        tap(SOFT_L);
        until("pause from the left soft key", () -> gs() == 6);

        // select taps DOWN (item - selection + 6) % 6 times around the six entries: from 5,
        // select(1) takes (1 - 5 + 6) % 6 = 2 taps.
        select(1);
        tap(FIRE);
        // job1 left sound off, so this toggle turns it back on.
        until("sound on", () -> (Boolean) Phone.get(G, "soundOn"));
        assertEquals("SOUND ON", label());
        select(2);
        tap(FIRE);
        until("help", () -> gs() == 7);
        tap(SOFT_R);
        until("back to pause", () -> gs() == 6);
        select(3);
        tap(FIRE);
        // label(3) reads entry 3 whatever is selected; the game stays in its pause menu.
        until("the demo lock's label", () -> "LOCKED IN DEMO".equals(label(3)));
        assertEquals(6, gs());

        select(4);
        tap(FIRE);
        until("return's question", () -> "LEAVE THE LEVEL?".equals(label()));
        tap(SOFT_R);
        // menuId 1 is the pause menu and menuId 3 the leave question asked here.
        until("no: back to pause", () -> gs() == 6 && Phone.getInt(G, "menuId") == 1);
        select(4);
        tap(FIRE);
        until("return's question", () -> Phone.getInt(G, "menuId") == 3);
        tap(SOFT_L);
        // Yes leaves the level for the title, which gets 20 s to load.
        until("yes: the title", 20000, () -> title() && Phone.getInt(G, "menuId") == 0);

        tap(LEFT);
        assertEquals("EXIT", label());
        tap(FIRE);
        until("exit's question", () -> Phone.getInt(G, "menuId") == 2);
        tap(SOFT_L);
        // Yes to exit ends game 1 and hands back to the launcher, whose end screen the next test
        // starts from.
        untilLauncherEnd();
    }

    @Test
    public void job4LevelReadBackAndExitFromPause()
    {
        // The end screen leads nowhere but out, so game 1 starts again as the launcher starts it. The
        // level read before (0) is dropped first: only the record store can bring it back.
        Phone.set(G, "savedProgress", -1);
        Phone.call(Phone.midlet(), "startQuavoZa");
        until("game 1's title", 20000, () -> Phone.get(Phone.midlet(), "quavoZaGame") != null && title());
        // With savedProgress cleared first, the 0 can only come from the record store.
        assertEquals(0, Phone.getInt(G, "savedProgress"));

        newGame();
        // event 204 queues a script: here the level's intro, which starts on the next frame
        call("handleEvent", 204, 1);
        until("the queued script", () -> scripted());
        tap(FIRE);
        until("play", () -> !scripted());
        tap(SOFT_L);
        until("pause", () -> gs() == 6);
        // EXIT is the sixth pause entry, index 5.
        select(5);
        assertEquals("EXIT", label());
        tap(FIRE);
        until("exit's question", () -> Phone.getInt(G, "menuId") == 2);
        tap(SOFT_R);
        until("no: back to pause", () -> gs() == 6 && Phone.getInt(G, "menuId") == 1);
        select(5);
        tap(FIRE);
        until("exit's question", () -> Phone.getInt(G, "menuId") == 2);
        tap(SOFT_L);
        untilLauncherEnd();
    }
}
