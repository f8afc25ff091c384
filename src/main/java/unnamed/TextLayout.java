/*
 * Centres a block of text on screen for a ScriptRunner, with lines laid out as columns from the
 * right: the block is one character width per line wide and one line height per character tall.
 */
package unnamed;

public final class TextLayout {
    ScriptRunner owner;
    StringBuffer text;
    int originX;
    int originY;
    int lineIndex;
    int lineCount;
    int[] lineWidths;
    int scrollX;
    int textLength;
    int charDelay;
    int tickCount;
    boolean finished;
    boolean laidOut;
    int drawX;
    int drawY;
    boolean ready = false;
    static int charWidth;
    static int lineHeight;

    /**
     * Sets the shared static charWidth to the widest of spacing plus 10, 5 or 3 that fits seven
     * characters across, and lineHeight so that eight lines fit; each construction overwrites
     * both.
     */
    public TextLayout(ScriptRunner owner) {
        this.owner = owner;
        this.laidOut = false;
        if (GameConfig.screenWidth >= 7 * (GameConfig.charSpacing + 10)) {
            charWidth = GameConfig.charSpacing + 10;
        } else if (GameConfig.screenWidth >= 7 * (GameConfig.charSpacing + 5)) {
            charWidth = GameConfig.charSpacing + 5;
        } else {
            charWidth = GameConfig.charSpacing + 3;
        }

        // Shift binds after addition, so this tests (charHeight + 4) * 8; with charHeight 12, a
        // 120-pixel screen gets 15.
        if (GameConfig.screenHeight >= GameConfig.charHeight + 4 << 3) {
            lineHeight = GameConfig.charHeight + 4;
        } else {
            lineHeight = GameConfig.charHeight + 3;
        }

    }

    /**
     * Needs text, lineWidths and lineCount set; a charDelay of 0 shows all text at once, and every
     * call increments the owner's pending and lockCount.
     */
    public final void layout() {
        int maxWidth = 0;

        for (int line = 0; line < this.lineCount; ++line) {
            maxWidth = Math.max(maxWidth, this.lineWidths[line]);
        }

        int totalWidth = this.lineCount * charWidth;
        int totalHeight = maxWidth * lineHeight;
        int right = GameConfig.screenWidth - (GameConfig.screenWidth - totalWidth) / 2;
        if (right > GameConfig.screenWidth) {
            right = GameConfig.screenWidth;
        }

        int top = (GameConfig.screenHeight - totalHeight) / 2;
        if (top < 0) {
            top = 0;
        }

        this.originX = right - (charWidth + GameConfig.charSpacing) / 2;
        this.originY = top;
        if (this.charDelay == 0) {
            this.textLength = this.text.length();
            this.finished = true;
        }

        this.lineIndex = 0;
        this.scrollX = 0;
        this.tickCount = 0;
        this.laidOut = true;
        ++this.owner.pending;
        ++this.owner.lockCount;
        this.owner.typing = true;
        this.drawX = this.originX;
        this.drawY = this.originY;
        this.ready = true;
    }
}
