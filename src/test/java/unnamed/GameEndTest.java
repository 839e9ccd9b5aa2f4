package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;


import org.junit.Test;

public class GameEndTest extends GameTestCase {

    // Jobs 10 and 17: health below zero in the lava shows the death message, plays the death camera and ends the game;
    // a new best score is kept in the RecordStore. The death message shows even after an earlier message has run its time.
    @Test
    public void deathEndsTheGameAndKeepsANewBest() throws Exception {
        // Ten above the best, so the end must write a new best.
        int score = canvas.bestScore + 10;
        continueAt(7, 6, 4, 0, 0.0F, 1000, 0, "");
        // The first continue in room 7 raises the silver key's message and lets it expire, so the
        // death message follows an old one.
        waitFor("the silver key's message to run its time", () -> !canvas.messageShowing);
        continueAt(7, 2, 3, 0, 0.0F, 40, score, "");
        waitFor("the death camera", () -> flag("inCutscene"));
        // The death text is strings[1] wrapped to 176 pixels.
        assertEquals(BaseCanvas.wrapText(canvas.strings[1], 176), canvas.messageText);
        Thread.sleep(1000);
        assertTrue("the death message a second later", canvas.messageShowing);
        waitFor("the death camera to end the game", () -> canvas.state == BaseCanvas.GAME_OVER);
        assertEquals(score, canvas.finalScore);
        assertEquals(score, canvas.bestScore);
        assertEquals(score, Integer.parseInt(new String(record("score"))));
    }

    // Job 17: a lower final score leaves the best as it was.
    @Test
    public void lowerScoreKeepsTheBest() throws Exception {
        continueAt(0, 2, 2, 0.0F);
        int best = canvas.bestScore;
        canvas.finalScore = best - 1;
        // The exit command is sent straight to the MIDlet, with a final score one below the best.
        midlet.commandAction(canvas.exitCommand, canvas);
        assertEquals(BaseCanvas.GAME_OVER, canvas.state);
        assertEquals(best, canvas.bestScore);
    }

    // Job 18: the stress cheat loads every other room of the dungeon in turn, then ends the game with 666.
    @Test
    public void stressCheatLoadsEveryRoom() throws Exception {
        continueAt(0, 2, 2, 0.0F);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Loading prints "loading room=N" to System.out; it is captured here and restored in
        // finally, even on a timeout.
        System.setOut(new PrintStream(printed, true));
        try {
            type("78737763688");
            waitFor("the end of the stress run", () -> canvas.state == BaseCanvas.GAME_OVER);
        } finally {
            System.setOut(out);
        }
        assertEquals(666, canvas.finalScore);
        for (int room = 1; room < 6; room++)
            assertTrue("room " + room + " loaded", printed.toString().indexOf("loading room=" + room) != -1);
    }
}
