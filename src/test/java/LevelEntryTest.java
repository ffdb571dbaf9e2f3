import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1 from its sign in the home world: its map, actors, music and HUD. */
public class LevelEntryTest {

    @Test
    public void signStartsLevelOneWithItsMusicAndHud() {
        Game game = InLevel.home();
        Actor sign = Emu.actor(6, 1);
        Emu.stand((int) (sign.x >> 8), 1);
        Emu.until(() -> Game.pRayman.actorReference == sign, "the player at the sign");
        Emu.pressUntil(Emu.FIRE, () -> Game.pRayman.anim.curAction == 37, "the entry action");
        InLevel.until(() -> Game.m_gameFrame_curLevel == 1 && InLevel.running(), "level 1", 180);

        assertEquals("the level map", 140, game.m_sBackgroundWidth);
        assertEquals("the level tileset", 10, game.m_iImageResID);
        assertEquals(27, game.m_iCurrentSound);
        assertTrue(game.m_bSoundPlaying);
        assertEquals(3, Game.s_iLumsTotal);
        assertEquals(2, Game.s_iCageTotal);
        assertEquals(0, Game.s_iLumsTaken + Game.s_iCageOpened);
        assertNotEquals("the lums panel", 0, Game.m_byStatusDisplay[2]);
        assertNotEquals("the cages panel", 0, Game.m_byStatusDisplay[1]);
        // The first pirate and the post must go before the level ends.
        assertEquals(2, Game.s_iLeftToDie);
    }
}
