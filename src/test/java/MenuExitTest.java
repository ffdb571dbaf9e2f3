/*
 * Drives the main menu's Exit item through both answers. Answering no must return to the main
 * menu. Answering yes must end the MIDlet and stop the game loop.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {

    @Test
    public void exitAsksFirstNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        Game game = Emu.toMainMenu(Emu.SOFT_LEFT);
        Emu.press(Emu.UP);
        // Up from the first item wraps to the last one, whose id is 5.
        assertEquals(5, game.m_gameMenu_items_id[game.m_gameMenu_idCurSel]);
        Emu.press(Emu.FIRE);
        Emu.until(() -> Game.m_gameFrame_curState == 4 && !game.bConfirmExit, "the exit question");
        Emu.press(Emu.SOFT_LEFT);
        Emu.until(() -> Game.m_gameFrame_curState == 1 && game.bConfirmExit, "the menu after no");
        assertEquals(0, game.m_gameMenu_idCurPage);

        // The exit flag is private, so it is read through reflection. It must stay 0 while the
        // question shows and become 1 after yes.
        Field state = Game.class.getDeclaredField("m_chExitRequested");
        state.setAccessible(true);
        Emu.press(Emu.FIRE);
        Emu.until(() -> Game.m_gameFrame_curState == 4, "the exit question again");
        assertEquals(0, state.getChar(game));
        Emu.press(Emu.SOFT_RIGHT);
        Emu.until(() -> MIDletBridge.getCurrentMIDlet() != GameMidlet.Instance_Midlet, "the MIDlet to end");
        assertEquals(1, state.getChar(game));
        // An unchanged global ticker after 300 ms shows that the loop no longer runs.
        int ticker = Game.m_iGlobalTicker;
        Emu.sleep(300);
        assertEquals("the game loop has stopped", ticker, Game.m_iGlobalTicker);
    }
}
