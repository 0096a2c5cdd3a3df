import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Phone;

/** The demo's limit: 60 s of ball-in-play time ends game 2 and returns to the launcher. */
public class Game2TestLimitTest
{
    @Test
    public void sixtySecondsOfPlayEndTheGame()
    {
        Game2.enter(false);
        assertEquals(60000, Phone.getInt(Phone.midlet(), "maxIdleTime"));
        Game2.toPrompt();
        long start = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        Object player = Phone.get(Game2.G, "player");
        // keeps the paddle under the first ball, and launches again whenever a ball waits on it
        Phone.waitUntil("the end of play", 120000, () -> {
            if (Game2.state() != 5)
            {
                return Game2.state() == -1;
            }
            Object ball = ((Object[]) Phone.get(Game2.G, "balls"))[0];
            if (Phone.get(player, "target") != null)
            {
                Phone.press(Phone.FIRE);
            }
            else if (ball != null)
            {
                Phone.set(player, "posX", Phone.getInt(ball, "posX"));
            }
            return false;
        });
        long played = System.currentTimeMillis() - start;
        assertTrue("ended after " + played + " ms", played >= 60000);
        long clock = (Long) Phone.get(Game2.G, "timeLeft");
        // the 3:00 clock stopped at 2:00
        assertTrue(clock <= 120000 && clock > 118000);
        assertTrue(Phone.getInt(Game2.S, "ballsLeft") > 0);
        Game2.waitLauncherEndScreen();
    }
}
