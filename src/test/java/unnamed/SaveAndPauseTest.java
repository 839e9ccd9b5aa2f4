package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SaveAndPauseTest extends GameTestCase {

    /**
     * If gameTime does not change in 300 ms, the loop has stopped.
     */
    static void assertLoopStopped(boolean stopped) throws Exception {
        int before = intField("gameTime");
        Thread.sleep(300);
        assertEquals(stopped, before == intField("gameTime"));
    }

    // Job 14: leaving an idle game saves it (saveState in the RecordStore), and continue brings it back where it was and draws it.
    @Test
    public void leavingSavesAndContinueRestores() throws Exception {
        continueAt(0, 2, 3, 0.0F);
        press(UP);
        frames(5);
        release(UP);
        frames(2);
        int x = intField("playerX");
        // A frame waiting to draw while the game is left fails on the released scene, and must not stop later frames.
        Thread painter = new Thread(() -> {
            try {
                HudTest.frame();
            } catch (Exception e) {
            }
        });
        synchronized (canvas) {
            painter.start();
            Thread.sleep(200);
            toMenu();
        }
        // Waits for the painter whether or not its frame failed.
        painter.join();
        DataInputStream data = new DataInputStream(new ByteArrayInputStream(record("save")));
        // playerX is the int that follows the first 9 bytes of the save record.
        data.skipBytes(9);
        assertEquals(x, data.readInt());
        assertTrue(canvas.canContinue);
        menuContinue();
        assertEquals(x, intField("playerX"));
        // 349 is the centre of row 3, where the game started.
        assertEquals(349, intField("playerY"));
        assertEquals("the health bar drawn again", 0xc00000, HudTest.at(HudTest.frame(), 40, HudTest.BOTTOM + 20));
    }

    // Leaving while a scroll is open is not idle: the save stays as it was.
    @Test
    public void leavingABusyGameDoesNotSave() throws Exception {
        continueAt(0, 1, 4, 0.0F);
        // This record is taken before leaving, while the scroll is open.
        byte[] before = record("save");
        assertTrue(canvas.scrollOpen);
        toMenu();
        assertArrayEquals(before, record("save"));
    }

    // Job 15: the options soft key pauses (loop stopped) and resumes; hiding the canvas stops the loop, showing it restarts it.
    @Test
    public void pauseAndHide() throws Exception {
        continueAt(0, 2, 3, 0.0F);
        press(OPTIONS);
        assertTrue(canvas.paused);
        assertLoopStopped(true);
        // A second press of the soft key resumes the game.
        press(OPTIONS);
        assertLoopStopped(false);
        Display display = Display.getDisplay(midlet);
        // Showing another screen hides the canvas, as an incoming call would.
        display.setCurrent(new Form("Call"));
        waitFor("the call", () -> !canvas.isShown());
        assertLoopStopped(true);
        display.setCurrent(canvas);
        waitFor("the game", () -> canvas.isShown());
        assertLoopStopped(false);
    }
}
