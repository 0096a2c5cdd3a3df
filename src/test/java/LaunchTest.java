import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import support.Phone;

/** The suite starts in MicroEmulator's headless device and the launcher's intro runs. */
public class LaunchTest
{
    @Test
    public void launcherIntroRunsThroughTheRealClasses()
    {
        MIDlet m = Phone.start();
        assertEquals("SellaNia.cMIDlet", m.getClass().getName());
        Object canvas = Phone.get(m, "engine");
        assertSame(canvas, Phone.current());
        Phone.waitUntil("the intro's last frame", 15000, () -> Phone.getInt(canvas, "state") != 1);
        assertEquals(73, Phone.getInt(canvas, "introFrame"));
    }
}
