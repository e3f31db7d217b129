import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListView extends Widget {
	private GameCanvas owner = null;

	/**
	 * Static, so all list views share one arrow, and release on any of them clears it for all.
	 */
	private static Sprite scrollArrow = null;

	// draws a panel instead of a frame
	private boolean fullScreen = false;

	// indent from left of border
	private int indent = 0;

	// line height in pixels
	private int lineSpacing = GameCanvas.fontHeight + 2;

	// in lines
	private int visibleLines;
	// in lines
	private int firstLine;
	private int totalLines;

	private boolean scrollingDown;
	private boolean scrollingUp;

	private int scrollOffset;
	private int scrollStep = GameCanvas.fontHeight >> 2;

	private TextLine currentLine = null;
	
	private Vector lines = null;

	/**
	 * Creates a scrollable list view
	 * 
	 * @param owner the canvas
	 * @param w width
	 * @param h height
	 */
	public ListView(GameCanvas owner, int w, int h) {
		this.owner = owner;
		setSize(w, h);
	}
	/**
	 * Creates a scrollable list view
	 * 
	 * @param owner the canvas
	 * @param w width
	 * @param h height
	 * @param game not used
	 */
	public ListView(GameCanvas owner, int w, int h, GameMain game) {
		this.owner = owner;
		setSize(w, h);
	}
	/**
	 * Creates a full screen scrollable list view
	 * 
	 * @param owner the canvas
	 */
	public ListView(GameCanvas owner) {
		this.owner = owner;
		this.fullScreen = true;
		setSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
	}

	/**
	 * Sets the text indented by 10 pixels with two visible lines
	 */
	public final void setIndentedText(String text, int count, int i) {
		this.indent = 10;
		setText(text, 2);
	}

	/**
	 * Sets the text; '#' followed by r, b or w starts a coloured part
	 * that ends at the next '#'
	 * 
	 * @param text     the text
	 * @param numLines number of visible lines
	 */
	public final void setText(String text, int numLines) {
		String orig = new String(text);
		int width;
		if (indent == 0) {
			// Wrap width is the view width less half of marginX, and less the indent when one is
			// set.
			width = this.width - (marginX >> 1);
		} else
			width = this.width - indent - (marginX >> 1);
		try {
			if (lines == null) {
				lines = new Vector();
			} else
				lines.removeAllElements();
			visibleLines = numLines;
			// Example: 3 lines, lineSpacing 14 and marginY 4 give 42 + 16 + 4 = 62 pixels. If this
			// exceeds the screen height, the view is clamped and visibleLines is recomputed to
			// fit.
			int height = (visibleLines * lineSpacing) + (marginY << 2) + 4;
			if (height > GameCanvas.getScreenHeight()) {
				height = GameCanvas.getScreenHeight();
				visibleLines = (height - ((marginY << 1) + 2)) / lineSpacing;
			}

			setSize(this.width, height);

			TextLine last = null;
			int pos;
			try {
				while ((pos = text.indexOf('#')) != -1) {
					if (pos != 0) {
						// Each run starts where the previous run left off (freeWidth, usedWidth),
						// so differently coloured runs can share a row.
						last = new TextLine(this, 0x1f140b, 
								text.substring(0, pos),
								last == null ? 0 : last.freeWidth,
										last == null ? 0 : last.usedWidth, width);
						lines.addElement(last);
					}
					int color = 0;
					// A '#' as the last character throws here; the inner catch stops parsing and
					// the remaining text, '#' included, is added in the default colour.
					switch (text.charAt(pos + 1)) {
					case 'b':
						color = 0xaaf1;
						break;
					case 'w':
						color = 0xffffff;
						break;
					// 'r' falls through to the break below and keeps red. 'g' and unknown letters
					// leave colour 0.
					case 'r':
						color = 0xff0000;
					case 'g':
						break;
					}
					text = text.substring(pos + 2, text.length());
					// Without a closing '#', pos is -1 and the substring below throws. The rest of
					// the text is then added uncoloured.
					pos = text.indexOf('#');
					last = new TextLine(this, color, 
								text.substring(0, pos),
								last == null ? 0 : last.freeWidth,
										last == null ? 0 : last.usedWidth, width);
					lines.addElement(last);
					text = text.substring(pos + 1, text.length());
					continue;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (text != null && text.length() > 0) {
				last = new TextLine(this, 0x1f140b, text,
						last == null ? 0 : last.freeWidth,
								last == null ? 0 : last.usedWidth, width);
				lines.addElement(last);
			}
			numLines = 0;
			last = null;
			for (int i = 0; i < lines.size(); i++) {
				last = (TextLine) lines.elementAt(i);
				numLines = last.layout(numLines);
			}

			// A positive freeWidth on the last run adds one to the line count.
			if (last != null && last.freeWidth > 0) {
				numLines++;
			}

			totalLines = numLines;
			if (totalLines > visibleLines) {
				// The arrow sprite is loaded only when the text overflows, which matches the
				// condition onPaint checks before painting it.
				Sprite.load(
						"arrow", 
						null,
						false, (byte) 0);
				Sprite.getSprite(
						"arrowup",
						false);
				scrollArrow = Sprite.getSprite(
						"arrowdown",
						false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Fallback: the whole original text becomes one default-colour run, so any markers
			// show literally.
			lines = new Vector();
			TextLine line = new TextLine(this, 0x1f140b,
					orig, 0, 0, width);
			lines.addElement(line);
			numLines = 0;
			TextLine last = null;
			for (int i = 0; i < lines.size(); i++) {
				last = (TextLine) lines.elementAt(i);
				numLines = last.layout(numLines);
			}

			if (last != null && last.freeWidth > 0) {
				numLines++;
			}

			totalLines = numLines;
			if (totalLines > visibleLines) {
				Sprite.load(
						"arrow",
						null,
						false, (byte) 0);
				Sprite.getSprite(
						"arrowup", 
						false);
				scrollArrow = Sprite.getSprite(
						"arrowdown", 
						false);
			}
		}
	}

	/**
	 * Keyboard command handler
	 * 
	 * @param keys	 key code
	 */
	public final void onKey(int keys) {
		if (isRepeat(keys))
			return;

		switch (keys) {
		// scroll down
		case 2:
		case 16:
			// Keys only set a flag. onPaint moves the text a step per frame.
			if (firstLine < totalLines - visibleLines) {
				scrollingDown = true;
				return;
			}
			break;
		// scroll up
		case 1:
			if (firstLine > 0) {
				scrollingUp = true;
			}
			break;
		default:			
		}
	}

	/**
	 * Is list view at end
	 * 
	 * @return true if at end
	 */
	public final boolean isAtEnd() {
		// Also true when everything already fits.
		if (firstLine >= totalLines - visibleLines)
			return true;
		return false;
	}

	/**
	 * Releases the lines and the scroll arrow
	 */
	public final void release() {
		lines = null;
		scrollArrow = null;
	}

	/**
	 * Paints the ListView
	 * 
	 * @param g	 graphics
	 */
	public final void onPaint(Graphics g) {
		if (fullScreen)
			drawPanel(x, y, width, height, g);
		else
			drawFrame(x, y, width, height, g);

		int left;
		if (indent != 0) {
			left = x + marginX + indent;
		} else
			left = x + (marginX + 4);

		// These locals shadow the fields, so the widget's own position and size are read through
		// this.
		int y, height, x, width;
		if (indent != 0) {
			y = this.y + (marginY + marginY) + 2;
		} else
			y = this.y + marginY + 2;
		x = left;
		height = this.height - (marginY + marginX) - 1;
		width = (this.width - (marginX + indent)) - 2;
		g.setClip(x, y, width + marginX + marginX, height);

		int size = lines.size();
		y -= scrollOffset;
		x = left;
		boolean newLine;
		int length;
		for (int i = 0; i < size; i++) {
			currentLine = (TextLine) lines.elementAt(i);

			newLine = false;

			length = currentLine.lineOffsets.length;
			g.setColor(currentLine.color);
			int savedx = x;
			// walk thru lines offsets
			for (int j = 0; j < length; j++) {				
				// lineOffsets holds each wrapped piece's absolute row. Only rows in the window are
				// drawn.
				if (currentLine.lineOffsets[j] >= (firstLine)
						&& (currentLine.lineOffsets[j] < firstLine + visibleLines)) {
					GameCanvas.drawText(currentLine.
									lines[j], x, y, currentLine.color, 0xffffff, Graphics.TOP | Graphics.LEFT, g);
					newLine = true;
					y += lineSpacing;
					savedx = x;
					x = left;
				}
			}
			// Steps back one row and moves x past the drawn text, so the next run continues on the
			// same row.
			if (newLine && currentLine.freeWidth > 0) {
				y -= lineSpacing;
				x = savedx + GameCanvas.textWidth(
										currentLine.lines[length - 1]);
			}
		}

		// scroll down
		if (scrollingDown) {
			// scrollStep is fontHeight >> 2. With fontHeight 16 that is 4, so a line finishes
			// scrolling after 4 paints.
			scrollOffset += scrollStep;
			if (scrollOffset >= GameCanvas.fontHeight) {
				scrollOffset = 0;
				scrollingDown = false;
				firstLine++;
			}

			// scroll up
		} else if (scrollingUp) {
			scrollOffset -= scrollStep;
			if (scrollOffset <= -GameCanvas.fontHeight) {
				scrollOffset = 0;
				scrollingUp = false;
				firstLine--;
			}
		}

		// Clip is reset so the arrow below the text area is not cut off.
		g.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());

		if (firstLine + visibleLines < totalLines) {
			scrollArrow.paint(this.x + (this.width >> 1) - 2, this.y
					+ this.height - 2, g);
			scrollArrow.nextFrameWrapped();
		}
	}
}
