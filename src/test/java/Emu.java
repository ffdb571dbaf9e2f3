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
