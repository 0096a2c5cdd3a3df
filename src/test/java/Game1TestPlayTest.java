/*
 * Plays level 0 of game 1 in one test, reading the player sprite and the guard through the
 * engine's fields by name. Small helpers wrap the player's fields: timer is read as health, and
 * mode with subMode as its action, where mode 4 with subMode 0 is standing idle. The run follows
 * the map in order: walk, jump a gap, climb, drop into the valley, fight the guard, pass the
 * checkpoint. It then drops off twice to reach the prompt, restarting once and quitting once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import support.Phone;

/**
 * Job 2 of game 1: a new game played through level 0 from the launcher's item 0, with the rules it rests
 * on: the player alone neither guards nor hits itself, falls and enemy attacks cost health, hits fill the
 * meter up to the power move, and death offers a restart at the last checkpoint or the way out.
 */
public class Game1TestPlayTest extends Game1TestBase
{
    /**
     * Read fresh on each call, so the helpers follow whatever sprite the engine holds, also after
     * the restart.
     */
    static Object player()
    {
        return Phone.get(G, "playerSprite");
    }

    static int p(String field)
    {
        return Phone.getInt(player(), field);
    }

    static int[] vars()
    {
        return (int[]) Phone.get(player(), "state");
    }

    /** Column and row of the player's feet (a tile is 0x1000). */
    static int col()
    {
        // A tile is 0x1000 in these units, so the shift gives the column: x = 216 << 8 = 55296
        // gives 55296 >> 12 = 13.
        return p("x") >> 12;
    }

    static int row()
    {
        return p("y") >> 12;
    }

    /**
     * Scans only the first spriteCount slots for kind 0x9906 and returns null once none is left,
     * which the last check uses to see the guard gone.
     */
    static Object enemy()
    {
        Object[] sprites = (Object[]) Phone.get(G, "sprites");
        for (int i = 0; i < Phone.getInt(G, "spriteCount"); i++)
        {
            if (Phone.getInt(sprites[i], "kind") == 0x9906)
            {
                return sprites[i];
            }
        }
        return null;
    }

    static int enemyHealth()
    {
        // The guard's timer is read as its health.
        return Phone.getInt(enemy(), "timer");
    }

    static boolean idle()
    {
        return p("mode") == 4 && p("subMode") == 0;
    }

    /** Walks on to the next edge (the first stop there), crouches and drops: the level's way down. */
    static void crouchAndDrop()
    {
        // DOWN is pressed only once subMode reaches 1, the full crouch.
        hold(RIGHT, "a crouch at the edge", () -> p("mode") == 9);
        until("crouched", () -> p("subMode") == 1);
        tap(DOWN);
    }

    static boolean prompt()
    {
        // Kind 100 with arg 0 is the queued prompt; answering restart sets queuedArg to -1, as the
        // wait after SOFT_L checks.
        return Phone.getInt(G, "queuedKind") == 100 && Phone.getInt(G, "queuedArg") == 0;
    }

    @Test
    public void job2PlayLevel0()
    {
        launch();
        newGame();
        // Sequence 21 is skipped while waiting, so the pose checked next is the settled one.
        until("standing", () -> idle() && p("sequence") != 21);
        assertEquals("alone: no guard pose", 3, p("sequence"));
        tap(FIRE);
        until("an attack", () -> p("subMode") == 3);
        until("its end", () -> idle());
        // 100 is the starting health.
        assertEquals("the player's own attack does not hurt it", 100, p("timer"));

        tap(LEFT);
        // Bit 0 of flags is set while facing left.
        until("turned left", () -> (p("flags") & 1) == 1);
        tap(RIGHT);
        until("turned right", () -> (p("flags") & 1) == 0 && idle());
        hold(RIGHT, "the stop at the gap's edge", () -> p("sequence") == 7);
        until("standing", () -> idle());
        // The stop leaves the feet in column 6, before the gap.
        assertEquals(6, col());
        tap(UP);
        until("a jump", () -> p("mode") == 7);
        until("the landing", () -> idle());
        assertTrue("across the gap", col() >= 10);
        assertEquals(8, row());

        hold(RIGHT, "the wall", () -> p("x") >= 216 << 8);
        until("standing", () -> idle());
        tap(UP);
        until("a climb", () -> p("mode") == 8);
        until("on the wall", () -> idle());
        // Row 3 is the top of the wall.
        assertEquals(3, row());

        crouchAndDrop();
        until("hanging below the edge", () -> p("mode") == 10);
        hold(DOWN, "sliding off", () -> p("mode") == 1);
        until("down in the valley", () -> idle() && row() == 17);
        int health = p("timer");
        assertTrue("a long fall costs health: " + health, health < 100 && health > 0);
        // lastLevelBar must drop below 16 along with the health.
        assertTrue(Phone.getInt(G, "lastLevelBar") < 16);

        hold(RIGHT, "the guard", () -> Math.abs(Phone.getInt(enemy(), "x") - p("x")) < 60 << 8);
        int before = p("timer");
        // The guard attacks in its own time, hence the 40 s limit.
        until("an enemy attack", 40000, () -> p("timer") < before);

        // A combo is three presses of fire, seen as subMode 3, then 24, then 4; the guard's attack
        // can break it so that an until fails, and the caught AssertionError starts a new try,
        // five at most.
        for (int i = 0; p("subMode") != 4; i++)
        {
            assertTrue("the combo", i < 5);
            until("ready", () -> idle());
            tap(FIRE);
            try
            {
                until("hit", 3000, () -> p("subMode") == 3);
                tap(FIRE);
                until("step in", 3000, () -> p("subMode") == 24);
                tap(FIRE);
                until("second hit", 3000, () -> p("subMode") == 4);
            }
            catch (AssertionError interrupted)
            {
                // the guard's own attack broke the chain: try again
            }
        }
        assertTrue(enemyHealth() < 80);
        // vars()[18] stays 0 until the meter is full; single hits fill it, twelve tries at most.
        for (int i = 0; vars()[18] == 0; i++)
        {
            assertTrue("the meter fills", i < 12);
            until("ready", () -> idle());
            tap(FIRE);
            until("the attack's end", () -> p("subMode") != 3 || p("mode") != 4);
        }
        assertEquals(50, vars()[11]);
        int left = enemyHealth();
        assertTrue("hits lower the guard's health: " + left, left > 0 && left <= 40);
        // No key is pressed here: mode 11 must come on its own once the meter is full.
        until("the power move", () -> p("mode") == 11);
        until("power ready", () -> idle());
        assertEquals(2, vars()[18]);
        // Ends once the guard is gone from the sprites or its health is 0.
        for (int i = 0; enemy() != null && enemyHealth() > 0; i++)
        {
            assertTrue("the powered hit", i < 5);
            tap(FIRE);
            until("the attack's end", () -> p("subMode") != 3 || p("mode") != 4);
        }
        assertEquals("the powered hit used the meter up", 0, vars()[18]);

        hold(RIGHT, "the checkpoint", () -> (Boolean) Phone.get(G, "snapshotTaken"));
        crouchAndDrop();
        until("the prompt", () -> prompt());
        tap(SOFT_L);
        until("restarted", () -> Phone.getInt(G, "queuedArg") == -1 && idle());
        // The restart puts the player at column 36 with full health.
        assertEquals("at the checkpoint", 36, col());
        assertEquals(100, p("timer"));
        assertEquals("the guard beaten before the checkpoint stays beaten", null, enemy());

        crouchAndDrop();
        until("the prompt", () -> prompt());
        // SOFT_R takes the way out, and game 1 ends.
        tap(SOFT_R);
        untilLauncherEnd();
    }
}
