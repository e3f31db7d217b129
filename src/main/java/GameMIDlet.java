/*
 * Runs the MIDlet lifecycle. The first startApp shows a splash, loads settings from record 1 of
 * the save store, builds the single GameCanvas and shows menu screen 1. Later startApp calls only
 * resume the canvas. The canvas gets screens by id from createScreen, and exitApp pauses music
 * before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements ResourceProvider{
    private Display display;
    private GameCanvas canvas;
    public static boolean quitRequested = false;
    /**
     * Screen factory used through ResourceProvider: id 1 gives the main menu and id 4 the game;
     * any other id returns null.
     */
    public final Renderable createScreen(byte id) {
        switch (id) {
            case 1:
                return new MainMenuScreen();
            case 4:
                return new GameMain();
        }
        return null;
    }
    protected void destroyApp(boolean unconditional) {
    }
    protected void pauseApp() {
        canvas.hideNotify();
    }
    protected void startApp() {
        try {
            // canvas is null only on the first start, so setup runs once; when startApp is called
            // again after a pause, only showNotify runs.
            if (canvas == null) {
                display = Display.getDisplay(this);
                SplashScreen.showSplash(display);
                SaveStore.openWithRecords("efgame02", 1, null);
                GameMain.loadSettings(SaveStore.readRecordStream(1));
                SaveStore.closeStore();
                canvas = new GameCanvas(this);
                canvas.setProvider(this);
                switchScreen((byte) 1);
                return;
            }
            canvas.showNotify();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void switchScreen(byte screenId) {
        // the canvas is always switched to screen 1, whatever id is passed
        canvas.changeState((byte) 1);
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    public final void exitApp() {
        try {
            MusicPlayer.pause();
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
