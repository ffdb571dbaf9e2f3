/*
 * Exercises the main menu items on one game that all tests share, so each test must end back on
 * the main menu page. Items are picked by id through select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's jobs, after answering yes to the sound question. */
public class MenuTest {

    static Game game;

    @BeforeClass
    public static void toMainMenu() {
        game = Emu.toMainMenu(Emu.SOFT_RIGHT);
    }

    /**
     * Presses down until the selected item has the wanted id, at most 8 times. An id missing from
     * the menu then fails at the assert instead of looping forever.
     */
    static void select(int id) {
        for (int i = 0; i < 8 && game.m_gameMenu_items_id[game.m_gameMenu_idCurSel] != id; i++) {
            Emu.press(Emu.DOWN);
        }
        assertEquals(id, game.m_gameMenu_items_id[game.m_gameMenu_idCurSel]);
    }

    static String item() {
        return game.m_gameMenu_items_pStr[game.m_gameMenu_idCurSel];
    }

    @Test
    public void upAndDownMoveBetweenItemsAndWrapAround() {
        select(0);
        // Down from New game moves the index from 0 to 1. Up from the first item wraps to Exit,
        // and down from Exit wraps back to New game.
        Emu.press(Emu.DOWN);
        assertEquals(1, game.m_gameMenu_idCurSel);
        Emu.press(Emu.UP);
        assertEquals("New game", item());
        Emu.press(Emu.UP);
        assertEquals("Exit", item());
        Emu.press(Emu.DOWN);
        assertEquals("New game", item());
        assertEquals(0, game.m_gameMenu_idCurPage);
    }

    @Test
    public void volumeItemCyclesHighMediumLowOff() {
        assertEquals("yes at start-up keeps the volume on", 70, Game.SoundVolume);
        select(2);
        int[] volumes = {100, 70, 40, 0};
        String[] labels = {"Volume: High", "Volume: Medium", "Volume: Low", "Volume: Off"};
        // The volume starts at 70, Medium, which is index 1 in the arrays. Starting i at 2 checks
        // Low, Off, High and then Medium, so the volume is left as it was for later tests.
        for (int i = 2; i < 6; i++) {
            Emu.press(Emu.FIRE);
            assertEquals(volumes[i % 4], Game.SoundVolume);
            assertEquals(labels[i % 4], item());
        }
    }

    @Test
    public void helpPagesShowIconsAndArrowsPageBothWaysAndReturn() {
        select(4);
        Emu.press(Emu.FIRE);
        Emu.until(() -> game.m_gameMenu_idCurPage == 4 && Game.m_iGlobalTicker > 5, "the help page");
        assertEquals("4 pages of 12 lines", 44, game.m_byHelpLength);
        Emu.until(() -> Emu.pixel(234, 12) == 0xFF8800 && Emu.pixel(4, 12) == 0x5209E3, "page 0, next arrow only");
        Emu.press(Emu.DOWN);
        Emu.until(() -> Emu.pixel(120, 80) == 0xFFFF00 && Emu.pixel(120, 140) == 0x44FF44 && Emu.pixel(120, 182) == 0xFF4488
                && Emu.pixel(120, 245) == 0xAA8866 && Emu.pixel(4, 12) == 0xFF6600, "page 1: gem, energy, life, cage");
        Emu.press(Emu.DOWN);
        Emu.until(() -> Emu.pixel(120, 95) == 0xFF2222 && Emu.pixel(120, 180) == 0x00CCFF && Emu.pixel(120, 265) == 0x88FFFF,
                "page 2: checkpoint, ring, flight bonus");
        // Three downs reach page 3. The fourth must leave the page there rather than wrap, with
        // the next arrow gone.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.DOWN);
        Emu.until(() -> game.m_gameMenu_idCurSel == 3 && Emu.pixel(234, 12) == 0x5209E3, "the last page, no next arrow");
        Emu.press(Emu.UP);
        Emu.until(() -> Emu.pixel(120, 180) == 0x00CCFF, "page 2 again");
        Emu.press(Emu.FIRE);
        Emu.until(() -> game.m_gameMenu_idCurPage == 0, "the main menu");
    }

    @Test
    public void creditsScrollWithTheSupportLineAndTheVersion() {
        select(3);
        Emu.press(Emu.FIRE);
        Emu.until(() -> game.m_gameMenu_idCurPage == 3 && Game.m_iAboutTicker > 40, "the credits to scroll");
        Emu.until(() -> Emu.pixel(15, 200) == 0xF6F3F0, "the credits box");
        int id = 47 << 16;
        // Walks the credits records from the first ID of slot 47. Records 6 and 14 must carry the
        // given IDs, and exactly 91 records must exist before RM_NextStringID returns -1.
        for (int line = 0; line < 91; line++, id = Game.RM_NextStringID(id)) {
            assertTrue(id != -1);
            if (line == 6 || line == 14) {
                assertEquals("line " + line + " is replaced", line == 6 ? 3080262 : 3080347, id);
            }
        }
        assertEquals(-1, id);
        assertEquals("1.0.0", game.ReadVersionFromManifest());
        Emu.press(Emu.FIRE);
        Emu.until(() -> game.m_gameMenu_idCurPage == 0, "the main menu");
    }
}
