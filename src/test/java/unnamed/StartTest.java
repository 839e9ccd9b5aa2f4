package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest extends GameTestCase {

    // Job 1: the loading screen runs loadAssets to its end (screen size, sounds), then the menu shows.
    @Test
    public void loadsAssetsThenShowsTheMenu() throws Exception {
        assertEquals(176, intField("screenWidth"));
        // Slot 10 of the sounds must be the top-score sound.
        assertEquals(((Object[]) field("sounds"))[10], BaseCanvas.resources.topScoreSound);
        assertTrue(Display.getDisplay(midlet).getCurrent() == canvas);
        assertEquals(BaseCanvas.MENU, canvas.state);
    }

    // Job 2: each difficulty opens the intro scroll, closes it on FIRE, plays the intro and plays in room 0, with the
    // dungeon that startGame read from /Dungeon.dat; the difficulty multiplies the monsters' health (room 1's skeleton has 100).
    @Test
    public void newGameAtEachDifficulty() throws Exception {
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            newGame(difficulty);
            assertEquals(0, canvas.currentLevel);
            assertFalse(canvas.scrollOpen);
            // Difficulties 0 to 2 are stored as 1 to 3.
            assertEquals(difficulty + 1, intField("difficultyLevel"));
        }
        assertEquals("rooms", 6, ((int[]) field("roomIds")).length);
        assertEquals("door rows, in pairs", 10, canvas.doorKind.length);
        assertEquals("item rows", ITEMS, canvas.itemId.length);
        assertEquals("scroll triggers", 9, canvas.triggerRoomX.length);
        assertEquals("chest rows", CHESTS, canvas.chestRoom.length);
        press(UP);
        // The test waits for both the new room and sceneReady, since the room can change before
        // its scene is built.
        waitFor("the free door into room 1", () -> canvas.currentLevel == 1 && flag("sceneReady"));
        release(UP);
        // 100 for room 1's skeleton times difficulty 3 from the last new game is 300.
        assertEquals(300, ((int[]) field("monsterHealth"))[0]);
    }
}
