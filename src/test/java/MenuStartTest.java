/*
 * Follows start-up from the logo to the main menu, answering no to the sound question. It then
 * checks that the menu lists its items with the volume shown as off.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class MenuStartTest {

    @Test
    public void logoThenSoundQuestionThenTitleThenMainMenu() {
        Game game = Emu.start();
        Emu.until(() -> game.curState != 0, "the start-up loads");
        // Exact colours at fixed pixels tell which screen is drawn.
        Emu.until(() -> Emu.pixel(120, 160) == 0xFFCC44, "the logo");
        Emu.until(() -> game.curState == 2 && game.m_byMainLoadingState == 0 && Emu.pixel(120, 160) == 0, "the sound question");
        Emu.press(Emu.SOFT_LEFT);
        Emu.until(() -> game.m_byMainLoadingState == 2 && Emu.pixel(120, 60) == 0x3366AA, "the title screen");
        assertEquals("the left soft key answers no", 0, Game.SoundVolume);
        Emu.press(Emu.UP);
        Emu.until(() -> game.curState == 3 && game.m_byMainLoadingState == 3, "the main menu");
        assertEquals(Arrays.asList("New game", "Volume: Off", "About", "Help", "Exit"),
                Arrays.asList(game.m_gameMenu_items_pStr).subList(0, game.m_gameMenu_nItem));
        Emu.until(() -> Emu.pixel(120, 260) == 0x224488, "the menu background");
    }
}
