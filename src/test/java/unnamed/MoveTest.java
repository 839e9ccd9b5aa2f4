/*
 * Drives the player in room 0 by holding keys for a few frames, then reads private game fields to
 * check walking, turning and looking, wall stops, jumps under open space and under a low ceiling,
 * and the climb up the ladder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 3, in room 0: walls at its edges, the ladder at (1,1) under a platform, low ceilings at (5,4) and (6,4).
public class MoveTest extends GameTestCase {

    /**
     * This is 3π/2 radians; facing it from (1,2), UP walks onto the ladder at (1,1).
     */
    static final float NORTH = 4.712389F;

    /**
     * Taps the jump key, then samples playerHeight every 5 ms for 1.5 s and returns the peak, so a
     * ceiling shows as a lower maximum.
     */
    static float highestJump() throws Exception {
        float highest = 0.0F;
        tap('0');
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) {
            highest = Math.max(highest, ((Float) field("playerHeight")).floatValue());
            Thread.sleep(5);
        }
        return highest;
    }

    @Test
    public void walkTurnStrafeAndLook() throws Exception {
        continueAt(0, 2, 3, 0.0F);
        press('5');
        frames(5);
        release('5');
        assertTrue("forward moves along x", intField("playerX") > 249 + 20);
        int y = intField("playerY");
        press('7');
        frames(5);
        release('7');
        assertTrue("strafe moves across", intField("playerY") != y);
        press(LEFT);
        frames(3);
        release(LEFT);
        assertTrue("turns", ((Float) field("playerAngle")).floatValue() != 0.0F);
        press('*');
        frames(3);
        release('*');
        assertTrue("looks up", ((Float) field("playerPitch")).floatValue() < 0.0F);
    }

    @Test
    public void wallsBlockAndFloorsHold() throws Exception {
        continueAt(0, 5, 3, 0.0F);
        press(UP);
        frames(30);
        release(UP);
        // The wall is at x 700 and the box reaches 37 past the centre, so the centre stops at 662.
        assertEquals("the east wall stops the player's box", 700 - 37 - 1, intField("playerX"));
        assertEquals(0.0F, ((Float) field("playerHeight")).floatValue(), 0.0F);
    }

    @Test
    public void jumpIsStoppedByACeiling() throws Exception {
        continueAt(0, 3, 3, 0.0F);
        // Height 20 is one layer up, which is also the platform's height in the ladder test.
        assertTrue("an open jump rises into the next layer", highestJump() > 20.0F);
        waitFor("the landing on the floor", () -> ((Float) field("playerHeight")).floatValue() == 0.0F);
        continueAt(0, 5, 4, 0.0F);
        assertTrue("a ceiling stops it", highestJump() < 20.0F);
    }

    @Test
    public void ladderClimbsOntoThePlatform() throws Exception {
        continueAt(0, 1, 2, NORTH);
        press(UP);
        waitFor("the climb", () -> ((Float) field("playerHeight")).floatValue() >= 20.0F);
        release(UP);
        frames(10);
        assertEquals(20.0F, ((Float) field("playerHeight")).floatValue(), 0.0F);
    }
}
