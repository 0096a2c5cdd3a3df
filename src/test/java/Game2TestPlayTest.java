import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import support.Phone;

/**
 * Game 2's play, started from the launcher's item 1: the capsules, the drop, steering, the ball
 * off the bricks and the paddle, a lost life; the wall's and the ball's rules; the cleared level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class Game2TestPlayTest
{
    private static final String G = Game2.G, S = Game2.S;
    /**
     * Shared between the tests, which run in name order: a_ sets it and b_ copies it.
     */
    private static Object ball;

    private static Object ball0()
    {
        return ((Object[]) Phone.get(G, "balls"))[0];
    }

    private static long coins()
    {
        return (Long) Phone.get(G, "coins");
    }

    private static int sprite(String field)
    {
        return Phone.getInt(S, field);
    }

    /** A key pressed and released at once; the game sees it on its next frame, and the test can watch at once. */
    private static void tap(int key)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess(Phone.midlet()).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Puts the ball at (x, y) with velocity (dx, dy), all 8.8 fixed point. */
    private static void put(Object b, int x, int y, int dx, int dy)
    {
        Phone.set(b, "posX", x);
        Phone.set(b, "posY", y);
        Phone.set(b, "dx", dx);
        Phone.set(b, "dy", dy);
    }

    /**
     * Drops capsule type (1 to 4, or 29 for the drop) onto the paddle while paused, and resumes.
     * A ball in play is made the only one, with no other capsule falling, and drops onto the
     * paddle's centre from 100 px, so that it goes on bouncing straight up and down. Two frames
     * after the catch, its effect is in place.
     */
    private static void catchCapsule(int type)
    {
        Object player = Phone.get(G, "player");
        Game2.press(Phone.SOFT_LEFT);
        assertEquals(7, Game2.state());
        // A ball held on the paddle moves with it and is left as it is; only a ball in play is
        // reset.
        if (Phone.get(player, "target") == null)
        {
            // Slots 1 to 8 are emptied, since the fill's end index is exclusive, so ball 0 stays
            // the only ball.
            Arrays.fill((Object[]) Phone.get(G, "balls"), 1, 9, null);
            Phone.set(G, "ballCount", 1);
            Phone.set(G, "bonusCount", 0);
            // Ball 0 falls straight down at its full speed from (64, 100) px, with the paddle set
            // below it.
            put(ball0(), 64 << 8, 100 << 8, 0, Phone.getInt(ball0(), "speed"));
            Phone.set(player, "posX", 64 << 8);
        }
        // 1280 and 3328 are 5 px and 13 px in 8.8 fixed point, taken off the paddle's position so
        // the capsule lands on it.
        Phone.call(G, "spawnBonus", type, Phone.getInt(player, "posX") - 1280, Phone.getInt(player, "posY") - 3328);
        tap(Phone.FIRE);
        // The catch is complete once no capsule falls and dropY is back at -1.
        Phone.waitUntil("the catch", 3000, () -> Game2.i("bonusCount") == 0 && Game2.i("dropY") == -1);
        Game2.frames();
    }

    @Test
    public void a_playFromTheLaunchToALostLife()
    {
        Game2.enter(false);
        Game2.toPrompt();
        assertEquals(20, sprite("bricksLeft"));
        assertEquals(20, sprite("bricksToClear"));
        Object player = Phone.get(G, "player");
        String[] texts = (String[]) Phone.get(G, "texts");
        // capsules caught before the launch: a life, a wider paddle, coins, the drop
        int lives = Game2.i("lives");
        long coins = coins();
        catchCapsule(1);
        assertEquals(lives + 1, Game2.i("lives"));
        // The life capsule also pays 300 coins.
        assertEquals(coins + 300, coins());
        assertEquals(texts[12], Phone.get(G, "messageText"));
        int level = Phone.getInt(player, "level");
        catchCapsule(3);
        assertEquals(level + 1, Phone.getInt(player, "level"));
        // 31 << 8 is 31 px in 8.8 fixed point; a wider paddle must exceed it.
        assertTrue(Phone.getInt(player, "width") > 31 << 8);
        coins = coins();
        catchCapsule(4);
        assertEquals(coins + 800, coins());
        coins = coins();
        catchCapsule(29);
        assertEquals(coins + 1500, coins());
        assertEquals(texts[texts.length - 3], Phone.get(G, "messageText"));
        // still held: steering moves the paddle with the ball on it
        assertNotNull(Phone.get(player, "target"));
        int x = Phone.getInt(player, "posX");
        Game2.hold(Phone.RIGHT, 400);
        assertTrue(Phone.getInt(player, "posX") > x);
        x = Phone.getInt(player, "posX");
        Game2.hold(Phone.LEFT, 400);
        assertTrue(Phone.getInt(player, "posX") < x);
        // launch; the ball goes up, breaks bricks that pay, and comes down off the wall or a brick
        ball = ball0();
        long before = coins();
        tap(Phone.FIRE);
        Phone.waitUntil("the ball to go up", 3000, () -> Phone.getInt(ball, "dy") < 0);
        Phone.waitUntil("the ball back down", 10000, () -> Phone.getInt(ball, "dy") > 0);
        assertTrue(sprite("bricksLeft") < 20);
        // At least 100 coins for each broken brick; a larger sum still passes.
        assertTrue(coins() >= before + 100 * (20 - sprite("bricksLeft")));
        // the paddle sends a falling ball back at an angle set by where it hits: right of centre goes right
        for (int side : new int[] {1, -1})
        {
            // Paused, so the ball and paddle are set between frames and the ball is not moved
            // halfway through.
            Game2.press(Phone.SOFT_LEFT);
            put(ball, 64 << 8, 100 << 8, 0, Phone.getInt(ball, "speed"));
            // 2048 is 8 px: with side 1 the paddle sits at 56 px, so the ball at 64 px lands right
            // of its centre.
            Phone.set(player, "posX", (64 << 8) - side * 2048);
            tap(Phone.FIRE);
            Phone.waitUntil("the bounce off the paddle", 3000, () -> Phone.getInt(ball, "dy") < 0);
            assertEquals(side, Integer.signum(Phone.getInt(ball, "dx")));
        }
        // the multiball capsule adds two balls
        catchCapsule(2);
        assertEquals(3, Game2.i("ballCount"));
        // losing the last ball costs 1000 coins and a life, with the life-loss animation
        Game2.press(Phone.SOFT_LEFT);
        for (Object b : (Object[]) Phone.get(G, "balls"))
        {
            if (b != null)
            {
                // Every ball is moved to 140 px, past the paddle, so all are lost on the same
                // frame.
                Phone.set(b, "posY", 140 << 8);
            }
        }
        lives = Game2.i("lives");
        coins = coins();
        // a quick tap, so that the short animation is not over when the press ends
        tap(Phone.FIRE);
        Phone.waitUntil("the paddle to sink in sparks", 3000,
                () -> Game2.state() == 51 && Phone.getInt(player, "posY") > 32256 && Game2.i("particleCount") > 0);
        assertEquals(lives - 1, Game2.i("lives"));
        assertEquals(coins - 1000, coins());
        Phone.waitUntil("a new ball on the paddle", 5000, () -> Game2.state() == 5 && Phone.get(player, "target") != null);
        // with the sound off, none of this played a clip
        assertNull(Phone.get(G, "currentPlayer"));
    }

    /** Puts the ball at (x, y) px with velocity (dx, dy) and lets the wall take it. */
    private static boolean collide(Object arena, Object b, int x, int y, int dx, int dy)
    {
        put(b, x, y, dx, dy);
        // In the checks below it is true on a brick hit and false on the side-wall bounce.
        return (Boolean) Phone.call(arena, "collide", b);
    }

    private static double length(Object b)
    {
        return Math.hypot(Phone.getInt(b, "dx"), Phone.getInt(b, "dy"));
    }

    @Test
    public void b_wallAndBallRules() throws Exception
    {
        // paused, the game only draws: the rules run here step by step on its wall and a copy of its ball
        Game2.press(Phone.SOFT_LEFT);
        assertEquals(7, Game2.state());
        Object arena = Phone.get(G, "arena");
        // init(0) rebuilds the full wall, so the rules start from 20 bricks, whatever a_ broke.
        Phone.call(arena, "init", 0);
        boolean[] bricks = (boolean[]) Phone.get(arena, "bricks");
        assertEquals(20, sprite("bricksLeft"));
        assertEquals(20, sprite("bricksToClear"));
        assertEquals(20, sprite("peakBricks"));
        assertEquals(-1, sprite("endDelay"));
        assertEquals(false, Phone.get(S, "finished"));
        Class<?> segment = Phone.type("game.sprite.Segment");
        Constructor<?> copy = segment.getDeclaredConstructor(segment);
        copy.setAccessible(true);
        // The rules run on a copy, so the game's own ball is not the one moved here.
        Object b = copy.newInstance(ball);
        int w = Phone.getInt(b, "halfW"), h = Phone.getInt(b, "halfH");
        // the side and top walls turn the ball back inside
        assertFalse(collide(arena, b, 10 << 8, 100 << 8, -300, -300));
        // 2304 is 9 px; the ball's centre ends up half its width inside that edge, with dx turned.
        assertEquals(2304 + w, Phone.getInt(b, "posX"));
        assertEquals(300, Phone.getInt(b, "dx"));
        collide(arena, b, 118 << 8, 100 << 8, 300, -300);
        // 30464 is 119 px, the right-hand edge, less half the ball's width.
        assertEquals(30464 - w, Phone.getInt(b, "posX"));
        assertEquals(-300, Phone.getInt(b, "dx"));
        collide(arena, b, 64 << 8, 16 << 8, 100, -300);
        // 3840 is 15 px, the top edge, plus half the ball's height.
        assertEquals(3840 + h, Phone.getInt(b, "posY"));
        assertEquals(300, Phone.getInt(b, "dy"));
        // a brick hit from below (row 0, column 0) breaks, pays 100, counts, and turns dy only
        long coins = coins();
        assertTrue(collide(arena, b, 18 << 8, 38 << 8, 100, -500));
        assertFalse(bricks[0]);
        assertEquals(100, Phone.getInt(b, "dx"));
        assertEquals(500, Phone.getInt(b, "dy"));
        assertEquals(19, sprite("bricksLeft"));
        assertEquals(19, sprite("bricksToClear"));
        assertEquals(coins + 100, coins());
        // one hit from the side (row 1, column 1) turns dx only
        assertTrue(collide(arena, b, 22 << 8, 9856, 500, 100));
        // Index 9 is row 1, column 1, which puts 8 bricks in a row.
        assertFalse(bricks[9]);
        assertEquals(-500, Phone.getInt(b, "dx"));
        assertEquals(100, Phone.getInt(b, "dy"));
        // the last brick: the level is clear, and may end once the wall's timer has run out
        for (int i = 0; i < bricks.length; i++)
        {
            // Only index 27, row 3, column 3 at 8 a row, is left standing; the counters are set to
            // match.
            bricks[i] = i == 27;
        }
        Phone.set(S, "bricksLeft", 1);
        Phone.set(S, "bricksToClear", 1);
        assertTrue(collide(arena, b, 57 << 8, 56 << 8, 0, -500));
        assertEquals(0, sprite("bricksToClear"));
        assertEquals(true, Phone.get(S, "finished"));
        assertTrue(sprite("endDelay") >= 0);
        Phone.waitUntil("the wall's timer", 5000, () -> sprite("endDelay") == -1);
        // off the paddle: aimed up, with dx kept under the speed however far out the hit
        int speed = Phone.getInt(b, "speed");
        Phone.set(b, "dx", 0);
        Phone.set(b, "dy", speed);
        // An offset of three times the speed lies far past the paddle's edge, yet dx comes out at
        // 7/8 of the speed.
        assertTrue((Boolean) Phone.call(b, "bounce", 3 * speed, true));
        assertEquals(speed * 7 / 8, Phone.getInt(b, "dx"));
        assertTrue(Phone.getInt(b, "dy") < 0);
        // A tolerance of 2 allows for integer rounding of dx and dy.
        assertEquals(speed, length(b), 2);
        // a ball already going up is not turned again
        assertFalse((Boolean) Phone.call(b, "bounce", 0, true));
        assertEquals(speed * 7 / 8, Phone.getInt(b, "dx"));
        // a new speed rescales the velocity on the next move; reset() rescales a velocity set by hand
        Phone.set(b, "speed", 1200);
        Phone.call(b, "move");
        assertEquals(1200, length(b), 2);
        Phone.set(b, "dx", 3000);
        Phone.set(b, "dy", -10);
        Phone.call(b, "reset");
        assertEquals(1200, length(b), 2);
        assertTrue(Phone.getInt(b, "dy") < 0);
        // the paddle catches a ball that reaches into its top 3 px
        Object player = Phone.get(G, "player");
        Phone.set(b, "posX", Phone.getInt(player, "posX"));
        // getTop - h + 256 sinks the ball's bottom 1 px into the paddle; - 256 leaves a 1 px gap,
        // and no catch.
        Phone.set(b, "posY", (Integer) Phone.call(player, "getTop") - h + 256);
        assertTrue((Boolean) Phone.call(b, "touches", player));
        Phone.set(b, "posY", (Integer) Phone.call(player, "getTop") - h - 256);
        assertFalse((Boolean) Phone.call(b, "touches", player));

        // an 8-bit frame indexes the whole palette: a 1x1 frame of index 200, green, among 201 black
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        raw.write(new byte[] {0x02, 0x56, 0, 0, 1, (byte) 201}, 0, 6);
        for (int i = 0; i < 201; i++)
        {
            raw.write(i == 200 ? 0xF0 : 0);
            raw.write(0xF0);
        }
        // one frame: 1x1 at offset 0, one data byte; no extra info, no animations
        raw.write(new byte[] {1, 0, 1, 1, 0, 0, 1, 0, (byte) 200, 0, 0, 0, 0}, 0, 13);
        Image image = Image.createImage(1, 1);
        boolean[] drawn = {false};
        // callSerially runs the draw on the display's event thread, in turn with the game's
        // paints.
        Display.getDisplay(Phone.midlet()).callSerially(() -> {
            // between the game's paints, which share the image data and the target
            String pi = "game.sprite.PackedImage";
            Object data = Phone.get(pi, "rawData"), target = Phone.get(pi, "targetGraphics");
            try
            {
                Phone.set(pi, "rawData", raw.toByteArray());
                Constructor<?> c = Phone.type(pi).getDeclaredConstructor(int.class);
                c.setAccessible(true);
                Object frame = c.newInstance(0);
                Phone.set(pi, "targetGraphics", image.getGraphics());
                Phone.call(frame, "drawFrame", 0, 0, 0);
            }
            catch (ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
            finally
            {
                // Restored in finally, so a failed draw still leaves the game's data and target as
                // they were, and the wait below still ends.
                Phone.set(pi, "rawData", data);
                Phone.set(pi, "targetGraphics", target);
                drawn[0] = true;
            }
        });
        Phone.waitUntil("the frame drawn", 3000, () -> drawn[0]);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // Opaque green: the colour of index 200 and of none of the others.
        assertEquals(0xFF00FF00, pixel[0]);
    }

    @Test
    public void c_theClearedLevelEndsTheGame()
    {
        Object arena = Phone.get(G, "arena");
        // The wall is rebuilt so a single brick can be left.
        Phone.call(arena, "init", 0);
        // one brick left above the paddle: the ball clears it and the game ends
        boolean[] bricks = (boolean[]) Phone.get(arena, "bricks");
        for (int i = 0; i < bricks.length; i++)
        {
            bricks[i] = i == 27;
        }
        Phone.set(S, "bricksLeft", 1);
        Phone.set(S, "bricksToClear", 1);
        // This fire resumes the pause that b_ left open.
        Game2.press(Phone.FIRE);
        assertEquals(5, Game2.state());
        // breaking the brick counts it down before it sets finished: wait on finished
        tap(Phone.FIRE);
        Phone.waitUntil("the last brick", 10000, () -> Phone.get(S, "finished").equals(true));
        assertEquals(0, sprite("bricksToClear"));
        Game2.waitLauncherEndScreen();
    }
}
