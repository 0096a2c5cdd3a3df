import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Phone;

/**
 * Job 5 of game 1: the demo's 60 s of play end the game and return to the launcher's end screen. Time in
 * the pause menu does not count.
 */
public class Game1TestLimitTest extends Game1TestBase
{
    static long played()
    {
        // Time played in ms, as read from the controller. The tests expect it to stand still in
        // the pause menu.
        return (Long) Phone.get(Phone.get("QuavoZa.AppContext", "controller"), "elapsedPause");
    }

    @Test
    public void job5PlayLimitEndsTheGame()
    {
        launch();
        newGame();
        long start = System.currentTimeMillis();
        until("some play", () -> played() > 5000);
        tap(SOFT_L);
        until("pause", () -> gs() == 6);
        long paused = played();
        Phone.sleep(3000);
        // It must not move during 3 s in the pause menu.
        assertEquals("the pause menu's time does not count", paused, played());
        tap(FIRE);
        until("play again", () -> gs() == 5);
        // Well under the limit, so the play limit has not been reached yet.
        assertTrue(played() < 20000);

        until("the play limit", 90000, () -> Phone.get(Phone.midlet(), "quavoZaGame") == null);
        untilLauncherEnd();
        // The limit is 60 s; up to 3 s more allows for ending the game.
        assertTrue("played " + played(), played() > 60000 && played() < 63000);
        // The wall clock includes the 3 s paused, so the game did not end early.
        assertTrue("ended after a minute of play, not before", System.currentTimeMillis() - start > 60000);
    }
}
