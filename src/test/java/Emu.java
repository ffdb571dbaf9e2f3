import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;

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

    /** Presses a key, holds it until a whole frame has run with it held, then releases it. */
    static void press(int keyCode) {
        game.keyPressed(keyCode);
        int ticker = Game.m_iGlobalTicker;
        until(() -> Game.m_iGlobalTicker != ticker && !game.painting, "a frame with the key held");
        game.keyReleased(keyCode);
        sleep(150);
    }

    /**
     * Answers the start-up sound question with the given soft key and leaves the title screen. The
     * question is answered once it is on screen (the logo's centre turned black): a key pressed and
     * released during the frame that loads the menu resources is never seen.
     */
    static Game toMainMenu(int soundKey) {
        Game game = start();
        until(() -> game.curState == 2, "the end of the logo");
        until(() -> game.m_byMainLoadingState == 0 && pixel(120, 160) == 0, "the sound question");
        press(soundKey);
        until(() -> game.m_byMainLoadingState == 2, "the title screen");
        press(FIRE);
        until(() -> game.curState == 3 && game.m_gameMenu_idCurPage == 0, "the main menu");
        return game;
    }

    /** The colour (0xRRGGBB) of a pixel of the emulator's screen. */
    static int pixel(int x, int y) {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            J2SEMutableImage screen = (J2SEMutableImage) ((EmulatorContext) f.get(MIDletBridge.getMicroEmulator()))
                    .getDisplayComponent().getDisplayImage();
            return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
