package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;

import org.junit.Test;

// Room 1: a skeleton patrols x 450 between y 150 and 450, a ghost chases; room 7: the spare model's monster chases.
public class MonstersTest extends GameTestCase {

    static int state(int monster) throws Exception {
        return canvas.monsterState[monster];
    }

    /**
     * The stub's Group.pick then hits this monster's node, user ID 2100 + monster, 50 units away.
     */
    static void aimAt(int monster) throws Exception {
        Group.pickDistance = 50.0F;
        Group.pickTarget = (Node) scene().find(2100 + monster);
    }

    static void holdUntilDead(int key, int monster) throws Exception {
        press(key);
        waitFor("monster " + monster + "'s death", () -> ((boolean[]) field("monsterDead"))[monster]);
        release(key);
    }

    // Job 7: the skeleton walks its path and turns back at its end; the ghost hurts by touch.
    @Test
    public void skeletonPatrolsAndGhostHurtsByTouch() throws Exception {
        continueAt(1, 1, 3, 0.0F);
        float angle = canvas.monsterAngle[0];
        // A path step of -1 means the skeleton is walking back along its path.
        waitFor("the skeleton to turn back at the end of its path", () -> canvas.monsterPathStep[0] == -1);
        // It turns back within 30 of y 450, the end of its path.
        assertEquals(450.0F, canvas.monsterY[0], 30.0F);
        assertTrue("it turned", canvas.monsterAngle[0] != angle);
        waitFor("the ghost's touch", () -> intField("health") < 1000);
        // The player starts at (149, 349), the centre of tile (1,3), and the ghost has to be
        // within 120 of it to hurt.
        assertTrue(Math.abs(canvas.monsterX[1] - 149) < 120 && Math.abs(canvas.monsterY[1] - 349) < 120);
    }

    // Job 7: the skeleton and the spare model's monster chase a player in their way and hit; a monster blocks the way.
    @Test
    public void skeletonAndSpareMonsterChaseAndHit() throws Exception {
        continueAt(1, 4, 2, 0.0F);
        waitFor("the skeleton's attack", () -> state(0) == 0);
        waitFor("its hit", () -> intField("health") <= 900);
        // '9' strafes towards the skeleton, so a larger playerY means the skeleton held the player
        // back.
        press('9');
        frames(20);
        release('9');
        assertTrue("the skeleton blocks a strafe into it", intField("playerY") > canvas.monsterY[0]);
        continueAt(7, 4, 2, 0.0F);
        waitFor("the spare monster's attack", () -> state(0) == 0);
        // 920 needs a hit of at least 80 from the starting 1000.
        waitFor("its hit", () -> intField("health") <= 920);
    }

    // Job 8: the sword kills the skeleton (its loot scores 40); its chest stays open when the game comes back.
    @Test
    public void swordKillsAndTheChestStaysOpen() throws Exception {
        continueAt(1, 1, 3, 0.0F);
        aimAt(0);
        holdUntilDead('2', 0);
        assertEquals(40, intField("score"));
        assertTrue(canvas.chestOpened[0]);
        toMenu();
        menuContinue();
        assertTrue(((boolean[]) field("monsterDead"))[0]);
        // The chest's mesh, ID 1300, must not be placed again when the game continues.
        assertNull(scene().find(1300));
    }

    // Job 8: the second attack kills the spare monster (loot 50); the crossbow bolt kills the skeleton at once.
    @Test
    public void secondAttackAndCrossbowKill() throws Exception {
        continueAt(7, 1, 3, 0.0F);
        aimAt(0);
        holdUntilDead('3', 0);
        assertEquals(50, intField("score"));
        continueAt(1, 1, 3, 0.0F);
        aimAt(0);
        press('1');
        // The bolt is fired on release, once the charge reaches 400.
        waitFor("the crossbow's charge", () -> canvas.chargeValue >= 400);
        release('1');
        // Either flag will do, since the bolt may kill before a frame shows the monster dying.
        waitFor("the bolt's hit", () -> ((boolean[]) field("monsterDying"))[0] || ((boolean[]) field("monsterDead"))[0]);
        // The short continueAt starts with one bolt.
        assertEquals("one bolt used", 0, intField("boltCount"));
        assertEquals("its loot counted once", 40, intField("score"));
    }

    // The ghost feels steel only from an armoured player.
    @Test
    public void onlyTheArmouredHurtTheGhost() throws Exception {
        continueAt(1, 1, 3, 0.0F);
        aimAt(1);
        press('2');
        frames(40);
        release('2');
        // 120 is the ghost's untouched health: without armour, 40 frames of sword do nothing.
        assertEquals(120, ((int[]) field("monsterHealth"))[1]);
        continueAt(1, 1, 3, 0, 0.0F, 1000, 0, "a");
        aimAt(1);
        holdUntilDead('2', 1);
        // The ghost's loot scores 80.
        assertEquals(80, intField("score"));
    }
}
