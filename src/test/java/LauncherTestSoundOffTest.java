/*
 * Boots the MIDlet with key '0', checks that sound is off and no music player exists, then selects
 * menu item 2 and expects the operator URL to be opened as the MIDlet is destroyed.
 */
import static org.junit.Assert.*;
import static support.Phone.*;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

/** Sound off: selecting plays no music; the link item opens URL-OPERATOR and the MIDlet closes. */
public class LauncherTestSoundOffTest
{
    @Test
    public void soundOffThenTheLinkItemOpensTheOperatorUrl()
    {
        MIDlet m = LauncherTest.boot('0');
        assertFalse((Boolean) get("SellaNia.cMIDlet", "soundEnabled"));
        press('5');
        LauncherTest.waitState(7);
        assertNull("no music", ((Object[]) get(LauncherTest.canvas(), "players"))[0]);
        press(SOFT_RIGHT);
        LauncherTest.waitState(2);
        press('4');
        assertEquals(2, getInt(LauncherTest.canvas(), "menuItem"));
        StringBuffer urls = LauncherTest.urls();
        LauncherTest.pressAndWaitDestroyed(m, '5');
        // Polled for up to five seconds rather than checked once, so the URL is still found if it
        // is recorded after pressAndWaitDestroyed returns.
        waitUntil("the link", 5000, () -> urls.toString().contains("http://localhost/operator"));
    }
}
