/*
 * Exercises the home world in a running MIDlet through one Game made once in newGame and shared by
 * every test, so state a test changes (counters, unlocks, the level-0 record) carries into later
 * tests unless that test puts it back. Each test places the player with Emu, holds or presses
 * keys, and waits with Emu.until on action numbers and positions. Positions are fixed point with 8
 * fraction bits, so 352 << 8 is pixel row 352. textBox swaps the back buffer for a recorder so the
 * in-game text box can be read without the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The home world's jobs in the running MIDlet, and the rules under them. Ground top is y 352. */
public class HomeWorldTest {

    static Game game;
    /**
     * Captured in newGame before any pickup test changes the panels, so the HUD check sees what a
     * new game opens with.
     */
    static boolean hudAtStart;

    @BeforeClass
    public static void newGame() {
        game = Emu.newGame();
        // Panels 0 and 2 of m_byStatusDisplay are the ones the pickup test later sees light up on
        // a life and a lum.
        hudAtStart = Game.m_byStatusDisplay[0] != 0 && Game.m_byStatusDisplay[2] != 0;
    }

    static Actor p() {
        return Game.pRayman;
    }

    /**
     * The release sits in finally so a wait that fails does not leave the key down for the tests
     * that run after it on the same game.
     */
    static void hold(int key, java.util.function.BooleanSupplier until, String what) {
        game.keyPressed(key);
        try {
            Emu.until(until, what);
        } finally {
            game.keyReleased(key);
        }
    }

    /** Strings the in-game text box draws this frame, each with its y. */
    static List<String> textBox() {
        // Each drawn string is kept as "text@y", for example "Level 1@" followed by its row.
        List<String> drawn = new ArrayList<>();
        Emu.onGame(() -> {
            Graphics screen = game.g_graBackBuffer;
            // The replacement Graphics records drawString and makes the clip, colour,
            // rounded-rectangle and image calls do nothing, so this one extra IngameTextbox_Draw
            // reaches only the list.
            game.g_graBackBuffer = new Graphics() {
                @Override
                public void drawString(String s, int x, int y, int anchor) {
                    drawn.add(s + "@" + y);
                }

                @Override
                public void setClip(int x, int y, int w, int h) {
                }

                @Override
                public void setColor(int rgb) {
                }

                @Override
                public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {
                }

                @Override
                public void drawImage(Image image, int x, int y, int anchor) {
                }
            };
            game.IngameTextbox_Draw();
            // The real buffer goes back before onGame returns; left swapped, every later frame
            // would draw into the recorder.
            game.g_graBackBuffer = screen;
        });
        return drawn;
    }

    @Test
    public void newGameOpensTheHomeWorldWithTheHud() {
        assertEquals(0, Game.m_gameFrame_curLevel);
        // 78 and 23 are the home map's background width and actor count as a new game loads them.
        assertEquals(78, game.m_sBackgroundWidth);
        assertEquals(23, game.actors.length);
        assertTrue("HUD panels slide in", hudAtStart);
        // Waits rather than asserts, because the player need not have landed on the ground top at
        // row 352 yet.
        Emu.until(() -> p().y == 352 << 8 && p().anim.curAction == 0, "the player standing on the ground");
    }

    @Test
    public void playerWalksBothWays() {
        // Emu.stand returns the player, and its x is the start from which the 24-pixel walks are
        // measured (24 << 8 = 6144 units).
        long x = Emu.stand(620, 1).x;
        hold(Emu.RIGHT, () -> p().anim.curAction == 2 && p().x > x + (24 << 8), "walking right");
        long x2 = p().x;
        // x2 is read after the right walk, so the left walk is measured from where the player
        // stopped, not from 620.
        hold(Emu.LEFT, () -> p().anim.curAction == 2 && p().x < x2 - (24 << 8), "walking left");
        assertEquals(352 << 8, p().y);
    }

    @Test
    public void playerJumpsAndLands() {
        Emu.stand(620, 1);
        // A y under 340 << 8 means at least 12 pixels above the ground top; action 11 is the fall
        // that follows, and action 0 at row 352 is the landing.
        Emu.pressUntil(Emu.UP, () -> p().y < 340 << 8, "the jump");
        Emu.until(() -> p().anim.curAction == 11, "the fall");
        Emu.until(() -> p().anim.curAction == 0 && p().y == 352 << 8, "the landing");
    }

    @Test
    public void cameraDirectionTurnsDownInAFallOffTheHighPlatform() {
        Emu.put(600, 140, 1);
        // The high platform's top is row 160: put at 140, the player drops 20 pixels onto it and
        // must stand there with yDirectionConfirmed 0 before walking off.
        Emu.until(() -> p().anim.curAction == 0 && p().y == 160 << 8 && p().yDirectionConfirmed == 0, "standing on it");
        hold(Emu.RIGHT, () -> p().anim.curAction == 11, "walking off its right edge");
        // Stops on either outcome, so a landing without the change fails on the assertion rather
        // than on a timeout.
        Emu.until(() -> p().yDirectionConfirmed == 1 || p().anim.curAction != 11, "the fall");
        assertEquals(1, p().yDirectionConfirmed);
    }

    @Test
    public void playerCrouchesAndCrawls() {
        long x = Emu.stand(620, 1).x;
        // DOWN stays pressed through the crawl, and releasing it is what makes the player stand
        // up.
        game.keyPressed(Emu.DOWN);
        // colBox[1] is -16 while crouched and -40 while standing, so the box top sits 24 pixels
        // lower when crouching.
        Emu.until(() -> p().anim.curAction == 4 && p().colBox[1] == -16, "crouching");
        hold(Emu.LEFT, () -> p().anim.curAction == 5 && p().x < x - (8 << 8), "crawling left");
        game.keyReleased(Emu.DOWN);
        Emu.until(() -> p().anim.curAction == 0 && p().colBox[1] == -40, "standing up");
    }

    @Test
    public void playerGlides() {
        Emu.stand(620, 1);
        // The first UP starts the jump (action 8), and a second UP during it opens the glide
        // (action 9).
        Emu.pressUntil(Emu.UP, () -> p().anim.curAction == 8, "the jump");
        Emu.pressUntil(Emu.UP, () -> p().anim.curAction == 9, "the glide");
        int[] fastest = {0};
        // dy is sampled once per poll, and only while gliding; it is in 1/256 pixel, so the 256
        // bound below is one pixel per tick.
        Emu.until(() -> {
            if (p().anim.curAction == 9) {
                fastest[0] = Math.max(fastest[0], p().dy);
            }
            return p().anim.curAction == 0;
        }, "the landing");
        assertTrue("sinks at most 1 px per tick: " + fastest[0], fastest[0] > 0 && fastest[0] <= 256);
    }

    @Test
    public void playerClimbs() {
        // x 536 is in front of the vine: UP grabs it (action 17), holding UP climbs (action 18),
        // and letting go stops in action 17 again.
        Emu.stand(536, 1);
        Emu.pressUntil(Emu.UP, () -> p().anim.curAction == 17, "holding the vine");
        long y = p().y;
        hold(Emu.UP, () -> p().anim.curAction == 18 && p().y < y - (12 << 8), "climbing up");
        Emu.until(() -> p().anim.curAction == 17, "holding still");
    }

    @Test
    public void playerHangsFromTheLedge() {
        // Put in the air beside the ledge, the player catches it and is moved to (364, 304); a
        // jump from there must rise above row 272, 32 pixels higher.
        Emu.put(357, 290, 1);
        Emu.until(() -> p().anim.curAction == 29, "hanging from the ledge");
        assertEquals(364 << 8, p().x);
        assertEquals(304 << 8, p().y);
        Emu.pressUntil(Emu.UP, () -> p().y < 272 << 8, "jumping up from the ledge");
    }

    @Test
    public void playerHangsFromTheRoof() {
        // Under the roof at x 720, UP hangs the player at row 338; RIGHT moves along it (action
        // 31) and DOWN lets go to the ground.
        Emu.stand(720, 1);
        Emu.pressUntil(Emu.UP, () -> p().anim.curAction == 30, "hanging from the roof");
        assertEquals(338 << 8, p().y);
        long x = p().x;
        hold(Emu.RIGHT, () -> p().anim.curAction == 31 && p().x > x + (6 << 8), "moving along the roof");
        Emu.until(() -> p().anim.curAction == 30, "hanging still");
        Emu.press(Emu.DOWN);
        Emu.until(() -> p().anim.curAction == 0, "dropping to the ground");
    }

    @Test
    public void thrownFistComesBack() {
        // Facing 0 is left, so the thrown fist heads to lower x.
        Emu.stand(620, 0);
        Emu.pressUntil(Emu.FIRE, () -> p().anim.curAction == 16, "charging");
        // Either of the two fists may be the one thrown, so the test follows whichever has action
        // 1.
        Emu.until(() -> Game.pFist[0].anim.curAction == 1 || Game.pFist[1].anim.curAction == 1, "the throw");
        Actor fist = Game.pFist[0].anim.curAction == 1 ? Game.pFist[0] : Game.pFist[1];
        Emu.until(() -> fist.x < p().x - (60 << 8), "the fist going out to the left");
        Emu.until(() -> fist.anim.curAction == 4, "the fist turning back");
        // stateFlag gets its flag value 8 when the fist is back, and the fist must then be within
        // 16 pixels of the player.
        Emu.until(() -> (fist.stateFlag & 8) != 0, "the fist back");
        assertTrue(Math.abs(fist.x - p().x) < 16 << 8);
    }

    @Test
    public void pickupsChangeTheHudCounters() {
        // The lum, life, energy and flying-bonus pickups are found by type (2, 3, 5 and 4) before
        // the player moves.
        Actor lum = Emu.actor(2, -1);
        int lums = Game.s_iLumsTaken;
        Emu.stand((int) (lum.x >> 8), 1);
        Emu.until(() -> Game.s_iLumsTaken == lums + 1 && Game.m_byStatusDisplay[2] != 0, "a lum counted");
        Actor life = Emu.actor(3, -1);
        int lives = Game.m_gameFrame_nLife;
        Emu.put((int) (life.x >> 8), 320, 1);
        Emu.until(() -> Game.m_gameFrame_nLife == lives + 1 && Game.m_byStatusDisplay[0] != 0, "a life counted");
        // Energy is set to 3 on the game thread so the pickup's rise to 4 can be seen.
        Emu.onGame(() -> Game.m_gameFrame_nEnergy = 3);
        Emu.stand((int) (Emu.actor(5, -1).x >> 8), 1);
        Emu.until(() -> Game.m_gameFrame_nEnergy == 4, "energy counted");
        Emu.put((int) (Emu.actor(4, -1).x >> 8), 330, 1);
        // V[7] of -1 together with action 9 is what the test takes as flying with the bonus.
        Emu.until(() -> p().V[7] == -1 && p().anim.curAction == 9, "flying with the bonus");
    }

    @Test
    public void checkpointBecomesTheRespawnPoint() {
        Actor checkpoint = Emu.actor(24, -1);
        Emu.stand((int) (checkpoint.x >> 8), 0);
        Emu.until(() -> Game.s_actorCheckpoint == checkpoint, "the checkpoint taken");
        int lives = Game.m_gameFrame_nLife;
        // The player is moved away from the checkpoint first, so a respawn at the checkpoint's x
        // and y shows a real move; energy 0 then kills the player.
        Emu.put(620, 352, 0);
        Emu.onGame(() -> Game.m_gameFrame_nEnergy = 0);
        // curState back at 1 with action 0 marks the level running again after one life is spent.
        Emu.until(() -> Game.m_gameFrame_nLife == lives - 1 && Game.m_gameFrame_curState == 1
            && p().anim.curAction == 0, "the respawn");
        assertEquals(checkpoint.x, p().x);
        assertEquals(checkpoint.y, p().y);
    }

    @Test
    public void levelSignShowsLevelAndFigures() {
        Actor sign = Emu.actor(6, 1);
        Emu.stand((int) (sign.x >> 8), 1);
        // actorReference names the sign the player stands at, and action 2 is an unlocked sign.
        Emu.until(() -> p().actorReference == sign && sign.anim.curAction == 2, "standing at sign 1");
        Emu.onGame(() -> {
            // A synopsis row holds lums taken and lums total, then cages opened and cages total,
            // so {3, 10, 1, 2} must draw " 3/10" and " 1/2" under "Level 1".
            Game.s_synopsis[1] = new byte[] {3, 10, 1, 2};
            Game.m_iGlobalTicker = 0;
        });
        String box = textBox().toString();
        assertTrue(box, box.contains("Level 1@") && box.contains(" 3/10@") && box.contains(" 1/2@"));
    }

    /** The y at which the text box draws the line, or 1000 when it does not draw it. */
    static int lineY(String line) {
        for (String drawn : textBox()) {
            if (drawn.startsWith(line + "@")) {
                return Integer.parseInt(drawn.substring(line.length() + 1));
            }
        }
        // 1000 is larger than any row the text box draws at, so lineY(line) < 1000 reads as the
        // line being shown.
        return 1000;
    }

    @Test
    public void tutorialSignTextScrolls() {
        for (Actor a : game.actors) {
            // The tutorial sign is the type-6 actor that starts in action 3 with V[0] of 1, and
            // the player is stood at each such sign.
            if (a.objType == 6 && a.m_iInitAction == 3 && a.V[0] == 1) {
                Emu.stand((int) (a.x >> 8), 1);
                Emu.until(() -> p().actorReference == a, "standing at the tutorial sign");
            }
        }
        // The first tutorial line is fetched by its resource id and must be non-empty, or
        // startsWith would match any drawn string.
        String line = Game.RM_GetString(Game.s_iTutorialArray[1][0]);
        assertTrue(line.length() > 0);
        Emu.until(() -> lineY(line) < 1000, "the first line shown");
        int y = lineY(line);
        Emu.until(() -> lineY(line) < y, "the first line moving up");
    }

    @Test
    public void landsOnFloorAndSlopes() {
        Emu.put(620, 300, 1);
        Emu.until(() -> p().anim.curAction == 0, "landing on flat ground");
        assertEquals(352 << 8, p().y);
        // Slope code 4 at column 11 (x 176-191): at pixel 8 the table gives 7 px below the tile top (336)
        Emu.put(184, 300, 1);
        Emu.until(() -> p().anim.curAction == 0, "landing on the slope");
        assertEquals(343 << 8, p().y);
        // The plateau top is row 320, 32 pixels above the ground, and is reached past x 216 by
        // walking up the slope; walking left past x 168 brings the player back to row 352.
        hold(Emu.RIGHT, () -> p().y == 320 << 8 && p().x > 216 << 8, "walking up onto the plateau");
        hold(Emu.LEFT, () -> p().y == 352 << 8 && p().x < 168 << 8, "walking down again");
    }

    @Test
    public void wallStopsThePlayer() {
        Emu.stand(320, 1);
        game.keyPressed(Emu.RIGHT);
        try {
            // x 356 is 12 pixels short of the wall at 368, and 500 ms later the player must still
            // be in the walk action (2).
            Emu.until(() -> p().anim.curAction == 2 && p().x >= 356 << 8, "walking to the wall");
            Emu.sleep(500);
            assertEquals(2, p().anim.curAction);
            // The right side of the box, x + 8, must stay left of 368.
            assertTrue("box stops before the wall at x 368", (p().x >> 8) + 8 < 368);
        } finally {
            game.keyReleased(Emu.RIGHT);
        }
    }

    @Test
    public void signsUnlockUpToTheUnlockedLevelOrWithEnoughLumsAndCages() {
        Emu.stand(960, 1);
        // unlockedLevel 3 opens the signs up to 3: sign 2 also shows action 2 (unlocked) and sign
        // 4 stays in action 1 (locked).
        Emu.onGame(() -> Game.m_gameFrame_unlockedLevel = 3);
        Emu.until(() -> Emu.actor(6, 3).anim.curAction == 2, "sign 3 unlocked");
        assertEquals(2, Emu.actor(6, 2).anim.curAction);
        assertEquals(1, Emu.actor(6, 4).anim.curAction);
        Emu.onGame(() -> {
            // 140 lums and 12 cages unlock sign 8 even while unlockedLevel is 3.
            Game.s_iLumsTaken = 140;
            Game.s_iCageOpened = 12;
        });
        Emu.until(() -> Emu.actor(6, 8).anim.curAction == 2, "sign 8 unlocked by 140 lums and 12 cages");
        Emu.onGame(() -> {
            // The counts go back to a new game's values so tests that run later see only sign 1
            // open.
            Game.s_iLumsTaken = Game.s_iCageOpened = 0;
            Game.m_gameFrame_unlockedLevel = 1;
        });
    }

    @Test
    public void levelZeroRecordSavesAndReloads() {
        Actor lum = Emu.actor(2, -1);
        // The start position is kept so it can be written back once the check is done.
        long[] start = {p().m_lInitX, p().m_lInitY};
        // Change, save, clear and load all run in one onGame call, so no frame moves the player or
        // touches the lum between them.
        Emu.onGame(() -> {
            p().m_lInitX = 840 << 8;
            p().m_lInitY = 352 << 8;
            lum.stateFlag |= 8;
            game.GameFrame_SaveLevelInfo(0);
            p().m_lInitX = p().m_lInitY = 0;
            // Both the start and the lum's flag 8 are cleared before loading, so the assertions
            // pass only if the load restored them.
            lum.stateFlag &= ~8;
            game.GameFrame_LoadLevelInfo(0);
        });
        assertEquals(840 << 8, p().m_lInitX);
        assertEquals(352 << 8, p().m_lInitY);
        assertTrue((lum.stateFlag & 8) != 0);
        // The level-0 record is saved again with the original start and the lum untaken, so later
        // tests find it as a new game left it.
        Emu.onGame(() -> {
            p().m_lInitX = start[0];
            p().m_lInitY = start[1];
            lum.stateFlag &= ~8;
            game.GameFrame_SaveLevelInfo(0);
        });
    }
}
