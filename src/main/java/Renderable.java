/*
 * Contract for components a GameCanvas attaches, updates, sends keys to, paints, hides and
 * resumes.
 */
import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void update();
    void handleKey(int key);
    void attach(GameCanvas canvas);
    void release();
    void paint(Graphics g);
    void hide();
    void resume();
}
