/*
 * startApp builds the shared Resources and the canvas, linking the canvas back to this listener
 * and to the display. It also reads the best score and whether a save exists, then starts the
 * first load. Each slow step goes through load: it stores a job number in loadJob, shows the gauge
 * form and starts a thread whose run dispatches on that job and then shows the canvas.
 * commandAction turns the canvas's commands and menu selection into these jobs or into leaveGame.
 * Two record stores are used with one record each, at id 1: the best score as decimal text, and
 * the bytes from saveState.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The start: makes the canvas, shows the loading screen while the slow calls run and answers the canvas's commands.
public final class DungeonMIDlet
        extends MIDlet
        implements CommandListener, Runnable {

    /**
     * Menu selections 0 to 2 reach startGame through run's default branch. CONTINUE equals menu
     * item 3, so load(selection) restores the save. ROOM lies outside the menu's 0 to 4, and item
     * 4 exits before any load.
     */
    private static final int LOAD_ASSETS = -1;
    private static final int CONTINUE    = 3;
    private static final int ROOM        = 5;
    private static final String SAVE_STORE  = "save";
    private static final String SCORE_STORE = "score";

    public DungeonCanvas canvas;
    private Display      display;
    private Form         loadingForm;
    private Gauge        gauge;
    private int          loadJob;

    protected void startApp() {
        // Returns early if the canvas already exists, so startApp after pauseApp builds nothing
        // again.
        if (canvas != null)
            return;
        display = Display.getDisplay(this);
        try {
            BaseCanvas.resources = new Resources();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("loading resources failed - ").append(e).toString());
        }
        canvas = new DungeonCanvas();
        canvas.listener = this;
        canvas.display = display;
        byte[] best = readRecord(SCORE_STORE);
        if (best != null)
            canvas.bestScore = Integer.parseInt(new String(best));
        // Only whether the save record exists is checked here.
        canvas.canContinue = readRecord(SAVE_STORE) != null;
        // A non-interactive gauge from 0 to 100, reset by each load.
        gauge = new Gauge(null, false, 100, 0);
        loadingForm = new Form("Loading");
        loadingForm.append(gauge);
        // run leaves state alone for this job, so the canvas first shows the menu.
        load(LOAD_ASSETS);
    }

    protected void pauseApp() {
        // Pauses only a running, unpaused game, the same way the pause key does, so play resumes
        // only on the player's key.
        if (canvas.state == BaseCanvas.PLAYING && !canvas.paused) {
            canvas.paused = true;
            canvas.hideNotify();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null && canvas.state == BaseCanvas.PLAYING)
            leaveGame();
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == canvas.roomCommand) {
            load(ROOM);
        } else if (command == canvas.exitCommand) {
            canvas.hideNotify();
            // Only a strictly higher score replaces the best, and it is stored before the sound
            // plays.
            if (canvas.finalScore > canvas.bestScore) {
                canvas.bestScore = canvas.finalScore;
                writeRecord(SCORE_STORE, Integer.toString(canvas.bestScore).getBytes());
                canvas.playClip(BaseCanvas.resources.topScoreSound);
            }
            canvas.state = BaseCanvas.GAME_OVER;
            canvas.repaint();
        } else if (command == canvas.menuCommand) {
            leaveGame();
            canvas.repaint();
        } else if (canvas.selection == 4) {
            notifyDestroyed();
        } else {
            load(canvas.selection);
        }
    }

    // Stops the game and goes back to the menu; an idle game is saved for continue, after its scene is released.
    private void leaveGame() {
        // Holds the canvas's monitor so these steps run as one block against other code locked on
        // the canvas.
        synchronized (canvas) {
            canvas.hideNotify();
            // Asked before releaseScene runs.
            boolean idle = canvas.isIdle();
            canvas.releaseScene();
            if (idle) {
                writeRecord(SAVE_STORE, canvas.saveState());
                canvas.canContinue = true;
            }
            canvas.paused = false;
            canvas.state = BaseCanvas.MENU;
        }
    }

    private void load(int job) {
        loadJob = job;
        // The gauge is reset and the form shown on the calling thread before the worker starts.
        gauge.setValue(0);
        display.setCurrent(loadingForm);
        new Thread(this).start();
    }

    // Runs the slow call of the loading screen, then shows the canvas.
    public void run() {
        switch (loadJob) {
        case LOAD_ASSETS:
            canvas.loadAssets(gauge);
            break;

        case CONTINUE:
            canvas.restoreState(readRecord(SAVE_STORE), gauge);
            break;

        case ROOM:
            canvas.reloadLevel(gauge);
            break;

        default:
            canvas.startGame(loadJob, gauge);
            break;
        }
        // Only the asset load keeps the menu; every other job enters play unpaused.
        if (loadJob != LOAD_ASSETS) {
            canvas.paused = false;
            canvas.state = BaseCanvas.PLAYING;
        }
        // Queued behind the loading screen's own show and hide events, so that the canvas's showNotify comes last.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(canvas);
            }
        });
    }

    private static byte[] readRecord(String name) {
        try {
            // Passing false makes a missing store throw, which becomes null like a missing record
            // 1.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A fresh store gets its first record added as id 1; later writes overwrite id 1.
            // Failures are only printed.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("saving failed - ").append(e).toString());
        }
    }
}
