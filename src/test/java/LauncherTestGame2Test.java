import static org.junit.Assert.*;
import static support.Phone.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Item 1 starts game 2; its end screen preselects it; quitting there with yes ends the MIDlet. */
public class LauncherTestGame2Test
{
    @Test
    public void game2StartsThenItsEndScreenQuits()
    {
        MIDlet m = LauncherTest.boot('5');
        assertTrue((Boolean) get("SellaNia.cMIDlet", "soundEnabled"));
        press(RIGHT, FIRE);
        LauncherTest.waitState(7);
        press(FIRE);
        waitUntil("game 2", 10000, () -> get(m, "bbdGame") != null);
        assertNull(get(m, "quavoZaGame"));
        assertNull(get(m, "engine"));
        call(m, "restartDemo", true);
        assertNull(get(m, "bbdGame"));
        LauncherTest.waitState(3);
        assertEquals(1, getInt(LauncherTest.canvas(), "menuItem"));
        press(SOFT_LEFT, UP, FIRE);
        LauncherTest.waitState(13);
        press(UP);
        LauncherTest.pressAndWaitDestroyed(m, FIRE);
    }
}
