/*
 * Draws lowercased text with a bitmap font, one glyph image per character, with optional centring,
 * right alignment and wave animations. setText derives the longest line and the per-line character
 * counts, which draw uses for centring; wrapText inserts line breaks and then calls setText again.
 * draw places each glyph by column and line, adds a sine offset from timer in modes 0 to 2, skips
 * glyphs outside the screen or clip, and advances timer by endTimer after each pass. A glyph's
 * image is found by the character's position in the font's name string; characters not found there
 * take up a column but draw nothing.
 */
package dalrania.slidealama;

import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    public boolean finished;
    /**
     * Character count of each line, with one spare entry.
     */
    private int[] lineWidths;
    public String text;
    public int textWidth;
    public int lineSpacing;
    private ImageSet font;
    /**
     * Animation phase passed to Trig.sin; it wraps to 0 once its scaled value reaches 6200.
     */
    private FixedPoint timer;
    /**
     * Added to timer on each draw; null freezes it.
     */
    private FixedPoint endTimer;
    public int anchor;
    /**
     * A value of 1 shifts each glyph left by textWidth.
     */
    public int align;
    public boolean visible;
    public int offsetY;
    public int offsetX;
    private int lineCount;

    /**
     * -1 is none, 0 a per-line sideways wave, 1 a bob of the whole text, and 2 a per-column wave.
     */
    private int animMode;
    private int animParam;
    private int charSpacing;
    private boolean centered;
    private int alignWidth;
    /**
     * Number of timer wraps after which the animation finishes; -1 never matches, because counter
     * counts up from 0.
     */
    private int stopAt;
    private int counter;
    private int charWidth;
    private int charHeight;
    private int padX;
    private int padY;

    public WrappedText(ImageSet font, String text) {
        this.padX = 0;
        this.padY = 0;
        this.visible = true;
        this.animMode = -1;
        this.animParam = 0;
        this.lineSpacing = 0;
        this.charSpacing = 0;
        this.centered = false;
        this.alignWidth = 0;
        this.align = 0;
        this.anchor = 20;
        this.stopAt = -1;
        this.counter = 0;
        setFont(font);
        this.text = text;
        this.text = text.toLowerCase();
        setText(this.text);
        this.timer = new FixedPoint(0);
        // endTimer starts non-null, so timer advances on every draw even when no animation is set.
        this.endTimer = new FixedPoint(1);
    }

    public final void draw(Graphics graphics) {
        if (this.visible) {
            int line = 0;
            int col = 0;
            // Bottom of the current clip, used to skip glyphs below it.
            int clipRemaining = graphics.getClipY() + graphics.getClipHeight();
            int scanoutLimit = GameCanvas.screenHeight;
            int charW = charWidth + charSpacing;
            int charH = charHeight + lineSpacing;
            int lineBaselineWidth = lineWidths[0] * charW;
            for (int i = 0; i < this.text.length(); i++) {
                char ch = this.text.charAt(i);
                if (ch == '\n') {
                    line++;
                    // lineWidths has one more entry than there are lines, so this index stays in
                    // range.
                    lineBaselineWidth = lineWidths[line] * charW;
                    col = 0;
                } else {
                    int idx = charIndex(ch) - 1;
                    if (idx > -1) {
                        int px = (col * charW) + offsetX;
                        int py = (line * charH) + offsetY;
                        if (centered) {
                            // Centring example: alignWidth 240 and a 10-character line in 8-pixel
                            // cells shift the line right by 80.
                            px += (alignWidth - lineBaselineWidth) / 2;
                        }
                        if (!this.finished) {
                            int mode = this.animMode;
                            if (mode == 0) {
                                // Subtracting the line or column number from timer staggers the
                                // phase, so the wave travels across lines or columns.
                                px += Trig.sin(FixedPoint.minusWhole(this.timer, line)).scale(this.animParam).getWhole();
                            } else if (mode == 1) {
                                py += Trig.sin(this.timer).scale(this.animParam).getWhole();
                            } else if (mode == 2) {
                                py += Trig.sin(FixedPoint.minusWhole(this.timer, col)).scale(this.animParam).getWhole();
                            }
                            // The wrap check runs for each glyph, but timer advances only after
                            // the pass, so the first glyph that sees it past the limit resets it.
                            if (this.timer.scaled >= 6200) {
                                this.timer.setWhole(0);
                                this.counter++;
                                if (this.counter == this.stopAt) {
                                    this.finished = true;
                                    this.animMode = -1;
                                }
                            }
                        }
                        int pxAdj = this.align == 1 ? this.textWidth : 0;
                        int pxFin = px + this.padX;
                        int pyFin = py + this.padY;
                        // A glyph is drawn only if its top is above both the screen bottom and the
                        // clip bottom, and less than one character height above the screen top and
                        // the clip top.
                        if (pyFin < scanoutLimit && pyFin < clipRemaining && pyFin > 0 - getCharHeight() && pyFin > graphics.getClipY() - getCharHeight()) {
                            graphics.drawImage(this.font.images[idx], pxFin - pxAdj, pyFin, this.anchor);
                        }
                    }
                    // Characters without a glyph still advance the column, so the spacing stays
                    // fixed.
                    col++;
                }
            }
            FixedPoint fixedPoint = this.endTimer;
            if (fixedPoint != null) {
                this.timer.add(fixedPoint);
            }
        }
    }

    public final void setFont(ImageSet font) {
        this.font = font;
        this.charWidth = font.getWidth();
        this.charHeight = font.getHeight();
    }

    public final void setText(String str) {
        String lower = str.toLowerCase();
        this.text = lower;
        if (str != "") {
            // textWidth is the longest line's character count times the cell width, spacing
            // included.
            this.textWidth = maxLineWidth() * (getCharWidth() + this.charSpacing);
            this.lineCount = countLines();
            computeLineWidths();
        } else {
            this.textWidth = 0;
            this.lineCount = 1;
            this.lineWidths = new int[1];
        }
    }

    public final void setAlignWidth(int width) {
        this.centered = true;
        this.alignWidth = width;
    }

    /**
     * Restarts the phase and the repeat counter; a null step freezes timer.
     */
    public final void startAnimation(int mode, int param, FixedPoint step) {
        this.animMode = mode;
        this.animParam = param;
        this.endTimer = step;
        this.timer.setWhole(0);
        this.finished = false;
        this.counter = 0;
    }

    public final int getTextHeight() {
        // Three lines of height 10 with spacing 2 give 34.
        return (this.lineCount * getCharHeight()) + (this.lineSpacing * (this.lineCount - 1));
    }

    public final int getCharWidth() {
        return this.font.getWidth();
    }

    public final int getCharHeight() {
        return this.font.getHeight();
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setPadding(int padX, int padY) {
        this.padX = padX;
        this.padY = padY;
    }

    /**
     * Returns a 1-based position in the font's name string, or 0 when the character is absent;
     * with name "abc", 'b' gives 2, which draws images[1].
     */
    private int charIndex(char c) {
        for (int i = 0; i < this.font.name.length(); i++) {
            if (this.font.name.charAt(i) == c) {
                return i + 1;
            }
        }
        return 0;
    }

    private int countLines() {
        int count = 1;
        for (int pos = 0; pos < this.text.length(); pos++) {
            if (this.text.charAt(pos) == '\n') {
                count++;
            }
        }
        return count;
    }

    private void computeLineWidths() {
        int line = 0;
        int width = 0;
        // The spare entry covers text that ends in a newline; a last line with no characters stays
        // 0.
        this.lineWidths = new int[countLines() + 1];
        for (int pos = 0; pos < this.text.length(); pos++) {
            if (this.text.charAt(pos) == '\n') {
                this.lineWidths[line] = width;
                line++;
                width = 0;
            } else {
                width++;
            }
        }
        if (width > 0) {
            this.lineWidths[line] = width;
        }
    }

    /**
     * For ab, a newline, then cde, this returns 3.
     */
    private int maxLineWidth() {
        int max = 0;
        int width = 0;
        for (int pos = 0; pos < this.text.length(); pos++) {
            if (this.text.charAt(pos) == '\n') {
                if (width > max) {
                    max = width;
                }
                width = 0;
            } else {
                width++;
            }
        }
        return width > max ? width : max;
    }

    public final void wrapText(int maxWidth) {
        String wrapped = "";
        String current = "";
        int lastSpace = -1;
        int spacePos = 0;
        // Number of characters that fit in maxWidth: 100 pixels with 8-pixel glyphs and spacing 2
        // allow 10.
        int charWidth = maxWidth / (this.charSpacing + getCharWidth());
        for (int pos = 0; pos < this.text.length(); pos++) {
            char charAt = this.text.charAt(pos);
            if (charAt == ' ') {
                lastSpace = current.length();
                spacePos = pos;
            }
            current = new StringBuffer().append(current).append(charAt).toString();
            // At the limit, the line breaks at its last space, dropping the space and rewinding
            // pos so reading resumes after it; with no space past the first character, the line is
            // cut at the limit. With a limit of 10, "hello there world" becomes hello, there and
            // world on three lines.
            if (current.length() >= charWidth) {
                StringBuffer stringBuffer = new StringBuffer(current);
                // break at the last space and continue after it
                if (lastSpace > 0) {
                    stringBuffer.delete(lastSpace, current.length());
                    pos = spacePos;
                }
                wrapped = new StringBuffer().append(wrapped).append(stringBuffer.toString()).append('\n').toString();
                lastSpace = -1;
                current = "";
            }
        }
        // The leftover characters form the last line; setText recomputes the widths and the line
        // count.
        setText(new StringBuffer().append(wrapped).append(current).toString());
    }
}
