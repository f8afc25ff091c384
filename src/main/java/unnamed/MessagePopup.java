/*
 * Shows one dialog box for a ScriptRunner host: show sets up the text and layout, update reads
 * keys each tick and decides when to close, and paint draws. The centred layout shows the whole
 * text and closes on a key or a timer. The bottom layout types one character per frame into
 * Painter's cached panel, pauses when its rows are full, and can offer '|'-separated choices.
 * While open it holds host.pending and host.lockCount one higher, and on close it writes
 * host.choice when choices were given.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MessagePopup {
    private ScriptRunner host;
    private boolean active = false;
    private int textX;
    private int textY;
    private int textWidth;
    private int totalHeight;
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private String text;
    private String options;
    private Vector items = new Vector();
    private int selectedIndex;
    private boolean centered;
    private int face;
    private boolean typing;
    private int tick;
    private int elapsed;
    private int lineCount;
    private boolean backgroundDrawn = false;
    private int charIndex = 0;
    private int lineX = 0;
    private int lineY = 0;
    private int charTotal = 0;
    private int lineNumber = 0;
    private int color = 0;
    /**
     * Static row limit for the bottom box, set by each show and read by paint and getPopupHeight,
     * so it always reflects the latest popup.
     */
    private static int rowCount = 1;

    /**
     * The cached panel is two lines tall plus padding: a lineHeight of 15 gives 30 + 24 - 4 - 2 =
     * 48.
     */
    public MessagePopup(ScriptRunner host) {
        this.host = host;
        int twoLines = GameConfig.lineHeight << 1;
        int cacheHeight = twoLines + 24 - 4 - 2;
        Painter.createPanel(5, 4, GameConfig.screenWidth - 8, cacheHeight);
    }

    public final boolean isClosed() {
        return !this.active;
    }

    public final void show(String speaker, int faceId, String message, String choices, boolean centered) {
        // Ignored while open, so a running popup is not overwritten and the host counters are not
        // raised twice.
        if (this.active) {
            return;
        }
		//头像
        this.face = faceId;
        // Both counters are lowered exactly once, in update, when this popup closes.
        ++this.host.pending;
        ++this.host.lockCount;
        StringBuffer buffer = new StringBuffer();
        if (speaker != null) {
            // The '(' and ')' around the speaker switch the typing colour to highlightColor and
            // back in paint, so the speaker's name is typed highlighted.
            buffer.append('(').append(speaker).append('：').append(')');
        }

        if (message.length() > 0) {
            buffer.append(message);
        }

        this.text = buffer.toString();
        this.options = choices;
        this.centered = centered;
        this.typing = true;
        this.active = true;
        this.elapsed = 0;
        this.charTotal = this.text.length();
        this.lineNumber = 0;
        this.lineY = 0;
        this.lineX = 0;
        this.charIndex = 0;
        this.backgroundDrawn = false;
        this.color = Painter.textColor;
        if (this.centered) {
            // The width fits the message up to screenWidth - 60, with 30 pixels of padding each
            // side and 12 above and below. On a 240 screen a 100-pixel single line gives a
            // 160-wide box at x 40, with text at 70. The line count is taken from message, without
            // the speaker prefix.
            this.lineCount = Painter.lineCount(message, GameConfig.screenWidth - 60);
            if (this.lineCount > 1) {
                this.textWidth = GameConfig.screenWidth - 60;
                this.totalHeight = this.lineCount * GameConfig.lineHeight;
            } else {
                this.textWidth = Painter.stringWidth(message);
                this.totalHeight = GameConfig.lineHeight;
            }

            this.boxWidth = this.textWidth + 60;
            this.boxHeight = this.totalHeight + 24;
            this.boxX = (GameConfig.screenWidth - this.boxWidth) / 2;
            this.boxY = (GameConfig.screenHeight - this.boxHeight) / 2;
            this.textX = this.boxX + 30;
            this.textY = this.boxY + 12;
        } else {
            // The bottom box is two rows tall at the screen's lower edge, with text inset 30 on
            // each side.
            this.totalHeight = GameConfig.lineHeight << 1;
            rowCount = 2;
            this.boxHeight = this.totalHeight + 24;
            this.boxWidth = GameConfig.screenWidth;
            this.textWidth = this.boxWidth - 30 - 30;
            this.boxX = 0;
            this.boxY = GameConfig.screenHeight - this.boxHeight;
            this.textX = this.boxX + 30;
            this.textY = this.boxY + 12;
            // When the host canvas reports a "qqid" property, the box instead grows to the
            // message's own line count.
            if (this.host.canvas.getProperty("qqid") != null) {
                this.lineCount = Painter.lineCount(message, GameConfig.screenWidth - 60);
                this.totalHeight = GameConfig.lineHeight * this.lineCount;
                rowCount = this.lineCount;
                this.boxHeight = this.totalHeight + 24;
                this.boxWidth = GameConfig.screenWidth;
                this.textWidth = this.boxWidth - 30 - 30;
                this.boxX = 0;
                this.boxY = GameConfig.screenHeight - this.boxHeight;
                this.textX = this.boxX + 30;
                this.textY = this.boxY + 12;
            }
        }

        if (choices != null) {
            // Once FighterTable is loaded, the typed text is replaced by a prompt string chosen by
            // the soft-key layout, and charTotal is updated to match.
            if (FighterTable.loaded) {
                if (GameConfig.leftSoftConfirms) {
                    this.text = ResourceCache.getString(ResourceCache.PROMPT_SWAPPED);
                } else {
                    this.text = ResourceCache.getString(ResourceCache.PROMPT_DEFAULT);
                }
                this.charTotal = this.text.length();
            }

            this.items.removeAllElements();
            int start = 0;

            // choices are separated by '|'
            for (int pos = 0; pos < choices.length(); ++pos) {
                if (choices.charAt(pos) == '|') {
                    this.items.addElement(choices.substring(start, pos));
                    start = pos + 1;
                }
            }

            // The piece after the last '|' is always added: "Yes|No" gives two items, a string
            // without '|' gives one, and "a||b" gives an empty middle item.
            this.items.addElement(choices.substring(start, choices.length()));
            this.selectedIndex = 0;
        }

    }

    public final void update() {
        if (!this.active) {
            return;
        }
        boolean close = false;
        if (this.centered) {
			//自动关闭提示
            if (!this.host.infoShown) {
                // Key 6 closes the box only after elapsed exceeds fontHeight*4/10 ticks, which is
                // 7 when fontHeight is 18.
                ++this.elapsed;
                if (this.elapsed > (GameConfig.fontHeight << 2) / 10 && KeyInput.isKeyDown(6)) {
                    KeyInput.clearKeys();
                    close = true;
                    this.host.infoShown = false;
                }
            } else {
                ++this.elapsed;
                // Closes by itself after fontHeight*8/10 ticks, which is 14 when fontHeight is 18,
                // with no key needed.
                if (this.elapsed > (GameConfig.fontHeight << 3) / 10) {
                    close = true;
                    this.host.infoShown = false;
                }
            }
        } else if (!this.typing) {
            // Once a page is fully typed the confirm key is 6, or 0 while choices are shown and
            // FighterTable is loaded.
            int confirmKey = 6;
            if (this.options != null && FighterTable.loaded) {
                confirmKey = 0;
            }
            if (KeyInput.isKeyDown(confirmKey)) {
                this.typing = true;
                // If the last character has been reached the popup closes. Otherwise the cursor
                // goes back to the top left and typing goes on from charIndex, with
                // backgroundDrawn cleared so paint wipes the cached page.
                if (this.charIndex + 1 >= this.charTotal) {
                    close = true;
                } else {
                    this.lineX = 0;
                    this.lineY = 0;
                    this.lineNumber = 0;
                }
                this.backgroundDrawn = false;
                KeyInput.clearKeys();
            }

            // Keys 4 and 5 move the selection only after typing stops, clamped to
            // 0..items.size()-1.
            if (this.options != null) {
                if (KeyInput.isKeyDown(4)) {
                    --this.selectedIndex;
                    if (this.selectedIndex < 0) {
                        this.selectedIndex = 0;
                    }
                    KeyInput.clearKeys();
                }

                if (KeyInput.isKeyDown(5)) {
                    ++this.selectedIndex;
                    if (this.selectedIndex >= this.items.size()) {
                        this.selectedIndex = this.items.size() - 1;
                    }
                    KeyInput.clearKeys();
                }
            }
        }

        if (close) {
            if (this.options != null) {
                // host.choice is written only for popups that have choices.
                this.host.choice = this.selectedIndex;
            }
            this.active = false;
            --this.host.pending;
            --this.host.lockCount;
        }
        ++this.tick;
    }

    public final void paint(Graphics g) {
        if (!this.active) {
            return;
        }
        // The cached panel keeps the typed characters between frames; its background is redrawn
        // only once per page.
        Graphics cache = Painter.panelGraphics;
        if (!this.backgroundDrawn) {
            Painter.drawBackground(cache, 0, 0, Painter.panelWidth, Painter.panelHeight, 0);
            this.backgroundDrawn = true;
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        Graphics faceTarget = g;
        MessagePopup popup = this;
        // The face is loaded from "/face/<id>". Ids up to 10 sit at the left edge and higher ones
        // at the right, with the bottom overlapping the box top by one pixel.
        if (popup.face > 0) {
            SpriteSheet faceSprite = ResourceCache.getImage((new StringBuffer()).append("/face/").append(popup.face).toString(), -1, -1, 1);
            int faceX = popup.face <= 10 ? 0 : GameConfig.screenWidth - faceSprite.getFrameWidth();
            int faceY = popup.boxY - faceSprite.getFrameHeight() + 1;
            faceSprite.draw(faceTarget, faceX, faceY);
        }
        g.setColor(Painter.textColor);
        if (this.centered) {
            // The centred box is drawn whole every frame, with no typing effect.
            Painter.drawBackground(g, this.boxX + 3, this.boxY + 3, this.boxWidth - 6, this.boxHeight - 6, 1);
            Painter.drawText(this.text, this.textWidth, 0, this.lineCount, g, this.textX, this.textY, GameConfig.useAltColors);
            Painter.drawFrameBorder(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 1);
            if (!this.host.infoShown) {
                SpriteSheet arrow = ResourceCache.getImage(ResourceCache.pathOther31, -1, -1, 1);
                // The arrow bobs 0 to 3 pixels with tick % 4 and appears only when a key is
                // expected to close the box.
                arrow.draw(g, this.boxX + this.boxWidth / 2, this.boxY + this.boxHeight - 9 + this.tick % 4);
            }
        } else {
            char ch;
            if (this.typing) {
                // draws at most one visible character into the cache per frame
                scan:
                for (int pos = this.charIndex; pos < this.charTotal; ++pos) {
                    // '"' is skipped, '(' and ')' switch the colour, and '|' pushes lineX by a
                    // full textWidth, so the next visible character wraps. These cost no frame,
                    // because the loop goes on to the next character.
                    switch (ch = this.text.charAt(pos)) {
                    case '"':
                        break;
                    case '(':
                        this.color = Painter.highlightColor;
                        break;
                    case ')':
                        this.color = Painter.textColor;
                        break;
                    case '|':
                        this.lineX += this.textWidth;
                        break;
                    default:
                        if (this.lineX + GameConfig.charSpacing > this.textWidth) {
                            ++this.lineNumber;
                            // The page is full: charIndex keeps this undrawn character and typing
                            // stops until the confirm key resumes from it.
                            if (this.lineNumber >= rowCount) {
                                this.charIndex = pos;
                                this.typing = false;
                                break scan;
                            }

                            this.lineX = 0;
                            this.lineY += GameConfig.lineHeight;
                        }

                        cache.setColor(this.color);
                        // drawGlyph is tried first, and drawChar is used only when it returns
                        // false.
                        if (!Painter.drawGlyph(ch, cache, this.lineX + 30 - 3, this.lineY + 12 - 3, GameConfig.useAltColors)) {
                            Painter.drawChar(cache, ch, this.lineX + 30 - 3, this.lineY + 12 - 3, GameConfig.useAltColors);
                        }

                        this.lineX += Painter.charWidth(ch, true);
                        // charIndex records the character just drawn, and breaking out of scan
                        // limits each frame to one visible character.
                        this.charIndex = pos;
                        break scan;
                    }
                }
            }
            if (this.typing) {
                // The cursor moves past the drawn character; after the last one typing stops and
                // the choices or continue arrow can appear.
                if (this.charIndex < this.charTotal - 1) {
                    ++this.charIndex;
                } else {
                    this.typing = false;
                }
            }
            // Copies the cached panel, with all characters typed so far, onto the screen at the
            // box position.
            Painter.drawPanel(g, this.boxX, this.boxY, this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            if (!this.typing && this.options != null) {
                // Choices are laid out in a row on the line below the last typed line, 8 pixels
                // apart.
                int itemY = this.textY + this.lineY + GameConfig.lineHeight;
                int itemX = this.textX;
                for (int index = 0; index < this.items.size(); ++index) {
                    String item = (String) this.items.elementAt(index);
                    int itemWidth = Painter.stringWidth(item);
                    if (index == this.selectedIndex) {
                        g.setColor(5693665);
                        Painter.drawString(g, item, itemX + 4, itemY, GameConfig.useAltColors);
                        SpriteSheet cursor = ResourceCache.getImage(ResourceCache.pathOther37, -1, -1, 1);
                        // The cursor sits just left of the selected item and slides 0 to 3 pixels,
                        // one step every 5 ticks (tick / 5 % 4).
                        int cursorX = itemX + 4 - cursor.getFrameWidth() + this.tick / 5 % 4;
                        int cursorY = itemY + (GameConfig.charHeight + 2 - cursor.getFrameHeight()) / 2;
                        cursor.draw(g, cursorX, cursorY);
                    } else {
                        g.setColor(Painter.textColor);
                        Painter.drawString(g, item, itemX + 4, itemY, GameConfig.useAltColors);
                    }
                    itemX += itemWidth + 8;
                }
            }
            Painter.drawFrameBorder(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, 0);
            SpriteSheet marker = ResourceCache.getImage("/other/106", -1, -1, 1);
            // The marker is drawn on the box's top edge, 18 pixels left of the panel's centre.
            marker.draw(g, Painter.panelWidth / 2 - 18, this.boxY);
            // The continue arrow appears only when a page is typed and no choices are waiting.
            if (!this.centered && !this.typing && this.options == null) {
                marker = ResourceCache.getImage(ResourceCache.pathOther31, -1, -1, 1);
                marker.draw(g, (GameConfig.screenWidth - marker.getFrameWidth()) / 2, GameConfig.screenHeight - marker.getFrameHeight() + this.tick % 4);
            }
        }
    }

    /**
     * Uses the rowCount from the latest show: two rows at a lineHeight of 15 give 54.
     */
    public static int getPopupHeight() {
        return GameConfig.lineHeight * rowCount + 24;
    }
}
