import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the packaged MIDlet in MicroEmulator's headless host inside this JVM, so a
 * test shares the game's classes and statics and presses keys through Game.keyPressed.
 */
public class Emu {

    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static Game game;

    /** Starts the MIDlet once per test JVM and returns its canvas. */
    static synchronized Game start() {
        if (game == null) {
            Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice",
                "240", "320", "--propertiesjad", "target/game.jad", "--rms", "memory", "GameMidlet"}));
            host.setDaemon(true);
            host.start();
            until(() -> GameMidlet.Instance_Game != null, "the MIDlet to start");
            game = GameMidlet.Instance_Game;
        }
        return game;
    }

    /**
     * Runs the MIDlet in a class loader of its own, with fresh statics and record stores in files
     * under the given home, and returns its GameMidlet class. A second run on the same home is a
     * restart of the MIDlet on the same record stores.
     */
    static Class<?> run(File home) throws Exception {
        System.setProperty("user.home", home.getPath());
        ClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL(),
            Headless.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader());
        Class<?> headless = loader.loadClass(Headless.class.getName());
        Thread host = new Thread(() -> {
            try {
                headless.getMethod("main", String[].class).invoke(null, (Object) new String[] {"--usesystemclassloader",
                    "--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad", "--rms", "file", "GameMidlet"});
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        host.setContextClassLoader(loader);
        host.setDaemon(true);
        host.start();
        Class<?> midlet = loader.loadClass("GameMidlet");
        until(() -> get(midlet, "Instance_Game") != null, "the MIDlet to start");
        return midlet;
    }

    /** Reads a field of a class (static) or of an object, for runs in their own class loader. */
    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = null;
            for (; field == null; type = type.getSuperclass()) {
                try {
                    field = type.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                    // Looked up in the superclass next.
                }
            }
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 20 s for the condition. */
    static void until(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        sleep(150);
        game.keyReleased(keyCode);
        sleep(150);
    }
}
