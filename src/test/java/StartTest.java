/*
 * Checks that the game loop leaves state 0 and that the resource manager's status is set.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void theGameLoopRunsPastStartUp() {
        Game game = Emu.start();
        Emu.until(() -> game.curState != 0, "the game loop to leave state 0");
        assertTrue(Game.RM_Manager_Status != 0);
    }
}
