package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemsTest extends GameTestCase {

    // Stands the player on an item's tile and checks that its mesh, placed with the room, has gone.
    static void take(int level, int x, int y, int layer, int health) throws Exception {
        continueAt(level, x, y, layer, 0.0F, health, 0, "");
        // Cells are 8 to a row and 48 to a layer: (2,1) on layer 1 is 48 + 8 + 2 = 58.
        int cell = layer * 48 + y * 8 + x;
        int[] items = (int[]) field("spawnedItems");
        int placed = -1;
        for (int i = 0; i < items.length; i++)
            if (items[i] == cell)
                placed = ((int[]) field("spawnedMeshIds"))[i];
        assertTrue("the item's mesh was placed", placed != -1);
        assertNull("the item's mesh goes", scene().find(placed));
    }

    // Job 4: the five treasures add their points once, the potion heals, the bolts count, the keys tell and show.
    @Test
    public void itemsAreTakenOnce() throws Exception {
        // Each row holds room, x, y, layer and the score expected afterwards; each take starts
        // again from a score of 0, so that is the treasure's own points.
        int[][] treasures = {{0, 2, 1, 1, 10}, {1, 6, 4, 0, 30}, {7, 1, 1, 0, 40}, {8, 4, 1, 0, 50}, {36, 5, 2, 0, 20}};
        for (int i = 0; i < treasures.length; i++) {
            take(treasures[i][0], treasures[i][1], treasures[i][2], treasures[i][3], 1000);
            // Five more frames on the same tile must not add the points again.
            frames(5);
            assertEquals("treasure " + i + ", taken once", treasures[i][4], intField("score"));
        }
        take(7, 1, 4, 0, 500);
        // 500 becomes 900, so the potion heals 400.
        assertEquals("the potion", 900, intField("health"));
        take(0, 4, 1, 0, 1000);
        assertEquals("the bolts", 2, intField("boltCount"));
        String[] keys = {"goldKey", "silverKey", "bronzeKey"};
        int[][] places = {{1, 6, 1}, {7, 6, 4}, {8, 3, 4}};
        for (int i = 0; i < keys.length; i++) {
            take(places[i][0], places[i][1], places[i][2], 0, 1000);
            assertTrue(keys[i], flag(keys[i]));
            assertTrue(canvas.messageShowing);
            // Key i shows strings[4 - i], wrapped to the 176-pixel screen: gold 4, silver 3,
            // bronze 2.
            assertEquals(BaseCanvas.wrapText(canvas.strings[4 - i], 176), canvas.messageText);
        }
    }

    // Job 5: the scroll at (1,4) of room 0 is trigger 0: it opens with strings[7], scrolls with DOWN and UP, FIRE closes it.
    @Test
    public void scrollOpensScrollsAndCloses() throws Exception {
        continueAt(0, 1, 4, 0.0F);
        assertTrue(canvas.scrollOpen);
        assertEquals(7, canvas.scrollTextIndex);
        waitFor("the scroll to unroll", () -> canvas.scrollStage == 2);
        String text = new StringBuffer().append(canvas.strings[7]).append(BaseCanvas.resources.separator)
                .append(BaseCanvas.resources.separator).append(canvas.strings[5]).toString();
        // The scroll wraps to 176 - 59 = 117 pixels.
        assertEquals(BaseCanvas.wrapText(text, 176 - 59), canvas.dialogText);
        press(DOWN);
        waitFor("the text to scroll down to its end", () -> canvas.scrollTextY < canvas.scrollTextEnd);
        release(DOWN);
        press(UP);
        // 58 is where the text stands when scrolled to the top.
        waitFor("the text to scroll back up", () -> canvas.scrollTextY >= 58);
        release(UP);
        tap(FIRE);
        waitFor("the scroll to close", () -> !canvas.scrollOpen);
    }

    // Job 9: lava in room 7 takes 50 every half second; the heal pool gives 100 every 1.5 s up to 1000.
    @Test
    public void lavaHurtsAndTheHealPoolHeals() throws Exception {
        continueAt(7, 2, 3, 0, 0.0F, 1000, 0, "");
        // 1000 to 900 takes two lava hits of 50.
        waitFor("the lava", () -> intField("health") == 900);
        continueAt(7, 1, 2, 0, 0.0F, 850, 0, "");
        // 850 goes to 950 and then to 1000, not 1050: the pool stops at 1000.
        waitFor("the heal pool", () -> intField("health") == 950);
        waitFor("the heal pool", () -> intField("health") == 1000);
        // 1.6 s is longer than one 1.5 s heal period, so a heal past 1000 would show here.
        Thread.sleep(1600);
        assertEquals(1000, intField("health"));
        assertFalse(canvas.scrollOpen);
    }
}
