import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** A finished level's save across a restart of the MIDlet, on file record stores. */
public class LevelSaveRestartTest {

    @Test
    public void continueAfterARestartRestoresTheLevelAsSaved() throws Throwable {
        // Both runs share this directory, so the record stores written by the first run are still
        // there for the second.
        File home = Files.createTempDirectory("rms").toFile();
        // Each run starts a new MIDlet and calls the named static method inside it.
        Emu.inRun(Emu.run(home), LevelSaveRestartTest.class, "finishLevelOneThenExitWhileInItAgain");
        Emu.inRun(Emu.run(home), LevelSaveRestartTest.class, "continueInLevelOneAndFinishItAgain");
    }

    /** First run: level 1 finished with one lum, entered again, then Exit in its pause menu. */
    public static void finishLevelOneThenExitWhileInItAgain() {
        LevelFlowTest.enter(1);
        InLevel.placePlayer((int) (Emu.actor(2, -1).x >> 8), 320, true);
        Emu.until(() -> Game.s_iLumsTaken == 1, "a lum", 20);
        LevelFlowTest.clearAndReachThePost();
        Emu.until(() -> Game.m_gameFrame_curLevel == 0 && InLevel.running(), "the home world", 180);
        Game.GameFrame_PostMessage(2, 1);
        Emu.until(() -> Game.m_gameFrame_curLevel == 1 && InLevel.running(), "level 1 again", 180);
        Emu.sleep(300);
        LevelFlowTest.pause();
        // Item 4 of the pause menu is Exit.
        LevelFlowTest.choose(4);
        Emu.until(() -> Game.m_gameFrame_curState == 4, "the exit question", 20);
        Emu.press(Emu.SOFT_RIGHT);
        // The MIDlet has ended once the bridge no longer reports it as the current one.
        Emu.until(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.Instance_Midlet, "the MIDlet to end", 20);
    }

    /** Second run: Continue opens level 1 as saved on entry, and finishing it again counts it once. */
    public static void continueInLevelOneAndFinishItAgain() {
        Game game = Emu.toMainMenu(Emu.SOFT_LEFT);
        // The InLevel helpers read this field, and this run did not set it through home().
        InLevel.game = game;
        // Continue (id 1) is selected when the menu opens.
        assertEquals("Continue", 1, game.m_gameMenu_items_id[game.m_gameMenu_idCurSel]);
        Emu.press(Emu.FIRE);
        Emu.until(() -> Game.m_gameFrame_curLevel == 1 && InLevel.running(), "level 1", 180);
        // The unlocked level and the taken lum come from the first run's save.
        assertEquals(2, Game.m_gameFrame_unlockedLevel);
        assertEquals(1, Game.s_iLumsTaken);
        assertEquals(3, Game.s_iLumsTotal);
        // The taken lum stays gone; enemies come back, so the pirate counts again.
        assertNotEquals(InLevel.actor(2, 0).x, Emu.actor(2, -1).x);
        assertEquals(0, InLevel.actor(22, 0).stateFlag & 8);
        assertEquals(2, Game.s_iLeftToDie);
        Emu.sleep(300);
        LevelFlowTest.clearAndReachThePost();
        Emu.until(() -> Game.m_gameFrame_curLevel == 0 && InLevel.running(), "the home world", 180);
        // The row stays {1, 3, 0, 2}: finishing the level again does not count the same lum twice.
        assertArrayEquals(new byte[] {1, 3, 0, 2}, Game.s_synopsis[1]);
        assertArrayEquals(new byte[] {1, 3, 0, 2}, Game.s_synopsis[0]);
    }
}
