import java.util.Vector;

final class TextLine {
    String[] lines;

    int x;

    int height;

    int remainder;

    int[] lineOffsets;

    private int charWidth = GameCanvas.textWidth("一");

    TextLine(ListView list, int lineIndex, String textLine, int firstLineWidth, int lineGap, int availHeight) {
        this.x = lineIndex;
        Vector segments = new Vector();
        String first = null;
        if (firstLineWidth < this.charWidth) {
            GameCanvas.wrapText(segments, textLine, availHeight - this.charWidth);
        } else {
            GameCanvas.wrapText(segments, textLine, firstLineWidth);
            first = (String) segments.elementAt(0);
        }
        if (firstLineWidth < this.charWidth) {
            this.lines = new String[segments.size()];
            segments.copyInto(this.lines);
        } else if (segments.size() > 1) {
            textLine = textLine.substring(first.length(), textLine.length());
            segments.removeAllElements();
            segments.addElement(first);
            GameCanvas.wrapText(segments, textLine, availHeight - this.charWidth);
            this.lines = new String[segments.size()];
            segments.copyInto(this.lines);
        } else {
            this.lines = new String[1];
            this.lines[0] = first;
        }
        if (textLine.length() > 0 && textLine.charAt(textLine.length() - 1) == '\n') {
            this.height = availHeight;
        } else if (this.lines.length == 1) {
            this.height = GameCanvas.textWidth(this.lines[this.lines.length - 1]) + lineGap;
        } else {
            this.height = GameCanvas.textWidth(this.lines[this.lines.length - 1]);
        }
        this.remainder = availHeight - this.height - this.charWidth;
        if (this.remainder < this.charWidth) {
            this.height = 0;
            this.remainder = 0;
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

    final int layout(int y) {
        this.lineOffsets = new int[this.lines.length];
        for (int i = 0; i < this.lines.length; i++) {
            this.lineOffsets[i] = y++;
        }
        if (this.remainder == 0) {
            return y;
        }
        return y - 1;
    }
}
