/*
 * startPhone boots the MIDlet once per JVM and keeps it and its canvas in static fields that all
 * tests share. Tests drive the game by calling keyPressed and keyReleased directly and wait with
 * waitFor or frames, the latter reading the canvas's private gameTime through reflection.
 * continueAt writes a save record and picks Continue, so a test can start in a chosen room with
 * chosen health, score and keys without playing there. The game keeps running between tests, so
 * toMenu first brings it back to the menu from any state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once in MicroEmulator's headless mode (RMS in memory) and plays it with key presses;
// the game runs in its own loop, so the tests wait for what they look for.
public abstract class GameTestCase {

    /**
     * OPTIONS equals BaseCanvas.layout's default, so it toggles pause in play; OTHER_SOFT sends
     * the menu command while paused.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OPTIONS = -6, OTHER_SOFT = -7;
    static final int ITEMS = 19, CHESTS = 3;   // the item and chest rows of Dungeon.dat, as dungeon.py writes them

    static DungeonMIDlet midlet;
    static DungeonCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        // @BeforeClass runs for each test class; this guard boots the emulator only for the first.
        if (midlet != null)
            return;
        Headless.main(new String[]{"--appclassloader", "system", "unnamed.DungeonMIDlet"});
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && ((DungeonMIDlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
        midlet = (DungeonMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.canvas;
        // Waits until the canvas is on screen and topScoreSound has been set.
        waitFor("the menu", () -> Display.getDisplay(midlet).getCurrent() == canvas && BaseCanvas.resources.topScoreSound != null);
    }

    @After
    public void clearPick() {
        Group.pickTarget = null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms and fails with the description after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object field(String name) throws Exception {
        // Only fields declared in DungeonCanvas itself are found this way, not those inherited
        // from BaseCanvas.
        Field field = DungeonCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int intField(String name) throws Exception {
        // Going through Number lets a field of any numeric type be read.
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return ((Boolean) field(name)).booleanValue();
    }

    static World scene() throws Exception {
        return (World) field("sceneRoot");
    }

    static void press(int code) {
        canvas.keyPressed(code);
    }

    static void release(int code) {
        canvas.keyReleased(code);
    }

    static void tap(int code) throws Exception {
        press(code);
        Thread.sleep(150);
        release(code);
    }

    static void type(String digits) throws Exception {
        for (int i = 0; i < digits.length(); i++) {
            // A digit char becomes its code, 48 to 57, which is the range keyToAction treats as
            // number keys.
            press(digits.charAt(i));
            release(digits.charAt(i));
        }
    }

    static void frames(int count) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        int seen = 0;
        // Counts changes of gameTime, not their size, so a jump of several ticks within one 10 ms
        // poll counts once.
        int last = intField("gameTime");
        while (seen < count && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            int now = intField("gameTime");
            if (now != last) {
                seen++;
                last = now;
            }
        }
        assertTrue("the game loop stopped", seen >= count);
    }

    // Keys go to the canvas only once it is shown again after a loading screen.
    static void toMenu() throws Exception {
        waitFor("the canvas", () -> Display.getDisplay(midlet).getCurrent() == canvas);
        if (canvas.state == BaseCanvas.PLAYING) {
            // OPTIONS pauses a running game; OTHER_SOFT then sends menuCommand, which leaves the
            // game through leaveGame.
            if (!canvas.paused)
                press(OPTIONS);
            press(OTHER_SOFT);
        } else if (canvas.state == BaseCanvas.GAME_OVER) {
            // Any key leaves the game-over screen; FIRE is used.
            press(FIRE);
        }
        waitFor("the menu", () -> canvas.state == BaseCanvas.MENU);
    }

    // A new game from the menu, through its intro scroll and intro camera, ready to play in room 0.
    static void newGame(int difficulty) throws Exception {
        toMenu();
        // Setting selection directly picks the menu item without key presses.
        canvas.selection = difficulty;
        press(FIRE);
        release(FIRE);
        waitFor("the intro scroll", () -> canvas.scrollOpen && canvas.scrollStage == 2);
        assertEquals("the intro's text, strings[6]", 6, canvas.scrollTextIndex);
        press(FIRE);
        waitFor("the intro scroll to close", () -> !canvas.scrollOpen);
        release(FIRE);
        waitFor("the intro camera", () -> !canvas.introActive && !flag("inCutscene"));
    }

    // Continues a game saved (as saveState writes it) in room level, the player at tile (x, y) of the layer, facing angle;
    // keys holds 'g', 's', 'b' for the gold, silver and bronze keys and 'a' for the armour.
    static void continueAt(int level, int x, int y, int layer, float angle, int health, int score, String keys) throws Exception {
        toMenu();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeFloat(angle);
        out.writeFloat(0.0F);
        // A tile index becomes a position 49 units into a 100-unit tile, so tile (2, 3) becomes
        // (249, 349).
        out.writeInt(x * 100 + 49);
        out.writeInt(y * 100 + 49);
        out.writeFloat(layer * 20);
        out.writeInt(layer);
        out.writeBoolean(keys.indexOf('a') != -1);
        out.writeBoolean(keys.indexOf('g') != -1);
        out.writeBoolean(keys.indexOf('s') != -1);
        out.writeBoolean(keys.indexOf('b') != -1);
        out.writeInt(health);
        out.writeInt(score);
        out.writeFloat(0.0F);
        out.writeBoolean(false);
        out.writeByte(0);
        out.writeBoolean(false);
        out.writeInt(1);
        out.writeInt(level);
        // ITEMS + CHESTS gives 22 flags, all false.
        for (int i = 0; i < ITEMS + CHESTS; i++)
            out.writeBoolean(false);
        out.writeBoolean(false);
        // Written the way writeRecord does, as record id 1 of the "save" store.
        RecordStore store = RecordStore.openRecordStore("save", true);
        if (store.getNumRecords() == 0)
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        else
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        menuContinue();
        assertEquals(level, canvas.currentLevel);
        frames(2);
    }

    // The menu's Continue, back to the game in the RecordStore.
    static void menuContinue() throws Exception {
        // Item 3 is Continue. FIRE sends selectCommand, and load(3) restores the save even when
        // canContinue is false, since keyPressed does not check it.
        canvas.selection = 3;
        tap(FIRE);
        waitFor("the saved game", () -> canvas.state == BaseCanvas.PLAYING && flag("sceneReady")
                && Display.getDisplay(midlet).getCurrent() == canvas);
    }

    static byte[] record(String name) throws Exception {
        // Throws if the store or its record 1 does not exist.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    static void continueAt(int level, int x, int y, float angle) throws Exception {
        // Layer 0, health 1000, score 0 and no keys.
        continueAt(level, x, y, 0, angle, 1000, 0, "");
    }
}
