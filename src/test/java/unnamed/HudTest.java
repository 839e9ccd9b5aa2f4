/*
 * Paints the shared game canvas into an off-screen 176x220 image and checks single pixels of the
 * HUD bars. The test first continues with 500 health and the item letters "gsba", where the keys,
 * sword, helmet and a half health bar must show. It then continues with the short continueAt,
 * where those spots fall back to the bar colour and health fills past x 60.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Job 16: the HUD over the game (bars of 24 and 32 pixels at the top and bottom of the 176x220 screen).
public class HudTest extends GameTestCase {

    /**
     * BOTTOM is 188, the top row of the 32-pixel bottom bar; the colours are plain 0xRRGGBB
     * values.
     */
    static final int BAR = 0x303030, GOLD = 0xe0c010, WHITE = 0xffffff, BOTTOM = 220 - 32;

    static int[] frame() throws Exception {
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        return rgb;
    }

    static int at(int[] rgb, int x, int y) {
        // Drops the alpha byte so that pixels compare with the 24-bit colour constants.
        return rgb[y * 176 + x] & 0xffffff;
    }

    @Test
    public void hudShowsKeysBoltsScoreHealthArmourAndOptions() throws Exception {
        continueAt(0, 2, 3, 0, 0.0F, 500, 0, "gsba");
        int[] rgb = frame();
        assertEquals("gold key", GOLD, at(rgb, 10, 10));
        assertEquals("silver key", 0xc0c0c0, at(rgb, 32, 10));
        assertEquals("bronze key", 0x775533, at(rgb, 54, 10));
        assertEquals("bolt count", WHITE, at(rgb, 162, 12));
        assertEquals("score digits", WHITE, at(rgb, 94, BOTTOM + 15));
        assertEquals("health up to half the bar", 0xc00000, at(rgb, 40, BOTTOM + 20));
        assertEquals("and no further", BAR, at(rgb, 60, BOTTOM + 20));
        assertEquals("gold sword", GOLD, at(rgb, 155, BOTTOM + 22));
        assertEquals("gold helmet", GOLD, at(rgb, 80, BOTTOM + 20));
        assertEquals("options icon beside the left soft key", 0x808080, at(rgb, 10, 220 - 5));
        continueAt(0, 2, 3, 0.0F);
        rgb = frame();
        assertEquals(BAR, at(rgb, 10, 10));
        assertEquals(BAR, at(rgb, 32, 10));
        assertEquals(BAR, at(rgb, 54, 10));
        assertEquals("full health", 0xc00000, at(rgb, 60, BOTTOM + 20));
        assertEquals(BAR, at(rgb, 155, BOTTOM + 22));
        assertEquals(BAR, at(rgb, 80, BOTTOM + 20));
    }
}
