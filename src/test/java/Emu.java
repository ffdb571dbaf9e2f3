import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.Assert;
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

    /**
     * Set by start, or through reflection by inRun for a run in its own loader.
     */
    static Game game;

    /** Makes the game's archives in later runs answer each read or skip with at most 7 bytes, as a stream may. */
    static boolean shortReads;

    /** Starts the MIDlet once per test JVM and returns its canvas. */
    static synchronized Game start() {
        if (game == null) {
            // Record stores live in memory here, so nothing outlives the JVM. The daemon thread
            // lets the JVM exit after the tests.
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
     * restart of the MIDlet on the same record stores. The loader also holds the test classes (see
     * inRun).
     */
    static Class<?> run(File home) throws Exception {
        // This is a JVM-wide property, and it stays set after the run.
        System.setProperty("user.home", home.getPath());
        // The parent is the platform loader, so the game, MicroEmulator and JUnit load anew here
        // with their own statics.
        ClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes").toURI().toURL(),
            Headless.class.getProtectionDomain().getCodeSource().getLocation(), new File("target/test-classes").toURI().toURL(),
            Assert.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String name) {
                InputStream in = super.getResourceAsStream(name);
                // Only resources named exactly wbw, mdg or 04d are wrapped. The flag is read when
                // a stream is opened.
                return !shortReads || !name.matches("wbw|mdg|04d") ? in : new FilterInputStream(in) {
                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Reads of at most 7 bytes exercise any code that expects one read to fill
                        // its buffer.
                        return super.read(b, off, Math.min(len, 7));
                    }

                    @Override
                    public long skip(long n) throws IOException {
                        return super.skip(Math.min(n, 7));
                    }
                };
            }
        };
        // Loaded through this loader, so the host uses this run's classes.
        Class<?> headless = loader.loadClass(Headless.class.getName());
        Thread host = new Thread(() -> {
            try {
                headless.getMethod("main", String[].class).invoke(null, (Object) new String[] {"--usesystemclassloader",
                    "--resizableDevice", "240", "320", "--propertiesjad", "target/game.jad", "--rms", "file", "GameMidlet"});
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
        // Lookups through the thread's context class loader see this run's classes.
        host.setContextClassLoader(loader);
        host.setDaemon(true);
        host.start();
        // This is a different GameMidlet class from the test's, so its fields are read by
        // reflection.
        Class<?> midlet = loader.loadClass("GameMidlet");
        until(() -> get(midlet, "Instance_Game") != null, "the MIDlet to start");
        return midlet;
    }

    /**
     * Runs a static method of the test class inside a run of Emu.run, where the test's classes and
     * these helpers act on that run's game. The method must be public.
     */
    static void inRun(Class<?> midlet, Class<?> test, String method) throws Throwable {
        ClassLoader loader = midlet.getClassLoader();
        // This is the run's own Emu class, whose statics differ from this one's.
        Field game = loader.loadClass("Emu").getDeclaredField("game");
        game.setAccessible(true);
        game.set(null, get(midlet, "Instance_Game"));
        try {
            // The method takes no arguments. The test class loaded here is in another runtime
            // package, so only public members are reachable.
            loader.loadClass(test.getName()).getDeclaredMethod(method).invoke(null);
        } catch (InvocationTargetException e) {
            // Unwrapped, so an assertion failure is reported as itself.
            throw e.getCause();
        }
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
            // When owner is a Class, the field is always read as a static.
            return field.get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits up to 60 s for the condition. */
    static void until(BooleanSupplier condition, String what) {
        until(condition, what, 60);
    }

    /** Waits up to the given seconds for the condition (loading is slow on a busy machine). */
    static void until(BooleanSupplier condition, String what, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is polled every 20 ms. One that already holds returns at once.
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
        // Read after the press, so a ticker change means a frame ran with the key down.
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
        // (120, 160) is the centre of the 240x320 screen started above.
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
            // -1 before the first frame never equals a colour. Alpha is masked off.
            return screen == null ? -1 : ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds a key until the condition holds (a frame may take longer than a short press). */
    static void pressUntil(int keyCode, BooleanSupplier condition, String what) {
        game.keyPressed(keyCode);
        try {
            until(condition, what);
        } finally {
            game.keyReleased(keyCode);
            sleep(150);
        }
    }

    /** Runs the action on the game's event thread, between two frames, and waits for it. */
    static void onGame(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(GameMidlet.Instance_Midlet).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        // Polled with a timeout, so a stalled game thread fails the test instead of hanging it.
        until(() -> done.getCount() == 0, "the game thread");
    }

    /** Chooses New game in the main menu and waits for the home world; does nothing when already there. */
    static Game newGame() {
        // With no game or a game still loading, the sound question is answered with SOFT_LEFT.
        if (game == null || game.m_byMainLoadingState < 3) {
            toMainMenu(SOFT_LEFT);
        }
        if (Game.m_gameFrame_curLevel == -1) {
            until(() -> Game.m_gameFrame_curState == 1 && game.m_gameMenu_idCurPage == 0, "the main menu");
            sleep(300);
            // Moves down until the selected item's id is 0.
            while (game.m_gameMenu_items_id[game.m_gameMenu_idCurSel] != 0) {
                press(DOWN);
            }
            press(FIRE);
        }
        until(() -> Game.m_gameFrame_curLevel == 0 && Game.m_gameFrame_curState == 1 && game.curState == 3,
            "the home world");
        return game;
    }

    /**
     * Puts the player at (x, y) in pixels, falling, facing right when facing is 1, with the camera on
     * it, once the level has started taking keys (200 ms after it starts).
     */
    static void put(int x, int y, int facing) {
        // 250 ms leaves a margin over the 200 ms key delay.
        until(() -> System.currentTimeMillis() - game.lStartMillForKeyDelay > 250, "keys to be taken");
        onGame(() -> {
            Actor p = Game.pRayman;
            // Positions carry 8 fractional bits, so 100 px is 25600.
            p.x = x << 8;
            p.y = y << 8;
            p.dx = p.dy = p.mmodel_vX = p.mmodel_vY = 0;
            p.V[7] = p.V[15] = 0;
            p.actorReference = null;
            // Clears bits 1 and 4, then sets facing, so facing must be 0 or 1.
            p.stateFlag = (short) (p.stateFlag & ~5 | facing);
            p.anim.newAction = 11;
            // No current action, so the next frame starts the fall even from a fall
            p.anim.curAction = -1;
            // Centres the player horizontally on the 240-px-wide screen.
            game.setCameraPos(x - 120, y - 213, p);
            game.Fast_Init();
        });
    }

    /** Puts the player on the home world's ground at x and waits until it stands there. */
    static Actor stand(int x, int facing) {
        put(x, 352, facing);
        until(() -> Game.pRayman.anim.curAction == 0, "the player to stand");
        return Game.pRayman;
    }

    /**
     * The first actor of the type that is still there, with V[0] = v0 unless v0 is -1. Of the signs
     * (type 6) only level signs count, not tutorial signs (start action 3).
     */
    static Actor actor(int type, int v0) {
        for (Actor a : game.actors) {
            // Bit 8 of stateFlag marks an actor that is gone.
            if (a.objType == type && (v0 < 0 || a.V[0] == v0) && (a.stateFlag & 8) == 0
                && !(type == 6 && a.m_iInitAction == 3)) {
                return a;
            }
        }
        throw new AssertionError("no actor of type " + type);
    }
}
