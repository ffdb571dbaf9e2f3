/*
 * Drives a level's flow from the home world through one shared game: enter posts the same message
 * a level sign does. Each test then leads the level to its end, a death, the pause menu, a hidden
 * screen or the ending. game.curState gives the screen (3 play, 4 game over, 5 level complete, 6
 * ending, 7 credits), and Game.m_gameFrame_curState gives the frame step (1 running, 9 the restart
 * question). text detects drawn menu text by its colour, and pause and choose work the pause menu
 * by key presses only.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** The level flow: finishing, losing, the pause menu in a level, suspend and resume, the ending. */
public class LevelFlowTest {

    /**
     * Null until the first enter, which builds the game from the main menu; later calls reuse it.
     */
    static Game game;

    /**
     * A level entered from the home world through the message its sign posts. Away from the home
     * world (main menu, a level) a new game comes first; only the finishing test ends at home.
     */
    static Actor enter(int level) {
        if (game == null) {
            game = InLevel.home();
        } else if (Game.m_gameFrame_curLevel != 0) {
            if (Game.m_gameFrame_curLevel > 0) {
                Game.GameFrame_PostMessage(5, 0);
                Emu.until(() -> Game.m_gameFrame_curLevel == -1, "the main menu", 20);
            }
            Emu.newGame();
        }
        // Message 2 carries the level number, as a level sign posts it.
        Game.GameFrame_PostMessage(2, level);
        Emu.until(() -> Game.m_gameFrame_curLevel == level && InLevel.running(), "level " + level, 180);
        // The wait outlasts the time keys are ignored after a level starts.
        Emu.sleep(300);
        return Game.pRayman;
    }

    /** Whether the yellow of Menu_DrawString shows in the 20 rows from y, read between two frames. */
    static boolean text(int y) {
        boolean[] found = {false};
        Emu.onGame(() -> {
            // A flat index over 240 columns by 20 rows: i = 485 is column 5 of row y + 2. The loop
            // stops at the first pixel with the exact yellow.
            for (int i = 0; i < 240 * 20 && !found[0]; i++) {
                found[0] = Emu.pixel(i % 240, y + i / 240) == 0xF8E109;
            }
        });
        return found[0];
    }

    /** Takes the pirate out through the game's own death call and puts the player at the post. */
    static void clearAndReachThePost() {
        Actor pirate = InLevel.actor(22, 0);
        // Run inside onGame, the death call happens between frames rather than in the middle of
        // one.
        Emu.onGame(pirate::Actor_Death);
        // Type 7 is the post, and y 320 is the ground row the level placements use.
        InLevel.placePlayer((int) (InLevel.actor(7, 0).x >> 8), 320, true);
    }

    @Test
    public void levelEndsAtThePostOnlyAfterTheCountedActorsAndSavesItsFigures() {
        Actor p = enter(1);
        InLevel.placePlayer((int) (Emu.actor(2, -1).x >> 8), 320, true);
        Emu.until(() -> Game.s_iLumsTaken == 1, "a lum", 20);
        // The post is the last counted actor: with the pirate left it stays.
        InLevel.placePlayer((int) (InLevel.actor(7, 0).x >> 8), 320, true);
        // More than 20 frames at the post without the exit action show that the 2 counted actors
        // still keep the level open.
        int ticker = Game.m_iGlobalTicker;
        Emu.until(() -> Game.m_iGlobalTicker > ticker + 20, "some frames at the post", 20);
        assertEquals(2, Game.s_iLeftToDie);
        assertEquals(0, p.anim.curAction);

        clearAndReachThePost();
        Emu.until(() -> p.anim.curAction == 38, "the exit action", 20);
        // curState 5 is the level-complete screen, and its text is looked for in rows 110 to 129.
        Emu.until(() -> game.curState == 5 && text(110), "the level-complete text", 20);
        Emu.until(() -> Game.m_gameFrame_curLevel == 0 && InLevel.running(), "the home world", 180);
        // Finishing level 1 opens level 2.
        assertEquals(2, Game.m_gameFrame_unlockedLevel);
        // Level 1's row (sign 1 shows it) and the totals in row 0, which the home HUD shows.
        assertArrayEquals(new byte[] {1, 3, 0, 2}, Game.s_synopsis[1]);
        assertArrayEquals(new byte[] {1, 3, 0, 2}, Game.s_synopsis[0]);
        assertEquals(1, Game.s_iLumsTaken);
        assertEquals(3, Game.s_iLumsTotal);
    }

    @Test
    public void lostLivesRestartTheLevelAndTheLastOneEndsTheGame() {
        Actor p = enter(1);
        // With one life left, the first death uses it and the level restarts with 0 lives; the
        // second death ends the game.
        Emu.onGame(() -> Game.m_gameFrame_nLife = 1);
        InLevel.placePlayer(140, 320, true);
        // The player is placed at x 140 first, and then energy 0 kills the player (action 33).
        Emu.onGame(() -> Game.m_gameFrame_nEnergy = 0);
        Emu.until(() -> p.anim.curAction == 33, "the death", 20);
        Emu.until(() -> Game.m_gameFrame_curState != 1, "the restart", 20);
        Emu.until(InLevel::running, "the level again", 180);
        assertEquals(0, Game.m_gameFrame_nLife);
        // The restart refills energy to 5 and puts the player back at m_lInitX.
        assertEquals(5, Game.m_gameFrame_nEnergy);
        assertEquals("back at the start", p.m_lInitX, p.x);

        Emu.onGame(() -> Game.m_gameFrame_nEnergy = 0);
        // game.curState 4 with text at row 110 is the game over screen.
        Emu.until(() -> game.curState == 4 && text(110), "the game over screen", 30);
        Emu.press(Emu.FIRE);
        // The game starts over from the main menu.
        Emu.until(() -> game.curState == 3 && Game.m_gameFrame_curLevel == -1 && Game.m_gameFrame_curState == 1
                && game.m_gameMenu_idCurPage == 0, "the main menu", 180);
        // After the game over, the main menu's state has 3 lives and only level 1 unlocked.
        assertEquals(3, Game.m_gameFrame_nLife);
        assertEquals(1, Game.m_gameFrame_unlockedLevel);
    }

    static void pause() {
        // Pressed again while a level start still ignores keys.
        for (int i = 0; i < 10 && !Game.m_gameFrame_paused; i++) {
            Emu.press(Emu.SOFT_LEFT);
        }
        // Page 1 is the pause menu's page, and page 0 is the main menu's.
        assertTrue(Game.m_gameFrame_paused);
        assertEquals(1, game.m_gameMenu_idCurPage);
    }

    static void choose(int id) {
        // The check comes before each press, so an item that is already selected is fired at once;
        // after 5 presses, FIRE goes to whatever is selected.
        for (int i = 0; i < 5 && game.m_gameMenu_items_id[game.m_gameMenu_idCurSel] != id; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
    }

    @Test
    public void pauseMenuRestartsFromTheSaveChangesTheVolumeAndGoesToTheMainMenu() {
        enter(1);
        int lums = Game.s_iLumsTaken;
        Actor lum = Emu.actor(2, -1);
        InLevel.placePlayer((int) (lum.x >> 8), 320, true);
        Emu.until(() -> Game.s_iLumsTaken == lums + 1, "a lum", 20);
        pause();
        choose(1);
        // The restart item (id 1) sets curState 9, and bConfirmExit is false while the question is
        // up.
        Emu.until(() -> Game.m_gameFrame_curState == 9 && !game.bConfirmExit, "the restart question", 20);
        // SOFT_LEFT answers no and returns to the pause menu; FIRE on the same item asks again,
        // and SOFT_RIGHT answers yes.
        Emu.press(Emu.SOFT_LEFT);
        Emu.until(() -> Game.m_gameFrame_curState == 1 && game.bConfirmExit, "no", 20);
        assertTrue("back in the pause menu", Game.m_gameFrame_paused);
        Emu.press(Emu.FIRE);
        Emu.until(() -> !game.bConfirmExit, "the restart question again", 20);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.until(() -> Game.m_gameFrame_curState != 9, "yes", 20);
        Emu.until(InLevel::running, "the level reloaded", 180);
        // The save was made on entry, before the lum.
        assertEquals(lums, Game.s_iLumsTaken);
        // The lum is back at its place.
        assertEquals(lum.x, Emu.actor(2, -1).x);

        pause();
        // Item 2 steps the volume, and its label must become the string for the new volume (100,
        // 70, 40 or any other value).
        int volume = Game.SoundVolume;
        choose(2);
        assertTrue(Game.SoundVolume != volume);
        assertEquals(Game.RM_GetString(Game.SoundVolume == 100 ? 2949169 : Game.SoundVolume == 70 ? 2949182
                : Game.SoundVolume == 40 ? 2949197 : 2949209), game.m_gameMenu_items_pStr[2]);
        // Item 3 asks about going to the main menu, and SOFT_RIGHT confirms it.
        choose(3);
        Emu.until(() -> game.bConfirmToMainMenu, "the main-menu question", 20);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.until(() -> Game.m_gameFrame_curLevel == -1 && Game.m_gameFrame_curState == 1
                && game.m_gameMenu_idCurPage == 0, "the main menu", 180);
    }

    @Test
    public void anotherScreenPausesTheLevelAndResumeContinues() {
        Actor p = enter(1);
        Display display = Display.getDisplay(GameMidlet.Instance_Midlet);
        // Showing another Displayable hides the game canvas, which sets GameMidlet.bSuspended.
        display.setCurrent(new Form(""));
        Emu.until(() -> GameMidlet.bSuspended, "the game hidden", 20);
        int ticker = Game.m_iGlobalTicker;
        Emu.sleep(300);
        assertEquals("no frames while hidden", ticker, Game.m_iGlobalTicker);
        display.setCurrent(game);
        Emu.until(() -> Game.m_iGlobalTicker > ticker, "frames again", 20);
        // Coming back opens the pause menu; FIRE resumes play and RIGHT walks the player again.
        assertTrue(Game.m_gameFrame_paused);
        assertEquals(1, game.m_gameMenu_idCurPage);
        Emu.press(Emu.FIRE);
        Emu.until(() -> !Game.m_gameFrame_paused, "resume", 20);
        long x = p.x;
        Emu.pressUntil(Emu.RIGHT, () -> p.x > x + (8 << 8), "the player walking");
    }

    @Test
    public void finishingLevelEightShowsTheEndingThenTheCredits() {
        // Level 8 is entered straight from home by message, and finishing it leads to the ending
        // (curState 6) instead of the level-complete screen.
        Actor p = enter(8);
        clearAndReachThePost();
        Emu.until(() -> game.curState == 6, "the ending", 30);
        // The ending text is in rows 170 to 189.
        Emu.until(() -> p.anim.curAction == 38 && text(170), "the player's action 38 and the ending text", 20);
        Emu.press(Emu.FIRE);
        Emu.until(() -> game.curState == 7, "the credits", 20);
        Emu.press(Emu.FIRE);
        Emu.until(() -> game.curState == 3 && Game.m_gameFrame_curLevel == -1 && Game.m_gameFrame_curState == 1,
                "the main menu", 180);
        // After the credits the game is back at new-game figures: 3 lives and level 1 unlocked.
        assertEquals(3, Game.m_gameFrame_nLife);
        assertEquals(1, Game.m_gameFrame_unlockedLevel);
    }
}
