package support;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the suite as a user does, in MicroEmulator's headless device: one MIDlet per JVM.
 * Keys go in through the device's display; the MIDlet's state is read by reflection from the
 * classes the emulator's own class loader loaded.
 */
public final class Phone
{
    /**
     * Negative codes as the device reports them; the soft keys match the -6 and -7 that FullCanvas
     * delivers.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set once by start() and never cleared: every later call reuses this MIDlet.
     */
    private static MIDlet midlet;

    private Phone()
    {
    }

    /** Starts SellaNia.cMIDlet with the suite's properties and an in-memory record store. */
    public static synchronized MIDlet start()
    {
        if (midlet == null)
        {
            // Daemon, so the emulator can't keep the JVM alive after the tests.
            Thread t = new Thread(() -> Headless.main(new String[] {"--propertiesjad", "src/main/jad/sellania.jad",
                    "SellaNia.cMIDlet"}));
            t.setDaemon(true);
            t.start();
            // Fails with an AssertionError if no MIDlet appears within 20 seconds.
            waitUntil("the MIDlet to start", 20000, () -> MIDletBridge.getCurrentMIDlet() != null);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    public static MIDlet midlet()
    {
        return midlet;
    }

    private static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** The displayable that is shown now. */
    public static Displayable current()
    {
        return display().getCurrent();
    }

    /** Holds a key for ms milliseconds, then releases it and lets two frames pass. */
    public static void hold(int key, long ms)
    {
        display().keyPressed(key);
        sleep(ms);
        display().keyReleased(key);
        // With press this makes each key about half a second: 250 ms held plus 250 ms after
        // release.
        sleep(250);
    }

    /** A key press long enough for every frame loop to see it. */
    public static void press(int key)
    {
        hold(key, 250);
    }

    /**
     * A single key resolves to press(int), not to this varargs overload, so this loop doesn't
     * recurse.
     */
    public static void press(int... keys)
    {
        for (int key : keys)
        {
            press(key);
        }
    }

    /** A class as the MIDlet sees it. */
    public static Class<?> type(String name)
    {
        try
        {
            // Loaded through the test's loader, it would be another class with separate statics.
            // Needs start() first.
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name)
    {
        // getDeclaredField sees one class only; the nearest declaration wins when a subclass
        // shadows a field.
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** A static field: get("QuavoZa.GameEngine", "gameState"). */
    public static Object get(String className, String name)
    {
        try
        {
            // Passing null works only for static fields; an instance field here throws
            // NullPointerException.
            return field(type(className), name).get(null);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** An instance field. */
    public static Object get(Object target, String name)
    {
        try
        {
            return field(target.getClass(), name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    public static int getInt(String className, String name)
    {
        // Any numeric field; a long is truncated by intValue, a Boolean throws ClassCastException.
        return ((Number) get(className, name)).intValue();
    }

    public static int getInt(Object target, String name)
    {
        return ((Number) get(target, name)).intValue();
    }

    /** Sets a static field (target is a class name) or an instance field. */
    public static void set(Object target, String name, Object value)
    {
        try
        {
            // A String target always means a class name.
            if (target instanceof String)
            {
                field(type((String) target), name).set(null, value);
            }
            else
            {
                field(target.getClass(), name).set(target, value);
            }
        }
        catch (IllegalAccessException e)
        {
            throw new AssertionError(e);
        }
    }

    /** Calls a method by name (the first with that name and argument count); static when target is a class name. */
    public static Object call(Object target, String name, Object... args)
    {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        Object self = target instanceof String ? null : target;
        for (; c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                // Overloads with equal argument counts aren't told apart, and getDeclaredMethods
                // has no fixed order.
                if (m.getName().equals(name) && m.getParameterCount() == args.length)
                {
                    try
                    {
                        // A method handle: Method.invoke, called often, defines an accessor class that the
                        // emulator's class loader refuses.
                        m.setAccessible(true);
                        MethodHandle h = MethodHandles.lookup().unreflect(m);
                        return Modifier.isStatic(m.getModifiers()) ? h.invokeWithArguments(args) : h.bindTo(self).invokeWithArguments(args);
                    }
                    catch (Throwable e)
                    {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Waits until the condition holds; fails after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition already true returns at once; a timeout may overshoot by one 20 ms poll.
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            // Keeps the interrupt flag; the sleep ends early.
            Thread.currentThread().interrupt();
        }
    }
}
