/*
 * Starts a new game at home and fires at the locked sign 2, checking that this only charges a
 * fist. Then it fires at the open sign 1 and checks that level 1 loads with its map, tileset,
 * music, lum and cage totals and HUD panels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level signs in the home world: a locked one stays locked, fire at an open one starts its level. */
public class LevelEntryTest {

    @Test
    public void lockedSignStaysLockedAndTheOpenSignStartsLevelOneWithItsMusicAndHud() {
        Game game = InLevel.home();
        Actor locked = Emu.actor(6, 2);
        Emu.stand((int) (locked.x >> 8), 1);
        // At a locked sign, FIRE charges a fist (action 16); the level stays 0 and the sign stays
        // in action 1.
        Emu.pressUntil(Emu.FIRE, () -> Game.pRayman.anim.curAction == 16, "charging a fist, not entering");
        Emu.until(() -> Game.pRayman.anim.curAction == 0, "the throw to end");
        assertEquals(1, locked.anim.curAction);
        assertEquals(0, Game.m_gameFrame_curLevel);

        Actor sign = Emu.actor(6, 1);
        Emu.stand((int) (sign.x >> 8), 1);
        Emu.until(() -> Game.pRayman.actorReference == sign && sign.anim.curAction == 2, "the player at the open sign");
        // Action 37 is the entry, and InLevel.running excludes it, so the next wait also covers
        // the player leaving it.
        Emu.pressUntil(Emu.FIRE, () -> Game.pRayman.anim.curAction == 37, "the entry action");
        Emu.until(() -> Game.m_gameFrame_curLevel == 1 && InLevel.running(), "level 1", 180);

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
