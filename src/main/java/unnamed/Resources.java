/*
 * The constructor cuts /font.png into one image per glyphMap character, laid side by side at equal
 * width, then reads the label and text lines from two UTF-8 resources. Any IO failure is thrown
 * from the constructor. The spacing fields are pixel sizes that BaseCanvas's text routines read.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// What the canvases share: the bitmap font cut from its strip, the glyph map and the game's own words.
public final class Resources {

    public Image[]  font;
    /**
     * The order must match the strip from left to right: font[i] is the glyph for the character at
     * index i.
     */
    public String   glyphMap   = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:!?'-()/";
    public String[] labels;
    public String[] texts;
    public char     separator  = '\uFFFE';
    public Object   topScoreSound;
    public int      lineHeight;
    public int      lineGap    = 2;
    public int      spaceWidth = 4;
    public int      charGap    = 1;

    public Resources() throws IOException {
        Image strip = Image.createImage("/font.png");
        // Integer division: a strip 460 pixels wide gives 10-pixel glyphs for these 46 characters,
        // and any leftover columns on the right are ignored.
        int glyphWidth = strip.getWidth() / glyphMap.length();
        lineHeight = strip.getHeight();
        font = new Image[glyphMap.length()];
        for (int i = 0; i < font.length; i++) {
            font[i] = Image.createImage(strip, i * glyphWidth, 0, glyphWidth, lineHeight, Sprite.TRANS_NONE);
        }
        labels = readLines("/labels.txt");
        texts = readLines("/strings.txt");
    }

    private static String[] readLines(String name) throws IOException {
        InputStream in = Resources.class.getResourceAsStream(name);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time until end of stream; a missing resource leaves in null and
        // fails here.
        while ((b = in.read()) != -1) {
            bytes.write(b);
        }
        in.close();
        String text = new String(bytes.toByteArray(), "UTF-8");
        Vector lines = new Vector();
        int start = 0;
        int end;
        // Splits on '\n' only. Text after the last '\n' is dropped, so a file needs a final
        // newline for its last line to count, and a '\r' stays at the end of each line.
        while ((end = text.indexOf('\n', start)) != -1) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
