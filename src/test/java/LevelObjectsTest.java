import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Level 1's cages, platforms, checkpoint and teleport target. */
public class LevelObjectsTest {

    @Test
    public void cagesOpenAfterTwoFistHitsAndTheHudCountRises() {
        InLevel.level1();
        Actor first = InLevel.actor(12, 0);
        // The search starts one pixel past the first cage, so the first cage is not found again.
        Actor second = InLevel.actor(12, (int) (first.x >> 8) + 1);
        assertEquals("the second cage starts in action 5", 5, second.m_iInitAction);
        int opened = 0;
        for (Actor cage : new Actor[] {first, second}) {
            int idle = cage.m_iInitAction;
            InLevel.placePlayer((int) (cage.x >> 8) - 50, 320, true);
            // A cage idles in its initial action, shows a hit at +2 and opens at +4: 5, 7 and 9
            // for the second cage.
            Emu.until(() -> cage.anim.curAction == idle, "the cage in view", 20);
            InLevel.punch(false);
            Emu.until(() -> cage.anim.curAction == idle + 2, "the first hit", 20);
            Emu.until(() -> cage.anim.curAction == idle, "the cage to close again", 20);
            // The first hit does not count a cage as opened.
            assertEquals(opened, Game.s_iCageOpened);
            InLevel.punch(false);
            Emu.until(() -> cage.anim.curAction == idle + 4, "the cage to open", 20);
            assertEquals(++opened, Game.s_iCageOpened);
            assertNotEquals("the cage panel shows", 0, Game.m_byStatusDisplay[1]);
            // Bit 8 of stateFlag is set once the open cage has gone.
            Emu.until(() -> (cage.stateFlag & 8) != 0, "the open cage to go", 20);
        }
    }

    /** Rides the platform from its start and returns the actions it takes, in order. */
    static List<Integer> ride(Actor platform, int count) {
        Actor p = InLevel.placePlayer((int) (platform.x >> 8), (int) (platform.y >> 8), true);
        List<Integer> actions = new ArrayList<>();
        long offset = 0;
        while (actions.size() < count) {
            // The first wait compares against action 0, so a platform that is already moving
            // counts its current action.
            Emu.until(() -> platform.anim.curAction != (actions.isEmpty() ? 0 : actions.get(actions.size() - 1)),
                    "the platform's next action after " + actions, 20);
            actions.add(platform.anim.curAction);
            assertSame("the player rides the platform", platform, p.actorReference);
            if (actions.size() == 1) {
                // The offset is taken at the first action; after that it may drift by at most 4 px
                // (4 << 8).
                offset = p.x - platform.x;
            }
            assertEquals("the player moves with the platform", offset, p.x - platform.x, 4 << 8);
        }
        return actions;
    }

    @Test
    public void platformsCarryThePlayerAlongTheirPathCodes() {
        InLevel.level1();
        // Codes 20 and 21 at the ends of the water pit: run right (6), pause (10), run left (4).
        Actor shuttle = InLevel.actor(10, 0);
        assertEquals(Arrays.asList(6, 10, 4, 10, 6), ride(shuttle, 5));
        // Codes 22-28 over the spike pit: 8 up, 24 up-right, 26 down-right, 23 down, 27 down-left,
        // 25 up-left, 22 up, 28 stop.
        Actor zigzag = InLevel.actor(11, 0);
        long startX = zigzag.x;
        assertEquals(Arrays.asList(8, 9, 3, 2, 1, 7, 8, 5), ride(zigzag, 8));
        // The zigzag ends near x 1644, give or take 2 px.
        assertEquals(1644, zigzag.x >> 8, 2);
        // A stopped platform out of sight goes back to its start.
        InLevel.placePlayer(1920, 320, true);
        Emu.until(() -> zigzag.anim.curAction == 0 && zigzag.x == startX, "the platform to reset", 20);
    }

    @Test
    public void checkpointBecomesTheRespawnPoint() {
        InLevel.level1();
        Actor checkpoint = InLevel.actor(24, 0);
        int lives = Game.m_gameFrame_nLife;
        InLevel.placePlayer((int) (checkpoint.x >> 8), 320, true);
        Emu.until(() -> Game.s_actorCheckpoint == checkpoint, "the checkpoint to be taken", 20);
        // Into the spike pit (tiles 57-58): death, then the level restarts at the checkpoint.
        Actor p = InLevel.placePlayer(57 * 16 + 8, 320, true);
        Emu.until(() -> p.anim.curAction == 33, "the deadly tile", 20);
        Emu.until(() -> Game.m_gameFrame_curState != 1, "the restart", 20);
        Emu.until(InLevel::running, "the level again", 180);
        assertEquals(lives - 1, Game.m_gameFrame_nLife);
        assertEquals(checkpoint.x, p.x);
        assertEquals(checkpoint.y, p.y);
    }

    @Test
    public void fistOnTheTeleportTargetMovesThePlayerThere() {
        InLevel.level1();
        Actor target = InLevel.actor(9, 0);
        // From the near edge of the spike pit (tiles 112-116) in front of the target.
        Actor p = InLevel.placePlayer(111 * 16 + 8, 320, true);
        InLevel.punch(false);
        Emu.until(() -> p.anim.curAction == 27, "the teleport", 20);
        assertEquals(target.x, p.x);
        assertEquals(target.y, p.y);
        // Both fists must be gone (bit 8 set in each) after the teleport.
        assertTrue((Game.pFist[0].stateFlag & Game.pFist[1].stateFlag & 8) != 0);
        // The player can let go again, as from a ledge, and lands beyond the pit.
        Emu.pressUntil(Emu.DOWN, () -> p.anim.curAction != 27, "the player to let go");
        Emu.until(() -> p.y == 320 << 8 && p.anim.curAction == 0, "the player to land", 20);
    }
}
