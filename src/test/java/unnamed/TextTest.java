/*
 * Checks BaseCanvas.wrapText on glyph strings once startPhone has loaded the font: line widths at
 * the edge, blank lines kept, and a word wider than the line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// wrapText with the bitmap font: glyphs 8 pixels wide and 1 apart, spaces 4.
public class TextTest {

    @BeforeClass
    public static void font() throws Exception {
        GameTestCase.startPhone();
    }

    static String glyphs(String text) {
        return BaseCanvas.toGlyphs(text, BaseCanvas.resources.glyphMap);
    }

    @Test
    public void wrapsAtSpacesWithinTheWidth() {
        // A width of 58 holds "aaa bbb" on one line, while 57 pushes bbb down, so the break falls
        // at exactly this width.
        assertEquals(glyphs("AAA BBB\nCCC"), BaseCanvas.wrapText(glyphs("aaa bbb ccc"), 58));
        assertEquals(glyphs("AAA\nBBB\nCCC"), BaseCanvas.wrapText(glyphs("aaa bbb ccc"), 57));
    }

    @Test
    public void keepsLineBreaksAndLongWords() {
        assertEquals(glyphs("AAA\n\nBBB"), BaseCanvas.wrapText(glyphs("aaa\n\nbbb"), 1000));
        assertEquals(glyphs("AAAAAAAAAA\nBB"), BaseCanvas.wrapText(glyphs("aaaaaaaaaa bb"), 30));
    }
}
