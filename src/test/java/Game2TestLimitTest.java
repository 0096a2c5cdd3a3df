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
        // The limit is read from the MIDlet, so the timing checks below rest on the 60000 ms it
        // holds.
        assertEquals(60000, Phone.getInt(Phone.midlet(), "maxIdleTime"));
        Game2.toPrompt();
        // The clock starts after the prompt, so reaching it is not counted against the limit.
        long start = System.currentTimeMillis();
        Phone.press(Phone.FIRE);
        Object player = Phone.get(Game2.G, "player");
        // keeps the paddle at 64 px and every ball straight above it, so that the balls bounce up and
        // down off its centre whatever the load: none is lost, and only the bricks above break. Fire
        // resumes a pause that a stalled frame opened, and launches a ball that waits on the paddle.
        Phone.waitUntil("the end of play", 120000, () -> {
            int state = Game2.state();
            if (state == 7 || state == 5 && Phone.get(player, "target") != null)
            {
                Phone.press(Phone.FIRE);
            }
            else if (state == 5)
            {
                Phone.set(player, "posX", 64 << 8);
                for (Object b : (Object[]) Phone.get(Game2.G, "balls"))
                {
                    if (b != null)
                    {
                        Phone.set(b, "posX", 64 << 8);
                        Phone.set(b, "dx", 0);
                    }
                }
            }
            return state == -1;
        });
        long played = System.currentTimeMillis() - start;
        // Pauses and stalled frames add wall time but no play time, so only a lower bound holds.
        assertTrue("ended after " + played + " ms", played >= 60000);
        long clock = (Long) Phone.get(Game2.G, "timeLeft");
        // the 3:00 clock stopped at 2:00
        assertTrue(clock <= 120000 && clock > 118000);
        // Bricks are still standing, so the game ended on the limit and not on a cleared level.
        assertTrue(Phone.getInt(Game2.S, "bricksToClear") > 0);
        Game2.waitLauncherEndScreen();
    }
}
