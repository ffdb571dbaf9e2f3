/*
 * Checks that a volume set before exit is stored and then read back by a second run with the same
 * home directory. Each run's classes come from Emu.run, so they are reached only through
 * reflection.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

public class SoundSettingTest {

    @Test
    public void aStoredVolumeComesBackAfterARestart() throws Exception {
        File home = Files.createTempDirectory("rms").toFile();
        Class<?> first = Emu.run(home);
        Object game = Emu.get(first, "Instance_Game");
        Emu.until(() -> (Integer) Emu.get(game, "curState") > 0, "start-up to load the sound setting");
        assertEquals(70, Emu.get(game.getClass(), "SoundVolume"));
        Field volume = game.getClass().getDeclaredField("SoundVolume");
        volume.setAccessible(true);
        volume.setInt(null, 40);
        // Exit as the game does: its loop saves the volume and destroys the MIDlet.
        Field exit = game.getClass().getDeclaredField("m_chExitRequested");
        exit.setAccessible(true);
        exit.setChar(game, (char) 1);
        // MIDletBridge is loaded through the first run's class loader so that its current MIDlet
        // is compared with that run's instance. The checked reflection exception is wrapped
        // because the lambda cannot throw it.
        Method current = first.getClassLoader().loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet");
        Emu.until(() -> {
            try {
                return current.invoke(null) != Emu.get(first, "Instance_Midlet");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }, "the MIDlet to end");

        Class<?> second = Emu.run(home);
        Object restarted = Emu.get(second, "Instance_Game");
        Emu.until(() -> (Integer) Emu.get(restarted, "curState") > 0, "the restart to load the sound setting");
        assertEquals(40, Emu.get(restarted.getClass(), "SoundVolume"));
    }
}
