/*
 * Lays out one run of text that continues on the current row. The first segment is wrapped to the
 * room left after earlier text, and the rest is wrapped to the full width less one character. The
 * constructor records the used and free width of the last row so that the next run can follow on
 * it. layout then gives each wrapped line a row number.
 */
import java.util.Vector;

final class TextLine {
    String[] lines;

    int color;

    int usedWidth;

    int freeWidth;

    int[] lineOffsets;

    /**
     * Width of one wide character, used as the least room worth continuing a row in and as a
     * margin.
     */
    private int charWidth = GameCanvas.textWidth("一");

    TextLine(ListView list, int color, String textLine, int firstLineWidth, int usedBefore, int width) {
        this.color = color;
        Vector segments = new Vector();
        String first = null;
        if (firstLineWidth < this.charWidth) {
            GameCanvas.wrapText(segments, textLine, width - this.charWidth);
        } else {
            GameCanvas.wrapText(segments, textLine, firstLineWidth);
            first = (String) segments.elementAt(0);
        }
        if (firstLineWidth < this.charWidth) {
            this.lines = new String[segments.size()];
            segments.copyInto(this.lines);
        } else if (segments.size() > 1) {
            // The first segment is cut off and the remainder is rewrapped to the full width, so
            // only the first row is narrow.
            textLine = textLine.substring(first.length(), textLine.length());
            segments.removeAllElements();
            segments.addElement(first);
            GameCanvas.wrapText(segments, textLine, width - this.charWidth);
            this.lines = new String[segments.size()];
            segments.copyInto(this.lines);
        } else {
            this.lines = new String[1];
            this.lines[0] = first;
        }
        // A trailing newline marks the row as full, so the next run starts a new row.
        if (textLine.length() > 0 && textLine.charAt(textLine.length() - 1) == '\n') {
            this.usedWidth = width;
        } else if (this.lines.length == 1) {
            this.usedWidth = GameCanvas.textWidth(this.lines[this.lines.length - 1]) + usedBefore;
        } else {
            this.usedWidth = GameCanvas.textWidth(this.lines[this.lines.length - 1]);
        }
        this.freeWidth = width - this.usedWidth - this.charWidth;
        if (this.freeWidth < this.charWidth) {
            this.usedWidth = 0;
            this.freeWidth = 0;
        }
    }

    public final String toString() {
        String out = new StringBuffer().append(this.lineOffsets[0]).append(":").append(this.lines[0]).toString();
        for (int r = 1; r < this.lines.length; r++) {
            out = new StringBuffer().append(out).append("\n").append(this.lineOffsets[r]).append(":").append(this.lines[r]).toString();
        }
        out = new StringBuffer().append(out).append(" ").toString();
        return out;
    }

    /**
     * Numbers the lines from row y. Starting at y 3, two lines get rows 3 and 4, and the method
     * returns 4 when room remains (freeWidth non-zero) or 5 otherwise.
     */
    final int layout(int y) {
        this.lineOffsets = new int[this.lines.length];
        for (int i = 0; i < this.lines.length; i++) {
            this.lineOffsets[i] = y++;
        }
        if (this.freeWidth == 0) {
            return y;
        }
        return y - 1;
    }
}
