/*
 * Tests level 1's enemies by loading the level, moving the player next to an enemy and then
 * punching it or just waiting. Each test then waits, with a 20 s limit, for the enemy's animation
 * action, its V[] values or Game's energy and life statics to change. Actor positions are in 1/256
 * pixel, so the tests shift them by 8 to get the pixel values used for placing the player. An
 * actor whose stateFlag bit 8 is set counts as gone. Tests reset m_gameFrame_nEnergy to 5 before a
 * hit so that any drop can be seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 1's enemies: they hurt the player, and fist hits act as each one's AI says. */
public class EnemiesTest {

    /** Puts the player on the actor and waits for one energy point to go. */
    static void touchHurts(Actor a, int x) {
        Actor p = Game.pRayman;
        // Energy is set to 5 only once V[12] is 0, so the drop to exactly 4 can only come from
        // this contact.
        Emu.until(() -> p.V[12] == 0, "the player's invulnerability to end", 20);
        Game.m_gameFrame_nEnergy = 5;
        InLevel.placePlayer(x, 320, true);
        Emu.until(() -> Game.m_gameFrame_nEnergy == 4, "type " + a.objType + " to hurt the player", 20);
    }

    @Test
    public void enemiesHurtThePlayerOnContact() {
        InLevel.level1();
        // The fly first: it dives at any player within 120 px, also one standing by the bomb.
        for (int type : new int[] {18, 15, 16, 17, 22}) {
            Actor a = InLevel.actor(type, 0);
            touchHurts(a, (int) (a.x >> 8));
        }
    }

    @Test
    public void aFlippedActorFromLevelDataHasItsCollisionBoxMirrored() {
        InLevel.level1();
        byte[][] boxes = new byte[2][];
        Emu.onGame(() -> {
            // The two records differ only in bit 4 of the first byte, and the test expects that
            // bit to mirror the box. For example, x range 2..10 would become -10..-2. The actors
            // are built on the game thread, between two frames.
            boxes[0] = new Actor(new byte[] {0x00, 15, 0, 0, 0, 0}).colBox;
            boxes[1] = new Actor(new byte[] {0x10, 15, 0, 0, 0, 0}).colBox;
        });
        assertTrue(boxes[0][0] < boxes[0][2]);
        assertEquals(-boxes[0][2], boxes[1][0]);
        assertEquals(-boxes[0][0], boxes[1][2]);
    }

    @Test
    public void urchinAndSpikeRecoilFromAFistAndComeBack() {
        InLevel.level1();
        for (int type : new int[] {15, 16}) {
            Actor a = InLevel.actor(type, 0);
            InLevel.placePlayer((int) (a.x >> 8) - 40, 320, true);
            InLevel.punch(false);
            // Recoil is action 1 and coming back is action 0, and bit 8 must stay clear because
            // the fist does not kill these enemies.
            Emu.until(() -> a.anim.curAction == 1, "type " + type + " to recoil", 20);
            Emu.until(() -> a.anim.curAction == 0, "type " + type + " to come back", 20);
            assertEquals(0, a.stateFlag & 8);
        }
    }

    @Test
    public void flyApproachesAndDiesFromAFistAndSoDoesTheBomb() {
        InLevel.level1();
        Actor fly = InLevel.actor(18, 0);
        long flyX = fly.x;
        long flyY = fly.y;
        InLevel.placePlayer((int) (fly.x >> 8) - 46, 320, true);
        // Diving means action 1 with the fly left of its start (toward the player) and more than 4
        // px below it, that is 4 << 8 in position units.
        Emu.until(() -> fly.anim.curAction == 1 && fly.x < flyX && fly.y > flyY + (4 << 8), "the fly to dive at the player", 20);
        InLevel.punch(false);
        Emu.until(() -> (fly.stateFlag & 8) != 0, "the fly to die", 20);

        Actor bomb = InLevel.actor(17, 0);
        InLevel.placePlayer((int) (bomb.x >> 8) - 40, 320, true);
        InLevel.punch(false);
        Emu.until(() -> bomb.anim.curAction == 1, "the bomb to blow up", 20);
        Emu.until(() -> (bomb.stateFlag & 8) != 0, "the bomb to go", 20);
    }

    @Test
    public void tentacleAttacksHurtsAndIsKnockedBack() {
        InLevel.level1();
        Actor t = InLevel.actor(19, 0);
        int x = (int) (t.x >> 8);
        InLevel.placePlayer(x + 44, 320, false);
        Emu.until(() -> t.anim.curAction == 2, "the attack", 20);
        Emu.until(() -> t.anim.curAction == 3, "the tentacle to reach out", 20);
        touchHurts(t, x);
        InLevel.placePlayer(x + 44, 320, false);
        InLevel.punch(false);
        Emu.until(() -> t.anim.curAction == 4, "the knock-back", 20);
        Emu.until(() -> t.anim.curAction == 0, "the tentacle to wait again", 20);
    }

    @Test
    public void pirateShootsHighAndLowThenLosesHitPointsByFistStrengthAndDies() {
        InLevel.level1();
        Actor pirate = InLevel.actor(22, 0);
        // The pirate's V[0] is the index of its bullet in the game's actor array.
        Actor bullet = InLevel.game.actors[pirate.V[0]];
        assertEquals("the first pirate's bullet", 25, bullet.objType);
        assertEquals(pirate.x, bullet.m_lInitX);
        int x = (int) (pirate.x >> 8);
        InLevel.placePlayer(x - 90, 320, true);
        // Shots fly from 40 px in front of the pirate at 46 px (high) and 20 px (low) above its
        // feet, toward the player.
        int[] heights = new int[2];
        for (int i = 0; i < 2; i++) {
            // The same bullet is reused, so each shot starts only after the bullet is free (bit 8
            // set). Energy is reset so the hurt check sees a drop from 5.
            Emu.until(() -> (bullet.stateFlag & 8) != 0, "the bullet to be free", 20);
            Game.m_gameFrame_nEnergy = 5;
            Emu.until(() -> (bullet.stateFlag & 8) == 0, "a shot", 20);
            // The height is read as soon as the shot appears, as pixels above the pirate's feet.
            heights[i] = (int) ((pirate.y - bullet.y) >> 8);
            Emu.until(() -> bullet.x < pirate.x - (48 << 8), "the bullet to fly at the player", 20);
            Emu.until(() -> Game.m_gameFrame_nEnergy < 5, "the bullet to hurt the player", 20);
        }
        assertEquals(46, heights[0]);
        assertEquals(20, heights[1]);

        // 5 hit points: an uncharged fist takes 2, a charged one 3.
        assertEquals(5, pirate.V[1]);
        Game.m_gameFrame_nEnergy = 5;
        InLevel.punch(false);
        Emu.until(() -> pirate.V[1] == 3 && pirate.anim.curAction == 5, "the pirate to be hurt", 20);
        // 5 hit points minus 2 leaves 3. The charged fist lands after the guard V[4] is 0 and
        // takes the last 3.
        Emu.until(() -> pirate.V[4] == 0, "the pirate's guard to end", 20);
        Game.m_gameFrame_nEnergy = 5;
        InLevel.punch(true);
        Emu.until(() -> pirate.V[1] == 0 && pirate.anim.curAction == 6, "the knock-out", 20);
        Emu.until(() -> (pirate.stateFlag & 8) != 0, "the pirate to die", 20);
        assertEquals("the post is the last counted actor", 1, Game.s_iLeftToDie);
    }

    @Test
    public void morphingPirateIsReplacedByItsMorph() {
        InLevel.level1();
        Actor pirate = InLevel.actor(22, 1000);
        // Bit 0x20 marks a morphing pirate, and its actorReference is the morph, of type 3.
        assertTrue((pirate.stateFlag & 0x20) != 0);
        Actor morph = pirate.actorReference;
        assertEquals(3, morph.objType);
        InLevel.placePlayer((int) (pirate.x >> 8) - 40, 320, true);
        Game.m_gameFrame_nEnergy = 5;
        InLevel.punch(false);
        // Bit 0x40 is set while bit 8 stays clear. The pirate is replaced, not killed, so two
        // actors remain to be counted.
        Emu.until(() -> (pirate.stateFlag & 0x40) != 0, "the pirate to turn into its morph", 20);
        assertEquals(0, pirate.stateFlag & 8);
        assertEquals(2, Game.s_iLeftToDie);
        int lives = Game.m_gameFrame_nLife;
        InLevel.placePlayer((int) (morph.x >> 8), 320, true);
        // Touching the morph removes it and gives one extra life.
        Emu.until(() -> (morph.stateFlag & 8) != 0, "the player to take the morph", 20);
        assertEquals(lives + 1, Game.m_gameFrame_nLife);
    }
}
