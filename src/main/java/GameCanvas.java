/*
 * Runs the game loop on its own thread, started by the constructor: every 50 ms it applies a
 * pending screen change, takes one queued key and gives it to the widget chain if any widget is
 * pushed, or else to the current screen, then repaints and waits out the frame. Key events from
 * the UI thread are mapped to game codes and queued under the lock pollKey also takes. Screens
 * draw into the off-screen buffer through getBufferGraphics; paint adds the background and widget
 * chain to that buffer, copies it to the display and draws the soft-key labels on top. Static
 * helpers draw outlined text, wrap lines and cut images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>Title: 游戏画布</p>
 * <p>Description: 后台缓冲、按键队列、控件链、屏幕切换，以及文字和图片的工具方法</p>
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static and set by the constructor, so the static helpers and other classes read valid sizes
     * only after a canvas exists.
     */
    static int screenWidth;
    static int screenHeight;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Cached line height; prepareFont only ever raises it.
     */
    static int fontHeight = font.getHeight();

    /** 软键文字：0 确定，1 返回 */
    private static final String[] softKeyLabels = {"确定", "返回"};

    private GameMIDlet midlet;
    private ResourceProvider provider;
    private Renderable screen;
    /**
     * Pending screen id; -1 means none.
     */
    private byte nextState = -1;
    /**
     * Head of the widget chain linked through next; the tail is the top widget.
     */
    private Widget root;
    private Image background;
    /** 控件链整体重画（入链、出链、换背景）时先画背景 */
    private boolean redrawAll;
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Touched by the UI thread in keyPressed and by the loop thread in pollKey, so every access
     * locks on it.
     */
    private LinkedQueue keys = new LinkedQueue();
    /**
     * Indices into softKeyLabels; -1 hides that label.
     */
    private byte leftLabel = -1;
    private byte rightLabel = -1;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        buffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = buffer.getGraphics();
        bufferGraphics.setFont(font);
        // The loop starts at once; provider is used only on a screen change, so setProvider must
        // come before the first changeState.
        new Thread(this).start();
    }

    public final void setProvider(ResourceProvider provider) {
        this.provider = provider;
    }

    /** 切换屏幕，在下一帧生效 */
    public final void changeState(byte id) {
        nextState = id;
    }

    public final Renderable getScreen() {
        return screen;
    }

    public final Graphics getBufferGraphics() {
        return bufferGraphics;
    }

    /** 每 50 毫秒一帧：取一个按键，交给最上层控件或当前屏幕，然后重绘 */
    public final void run() {
        while (!GameMIDlet.quitRequested) {
            long frameStart = System.currentTimeMillis();
            try {
                if (nextState >= 0) {
                    byte id = nextState;
                    // Cleared before createScreen, so a changeState made while the new screen
                    // attaches or updates is kept for the next frame.
                    nextState = -1;
                    if (screen != null) {
                        // The old screen is released before the new one is created.
                        screen.release();
                    }
                    screen = provider.createScreen(id);
                    screen.attach(this);
                    screen.update();
                }
                // One key per frame: a burst of five presses takes five frames to drain.
                int key = pollKey();
                // While any widget is pushed the screen gets no keys, not even the 0 of an idle
                // frame.
                if (root != null) {
                    root.dispatchKey(key);
                } else if (screen != null) {
                    screen.handleKey(key);
                }
                repaintNow();
                // Frame budget: after 30 ms of work the thread sleeps 20; past 50 ms it does not
                // sleep.
                long wait = 50 - (System.currentTimeMillis() - frameStart);
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        midlet.exitApp();
    }

    protected final void keyPressed(int keyCode) {
        int key = mapKey(keyCode);
        // Unmapped keys (0) are dropped, so a 0 from pollKey always means no key.
        if (key != 0) {
            synchronized (keys) {
                keys.enqueue(new Integer(key));
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        // A held key repeats as fresh presses, so holding a direction keeps walking.
        keyPressed(keyCode);
    }

    /** 设备键码转成游戏键码：1 上，2 下，4 左，8 右，16 确定，25 左软键，64 右软键，数字键不变 */
    final int mapKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        // Raw codes -6 and -7 are checked before getGameAction, so those keys map to the soft-key
        // codes and not to any game action.
        if (keyCode == -6) {
            return 25;
        }
        if (keyCode == -7) {
            return 64;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 16;
        }
        return 0;
    }

    /** 取出一个按键，没有时返回 0 */
    public final int pollKey() {
        synchronized (keys) {
            Integer key = (Integer) keys.dequeue();
            return key == null ? 0 : key.intValue();
        }
    }

    public final void clearKeyState() {
        synchronized (keys) {
            // Discards every queued key.
            while (keys.dequeue() != null) {
            }
        }
    }

    /** 第一个控件作为根，之后的接在链尾 */
    public final void pushWidget(Widget widget) {
        // The next paint draws the background first, so the new widget appears over a full screen.
        redrawAll = true;
        if (root == null) {
            root = widget;
        } else {
            root.addChild(widget);
        }
    }

    /** 移除链尾的控件并释放它，其余控件重绘 */
    public final void popWidget() {
        if (root == null) {
            return;
        }
        Widget last = root;
        Widget before = null;
        while (last.next != null) {
            before = last;
            last = last.next;
        }
        // Removing the only widget empties the chain and also drops the background.
        if (before == null) {
            root = null;
            background = null;
        } else {
            before.next = null;
        }
        last.release();
        redrawAll = true;
        // Widgets left below are invalidated so they redraw over the background.
        for (Widget w = root; w != null; w = w.next) {
            w.invalidate(true);
        }
    }

    /** 最上层（链尾）的控件 */
    public final Widget getTopWidget() {
        Widget last = root;
        while (last != null && last.next != null) {
            last = last.next;
        }
        return last;
    }

    public final void setBackground(Image image) {
        background = image;
        redrawAll = true;
    }

    public final Image snapshot() {
        // Copy of the buffer as it stands; soft-key labels are not in it, since paint draws them
        // on the display only.
        return Image.createImage(buffer);
    }

    public final void setSoftKeys(byte left, byte right) {
        leftLabel = left;
        rightLabel = right;
    }

    public final void repaintNow() {
        repaint();
        // serviceRepaints waits until paint has run, so callers that draw and then sleep see each
        // frame on screen.
        serviceRepaints();
    }

    public final void clearScreen() {
        bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    protected final void paint(Graphics g) {
        Widget top = root;
        // Without widgets the buffer is shown as the screen left it.
        if (top != null) {
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            if (redrawAll && background != null) {
                bufferGraphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            // Cleared even without a background, so the background is drawn once per chain change
            // and not every frame.
            redrawAll = false;
            top.paintAll(bufferGraphics);
            // Widgets may leave a narrower clip on the shared buffer graphics, so it is reset
            // before screens draw again.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        if (leftLabel >= 0) {
            // White text with a black outline, at the bottom corners.
            drawText(softKeyLabels[leftLabel], 2, screenHeight - 1, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT, g);
        }
        if (rightLabel >= 0) {
            drawText(softKeyLabels[rightLabel], screenWidth - 2, screenHeight - 1, 16777215, 0, Graphics.BOTTOM | Graphics.RIGHT, g);
        }
    }

    /** 全屏滚动文字（关于我们），上下键滚动，左右软键返回 */
    public final void showText(String text, long frameMs) {
        ListView view = new ListView(this);
        // Lines per page from the line pitch: a 208-pixel screen with a 16-pixel font gives 208 /
        // 18 = 11.
        view.setText(text, screenHeight / (fontHeight + 2));
        pushWidget(view);
        // Left label hidden, right label 1 (返回).
        setSoftKeys((byte) -1, (byte) 1);
        int key;
        // Blocks the calling thread in its own key loop until either soft key (25 or 64) is read.
        while ((key = pollKey()) != 25 && key != 64) {
            view.onKey(key);
            repaintNow();
            GameMain.sleep(frameMs);
        }
        popWidget();
    }

    public final void hideNotify() {
        if (screen != null) {
            screen.hide();
        }
    }

    public final void showNotify() {
        if (screen != null) {
            screen.resume();
        }
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    static int textWidth(String text) {
        return font.stringWidth(text);
    }

    static void prepareFont(String sample) {
        if (fontHeight < font.getHeight()) {
            fontHeight = font.getHeight();
        }
    }

    /** 描边文字：先在四个偏移处画描边色，再画正文 */
    static void drawText(String text, int x, int y, int color, int outline, int anchor, Graphics g) {
        // The font is set on every call because g may be the display graphics rather than the
        // buffer.
        g.setFont(font);
        g.setColor(outline);
        // Outline passes at left, above, right and lower right, then the text in its own colour on
        // top.
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 按宽度和换行符把文字分成行，追加到 lines */
    static void wrapText(Vector lines, String text, int width) {
        int start = 0;
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                // A newline ends the line and is dropped; two in a row give an empty line.
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            // A line breaks before a character that would pass the width, unless it is the line's
            // first, so a single over-wide character still gets a line; with width 30 and 12-pixel
            // characters, abcd becomes ab and cd.
            if (lineWidth + w > width && i > start) {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += w;
        }
        // Nothing is added for empty text or after a final newline.
        if (start < text.length()) {
            lines.addElement(text.substring(start));
        }
    }

    static Image loadImage(String path) {
        try {
            // Any failure, a missing resource included, returns null.
            return Image.createImage("".getClass().getResourceAsStream(path));
        } catch (Exception e) {
            return null;
        }
    }

    /** 按格子大小从左到右、从上到下切图 */
    static Image[] splitImages(Image image, int w, int h) {
        // Pixels beyond whole cells are ignored: a 168 × 24 sheet cut at 24 × 24 gives 7 cells.
        int cols = image.getWidth() / w;
        Image[] cells = new Image[cols * (image.getHeight() / h)];
        for (int i = 0; i < cells.length; i++) {
            // Cell i lies at column i % cols and row i / cols.
            cells[i] = Image.createImage(image, i % cols * w, i / cols * h, w, h, 0);
        }
        return cells;
    }

    static Image[] loadImages(String path, int w, int h) {
        return splitImages(loadImage(path), w, h);
    }

    /** 画图片的一块；宽高按无符号字节读；镜像时与水平翻转组合 */
    static void drawPiece(Image image, int sx, int sy, int w, int h, int transform, boolean mirror, int x, int y, Graphics g) {
        // & 0xff turns sizes stored as signed bytes back into 0..255, e.g. -56 into 200. XOR 2
        // flips the mirror bit of the MIDP transform, so 0 (none) becomes 2 (mirror) and 5 (rotate
        // 90) becomes 7 (mirror rotate 90).
        g.drawRegion(image, sx, sy, w & 0xff, h & 0xff, mirror ? transform ^ 2 : transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static Image createPiece(Image image, int sx, int sy, int w, int h, int transform, boolean mirror) {
        // Same size masking and mirroring as drawPiece, but returns a new image.
        return Image.createImage(image, sx, sy, w & 0xff, h & 0xff, mirror ? transform ^ 2 : transform);
    }
}
