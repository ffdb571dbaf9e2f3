/*
 * Tests the pause menu on a new game: resuming, returning to the main menu after a confirmation,
 * and continuing from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuFlowTest {

    /**
     * Waits briefly, then keeps pressing the left soft key until the game reports paused. The
     * pause menu is page 1.
     */
    static void pause(Game game) {
        Emu.sleep(300);
        Emu.pressUntil(Emu.SOFT_LEFT, () -> Game.m_gameFrame_paused, "the pause menu");
        assertEquals(1, game.m_gameMenu_idCurPage);
    }

    /** Pause menu, Back to main menu (the fourth item), then the right soft key answers yes. */
    static void backToMainMenu(Game game) {
        pause(game);
        for (int i = 0; i < 3; i++) {
            Emu.press(Emu.DOWN);
        }
        Emu.press(Emu.FIRE);
        // After fire the game only asks. The level stays 0 until the right soft key answers yes
        // and sets it to -1.
        assertTrue("asks first", !game.bConfirmExit && game.bConfirmToMainMenu && Game.m_gameFrame_curLevel == 0);
        Emu.pressUntil(Emu.SOFT_RIGHT, () -> Game.m_gameFrame_curLevel == -1, "the way back");
        Emu.until(() -> Game.m_gameFrame_curState == 1 && game.m_gameMenu_idCurPage == 0, "the main menu");
    }

    @Test
    public void pauseMenuResumes() {
        Game game = Emu.newGame();
        pause(game);
        Emu.press(Emu.FIRE);
        Emu.until(() -> !Game.m_gameFrame_paused, "the game to resume");
        long x = Emu.stand(620, 1).x;
        // Holding right must move the player past where it stood. Releasing the key afterwards
        // leaves no key held.
        game.keyPressed(Emu.RIGHT);
        Emu.until(() -> Game.pRayman.x > x, "the player to walk");
        game.keyReleased(Emu.RIGHT);
    }

    @Test
    public void backToMainMenuAsksAndReturns() {
        backToMainMenu(Emu.newGame());
    }

    @Test
    public void continueResumesTheSavedGame() {
        Game game = Emu.newGame();
        // Lives are changed after New game. The expected 3 at the end shows that Continue restores
        // what New game saved, not the 7 set here.
        Emu.onGame(() -> Game.m_gameFrame_nLife = 7);
        backToMainMenu(game);
        Emu.sleep(300);
        assertEquals("Continue comes first", 1, game.m_gameMenu_items_id[game.m_gameMenu_idCurSel]);
        Emu.press(Emu.FIRE);
        Emu.until(() -> Game.m_gameFrame_curLevel == 0 && Game.m_gameFrame_curState == 1 && game.curState == 3,
            "the saved game");
        assertEquals("lives as saved by New game", 3, Game.m_gameFrame_nLife);
    }
}
