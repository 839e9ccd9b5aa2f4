package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DoorsTest extends GameTestCase {

    /**
     * Angles are in radians; SOUTH is π/2.
     */
    static final float EAST = 0.0F, SOUTH = 1.5707964F;

    /**
     * Holding UP for 40 frames walks the player from the tile into whatever it faces.
     */
    static void walkInto(int level, int x, int y, float angle, String keys) throws Exception {
        continueAt(level, x, y, 0, angle, 1000, 0, keys);
        press(UP);
        frames(40);
        release(UP);
    }

    // Job 6 and the locks of canOccupy: the gold, silver and bronze doors stay shut to the other keys, open to their own,
    // and the player comes out of the paired door in the other room.
    @Test
    public void eachLockOpensOnlyToItsKey() throws Exception {
        // Each row holds the key letter, then the room, the door tile's x and y, and the room the
        // door leads to.
        Object[][] doors = {{"g", new int[]{1, 3, 4, 7}}, {"s", new int[]{7, 6, 2, 8}}, {"b", new int[]{0, 3, 4, 36}}};
        float[] angles = {SOUTH, EAST, SOUTH};
        for (int i = 0; i < doors.length; i++) {
            int[] door = (int[]) doors[i][1];
            String key = (String) doors[i][0];
            // Removing the key's letter from "gsb" leaves the other two keys.
            walkInto(door[0], door[1], door[2], angles[i], "gsb".replace(key, ""));
            assertEquals("shut without its key", door[0], canvas.currentLevel);
            assertFalse(flag("inCutscene"));
            walkInto(door[0], door[1], door[2], angles[i], key);
            waitFor("the room behind the door", () -> canvas.currentLevel == door[3] && flag("sceneReady"));
        }
        // Positions are stored as tile * 100 + 49, so tile (3,1) is 349, 149.
        assertEquals("out of the paired door of room 36, at (3,1)", 349, intField("playerX"));
        assertEquals(149, intField("playerY"));
    }

    // Job 11: the door of kind 26 in room 8 leads to the armour cutscene in room 9, which walks back through the door
    // of kind 27 and brings the player out armoured; the door of kind 26 then stays shut.
    @Test
    public void armourCutscene() throws Exception {
        walkInto(8, 6, 2, EAST, "");
        waitFor("the cutscene", () -> canvas.currentLevel == 9 && canvas.cutsceneActive);
        waitFor("the cutscene to end", () -> canvas.currentLevel == 8 && flag("sceneReady"));
        assertTrue(flag("armoured"));
        assertFalse(canvas.cutsceneActive);
        assertEquals(63, canvas.playerMeshId);
        assertEquals("gold helmet on the HUD", HudTest.GOLD, HudTest.at(HudTest.frame(), 80, HudTest.BOTTOM + 20));
        // With the armour already on, the same walk leaves the player in room 8.
        walkInto(8, 6, 2, EAST, "a");
        assertEquals(8, canvas.currentLevel);
    }

    // Job 12: the scroll of room 36 ends the game with the player's score.
    @Test
    public void lastScrollEndsTheGame() throws Exception {
        continueAt(36, 3, 4, 0, EAST, 1000, 120, "");
        waitFor("the scroll", () -> canvas.scrollStage == 2);
        tap(FIRE);
        waitFor("the game over", () -> canvas.state == BaseCanvas.GAME_OVER);
        assertEquals(120, canvas.finalScore);
    }
}
