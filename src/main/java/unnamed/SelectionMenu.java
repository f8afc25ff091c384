/*
 * Drives a stack of nested list menus: handleInput reads KeyInput slots to move a cursor, open the
 * chosen entry's target menu or go back, and draw lays out and paints every open level. Each
 * menu's entries sit in menus and its layout in a menuData row holding item width, visible rows,
 * description rows, a remember-selection flag, text alignment, x, y and drawing flags. The stack
 * array keeps menu, selection and scroll window for each open level, while the current level also
 * lives in currentMenu, selected, windowStart and windowEnd. Confirm and back only record a
 * pending action, which the next handleInput call applies before reading keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SelectionMenu {
    /**
     * itemWidth, itemX, frameY and frameBottom are left holding the layout of the last level draw
     * processed.
     */
    public int itemWidth;
    private int bodyHeight;
    public int itemX;
    private int itemY;
    /**
     * padX or padY plus margin is the gap between the frame and the item area on each side, 8
     * pixels with the defaults.
     */
    public int padY = 3;
    public int padX = 3;
    private int frameWidth;
    public int frameHeight;
    private int frameX;
    public int frameY;
    public int frameBottom;
    private int descriptionRows;
    public int scrollWidth;
    public int margin = 5;
    /**
     * Line count of the last description drawn; handleInput compares paging against it.
     */
    private int descriptionLines = 0;
    /**
     * First description line shown; paging moves it, and changing the selection or level resets it
     * to 0.
     */
    private int scrollOffset = 0;
    public Vector[] menus;
    private int[][] menuData;
    /**
     * Last selection per menu; read back only for menus whose menuData[3] is nonzero.
     */
    private int[] savedIndexes;
    // four ints per level: menu, selected item, window start, window end
    public int[] stack = new int[20];
    /**
     * A true entry draws the cursor bar on every row of that level; going back from the level
     * clears it.
     */
    public boolean[] stackFlags = new boolean[20];
    public int depth;
    private int currentMenu;
    private int selected;
    /**
     * Number of levels to pop on the next handleInput call, one per loop pass.
     */
    public int pendingMoves;
    private int pendingAction;
    private int pendingTarget;
    private int windowStart;
    private int windowEnd;
    private int upState;
    private int upRepeat;
    private int downState;
    private int downRepeat;

    /**
     * When true, left and right also move the cursor, as up and down.
     */
    public boolean keyRepeat;
    public int frameStyle;
    public int lineHeight = GameConfig.lineHeight;

    public SelectionMenu(Vector[] menus, int[][] menuData) {
        this.menus = menus;
        this.menuData = menuData;
        savedIndexes = new int[menus.length];
        reset();
    }

    /**
     * Menus whose menuData[3] is 0 always open at their first item.
     */
    private int getSavedIndex(int menu) {
        if (menuData[menu][3] == 0) {
            return 0;
        }
        return savedIndexes[menu];
    }

    /**
     * Returns to root menu 0 at depth 0 and drops pending actions; windowStart keeps its value and
     * clampWindow then fits the window around the selection.
     */
    public final void reset() {
        currentMenu = 0;
        depth = 0;
        this.stack[1] = 0;
        this.stack[0] = 0;
        this.pendingAction = 0;
        this.pendingMoves = 0;
        this.selected = this.getSavedIndex(this.currentMenu);
        this.clampWindow();
    }

    /**
     * Field 0 is the menu, 1 the selection, 2 the window start, 3 the window end; level 2 field 1
     * reads stack[9].
     */
    public final int getStackField(int level, byte field) {
        return stack[(level << 2) + field];
    }

    /**
     * Takes a stack level, not an item index, and returns the entry selected there; a stored
     * selection out of range falls back to item 0, and an empty menu gives null.
     */
    public final MenuEntry getItemAt(int index) {
        Vector vector;
        if ((vector = menus[stack[(index << 2)]]).size() > 0) {
            int pick;
            if ((pick = getStackField(index, (byte) 1)) < 0 || pick >= vector.size()) {
                pick = 0;
            }
            return (MenuEntry) vector.elementAt(pick);
        }
        return null;
    }

    /**
     * Sets the selection of a menu at every stack level showing it, remembers it, and moves the
     * live cursor if it is the current menu. savedIndexes is written even where menuData[3] is 0,
     * though getSavedIndex then ignores it.
     */
    public final void setItemIndex(int menu, int value) {
        for (int slot = 0; slot <= this.depth; ++slot) {
            if (menu == getStackField(slot, (byte) 0)) {
                stack[(slot << 2) + 1] = value;
            }
        }
        savedIndexes[menu] = value;
        if (currentMenu == menu) {
            selected = value;
            clampWindow();
        }
    }

    private void moveSelection(int delta) {
        // Adding the size before the modulo keeps the result non-negative: size 5, selected 0,
        // delta -1 gives (0-1+5)%5 = 4. The menu must not be empty, which handleInput checks
        // first.
        selected = (selected + delta + menus[currentMenu].size()) % menus[currentMenu].size();
        clampWindow();
        scrollOffset = 0;
    }

    /**
     * Wraps an out-of-range selection, negative to the last item and too large to 0, then shifts a
     * window of menuData[1] rows to contain it. With 4 rows and 10 items, selected 7 in window 0
     * to 4 gives 4 to 8, then selected 2 gives 2 to 6. The end can pass the list size when there
     * are fewer items than rows; draw stops at the size.
     */
    private void clampWindow() {
        int n;
        if (selected < 0) {
            selected = (n = menus[currentMenu].size()) - 1;
        }
        if (selected >= (n = menus[currentMenu].size())) {
            selected = 0;
        }
        if (windowStart <= 0) {
            windowStart = 0;
            windowEnd = menuData[currentMenu][1];
        }
        // Slides the window up one row at a time while it runs past the list end, so a shorter
        // list still fills the rows it can.
        while (windowStart > 0 && n < windowEnd) {
            --windowStart;
            windowEnd = windowStart + menuData[currentMenu][1];
        }
        if (selected < windowStart) {
            windowStart = selected;
            windowEnd = windowStart + menuData[currentMenu][1];
        }
        if (selected >= windowEnd) {
            windowEnd = selected + 1;
            windowStart = windowEnd - menuData[currentMenu][1];
        }
    }

    /**
     * Returns 0 when nothing happened, 1 when the cursor moved or the description paged, 2 on
     * confirm and 3 on back. Confirm and back take effect at the start of the next call, so the
     * selected entry can still be read in between.
     */
    public final int handleInput() {
        // pendingMoves pops that many levels: with 2 at depth 3, pass one sets action -1, pass two
        // pops to depth 2 and sets -1 again, pass three pops to depth 1 and leaves.
        while (pendingAction != 0 || pendingMoves > 0) {
            // A negative target on the confirmed entry opens nothing; the action is simply cleared
            // below.
            if (this.pendingAction > 0 && this.pendingTarget >= 0) {
                // open the chosen submenu
                this.stack[(this.depth << 2) + 2] = this.windowStart;
                this.stack[(this.depth << 2) + 3] = this.windowEnd;
                // The parent's window is saved before depth grows so going back restores its
                // scroll position.
                ++this.depth;
                this.currentMenu = this.pendingTarget;
                // The submenu opens at its remembered item or 0, scrolled to the top until
                // clampWindow brings the selection into view.
                this.selected = this.getSavedIndex(this.currentMenu);
                this.stack[this.depth << 2] = this.currentMenu;
                this.stack[(this.depth << 2) + 1] = this.selected;
                this.windowStart = 0;
                this.clampWindow();
            }
            if (this.pendingAction < 0) {
                // return to the parent menu
                this.stackFlags[this.depth] = false;
                // Restores the parent's menu, selection and window as stored when the child was
                // opened.
                --this.depth;
                this.currentMenu = this.stack[this.depth << 2];
                this.selected = this.stack[(this.depth << 2) + 1];
                this.windowStart = this.stack[(this.depth << 2) + 2];
                this.windowEnd = this.stack[(this.depth << 2) + 3];
            }
            this.pendingAction = 0;
            this.scrollOffset = 0;
            if (this.pendingMoves <= 0) continue;
            this.pendingAction = -1;
            --this.pendingMoves;
        }
        this.clampWindow();
        // Keeps the stack copy of the selection current, so draw and getItemAt see it.
        this.stack[(this.depth << 2) + 1] = this.selected;
        if (menus[currentMenu].size() > 0) {
            // up
            if (KeyInput.isKeyDown(2) || this.keyRepeat && KeyInput.isKeyDown(4)) {
                // Holding the key steps upState 0, 1, 2; from 2 it waits until upRepeat passes 3,
                // then goes 0 and 1 again. Since upRepeat is not reset while held, the cursor
                // moves on the first frame, then frame 7, then every third frame.
                if (this.upState < 2 || ++this.upRepeat > 3) {
                    this.upState = ++this.upState % 3;
                }
                if (this.upState == 1) {
                    this.moveSelection(-1);
                    return 1;
                }
            } else {
                this.upState = 0;
                this.upRepeat = 0;
            }
            // down
            if (KeyInput.isKeyDown(3) || this.keyRepeat && KeyInput.isKeyDown(5)) {
                // Same repeat pattern as up.
                if (this.downState < 2 || ++this.downRepeat > 3) {
                    this.downState = ++this.downState % 3;
                }
                if (this.downState == 1) {
                    this.moveSelection(1);
                    return 1;
                }
            } else {
                this.downState = 0;
                this.downRepeat = 0;
            }

            // confirm
            if (KeyInput.isKeyDown(6)) {
                // Clearing keys stops the held confirm key from firing again on the next call.
                KeyInput.clearKeys();
                this.pendingAction = 1;
                // Only recorded here; the target opens at the start of the next call.
                this.pendingTarget = ((MenuEntry) menus[currentMenu].elementAt(selected)).targetMenu;
                savedIndexes[currentMenu] = selected;
                return 2;
            }
        }

        // back
        if (KeyInput.isKeyDown(7)) {
            KeyInput.clearKeys();
            // At the root nothing is popped, but 3 is still returned.
            if (depth > 0) {
                pendingAction = -1;
            }
            savedIndexes[currentMenu] = selected;
            return 3;
        }
        if (KeyInput.isKeyDown(9)) {
            KeyInput.clearKeys();
            // Pages the description by menuData[2] rows and wraps to the top: 3 rows over 7 lines
            // go 0, 3, 6, then 0. descriptionLines comes from the last draw.
            if (scrollOffset + menuData[currentMenu][2] < this.descriptionLines) {
                scrollOffset += menuData[currentMenu][2];
            } else {
                scrollOffset = 0;
            }
            return 1;
        }
        return 0;
    }

    public final void draw(GameState state, Graphics graphics) {
        // Draws levels 0 up to depth in order; the GameState can hide a level or take over parts
        // of its drawing through its hooks.
        for (int menuIndex = 0; menuIndex <= this.depth; ++menuIndex) {
            if (!state.isMenuLevelShown(menuIndex)) continue;
            int menuId = this.stack[menuIndex << 2];
            // The current level uses the live cursor and window, parent levels the values saved on
            // the stack.
            int selectedIndex = menuIndex == this.depth ? this.selected : this.stack[(menuIndex << 2) + 1];
            int firstVisible = menuIndex == this.depth ? this.windowStart : this.stack[(menuIndex << 2) + 2];
            int lastVisible = menuIndex != this.depth ? this.stack[(menuIndex << 2) + 3] : this.windowEnd;
            Vector vector = this.menus[menuId];
            this.itemWidth = this.menuData[menuId][0];
            this.bodyHeight = this.menuData[menuId][1] * this.lineHeight;
            this.descriptionRows = this.menuData[menuId][2];
            if (this.descriptionRows != 0) {
                // A description area adds its rows plus one margin above and one below.
                this.bodyHeight += this.descriptionRows * this.lineHeight + (this.margin << 1);
            }
            // -1 in menuData[6] or [5] centres the box against GameConfig.contentY or contentX.
            this.itemY = this.menuData[menuId][6] == -1 ? (GameConfig.contentY - this.bodyHeight) / 2 : this.menuData[menuId][6];
            this.itemX = this.menuData[menuId][5] == -1 ? (GameConfig.contentX - this.itemWidth) / 2 : this.menuData[menuId][5];
            // With defaults padX 3 and margin 5, the frame is itemWidth+16 wide and starts 8
            // pixels left of itemX; frameHeight adds 23 to bodyHeight.
            this.frameWidth = this.itemWidth + 2 * this.padX + 2 * this.margin;
            this.frameHeight = this.bodyHeight + 2 * this.padY + 3 * this.margin + 2;
            this.frameX = this.itemX - this.padX - this.margin;
            this.frameY = this.itemY - this.padY - this.margin;
            // frameBottom marks the end of the item rows, not counting the description area.
            this.frameBottom = this.itemY + this.menuData[menuId][1] * this.lineHeight;
            SpriteSheet spriteSheet = ResourceCache.getImage(ResourceCache.pathCursorBar, -1, -1, 1);
            // Centres the cursor bar image vertically in a charHeight+2 row.
            int cursorOffset = (GameConfig.charHeight + 2 - spriteSheet.getFrameHeight()) / 2;
            int flags = this.menuData[menuId][7];
            // A true return from paintExtra replaces all default drawing for this level.
            if (!state.paintExtra(graphics, menuIndex)) {
                // Flag 0x10 draws a window: the fill here before the rows, the border after them.
                if ((flags & 0x10) != 0) {
                    Painter.drawFill(graphics, this.frameX, this.frameY, this.frameWidth, this.frameHeight, this.frameStyle);
                }
                // A 5-pixel scroll bar appears only when the menu has more entries than visible
                // rows.
                this.scrollWidth = vector.size() > this.menuData[menuId][1] ? 5 : 0;
                if (this.scrollWidth > 0) {
                    int barX = this.itemX + this.itemWidth;
                    if ((flags & 0x10) == 0) {
                        barX -= 3;
                    }
                    int barHeight = this.menuData[menuId][1] * this.lineHeight;
                    Painter.drawScrollBar(graphics, barX, this.itemY, barHeight, firstVisible, this.menuData[menuId][1], vector.size());
                }
                MenuEntry cursorEntry = null;
                int itemIndex;
                int row;
                for (itemIndex = firstVisible, row = 0; itemIndex < vector.size() && itemIndex < lastVisible; ++itemIndex, ++row) {
                    int rowOffset = row * this.lineHeight + 1;
                    int drawX = this.itemX + 3;
                    int drawY = this.itemY + rowOffset;
                    MenuEntry entry = (MenuEntry) vector.elementAt(itemIndex);
                    graphics.setColor(Painter.textColor);
                    // Flag 4 draws the cursor bar behind the selected row, or behind every row
                    // when the level's stackFlags entry is set; cursorEntry ends as the last such
                    // row.
                    if ((flags & 4) != 0 && (selectedIndex == itemIndex || stackFlags[menuIndex])) {
                        // Entries of menu 1 that lead to menu 4 get a bar shifted right by 41
                        // pixels and 40 narrower.
                        int x = this.itemX + 1 + (menuId == 1 && entry.targetMenu == 4 ? 41 : 0);
                        int y = this.itemY + rowOffset + cursorOffset;
                        int width = this.menuData[menuId][0] - this.scrollWidth - 2 - (menuId == 1 && entry.targetMenu == 4 ? 40 : 0);
                        Painter.drawTitleBar(graphics, x, y, width);
                        cursorEntry = entry;
                    }
                    // A true return from drawMenuRow replaces the default row content; drawItem
                    // below runs either way.
                    if (!state.drawMenuRow(graphics, menuIndex, entry, itemIndex, drawX, drawY)) {
                        int offset = 0;
                        // Flag 8 draws a 16x16 icon from sheet params[0], frame params[1], and
                        // moves later content past it.
                        if ((flags & 8) != 0) {
                            String iconName = entry.params[0];
                            int iconIndex = Integer.parseInt(entry.params[1]);
                            SpriteSheet icon = ResourceCache.getImage(iconName, 16, 16, -1);
                            icon.drawFrame(graphics, iconIndex, drawX - 1, drawY + 1);
                            offset = icon.getFrameWidth() + 2;
                        }
                        // Flag 1 draws the text in colour params[4], after the icon when
                        // menuData[4] is 0, otherwise centred in the width left of the scroll bar.
                        if ((flags & 1) != 0) {
                            if (this.menuData[menuId][4] == 0) {
                                graphics.setColor(Integer.parseInt(entry.params[4]));
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                Painter.drawString(graphics, entry.text, drawX + offset, drawY, GameConfig.useAltColors);
                                offset += Painter.stringWidth(entry.text);
                            } else {
                                // centre the text in the row
                                int centerOffset = (this.itemWidth - this.scrollWidth - Painter.stringWidth(entry.text)) / 2;
                                graphics.setColor(Integer.parseInt(entry.params[4]));
                                Painter.drawString(graphics, entry.text, this.itemX + centerOffset + 1, drawY, GameConfig.useAltColors);
                                // Turns the centred text's right edge back into an offset from
                                // drawX, so an inline description follows the text.
                                offset = this.itemX + centerOffset + 1 + Painter.stringWidth(entry.text) - drawX;
                            }
                        }
                        if ((flags & 2) != 0) {
                            // Flag 2 draws params[2] near the right edge; 9999 hides it.
                            int number = Integer.parseInt(entry.params[2]);
                            if (number != 9999) {
                                Painter.drawNumber(number, false, 2, graphics, drawX + (this.itemWidth - this.scrollWidth - 6), drawY);
                            }
                        }
                        String description;
                        // Flag 0x20 draws the entry's description on the same row, params[3]
                        // pixels after the text.
                        if ((flags & 0x20) != 0 && (description = entry.description) != null) {
                            Painter.drawText(description, 999, 0, 99, graphics, drawX + offset + Integer.parseInt(entry.params[3]), drawY, GameConfig.useAltColors);
                        }
                    }
                    state.drawItem(graphics, menuIndex, entry, drawX, drawY);
                }
                if ((flags & 0x10) != 0) {
                    Painter.drawWindowBorder(graphics, this.frameX, this.frameY, this.frameWidth, this.frameHeight, this.frameStyle);
                }
                // The description box shows the cursor entry unless the state draws it itself, and
                // only when the menu reserves description rows.
                if (cursorEntry != null && !state.drawCursorDescription(graphics, cursorEntry, 0) && this.descriptionRows > 0) {
                    int textY = this.frameY + this.menuData[menuId][1] * this.lineHeight + 4;
                    String description;
                    if ((description = cursorEntry.description) != null) {
                        graphics.setColor(Painter.textColor);
                        // Draws from scrollOffset and stores the line count that paging in
                        // handleInput checks.
                        this.descriptionLines = Painter.drawText(description, this.itemWidth - 4, this.scrollOffset, this.descriptionRows, graphics, this.itemX + 3, textY + 8 - 1, GameConfig.useAltColors);
                    }
                }
            }
        }
    }

    /**
     * Moves the laid-out box to a new frame top while keeping frameBottom the same distance below
     * itemY: frameY 40 with defaults puts itemY at 48. draw recomputes these fields, so the change
     * lasts until the next draw.
     */
    public final void setY(int frameY) {
        this.frameBottom -= this.itemY;
        this.frameY = frameY;
        this.itemY = this.frameY + this.padY + this.margin;
        this.frameBottom += this.itemY;
    }
}
