/*
 * Plays one MIDI resource at a time through a single static Player. play closes any current
 * player, builds a new one from the resource path and starts it with the given loop count. pause,
 * resume and release act on that player and do nothing when there is none.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MusicPlayer implements PlayerListener {
    private static Player player = null;
    /**
     * Created once on the first play and reused, so release removes the same listener that play
     * added.
     */
    private static PlayerListener listener;
    public final void playerUpdate(Player player, String event, Object data) {

    }

    public static void play(String path, int loops) {
        if(player != null) {
            release();
        }
        try {
            Thread.sleep(50L);
            player = Manager.createPlayer("".getClass().getResourceAsStream(path), "audio/midi");
            if(listener == null) {
                listener = new MusicPlayer();
            }
            player.addPlayerListener(listener);
            player.setLoopCount(loops);
            player.start();
            ((Controllable) player).getControl("VolumeControl");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void release() {
        try {
            if(player == null) {
                return;
            }
            player.removePlayerListener(listener);
            player.close();
            player = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors from stop and start are swallowed, so pause and resume never throw.
     */
    public static void pause() {
        try {
            if(player == null) {
                return;
            }
            player.stop();
        } catch (Exception e) {

        }
    }

    public static void resume() {
        try {
            if(player == null) {
                return;
            }
            player.start();
        } catch (Exception e) {

        }
    }
}
