import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Drives the game on the headless device: the game's own canvas, thread and screens, keys put into the
 * canvas key queue as the device would.
 */
final class Play {
    interface Check {
        boolean met();
    }

    final GameMIDlet midlet;
    final GameCanvas canvas;

    /** A canvas showing screen 1 (title) or 4 (the game), with the game's first settings. */
    Play(final int screen) {
        // Static state from an earlier test is reset first: quitRequested false lets the canvas
        // thread loop, and a null grid keeps newGame's map check from passing until this game
        // builds its map.
        GameMIDlet.quitRequested = false;
        GameMain.settings = new byte[]{1, 0, 0, 0, 4};
        Unit.grid = null;
        set(MainMenuScreen.class, null, "selectedIndex", new Integer(0));
        // The thread's MIDlet context and the current MIDlet are set before Display.getDisplay is
        // asked for this MIDlet's display.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new GameMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
        canvas = new GameCanvas(midlet);
        Display.getDisplay(midlet).setCurrent(canvas);
        canvas.setProvider(midlet);
        canvas.changeState((byte) screen);
        waitFor("screen " + screen, new Check() {
            public boolean met() {
                return screen == 1 ? canvas.getScreen() instanceof MainMenuScreen : canvas.getScreen() instanceof GameMain;
            }
        });
    }

    /** A new game, past the CG, on map 0. */
    static Play newGame() {
        // Cleared before the game screen is built, so a value left by an earlier test does not
        // carry into this game.
        GameMain.savedSlot = -1;
        final Play play = new Play(4);
        play.press(16);
        play.waitFor("map 0", new Check() {
            public boolean met() {
                // Map 0 counts as ready only when the grid exists and its load progress has
                // reached its total.
                return Unit.grid != null && LoadProgress.done[0] == LoadProgress.total[0];
            }
        });
        return play;
    }

    GameMain game() {
        return (GameMain) canvas.getScreen();
    }

    Unit leader() {
        return game().heroes[0];
    }

    /** Presses a game key (1 up, 2 down, 4 left, 8 right, 16 fire, 25/64 soft keys, digits) as the device key. */
    void press(int key) {
        // Keys not listed pass through as raw key codes, so 55 is Canvas.KEY_NUM7, the 7 key.
        int code = key;
        if (key == 1) {
            code = canvas.getKeyCode(Canvas.UP);
        } else if (key == 2) {
            code = canvas.getKeyCode(Canvas.DOWN);
        } else if (key == 4) {
            code = canvas.getKeyCode(Canvas.LEFT);
        } else if (key == 8) {
            code = canvas.getKeyCode(Canvas.RIGHT);
        } else if (key == 16) {
            code = canvas.getKeyCode(Canvas.FIRE);
        } else if (key == 25) {
            // Soft keys have no MIDP game action, so their raw codes -6 and -7 are sent directly.
            code = -6;
        } else if (key == 64) {
            code = -7;
        }
        canvas.keyPressed(code);
        // Gives the game thread time to take this key from its queue before the next press
        // arrives.
        pause(160);
    }

    void press(int key, int times) {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Presses keys and waits for the top widget to become one of the given class. */
    void pressUntilShown(int key, Class<?> widget) {
        press(key);
        waitShown(widget);
    }

    void waitShown(final Class<?> widget) {
        waitFor(widget.getName(), new Check() {
            public boolean met() {
                return widget.isInstance(canvas.getTopWidget());
            }
        });
    }

    void waitFor(String what, Check check) {
        // Polled every 20 ms for up to 20 s; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!check.met()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            pause(20);
        }
    }

    /** Waits until the game thread has walked the leader to the given cell. */
    void waitAt(final int col, final int row) {
        waitFor("leader at " + col + "," + row, new Check() {
            public boolean met() {
                // The grid cell is checked too, so a leader whose x,y have changed but who is not
                // yet placed in the grid is not taken as arrived.
                return leader().x == col && leader().y == row && Unit.grid[row][col] == leader();
            }
        });
        pause(120);
    }

    /** Walks below the merchant on map 0, faces it and talks. */
    void talk() {
        // Three rights from the start reach column 8, row 5, the cell below the merchant at
        // grid[4][8].
        press(8, 3);
        waitAt(8, 5);
        press(1);
        pressUntilShown(16, ListView.class);
    }

    /** Talks and opens the shop: 0 buy, 1 sell. */
    ShopScreen openShop(int sell) {
        talk();
        pressUntilShown(16, OptionMenu.class);
        // Moves down `sell` times: 0 stays on buy, 1 reaches sell.
        press(2, sell);
        pressUntilShown(16, ShopScreen.class);
        return (ShopScreen) canvas.getTopWidget();
    }

    /** Ends the canvas thread: leaves dialogs, menus and battles (retreat) so that it reaches its loop. */
    void stop() {
        // quitRequested ends the canvas thread's loop; two soft-key presses leave a dialog and a
        // menu, and 55 covers the battle case.
        GameMIDlet.quitRequested = true;
        press(64);
        press(64);
        press(55);
        pause(300);
        // Cleared so a later MIDlet in the same JVM is not told to quit.
        GameMIDlet.quitRequested = false;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A private field of the game, for what no member shows. */
    static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The field is looked up on the given type, unlike get, so a static field can be set with a
     * null owner.
     */
    static void set(Class<?> type, Object owner, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
