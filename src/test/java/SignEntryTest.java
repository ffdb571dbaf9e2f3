import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignEntryTest {

    @Test
    public void lockedSignStaysLockedAndFireAtAnOpenSignStartsItsLevel() {
        Game game = Emu.newGame();
        Actor locked = Emu.actor(6, 2);
        Emu.stand((int) (locked.x >> 8), 1);
        Emu.pressUntil(Emu.FIRE, () -> Game.pRayman.anim.curAction == 16, "charging a fist, not entering");
        Emu.until(() -> Game.pRayman.anim.curAction == 0, "the throw to end");
        assertEquals(1, locked.anim.curAction);
        assertEquals(0, Game.m_gameFrame_curLevel);

        Actor open = Emu.actor(6, 1);
        Emu.stand((int) (open.x >> 8), 1);
        Emu.until(() -> Game.pRayman.actorReference == open && open.anim.curAction == 2, "at the open sign");
        Emu.pressUntil(Emu.FIRE, () -> Game.pRayman.anim.curAction == 37, "the entry action");
        Emu.until(() -> Game.m_gameFrame_curLevel == 1, "level 1 to start");
    }
}
