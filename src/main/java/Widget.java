/*
 * Base for screen widgets linked into a chain through next: addChild appends at the tail,
 * dispatchKey hands keys to the tail, and paintAll repaints dirty widgets plus the tail.
 * Subclasses supply onPaint, onKey and release, and the static helpers draw bordered boxes using
 * an edge image loaded once when the class initialises.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Widget {
	protected static int marginX = 6;
	protected static int marginY = 6;

	public Image panelImage = null;
	private static Image edgeImage;

	private static int edgeW;
	private static int edgeH;

	protected int x;
	protected int y;

	protected int width;
	protected int height;

	private int halfW;
	private int halfH;

	private int cornerW = 12;
	private int cornerH = 12;

	private ScreenListener listener;
	byte leftKey = -1;
	byte rightKey = -1;
	Widget next;
	private boolean dirty;
	private int lastKey;
	private long pressTime;
	private long lastRepeat;

	static {
		// If loading the edge sprite fails, the exception is printed and edgeW and edgeH stay 0.
		edgeW = 0;
		edgeH = 0;

		try {
			Sprite.load("edge", null, false, (byte)0);
			edgeW = (edgeImage = Sprite.getSprite("edge", false).getIcon()).getWidth();
			edgeH = edgeImage.getHeight();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Corner sizes are scaled down against the long side, e.g. 40 × 100 gives halfH 50, 50 / 12 =
	 * 4 and cornerW 40 / 4 = 10; they persist, so a later call works from the earlier values, and
	 * halfW is left at 0.
	 */
	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		this.halfW = width >> 1;
		this.halfH = height >> 1;
		if (height > width && this.halfH >= this.cornerH) {
			this.cornerW = width / (this.halfH / this.cornerH);
		}

		if (width > height && this.halfW >= this.cornerW) {
			this.cornerH = height / (this.halfW / this.cornerW);
		}

		this.halfW = 0;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public abstract void release();

	public abstract void onPaint(Graphics graphics);

	public abstract void onKey(int key);

	public final int getHeight() {
		return this.height;
	}

	public final int getX() {
		return this.x;
	}

	public final int getY() {
		return this.y;
	}

	public final byte getLeftKey() {
		return this.leftKey;
	}

	public final byte getRightKey() {
		return this.rightKey;
	}

	/** Returns true while the same key is still held within 300 ms of its first press. */
	protected final boolean isRepeat(int key) {
		// A key of 0 clears the remembered key, so the next press opens a new 300 ms window.
		if (key == 0) {
			if (this.lastKey != 0) {
				this.lastKey = 0;
			}
		} else if (this.lastKey != 0 && this.lastKey == key) {
			long time;
			if ((time = System.currentTimeMillis()) - this.pressTime < 300L) {
				return true;
			}

			// Past the window the call returns false and keeps the time in lastRepeat.
			if (time - this.lastRepeat >= 0L) {
				this.lastRepeat = time;
			}
		} else {
			this.lastKey = key;
			this.pressTime = System.currentTimeMillis();
		}

		return false;
	}

	/**
	 * Keys always go to the tail widget; when it has a listener, codes 25, 64 and 16 call onShow,
	 * onHide and onUpdate instead of onKey.
	 */
	public final void dispatchKey(int key) {
		Widget target;
		for(target = this; target.next != null; target = target.next) {
		}

		if (target.listener != null) {
			if (key == 25) {
				target.listener.onShow(target);
				return;
			}

			if (key == 64) {
				target.listener.onHide(target);
				return;
			}

			if (key == 16) {
				target.listener.onUpdate(target);
				return;
			}
		}

		target.onKey(key);
	}

	public final void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public final void setKeys(byte leftKey, byte rightKey) {
		this.leftKey = leftKey;
		this.rightKey = rightKey;
	}

	/**
	 * Makes the next paintAll repaint this widget.
	 */
	public final void invalidate(boolean flag) {
		this.dirty = true;
	}

	/**
	 * Recurses to the tail and marks each widget passed on the way dirty, so the whole chain
	 * repaints once.
	 */
	public final void addChild(Widget child) {
		this.dirty = true;
		if (this.next != null) {
			this.next.addChild(child);
		} else {
			this.next = child;
		}
	}

	/** Paints every dirty widget of the chain and always the last one. */
	public final void paintAll(Graphics graphics) {
		// Widgets are painted head to tail, so the tail is drawn last, over the others; dirty
		// flags are cleared after painting.
		Widget current = this;
		while(true) {
			if (current.dirty || current.next == null) {
				current.onPaint(graphics);
				current.dirty = false;
			}

			if (current.next == null) {
				return;
			}

			current = current.next;
		}
	}

	/**
	 * Leaves the clip set to the frame's rectangle, so callers must reset it. Draws a filled box
	 * with outlines at insets 0, 1 and 2 and a 3 × 3 square outline in each inner corner.
	 */
	public static void drawFrame(int x, int y, int w, int h, Graphics graphics) {
		graphics.setClip(x, y, w, h);
		graphics.setColor(16774553);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(9825056);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.setColor(19968);
		graphics.drawRect(x, y, w - 1, h - 1);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.drawRect(x + 2, y + 2, 2, 2);
		graphics.drawRect(x + 2, y + h - 5, 2, 2);
		graphics.drawRect(x + w - 5, y + 2, 2, 2);
		graphics.drawRect(x + w - 5, y + h - 5, 2, 2);
	}

	/**
	 * Also leaves the clip on its rectangle. The edge image is centred near the top and bottom,
	 * e.g. w 100 and edgeW 40 put it at x + 30, between solid 11-px side bars with square blocks
	 * at their ends.
	 */
	public static void drawPanel(int x, int y, int w, int h, Graphics graphics) {
		graphics.setClip(x, y, w, h);
		graphics.setColor(16774553);
		graphics.fillRect(x, y + 1, w, h - 2);
		graphics.setColor(9825056);
		graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		graphics.setColor(19968);
		graphics.drawRect(x + 1, y + 1, w - 3, h - 3);
		graphics.fillRect(x, y + 5, w, edgeH);
		graphics.drawImage(edgeImage, x + (w - edgeW >> 1), y + 5, 20);
		graphics.fillRect(x, y + h - edgeH - 5, w, edgeH);
		graphics.drawImage(edgeImage, x + (w - edgeW >> 1), y + h - edgeH - 5, 20);
		graphics.setColor(9825056);
		graphics.drawRect(x, y, 10, h);
		graphics.drawRect(x + w - 11, y, 10, h);
		graphics.setColor(24095);
		graphics.fillRect(x + 1, y + 1, 9, h - 2);
		graphics.fillRect(x + w - 10, y + 1, 9, h - 2);
		graphics.setColor(19968);
		graphics.fillRect(x + 1, y + 1, 9, 9);
		graphics.fillRect(x + w - 10, y + 1, 9, 9);
		graphics.fillRect(x + 1, y + h - 10, 9, 9);
		graphics.fillRect(x + w - 10, y + h - 10, 9, 9);
	}

	/**
	 * Draws two-pixel-thick L-shaped brackets 8 px long at the four corners of the rectangle from
	 * (left, top) to (right, bottom), without touching the clip.
	 */
	public static void drawCorners(int left, int top, int right, int bottom, int unused, Graphics graphics) {
		graphics.setColor(16711935);
		graphics.drawLine(left, top, left + 7, top);
		graphics.drawLine(left, top, left, top + 7);
		graphics.drawLine(right - 7, top, right, top);
		graphics.drawLine(right, top, right, top + 7);
		graphics.drawLine(left, bottom, left, bottom - 7);
		graphics.drawLine(left, bottom, left + 7, bottom);
		graphics.drawLine(right - 7, bottom, right, bottom);
		graphics.drawLine(right, bottom, right, bottom - 7);
		graphics.drawLine(left + 1, top + 1, left + 1 + 6, top + 1);
		graphics.drawLine(left + 1, top + 1, left + 1, top + 1 + 6);
		graphics.drawLine(right - 1 - 6, top + 1, right - 1, top + 1);
		graphics.drawLine(right - 1, top + 1, right - 1, top + 1 + 6);
		graphics.drawLine(left + 1, bottom - 1, left + 1, bottom - 1 - 6);
		graphics.drawLine(left + 1, bottom - 1, left + 1 + 6, bottom - 1);
		graphics.drawLine(right - 1 - 6, bottom - 1, right - 1, bottom - 1);
		graphics.drawLine(right - 1, bottom - 1, right - 1, bottom - 1 - 6);
	}
}
