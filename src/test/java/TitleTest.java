/*
 * Tests the title screen and the MIDlet lifecycle on the headless device. Most tests build a title
 * canvas with Play and wait for the menu bar. They then move and fire through the entries and read
 * private widget fields. Two tests start the MIDlet as the emulator would and watch both the
 * display and the music Player's state. The settings tests reload the stored record to show that a
 * change was saved, then restore the setting so that later tests see the first settings.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** Start, title menu, settings, about, exit, pause and resume. */
@RunWith(EmulatorRunner.class)
public class TitleTest {
    private Play play;
    /** What the display showed first while the MIDlet started. */
    private Displayable firstShown;

    @After
    public void stop() {
        if (play != null) {
            play.stop();
        }
        // Cleared even when play is null: the tests that start the MIDlet themselves set it to
        // true to end its thread, and the exit test leaves it true.
        GameMIDlet.quitRequested = false;
    }

    /** The MIDlet as the emulator starts it: splash, settings, then the title with its music. */
    private GameCanvas startMidlet(GameMIDlet[] started) {
        GameMIDlet.quitRequested = false;
        MusicPlayer.release();
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        final GameMIDlet midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        started[0] = midlet;
        firstShown = null;
        Display display = Display.getDisplay(midlet);
        // startApp runs on a separate thread so that this one can sample the display while the
        // splash and then the title are shown.
        new Thread() {
            public void run() {
                midlet.startApp();
            }
        }.start();
        // Polls for up to 8 seconds until the canvas is current and the music Player is STARTED.
        // The first displayable seen is kept so a test can check that the splash came first. If
        // time runs out, whatever the display then shows is returned.
        long end = System.currentTimeMillis() + 8000;
        while (!(display.getCurrent() instanceof GameCanvas && music() != null
                && music().getState() == Player.STARTED) && System.currentTimeMillis() < end) {
            if (firstShown == null) {
                firstShown = display.getCurrent();
            }
            Play.pause(20);
        }
        return (GameCanvas) display.getCurrent();
    }

    private Player music() {
        // Reads the player field through a new MusicPlayer; the sound test expects null here once
        // sound is turned off.
        return (Player) Play.get(new MusicPlayer(), "player");
    }

    private void waitForMenuBar() {
        final MainMenuScreen title = (MainMenuScreen) play.canvas.getScreen();
        play.waitFor("the menu bar", new Play.Check() {
            public boolean met() {
                // Keys are sent only once the title's state byte reaches 2, the state these tests
                // take as the menu bar being shown.
                return ((Byte) Play.get(title, "state")).byteValue() == 2;
            }
        });
    }

    /** The first settings, then record 1 of efgame02 read as GameMIDlet.startApp reads it after a restart. */
    private void readSettingsAsAtStart() {
        // Resetting to the first settings before loading means any changed value seen afterwards
        // came from record 1, not from what the menu left in memory.
        GameMain.settings = new byte[]{1, 0, 0, 0, 4};
        SaveStore.openWithRecords("efgame02", 1, null);
        GameMain.loadSettings(SaveStore.readRecordStream(1));
        SaveStore.closeStore();
    }

    @Test
    public void startShowsTheSplashThenTheTitleWithItsMusic() {
        GameMIDlet[] midlet = new GameMIDlet[1];
        GameCanvas canvas = startMidlet(midlet);
        assertTrue(firstShown instanceof SplashScreen);
        assertTrue(canvas.getScreen() instanceof MainMenuScreen);
        assertEquals(Player.STARTED, music().getState());
        // No Play exists here for the @After to stop, so quitRequested is set to end the MIDlet's
        // thread.
        GameMIDlet.quitRequested = true;
    }

    @Test
    public void upAndDownMoveTheSelection() {
        play = new Play(1);
        waitForMenuBar();
        // The selection starts at 0, as Play sets it. One up reaches the exit entry, as the exit
        // test shows, and three downs from there must wrap to the entry that the settings tests
        // reach with two downs.
        play.press(1);
        play.press(2, 3);
        play.pressUntilShown(16, OptionMenu.class);
        assertEquals("系统选项", ((String[]) Play.get(play.canvas.getTopWidget(), "lines"))[0]);
    }

    @Test
    public void soundSettingTogglesAndIsKeptAfterARestart() {
        play = new Play(1);
        waitForMenuBar();
        play.press(2, 2);
        play.pressUntilShown(16, OptionMenu.class);
        // The first label shows sound on; firing it turns sound off and leaves no Player.
        assertEquals("声音-已开", ((String[]) Play.get(play.canvas.getTopWidget(), "items"))[0]);
        play.press(16);
        assertFalse(GameMain.isMusicOn());
        assertNull(music());
        play.pressUntilShown(16, OptionMenu.class);
        assertEquals("声音-已关", ((String[]) Play.get(play.canvas.getTopWidget(), "items"))[0]);

        // After reloading, sound is still off; applySoundSetting then turns it back on for the
        // tests that follow.
        readSettingsAsAtStart();
        assertFalse(GameMain.isMusicOn());
        GameMain.applySoundSetting((byte) 1, true);
    }

    @Test
    public void speedSettingTogglesAndIsKeptAfterARestart() {
        play = new Play(1);
        waitForMenuBar();
        play.press(2, 2);
        play.pressUntilShown(16, OptionMenu.class);
        assertEquals("移动速度-慢", ((String[]) Play.get(play.canvas.getTopWidget(), "items"))[1]);
        play.press(2);
        play.press(16);
        assertTrue(GameMain.isFastWalk());
        play.pressUntilShown(16, OptionMenu.class);
        assertEquals("移动速度-快", ((String[]) Play.get(play.canvas.getTopWidget(), "items"))[1]);

        readSettingsAsAtStart();
        // Choosing fast walk changes settings[4] from 4 to 8, and the reloaded record keeps 8;
        // setWalkSpeed(4) restores the first value.
        assertEquals(8, GameMain.settings[4]);
        GameMain.setWalkSpeed((byte) 4);
    }

    @Test
    public void aboutTextScrollsAndASoftKeyReturnsToTheTitle() {
        play = new Play(1);
        waitForMenuBar();
        play.press(2, 3);
        play.pressUntilShown(16, ListView.class);
        ListView about = (ListView) play.canvas.getTopWidget();
        assertFalse(about.isAtEnd());
        // Presses down at most 20 times, with an extra pause each time, and stops as soon as the
        // end is reached; the check that follows shows the end is reachable at all.
        for (int i = 0; i < 20 && !about.isAtEnd(); i++) {
            play.press(2);
            Play.pause(150);
        }
        assertTrue(about.isAtEnd());
        // Soft key 64 closes the view; a null top widget means the title shows with nothing over
        // it.
        play.press(64);
        play.waitFor("the title", new Play.Check() {
            public boolean met() {
                return play.canvas.getTopWidget() == null;
            }
        });
    }

    @Test
    public void aPanelDrawsWhereItIsPlacedAndASmallViewTakesItsSize() {
        Image atZero = Image.createImage(176, 60);
        Image moved = Image.createImage(176, 60);
        // Draws the same panel at x 0 and at x 40. Comparing the 100×60 block at each origin shows
        // that all the drawing is shifted by the x given.
        Widget.drawPanel(0, 0, 100, 60, atZero.getGraphics());
        Widget.drawPanel(40, 0, 100, 60, moved.getGraphics());
        int[] drawn = new int[100 * 60];
        int[] drawnMoved = new int[100 * 60];
        atZero.getRGB(drawn, 0, 100, 0, 0, 100, 60);
        moved.getRGB(drawnMoved, 0, 100, 40, 0, 100, 60);
        assertArrayEquals(drawn, drawnMoved);
        // A ListView built with 10 as its third argument reports a height of 10.
        assertEquals(10, new ListView(null, 20, 10).getHeight());
    }

    @Test
    public void exitAsksCancelStaysAndConfirmEnds() {
        play = new Play(1);
        waitForMenuBar();
        // Up from the first entry reaches exit, and firing it opens a confirm view.
        play.press(1);
        play.pressUntilShown(16, ListView.class);
        // Soft key 64 cancels, so no quit is requested and the title remains; firing on the
        // reopened view then confirms and sets quitRequested.
        play.press(64);
        Play.pause(300);
        assertFalse(GameMIDlet.quitRequested);
        assertTrue(play.canvas.getScreen() instanceof MainMenuScreen);
        play.pressUntilShown(16, ListView.class);
        play.press(16);
        play.waitFor("the end", new Play.Check() {
            public boolean met() {
                return GameMIDlet.quitRequested;
            }
        });
    }

    @Test
    public void pauseAndResumePauseAndResumeTheMusic() {
        GameMIDlet[] midlet = new GameMIDlet[1];
        startMidlet(midlet);
        assertEquals(Player.STARTED, music().getState());
        // Called directly on the test thread: pauseApp takes the Player back to PREFETCHED, and
        // startApp starts it again.
        midlet[0].pauseApp();
        assertEquals(Player.PREFETCHED, music().getState());
        midlet[0].startApp();
        assertEquals(Player.STARTED, music().getState());
        // As in the start test, no Play exists here, so quitRequested ends the MIDlet's thread.
        GameMIDlet.quitRequested = true;
    }
}
