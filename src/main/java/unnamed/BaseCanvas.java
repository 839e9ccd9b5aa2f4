package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// The canvas's own screens (menu and game over), the bitmap-font text, the cheat words and the phone's sound
// and vibration; DungeonCanvas draws and runs the game itself (state 2) and hands every other state to this.
public abstract class BaseCanvas
        extends Canvas
        implements Runnable {

    /**
     * Values of state; paint draws the game-over text for GAME_OVER and the menu for any other
     * value, and keyPressed handles PLAYING apart from the other two.
     */
    public static final int  MENU       = 0;
    public static final int  GAME_OVER  = 1;
    public static final int  PLAYING    = 2;
    /**
     * Indexed by letter minus 'a', so 'c' (2) gives '2' and 'k' (10) gives '5'; only the lowercase
     * letters a to z give an index inside it.
     */
    private static final String KEYPAD  = "22233344455566677778889999";

    /**
     * Static and read by the constructor, so it has to be assigned before the first canvas is
     * constructed.
     */
    public static Resources  resources;
    /**
     * Same indices as resources.texts, already in glyph form.
     */
    public String[]          strings;
    public int               state      = MENU;
    public boolean           paused;
    /**
     * keyPressed calls commandAction on it directly, so the receiver tells commands apart by these
     * Command objects.
     */
    public CommandListener   listener;
    public Display           display;
    public Command           exitCommand   = new Command("Exit", Command.EXIT, 1);
    public Command           roomCommand   = new Command("Room", Command.SCREEN, 1);
    public Command           menuCommand   = new Command("Menu", Command.BACK, 1);
    public Command           selectCommand = new Command("Select", Command.OK, 1);
    public int               finalScore;
    public int               bestScore;
    public boolean           canContinue;
    public int               selection;
    /**
     * The key that toggles pause in play. With the default -6, that key is matched before the
     * soft-key test, so while paused it resumes and only -7 asks for the menu.
     */
    public int               layout     = -6;
    /**
     * Digit strings in the order added; keyToAction returns the position in this list.
     */
    private Vector           cheats     = new Vector();
    /**
     * Holds at most the last 16 number keys typed.
     */
    private StringBuffer     typedKeys  = new StringBuffer();

    protected BaseCanvas() {
        setFullScreenMode(true);
        // Every text is converted to glyphs once, here.
        strings = new String[resources.texts.length];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = toGlyphs(resources.texts[i], resources.glyphMap);
        }
    }

    public void run() {
        repaint();
    }

    /**
     * Anchor 17 is HCENTER|TOP, so each line is centred on width/2. Menu items sit at y = 50 + i *
     * 24: 50, 74, 98, 122 and 146.
     */
    public void paint(Graphics graphics) {
        int width = getWidth();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, getHeight());
        if (state == GAME_OVER) {
            String text = new StringBuffer().append(resources.labels[6]).append('\n').append(resources.labels[7]).append(' ')
                    .append(finalScore).append('\n').append(resources.labels[8]).append(' ').append(bestScore).toString();
            drawString(graphics, toGlyphs(text, resources.glyphMap), resources.font, width >> 1, 60, 17);
            return;
        }
        for (int i = 0; i < 5; i++) {
            // Item 3 is drawn only while canContinue.
            if (i != 3 || canContinue) {
                String label = i == selection ? new StringBuffer("- ").append(resources.labels[i]).append(" -").toString() : resources.labels[i];
                drawString(graphics, toGlyphs(label, resources.glyphMap), resources.font, width >> 1, 50 + i * 24, 17);
            }
        }
    }

    /**
     * Outside play, any key on the game-over screen returns to the menu. FIRE sends selectCommand,
     * and UP or DOWN move selection in a ring of five.
     */
    public void keyPressed(int code) {
        if (state == PLAYING) {
            if (code == layout) {
                paused = !paused;
                // Pausing calls hideNotify and resuming calls showNotify, so pause runs the same
                // code as the canvas being hidden or shown.
                if (paused)
                    hideNotify();
                else
                    showNotify();
                repaint();
            } else if (paused && (code == -6 || code == -7)) {
                listener.commandAction(menuCommand, this);
            }
            return;
        }
        int action = getGameAction(code);
        if (state == GAME_OVER) {
            state = MENU;
        } else if (action == FIRE) {
            listener.commandAction(selectCommand, this);
        } else if (action == UP || action == DOWN) {
            // Adding 4 mod 5 steps back by one, so UP from 0 gives 4. If canContinue is false,
            // DOWN from 2 lands on 3 and the loop moves on to 4.
            int step = action == UP ? 4 : 1;
            do {
                selection = (selection + step) % 5;
            } while (selection == 3 && !canContinue);
        }
        repaint();
    }

    // Remembers a cheat word as the keypad digits that spell it (2 abc ... 9 wxyz).
    protected void addCheat(String word) {
        // For example "dog" becomes "364".
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < word.length(); i++) {
            digits.append(KEYPAD.charAt(word.charAt(i) - 'a'));
        }
        cheats.addElement(digits.toString());
    }

    // The index of the cheat word that the keys typed last spell, else -1.
    protected int keyToAction(int code) {
        // Codes '0' to '9' (48 to 57) are the number keys. Any other code clears what was typed,
        // so a word must be typed without a break.
        if (code < '0' || code > '9') {
            typedKeys.setLength(0);
            return -1;
        }
        typedKeys.append((char) code);
        // Only the last 16 digits are kept, so a word of more than 16 digits can never match.
        if (typedKeys.length() > 16)
            typedKeys.deleteCharAt(0);
        String typed = typedKeys.toString();
        // The first stored word that is a suffix wins. For example, typed "5557424" ends with
        // "7424".
        for (int i = 0; i < cheats.size(); i++) {
            if (typed.endsWith((String) cheats.elementAt(i))) {
                // Cleared on a match, so the same digits do not fire again on the next key.
                typedKeys.setLength(0);
                return i;
            }
        }
        return -1;
    }

    protected void vibrate(int strength, int duration) {
        // Only duration reaches Display.vibrate, which takes milliseconds.
        display.vibrate(duration);
    }

    // Plays a loaded Player from its start; a player that fails is left silent.
    public void playClip(Object clip) {
        // Stopping and rewinding first restarts a clip that is still playing. A clip that is null
        // or not a Player throws here, and that is swallowed too.
        try {
            Player player = (Player) clip;
            player.stop();
            player.setMediaTime(0);
            player.start();
        } catch (Exception e) {
        }
    }

    // Plain text to glyph indices of glyphMap; a space is '\uFFFF', a line break '\uFFFE'.
    static String toGlyphs(String text, String glyphMap) {
        StringBuffer glyphs = new StringBuffer();
        // Upper-cased first, so lowercase letters find their glyphs. Other characters missing from
        // glyphMap, such as '\r', are dropped. For example, "Hi!" gives the indices 7, 8 and 39.
        text = text.toUpperCase();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == ' ')
                glyphs.append('\uFFFF');
            else if (ch == '\n')
                glyphs.append('\uFFFE');
            else if (glyphMap.indexOf(ch) != -1)
                glyphs.append((char) glyphMap.indexOf(ch));
        }
        return glyphs.toString();
    }

    // Breaks glyph text at its spaces so that no line is wider than width; a longer word keeps a line of its own.
    static String wrapText(String glyphs, int width) {
        StringBuffer wrapped = new StringBuffer();
        int lineWidth = 0;
        int start = 0;
        while (start < glyphs.length()) {
            // A word runs up to the next space or break. Two separators in a row give an empty
            // word of width 0.
            int end = start;
            while (end < glyphs.length() && glyphs.charAt(end) != '\uFFFF' && glyphs.charAt(end) != '\uFFFE')
                end++;
            String word = glyphs.substring(start, end);
            int wordWidth = textWidth(word);
            // Example with spaceWidth 4, width 70 and three words 30 wide: 30, then 30+4+30=64
            // fits, then 64+4+30=98 does not, giving "w1 w2" and "w3" on the next line.
            if (lineWidth > 0 && lineWidth + resources.spaceWidth + wordWidth > width) {
                wrapped.append('\uFFFE');
                lineWidth = 0;
            } else if (lineWidth > 0) {
                wrapped.append('\uFFFF');
                lineWidth += resources.spaceWidth;
            }
            wrapped.append(word);
            lineWidth += wordWidth;
            // A break already in the text is copied and starts a new line count.
            if (end < glyphs.length() && glyphs.charAt(end) == '\uFFFE') {
                wrapped.append('\uFFFE');
                lineWidth = 0;
            }
            start = end + 1;
        }
        return wrapped.toString();
    }

    // The width of the widest line of glyph text.
    static int textWidth(String glyphs) {
        int width = 0;
        int lineWidth = 0;
        for (int i = 0; i < glyphs.length(); i++) {
            char ch = glyphs.charAt(i);
            if (ch == '\uFFFE')
                lineWidth = 0;
            else if (ch == '\uFFFF')
                lineWidth += resources.spaceWidth;
            else
                lineWidth += resources.font[ch].getWidth() + resources.charGap;
            width = Math.max(width, lineWidth);
        }
        return width;
    }

    static int textHeight(String glyphs) {
        // Lines are breaks plus one, so empty text is still one line. With lineHeight 10 and
        // lineGap 2, two breaks give 3*10 + 2*2 = 34.
        int lines = 1;
        for (int i = 0; i < glyphs.length(); i++) {
            if (glyphs.charAt(i) == '\uFFFE')
                lines++;
        }
        return lines * resources.lineHeight + (lines - 1) * resources.lineGap;
    }

    // Draws glyph-index text; '\uFFFF' is a space and '\uFFFE' a line break.
    static void drawString(Graphics graphics, String string, Image[] images, int i, int j,
            int k)
    {
        // Bit 0x20 is BOTTOM; j moves up by every line but the last, so the last line's bottom
        // sits at the given y.
        if((k & 0x20) > 0)
            j -= textHeight(string) - BaseCanvas.resources.lineHeight;
        // Drops whole lines whose top and bottom both lie above the clip, moving j down one line
        // pitch for each.
        for(; j < graphics.getClipY() && j + BaseCanvas.resources.lineHeight < graphics.getClipY(); j += BaseCanvas.resources.lineHeight + BaseCanvas.resources.lineGap)
        {
            if(string.indexOf(65534) != -1)
                string = string.substring(string.indexOf(65534) + 1);
            else
                string = "";
        }
        // The starting x, kept so that each line after a break can be aligned afresh.
        int l3 = i;
        // Bit 8 is RIGHT and bit 1 HCENTER; only the first line's own width is used here.
        if((k & 8) > 0)
            i -= string.indexOf(65534) == -1 ? textWidth(string) : textWidth(string.substring(0, string.indexOf(65534)));
        if((k & 1) > 0)
            i -= string.indexOf(65534) == -1 ? textWidth(string) / 2 : textWidth(string.substring(0, string.indexOf(65534))) / 2;
        for(int l4 = 0; l4 < string.length(); l4++)
        {
            char ch;
            // Each space moves x by spaceWidth and draws nothing; text that ends in spaces stops
            // here.
            for(ch = string.charAt(l4); ch == '\uFFFF'; ch = string.charAt(l4))
            {
                i += BaseCanvas.resources.spaceWidth;
                l4++;
                if(l4 >= string.length())
                    return;
            }

            // A break returns x to the start and realigns by the width of the next line only.
            // Drawing stops once j passes the bottom of the clip.
            for(; ch == '\uFFFE'; ch = string.charAt(l4))
            {
                i = l3;
                if((k & 8) > 0)
                    i -= string.substring(l4 + 1).indexOf(65534) == -1 ? textWidth(string.substring(l4 + 1))
                            : textWidth(string.substring(l4 + 1, l4 + 1 + string.substring(l4 + 1).indexOf(65534)));
                if((k & 1) > 0)
                    i -= string.substring(l4 + 1).indexOf(65534) == -1 ? textWidth(string.substring(l4 + 1)) / 2
                            : textWidth(string.substring(l4 + 1, l4 + 1 + string.substring(l4 + 1).indexOf(65534))) / 2;
                if((j += BaseCanvas.resources.lineHeight + BaseCanvas.resources.lineGap) > graphics.getClipY() + graphics.getClipHeight())
                {
                    string.length();
                    return;
                }
                l4++;
                if(l4 >= string.length())
                    return;
            }

            // A glyph is drawn only if its left or right edge lies inside the clip horizontally.
            if(i > graphics.getClipX() && i < graphics.getClipX() + graphics.getClipWidth() || i + images[ch].getWidth() > graphics.getClipX()
                    && i + images[ch].getWidth() < graphics.getClipX() + graphics.getClipWidth())
                graphics.drawImage(images[ch], i, j, k & 0x32 | 4);
            i += images[ch].getWidth() + BaseCanvas.resources.charGap;
        }

    }
}
