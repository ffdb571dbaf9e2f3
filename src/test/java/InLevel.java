/**
 * Test helper for levels 1-8: reaches the home world through the menus, starts level 1 the way a
 * level sign does and throws fists through the keys.
 */
class InLevel {

    /**
     * Shared with the other test classes; a second MIDlet run sets it directly, since it does not
     * pass through home().
     */
    static Game game;

    /** New game from the main menu: the home world. */
    static Game home() {
        game = Emu.toMainMenu(Emu.SOFT_RIGHT);
        // Fire on "New game" takes the frame state away from 1 while the game loads.
        Emu.pressUntil(Emu.FIRE, () -> Game.m_gameFrame_curState != 1, "New game");
        Emu.until(() -> Game.m_gameFrame_curLevel == 0 && running(), "the home world", 180);
        return game;
    }

    static boolean running() {
        // Action 37 is the sign-entry action, so a player still entering a level does not count as
        // running.
        return game.curState == 3 && Game.m_gameFrame_curState == 1 && Game.pRayman != null
                && Game.pRayman.anim.curAction != 37;
    }

    /**
     * A fresh level 1: the first time from home through the message a level sign posts, later
     * through the game's own restart from the saved state.
     */
    static Game level1() {
        if (game == null) {
            home();
        }
        if (Game.m_gameFrame_curLevel != 1) {
            // Message 2 with a level number starts that level, as a level sign does.
            Game.GameFrame_PostMessage(2, 1);
        } else {
            // Step 0 with state 9 restarts the current level from its save.
            Game.m_gameStateStep = 0;
            Game.m_gameFrame_curState = 9;
        }
        Emu.until(() -> Game.m_gameFrame_curState != 1, "the level to unload", 20);
        Emu.until(() -> Game.m_gameFrame_curLevel == 1 && running(), "level 1", 180);
        // Keys are ignored for 200 ms after a level starts.
        Emu.sleep(300);
        return game;
    }

    /** The first actor of the type at or after the given x in pixels. */
    static Actor actor(int type, int fromX) {
        for (Actor a : game.actors) {
            if (a.objType == type && (a.x >> 8) >= fromX) {
                return a;
            }
        }
        throw new AssertionError("no actor of type " + type);
    }

    /** Puts the player at (x, y), facing the given way, with the camera on it (Emu.put). */
    static Actor placePlayer(int x, int y, boolean facingRight) {
        Emu.put(x, y, facingRight ? 1 : 0);
        return Game.pRayman;
    }

    /** Throws a fist with the fire key; a charged throw is held for 22 ticks of charging. */
    static Actor punch(boolean charged) {
        Actor p = Game.pRayman;
        // Action 0 and every action from 39 up count as standing; getAvailableFist gives -1 when
        // no fist is free.
        Emu.until(() -> (p.anim.curAction == 0 || p.anim.curAction >= 39) && p.getAvailableFist() != -1,
                "the player to stand with a free fist", 20);
        game.keyPressed(Emu.FIRE);
        // && binds tighter than ||: action 16, or action 15 but only for an uncharged throw.
        Emu.until(() -> p.anim.curAction == 16 || p.anim.curAction == 15 && !charged, "charging", 20);
        Emu.until(() -> !charged || p.fist_time[p.fist_top] >= 22, "a full charge", 20);
        // fist_top is read before the release, so it names the fist that was being charged.
        Actor fist = Game.pFist[p.fist_top];
        game.keyReleased(Emu.FIRE);
        Emu.until(() -> fist.anim.curAction != 0, "the throw", 20);
        return fist;
    }
}
