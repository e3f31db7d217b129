/*
 * Shows chat lines in a band that starts at mid-screen and scrolls upward. addMessage wraps text
 * into lines, queues them in messages with a time stamp each, and resets the scroll position below
 * the band. Each paint moves the text up at most one pixel every 100 ms and drops the top line
 * once it has scrolled a full line height out. messages and timestamps are kept in step, one entry
 * per wrapped line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessagePanel extends Widget {
    Vector messages;



    private Vector timestamps;
    private int speakerIndex;
    private int visibleCount;
    private int scrollOffset;
    private String[] speakerPrefixes;
    private int lineHeight;
    private long lastScrollTime;

    public MessagePanel(GameCanvas canvas) {
        this.speakerPrefixes = new String[]{"【系统】: ", "【私聊】: ", "【场景】: ", "【世界】: "};
        this.visibleCount = 8;
        this.messages = new Vector();
        this.timestamps = new Vector();
        this.lineHeight = GameCanvas.fontHeight + 2;
        this.setSize(GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.setPosition(0, 0);
        GameCanvas.font.stringWidth(this.speakerPrefixes[0]);
    }

    public final void onKey(int key) {
    }

    public final void addMessage(String message, String speaker) {
        // Always writes the speaker into slot 3 of speakerPrefixes, replacing that entry.
        this.speakerIndex = 3;
        this.speakerPrefixes[this.speakerIndex] = speaker;
        Vector lines = new Vector();
        // Wraps to the panel width less 20, which leaves room for the 10-pixel inset that
        // drawMessages uses.
        GameCanvas.wrapText(lines, message, this.width - 20);
        int lineCount = lines.size();
        for (int l = 0; l < lineCount; l++) {
            this.messages.addElement(lines.elementAt(l));
            this.timestamps.addElement(new Long(System.currentTimeMillis()));
        }
        this.lastScrollTime = System.currentTimeMillis();
        if (GameCanvas.screenHeight >= 220) {
            this.visibleCount = 7;
        } else {
            this.visibleCount = 6;
        }
        // Starts the text below its resting place. With a 240-high screen, lineHeight 14 and 7
        // visible lines, 120 - 14 + 98 gives 204 against a resting value of 106, so the text
        // begins 98 pixels low.
        this.scrollOffset = (GameCanvas.screenHeight >> 1) - this.lineHeight + this.lineHeight * this.visibleCount;
    }

    private void drawMessages(int startIdx, int lineCount, Graphics g) {
        String msg = (String) this.messages.elementAt(0);
        int textX = this.x + 10;
        // scroll up by one pixel at most every 100 ms
        if (this.scrollOffset > (GameCanvas.screenHeight >> 1) - this.lineHeight && System.currentTimeMillis() - this.lastScrollTime >= 100L) {
            this.scrollOffset--;
            this.lastScrollTime = System.currentTimeMillis();
        }
        if (lineCount == this.visibleCount) {
            // When the queue fills the band, only lines that have scrolled into view are drawn.
            // For example, 204 - 176 = 28, and 28 / 14 gives 2 lines.
            lineCount = ((GameCanvas.screenHeight >> 1) - this.lineHeight + this.lineHeight * this.visibleCount - this.scrollOffset) / this.lineHeight;
        }
        g.setClip(this.x, GameCanvas.screenHeight >> 1, this.width, this.lineHeight * (this.visibleCount - 1) - (this.lineHeight >> 1));
        for (int i = 0; i < lineCount; i++) {
            msg = (String) this.messages.elementAt(i);
            if (i == lineCount - 1 && i != this.messages.size()) {
                GameCanvas.drawText(msg, textX, i * this.lineHeight + this.scrollOffset, 14540253, 10066329, 20, g);
            } else if (this.scrollOffset <= GameCanvas.screenHeight >> 1 && i == 0) {
                GameCanvas.drawText(msg, textX, i * this.lineHeight + this.scrollOffset, 14540253, 10066329, 20, g);
            } else {
                GameCanvas.drawText(msg, textX, i * this.lineHeight + this.scrollOffset, 16777215, 10066329, 20, g);
            }
        }
        g.setClip(0, 0, this.width, this.height);
        // Once the top line is a full line above mid-screen, it is removed and the offset moves
        // back down one line, so the next line takes its place without a jump.
        if (this.scrollOffset <= (GameCanvas.screenHeight >> 1) - this.lineHeight) {
            this.scrollOffset += this.lineHeight;
            this.messages.removeElementAt(0);
            this.timestamps.removeElementAt(0);
        }
    }

    public final void release() {
        this.messages = null;
        this.timestamps = null;
    }

    public final void onPaint(Graphics g) {
        if (this.messages.size() > 0) {
            if (this.messages.size() < this.visibleCount) {
                this.drawMessages(0, this.messages.size(), g);
            } else {
                this.drawMessages(0, this.visibleCount, g);
            }
        }
    }
}
