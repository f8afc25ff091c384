/*
 * Runs the in-game menu as a stack of levels held by one SelectionMenu over thirteen panel
 * vectors, where each level's panel id and selected row are read back through getStackField. The
 * top level is a nine-row tab bar. update reads the menu's result for the frame and rebuilds the
 * panel the next level will show. Those panels hold mission text, equipment rows, items by tab,
 * move and mind skills, volume and save slots. update also applies the chosen action to party
 * fighters, the item store or the save slots. While drawing, the menu calls back into paintExtra,
 * drawMenuRow, drawItem, isMenuLevelShown and drawCursorDescription, and these read the cursors
 * and lists that update left behind. Item and skill rows point into itemList and skillList by
 * position through MenuEntry.index, so those lists must be filled before any panel is built from
 * them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A GameState whose constructor builds every panel and leaves the screen invisible; frameCounter
 * counts update calls and drives the blinking, bobbing and background animations in the paint
 * methods.
 */
public final class InventoryScreen extends GameState {
    /**
     * One vector of MenuEntry rows per panel id; the id returned by getStackField(level, 0) is the
     * index into this array and the case label in update and paintExtra.
     */
    private Vector[] panels;
    private SelectionMenu menu = null;
    /**
     * Icon frame per tab row in drawMenuRow; the selected tab draws the same frame plus this
     * table's length, so selected row 3 uses frame 3 + 9 = 12.
     */
    private byte[] bonusValues = new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Only even positions are read, as stat ids for getStat; half the length gives 8 rows on the
     * stats page and, minus two, 6 cells on the comparison grids.
     */
    private int[] shownStats = new int[] {2, 0, 4, 1, 6, 2, 7, 3, 8, 4, 10, 5, 16, 6, 17, 7};
    private String[] categoryNames;
    private String[] tabNames;
    /**
     * Unequip row that fillTargetList always inserts at position 0 of panel 4, which is why update
     * treats row 0 there as removing the item.
     */
    private MenuEntry itemCursor;
    /**
     * partyCursor picks the member on the stats page, memberCursor the member on the equipment
     * pages, tabCursor the item tab and targetCursor the member whose skills are listed; each
     * wraps within the party size.
     */
    private int partyCursor, memberCursor, tabCursor, targetCursor;
    /**
     * Item types shown under each item tab; the array length (4) is also the tab count that
     * tabCursor wraps at.
     */
    private short[][] tabSlots = new short[][] {{0, 1, 2, 3}, {10, 11, 12, 13, 14}, {6}, {30}};
    /**
     * One equipment type per equipment row, indexed by statIndex, used to filter the items offered
     * for that row.
     */
    private short[][] tabSlotsAlt = new short[][] {{10}, {11}, {12}, {13}, {14}};
    /**
     * Types on the move skill page; fillUsableList marks types above 23 with -2, so 24 and 25 are
     * listed but refused when chosen.
     */
    private byte[] moveSkillTypes = new byte[] {20, 21, 22, 23, 24, 25};
    /**
     * Type on the mind skill page; 26 is above 23, so every listed row carries -2.
     */
    private byte[] mindSkillTypes = new byte[] {26};
    private byte statBarWidth = 54, statBarRows = 4;
    /**
     * Shared row for empty equipment slots; refreshEquipDetail sets its targetMenu like any other
     * row.
     */
    private final MenuEntry emptyItem = new MenuEntry(ResourceCache.getString(ResourceCache.TEXT_EMPTY), ResourceCache.getString(ResourceCache.TEXT_EMPTY), -1);
    /**
     * statIndex is the equipment row picked in panel 1 and indexes both tabSlotsAlt and
     * fighter.equippedIds.
     */
    private int statIndex = 0, frameCounter;
    /**
     * Scratch values indexed by stat id, for the equipped item and the highlighted item;
     * paintTargetStats clears and refills both on every call.
     */
    private int[] userStats = new int[19], targetStats = new int[19];
    /**
     * Mission text scrolling: scrollOffset stays at zero or below and its negation is the first
     * line drawn; scrollStep is the held direction; scrollTimer paces steps between update and
     * paintExtra.
     */
    private int scrollOffset, scrollStep, scrollTimer, scrollActive;
    private String detailText;
    /**
     * Save slot chosen in panel 9, kept 1-based (row 0 becomes 1) as saveSlot and loadSlot receive
     * it.
     */
    private int archiveResult = 0;
    private Vector itemList = new Vector(), skillList = new Vector();
    /**
     * Per party position outcome of the last learning check: -1 no member, 0 not a candidate, 1
     * level too low, 2 skill already known, 3 can learn.
     */
    private byte[] usableFlags = new byte[3];
    private boolean textReset = false;
    private int textOffset = 0, textTimer = 0;
    /**
     * Lines the description area shows at once; descriptions longer than this scroll.
     */
    private int layoutMode = 0;
    private int textY = 0;
    /**
     * Line count that drawCursorDescription uses to raise textY from the lower screen area.
     */
    private int panelMode = 0;

    public InventoryScreen(ScriptRunner scriptRunner) {
        super(scriptRunner);

        // The length of categoryNames fixes how many rows refreshEquipDetail builds for panel 1.
        categoryNames = new String[] {"(武器)", "(衣物)", "(首饰)", "(鞋子)"};
        tabNames = new String[] {"任务", "属性", "物品", "装备", "招式", "心经", "音量", "系统", "退出"};
        // The unequip row shows its own icon image at frame 0 through params[0] and params[1].
        itemCursor = new MenuEntry(ResourceCache.getString(ResourceCache.TEXT_UNEQUIP), ResourceCache.getString(ResourceCache.TEXT_EMPTY), -1);
        itemCursor.params[0] = ResourceCache.IMG_UNEQUIP_ICON;
        itemCursor.params[1] = "0";
        panels = new Vector[13];
        for (int slot = 0; slot < 13; slot++) {
            this.panels[slot] = new Vector();
        }
        // With a lineHeight of 16, (130 - 32) / 16 = 6 rows, which the cap below lowers to 3 for
        // panel 1.
        int calculatedRows = (130 - 2 * GameConfig.lineHeight) / GameConfig.lineHeight;
        int maxRows = calculatedRows;
        if (calculatedRows > 3) {
            maxRows = 3;
        }
        // One layout row per panel, in the same order as panels, handed to SelectionMenu; the
        // second value is a row count, and for list panels it is derived from lineHeight in the
        // same way as maxRows.
        int[][] is =
            {{
                33, this.tabNames.length, 0, 1, 1, GameConfig.contentX - 37, 4, 16
             },
             {
                 152, maxRows, 2, 1, 0, -1, -1, 13
             },
             {
                 152, (142 - (GameConfig.lineHeight << 1)) / GameConfig.lineHeight, 2, 1, 0, -1, -1, 15
             },
             {
                 152, (130 - (GameConfig.lineHeight << 1)) / GameConfig.lineHeight, 2, 1, 0, -1, -1, 13
             },
             {
                 152, (130 - (GameConfig.lineHeight << 1)) / GameConfig.lineHeight, 2, 0, 0, -1, -1, 15
             },
             {
                 119, 3, 0, 0, 0, -1, -1, 21
             },
             {
                 48, 2, 0, 0, 1, -1, -1, 21
             },
             {
                 48, 1, 0, 0, 1, -1, -1, 0
             },
             {
                 0, 1, 0, 0, 0, -1, -1, 0
             },
             {
                 115, 3, 0, 1, 0, -1, -1, 53
             },
             {
                 48, 3, 0, 1, 1, -1, -1, 21
             },
             {
                 152, (130 - (GameConfig.lineHeight << 1)) / GameConfig.lineHeight, 2, 1, 0, -1, -1, 13
             },
             {
                 48, 2, 0, 0, 1, -1, -1, 21
             }};

        // The numbers after the tab names match the panel ids update prepares for each tab row:
        // row 2 to panel 2, 3 to 1, 4 to 3, 5 to 11, 6 to 10, 7 to 12, and the last row to confirm
        // panel 6.
        Collision.fillMenu(this.panels[0], this.tabNames, null, new int[] {8, 7, 2, 1, 3, 11, 10, 12, 6});
        // Confirm panel: only row 0 triggers an action in update's case 6; any other row steps
        // back.
        Collision.fillMenu(this.panels[6], new String[] {"确定", "取消"}, null, null);
        Collision.fillMenu(this.panels[7], new String[] {ResourceCache.getString(ResourceCache.TEXT_EMPTY)}, null, new int[] {-1});
        Collision.fillMenu(this.panels[9], new String[] {"存档一", "存档二", "存档三"}, null, new int[] {6, 6, 6});
        Collision.fillMenu(this.panels[10], new String[] {"关闭", "较小", "较大"}, null, null);
        // Both rows lead to the slot list 9; on confirm, update reads which of the two was chosen
        // from two levels above.
        Collision.fillMenu(this.panels[12], new String[] {"存档", "读档"}, null, new int[] {9, 9});

        this.menu = new SelectionMenu(this.panels, is);
        this.menu.margin = 2;
        visible = false;
    }

    public final void onActiveChanged(boolean active) {
        if (active) {
            // Members may have left since the last visit, so each cursor is pulled back to the
            // last valid position before any elementAt uses it.
            this.menu.reset();

            int size = this.game.party.size();

            if (this.partyCursor >= size) {
                partyCursor = size - 1;
            }
            if (this.memberCursor >= size) {
                memberCursor = size - 1;
            }
            if (this.targetCursor >= size) {
                targetCursor = size - 1;
            }
            refreshItemList();
            // Puts level 0's stored row back as its selected index after the reset.
            this.menu.setItemIndex(0, this.menu.getStackField(0, (byte) 1));
        } else {
            // On leaving, the text and lists are dropped and this screen's images evicted, so they
            // are loaded again on the next visit.
            detailText = null;
            itemList.removeAllElements();
            skillList.removeAllElements();
            ResourceCache.evictImage(ResourceCache.IMG_SIDE_ARROWS);
            ResourceCache.evictImage(ResourceCache.IMG_TABS);
            ResourceCache.evictImage(ResourceCache.IMG_MONEY_DIGITS);
            ResourceCache.evictImage(ResourceCache.IMG_SIDE_ARROWS);
            ResourceCache.evictImage(ResourceCache.IMG_STAT_ICONS);
            ResourceCache.evictImage(ResourceCache.IMG_STAT_LABELS);
            ResourceCache.evictImage(ResourceCache.IMG_COMPARE_ARROWS);
            ResourceCache.evictImage(ResourceCache.IMG_MENU_ICONS);
            ResourceCache.evictImage(ResourceCache.IMG_ITEM_ICONS);
            ResourceCache.evictImage(ResourceCache.IMG_UNEQUIP_ICON);
        }
        this.frameCounter = 0;
    }

    /**
     * Rebuilds itemList from the owned items, then collects each member's skills into skillList;
     * panel rows refer into both lists by position.
     */
    private void refreshItemList() {
        itemList.removeAllElements();
        ResourceCache.listOwnedItems(null, itemList);
        for (int index = 0; index < game.party.size(); index++) {
            Fighter fighter = (Fighter) game.party.elementAt(index);
            ResourceCache.collectItems(fighter.skillIds, skillList, new short[0]);
        }
    }

    /**
     * For each of the three slots that has a nonzero save time, shows its label and sets params[3]
     * to "6", the marker drawCursorDescription checks before drawing a description.
     */
    private void refreshArchiveSlots() {
        for (int index = 0; index < 3; index++) {
            MenuEntry entry = (MenuEntry) panels[9].elementAt(index);
            // Save slots are numbered from 1, so row 0 asks about slot 1.
            if (Collision.getSaveTime(index + 1) > 0L) {
                entry.description = Collision.getLabel(index + 1);
                entry.params[3] = "6";
            }
        }
    }

    /**
     * Fills panel 1 with one row per equipment category for the given fighter, each built from the
     * itemList entry that matches the equipped id.
     */
    private void refreshEquipDetail(Fighter fighter) {
        Vector vector = this.panels[1];
        vector.removeAllElements();
        for (int index = 0; index < this.categoryNames.length; index++) {
            // A category with no equipped id (0 or below) keeps the shared emptyItem.
            MenuEntry entry = this.emptyItem;
            if (fighter.equippedIds[index] > 0) {
                short equipId = fighter.equippedIds[index];
                InventoryScreen ref = this;
                int found;
                // Linear search for the itemList position whose item id equals the equipped id;
                // falling out of the loop leaves found at -1.
                label71:
                {
                    for (int scan = 0; scan < ref.itemList.size(); scan++) {
                        Item candidate = (Item) ref.itemList.elementAt(scan);
                        if (candidate != null && candidate.id == equipId) {
                            found = scan;
                            break label71;
                        }
                    }
                    found = -1;
                }
                int foundIndex = found;
                Item item = (Item) this.itemList.elementAt(foundIndex);
                // Row uses the item's icon frame effects[0] and the palette colour effects[2];
                // index keeps the itemList position for drawMenuRow and paintTargetStats.
                entry = new MenuEntry(item.name, item.description, 4);
                entry.params[0] = ResourceCache.IMG_ITEM_ICONS;
                entry.params[1] = String.valueOf(item.effects[0]);
                entry.params[4] = String.valueOf(Painter.colorPalette[item.effects[2]]);
                entry.index = foundIndex;
            }
            // Every row leads to panel 4, the list of items that can go in that slot.
            entry.targetMenu = 4;
            vector.addElement(entry);
        }
    }

    /**
     * Fills panel 2 with the items of one tab and sets where each row leads.
     */
    private void refreshItemTab(int index) {
        Vector vector = this.panels[2];
        fillItemsByType(this.tabSlots[index], vector);
        for (int index1 = 0; index1 < vector.size(); index1++) {
            MenuEntry entry = (MenuEntry) vector.elementAt(index1);
            Item item = (Item) this.itemList.elementAt(entry.index);
            if (item.count == item.uses) {
                vector.removeElementAt(index1--);
            } else {
                // Types 0 to 4 and 6 open the member list (panel 5) and other types get -1;
                // equipment types 10 to 14 are then overwritten with -2, which update refuses with
                // a message, and their names take the palette colour effects[2].
                if (item.type <= 4 || item.type == 6) {
                    entry.targetMenu = 5;
                } else {
                    entry.targetMenu = -1;
                }
                if (item.type >= 10 && item.type <= 14) {
                    entry.targetMenu = -2;
                }
                if (item.type >= 10 && item.type <= 14) {
                    entry.params[4] = String.valueOf(Painter.colorPalette[item.effects[2]]);
                }
            }
        }
    }

    /**
     * Lists the fighter's skills whose type is in types, flagging each row so update can refuse it
     * before choosing targets.
     */
    private void fillUsableList(Fighter fighter, Vector vector, byte[] types) {
        Collision.collectSkills(fighter.skillIds, this.skillList, vector, 5);
        for (int index = 0; index < vector.size(); index++) {
            MenuEntry entry = (MenuEntry) vector.elementAt(index);
            Item item = (Item) this.skillList.elementAt(entry.index);
            boolean matched = false;
            for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
                if (types[typeIndex] == item.type) {
                    // -1 when the cost effects[2] exceeds the fighter's current stat 5; the -2
                    // check runs after it and so takes precedence.
                    if (item.effects[2] > fighter.getStat(5, 0)) {
                        entry.targetMenu = -1;
                    }
                    if (fighter.knockedOut || item.type > 23) {
                        entry.targetMenu = -2;
                    }
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                // Stepping index back keeps the element that shifted into this slot from being
                // skipped.
                vector.removeElementAt(index--);
            }
        }
    }

    /**
     * Clears vector and adds a row for each present, named item whose type is in types and whose
     * count differs from uses; e.g. count 5 and uses 2 shows 3 in params[2].
     */
    private void fillItemsByType(short[] types, Vector vector) {
        vector.removeAllElements();
        for (int index = 0; index < this.itemList.size(); index++) {
            Item item = (Item) this.itemList.elementAt(index);
            if (item != null && item.name != null && item.count != item.uses) {
                for (int typeIndex = 0; typeIndex < types.length; typeIndex++) {
                    if (item.type == types[typeIndex]) {
                        MenuEntry entry = new MenuEntry(item.name, item.description, -1);
                        entry.index = index;
                        entry.params[0] = ResourceCache.IMG_ITEM_ICONS;
                        entry.params[1] = String.valueOf(item.effects[0]);
                        entry.params[2] = String.valueOf(item.count - item.uses);
                        vector.addElement(entry);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fills panel 4 with the items for equipment row index that this fighter may wear, with the
     * unequip row first.
     */
    private void fillTargetList(Fighter fighter, int index) {
        Vector vector = this.panels[4];
        fillItemsByType(this.tabSlotsAlt[index], vector);
        for (int index1 = 0; index1 < vector.size(); index1++) {
            MenuEntry entry = (MenuEntry) vector.elementAt(index1);
            Item item = (Item) this.itemList.elementAt(entry.index);
            short kind = item.effects[1];
            // effects[1] of 0 means any fighter may wear the item; otherwise it must equal the
            // fighter's equipKind.
            if (kind == 0 || kind == fighter.equipKind) {
                if (item.count != item.uses) {
                    entry.params[4] = String.valueOf(Painter.colorPalette[item.effects[2]]);
                    continue;
                }
            }
            vector.removeElementAt(index1--);
        }
        vector.insertElementAt(this.itemCursor, 0);
    }

    /**
     * True when any of the three party positions holds the given learning outcome.
     */
    private boolean hasUsableFlag(int flag) {
        for (int index = 0; index < 3; index++) {
            if (this.usableFlags[index] == flag) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills panel 5 with party members that can take the item. Mode 0 takes every member, 1
     * standing members, 2 knocked-out members and 3 members able to learn the skill item. confirm
     * decides whether rows lead to panel 6. Only mode 3 returns a non-zero summary code.
     */
    private byte fillTargetMembers(int mode, Item item, boolean confirm) {
        Vector vector = this.panels[5];
        vector.removeAllElements();
        byte result = 0;
        // All three positions start at -1 so positions past the party size read as no member.
        for (int i = 0; i < 3; i++) {
            this.usableFlags[i] = -1;
        }
        for (int index = 0; index < this.game.party.size(); index++) {
            Fighter fighter = (Fighter) this.game.party.elementAt(index);
            this.usableFlags[index] = 0;
            short[] g;
            if (mode == 0 ||
                mode == 1 && !fighter.knockedOut ||
                mode == 2 && fighter.knockedOut) {
                MenuEntry entry = new MenuEntry(fighter.name, null, -1);
                entry.index = index;
                entry.targetMenu = (byte) (confirm ? 6 : -1);
                vector.addElement(entry);
            } else if (mode == 3 && ((g = item.effects)[1] == 0 || g[1] == fighter.fighterId)) {
                // effects[3] is the skill taught; a fighter who already has it is marked 2 and not
                // listed.
                if (fighter.indexOfSkill(g[3]) != -1) {
                    this.usableFlags[index] = 2;
                } else {
                    // Stat 0 is compared with the required level effects[2]; only fighters meeting
                    // it are listed.
                    int skillLevel = fighter.getStat(0, 0);
                    if (skillLevel >= g[2]) {
                        MenuEntry entry = new MenuEntry(fighter.name, null, -1);
                        entry.index = index;
                        entry.targetMenu = 6;
                        vector.addElement(entry);
                        this.usableFlags[index] = 3;
                    } else {
                        this.usableFlags[index] = 1;
                    }
                }
            }
        }
        // Summary for mode 3: 1 if anyone can learn, else 4 if someone lacks the level, else 2
        // when every present member already knows it, otherwise 3; e.g. flags {2, 2, -1} give 2
        // and {2, 0, -1} give 3.
        if (mode == 3) {
            if (hasUsableFlag(3)) {
                result = 1;
            } else if (hasUsableFlag(1)) {
                result = 4;
            } else {
                int two = 2;
                InventoryScreen ref = this;
                int flagIndex = 0;
                int allDone = 1;

                // Looks for any present position (not -1) whose outcome is not 2; finding one
                // clears allDone.
                while (true) {
                    if (flagIndex >= 3) {
                        break;
                    }
                    if (ref.usableFlags[flagIndex] != two &&
                        ref.usableFlags[flagIndex] != -1) {
                        allDone = 0;
                        break;
                    }

                    flagIndex++;
                }

                if (allDone != 0) {
                    return 2;
                }
                return 3;
            }
        }
        return result;
    }

    /**
     * Handles one frame of input for the level at the current depth, choosing behaviour by its
     * panel id, then sets the description layout for that panel.
     */
    public final void update() {
        // No input is read while a dialog is open, so the messages shown below block the menu
        // until dismissed.
        if (!this.game.isDialogClosed()) {
            return;
        }
        // menuType is the menu's result for this frame: update acts on 2 as a selection and 1 as a
        // row change, and at level 0 a 3 switches the game view; stackB is the selected row of the
        // current level.
        int menuType = this.menu.handleInput();
        int depth = this.menu.depth;
        int stackA = this.menu.getStackField(depth, (byte) 0);
        int stackB = this.menu.getStackField(depth, (byte) 1);
        MenuEntry current = this.menu.getItemAt(this.menu.depth);
        boolean moved = false;
        switch (stackA) {
            case 0:
                // A tab row was chosen; the panel it leads to is filled now so it has content when
                // the menu opens it.
                if (menuType == 2) {
                    Fighter fighter;
                    switch (stackB) {
                        case 0:
                            // Builds the mission text newest first, each entry prefixed by "# "
                            // and separated by "|"; three missions give index 2, 1 then 0 with no
                            // separator after the last.
                            InventoryScreen ref = this;
                            StringBuffer buffer = new StringBuffer();
                            Vector missions = ref.game.mis;
                            for (int index = missions.size() - 1; index >= 0; index--) {
                                Mission mission = (Mission) missions.elementAt(index);
                                buffer.append("# ");
                                switch (mission.state) {
                                    case 0:
                                        buffer.append(ResourceCache.getString(ResourceCache.TEXT_MISSION_DEFAULT));
                                        break;
                                    case 1:
                                        buffer.append('(');
                                        buffer.append(mission.text);
                                        buffer.append(')');
                                        break;
                                    case 2:
                                        buffer.append('[');
                                        buffer.append(mission.text);
                                        buffer.append(')');
                                        break;
                                }
                                if (index > 0) {
                                    buffer.append("|");
                                }
                            }
                            ref.detailText = buffer.toString();
                            break;
                        case 2:
                            refreshItemTab(this.tabCursor);
                            break;
                        case 3:
                            fighter = (Fighter) this.game.party.elementAt(this.memberCursor);
                            refreshEquipDetail(fighter);
                            break;
                        case 4:
                            Vector vector = this.panels[3];
                            fighter = (Fighter) this.game.party.elementAt(this.targetCursor);
                            fillUsableList(fighter, vector, this.moveSkillTypes);
                            break;
                        case 5:
                            vector = this.panels[11];
                            fighter = (Fighter) this.game.party.elementAt(this.targetCursor);
                            fillUsableList(fighter, vector, this.mindSkillTypes);
                            break;
                        case 6:
                            // Highlights the current sound mode in the volume panel before it
                            // opens.
                            this.menu.setItemIndex(10, GameCanvasHost.soundMode);
                            break;
                    }
                } else if (menuType == 3) {
                    this.game.switchView(4, 0);
                }
                break;
            case 1:
                // Key codes 4 and 5 step the member backwards and forwards, wrapping at both ends,
                // and the rows are rebuilt for the new member.
                if (KeyInput.isKeyDown(4)) {
                    this.memberCursor--;
                    if (this.memberCursor < 0) {
                        this.memberCursor = this.game.party.size() - 1;
                    }
                    moved = true;
                } else if (KeyInput.isKeyDown(5)) {
                    this.memberCursor++;
                    if (this.memberCursor >= this.game.party.size()) {
                        this.memberCursor = 0;
                    }
                    moved = true;
                }
                if (moved) {
                    KeyInput.clearKeys();
                    Fighter fighter = (Fighter) this.game.party.elementAt(this.memberCursor);
                    refreshEquipDetail(fighter);
                }
                // The chosen equipment row becomes statIndex and selects which items panel 4
                // offers.
                if (menuType == 2) {
                    this.statIndex = stackB;
                    Fighter fighter = (Fighter) this.game.party.elementAt(this.memberCursor);
                    fillTargetList(fighter, this.statIndex);
                }
                break;
            case 2:
                // Changing tab resets the row to 0 before the list is rebuilt, since the old row
                // may not exist in the new tab.
                if (KeyInput.isKeyDown(4)) {
                    this.tabCursor--;
                    if (this.tabCursor < 0) {
                        this.tabCursor = this.tabSlots.length - 1;
                    }
                    moved = true;
                } else if (KeyInput.isKeyDown(5)) {
                    this.tabCursor++;
                    if (this.tabCursor >= this.tabSlots.length) {
                        this.tabCursor = 0;
                    }
                    moved = true;
                }
                if (moved) {
                    KeyInput.clearKeys();
                    this.menu.setItemIndex(stackA, 0);
                    refreshItemTab(this.tabCursor);
                }
                if (menuType == 2) {
                    MenuEntry entry = (MenuEntry) current;
                    Item item = (Item) this.itemList.elementAt(entry.index);
                    // Equipment rows are refused here and stay in this level.
                    if (entry.targetMenu == -2) {
                        this.game.showMessage(-1, 0, "请在装备栏中穿戴", null, true);
                        this.game.infoShown = true;
                        return;
                    }
                    byte result = 0;
                    // The next level's flag is set for odd types, the same types the confirm step
                    // applies to every listed member.
                    this.menu.stackFlags[this.menu.depth + 1] = item.type % 2 > 0;
                    // Types 2 and 3 target knocked-out members and type 6 is a learning item;
                    // other types target standing members.
                    if (item.type == 2 || item.type == 3) {
                        fillTargetMembers(2, item, true);
                    } else if (item.type == 6) {
                        // With setting 8 off, a type 6 item starts fight 8 instead, and panel 5 is
                        // emptied so the empty-list branch below runs.
                        if (!Settings.isEnabled((byte) 8, 0)) {
                            this.game.beginFight(8, new int[] {0});
                            this.panels[5].removeAllElements();
                        } else {
                            result = fillTargetMembers(3, item, true);
                        }
                    } else {
                        fillTargetMembers(1, item, true);
                    }
                    // No member qualified: the menu gets pendingMoves 1 and, for learning items,
                    // the summary from fillTargetMembers picks the message.
                    if (this.panels[5].size() < 1) {
                        this.menu.pendingMoves = 1;
                        if (result == 2) {
                            this.game.showMessage(-1, 0, "所有人均已学习", null, true);
                            this.game.infoShown = true;
                        } else if (result == 3) {
                            this.game.showMessage(-1, 0, "没有人能够学习", null, true);
                            this.game.infoShown = true;
                        } else if (result == 4) {
                            this.game.showMessage(-1, 0, "没有达到等级要求", null, true);
                            this.game.infoShown = true;
                        }
                    }
                }
                break;
            case 3:
                // Same wrapping member cycle as case 1, here refilling the move skill list for
                // targetCursor.
                if (KeyInput.isKeyDown(4)) {
                    this.targetCursor--;
                    if (this.targetCursor < 0) {
                        this.targetCursor = this.game.party.size() - 1;
                    }
                    moved = true;
                } else if (KeyInput.isKeyDown(5)) {
                    this.targetCursor++;
                    if (this.targetCursor >= this.game.party.size()) {
                        this.targetCursor = 0;
                    }
                    moved = true;
                }
                if (moved) {
                    KeyInput.clearKeys();
                    this.menu.setItemIndex(stackA, 0);
                    Vector vector2 = this.panels[3];
                    Fighter fighter = (Fighter) this.game.party.elementAt(this.targetCursor);
                    fillUsableList(fighter, vector2, this.moveSkillTypes);
                }
                if (menuType == 2) {
                    MenuEntry entry = (MenuEntry) current;
                    // Rows marked -1 by fillUsableList lacked the stat 5 cost and rows marked -2
                    // cannot be used here; both stop with a message.
                    if (entry.targetMenu == -1) {
                        this.game.showMessage(-1, 0, "气力值不足", null, true);
                        this.game.infoShown = true;
                        return;
                    }
                    if (entry.targetMenu == -2) {
                        this.game.showMessage(-1, 0, "此时不能使用", null, true);
                        this.game.infoShown = true;
                        return;
                    }
                    Item item = (Item) this.skillList.elementAt(entry.index);
                    this.menu.stackFlags[this.menu.depth + 1] = item.type % 2 > 0;
                    // Types whose remainder mod 4 is 2 or 3 target knocked-out members; e.g. 22 %
                    // 4 = 2 picks them, while 21 % 4 = 1 picks standing members.
                    if (item.type % 4 > 1) {
                        fillTargetMembers(2, item, false);
                    } else {
                        fillTargetMembers(1, item, false);
                    }
                    if (this.panels[5].size() < 1) {
                        this.menu.pendingMoves = 1;
                    }
                }
                break;
            case 4: {
                Fighter fighter = (Fighter) this.game.party.elementAt(this.memberCursor);
                if (menuType == 2) {
                    MenuEntry entry = (MenuEntry) current;
                    // Row 0 is the unequip row; any other row equips its item.
                    if (stackB > 0) {
                        Item item = (Item) this.itemList.elementAt(entry.index);
                        // effects[3] is the required level, compared with stat 0; on failure the
                        // break skips the refresh and pendingMoves.
                        if (item.effects[3] > fighter.getStat(0, 0)) {
                            this.game.showMessage(-1, 0, "未达到装备等级", null, true);
                            this.game.infoShown = true;
                            break;
                        }
                        fighter.applyItemEffect(item, true);
                    } else if (fighter.equippedIds[this.statIndex] > 0) {
                        Item item = ResourceCache.getItem(fighter.equippedIds[this.statIndex]);
                        fighter.applyItemEffect(item, false);
                    }
                    refreshEquipDetail(fighter);
                    this.menu.pendingMoves = 1;
                }
                if (menuType == 3) {
                    refreshEquipDetail(fighter);
                }
                break;
            }
            case 5:
                // Member chosen for a skill; items (previous panel 2) are instead handled at the
                // confirm panel 6.
                if (menuType == 2) {
                    int prevStack = this.menu.getStackField(this.menu.depth - 1, (byte) 0);
                    MenuEntry entry = this.menu.getItemAt(this.menu.depth - 1);
                    if (entry != null) {
                        if (prevStack != 2) {
                            Item item = (Item) this.skillList.elementAt(entry.index);
                            Fighter fighter = (Fighter) this.game.party.elementAt(this.targetCursor);
                            // The skill's cost effects[2] is subtracted from the user's stat 5
                            // before the effect is applied.
                            fighter.setStat(5, 0, -item.effects[2], false);
                            // Odd types hit every member listed in panel 5; even types hit only
                            // the selected row.
                            if (item.type % 2 > 0) {
                                for (int index = 0; index < this.panels[5].size(); index++) {
                                    MenuEntry targetEntry = (MenuEntry) this.panels[5].elementAt(index);
                                    Fighter target = (Fighter) this.game.party.elementAt(targetEntry.index);
                                    target.applyAttack(fighter, item);
                                }
                            } else {
                                entry = this.menu.getItemAt(this.menu.depth);
                                Fighter target = (Fighter) this.game.party.elementAt(entry.index);
                                target.applyAttack(fighter, item);
                            }
                            // The list is rebuilt because the reduced stat 5 may now mark more
                            // rows -1.
                            fillUsableList(fighter, this.panels[3], this.moveSkillTypes);
                            this.menu.pendingMoves = 1;
                        }
                    }
                }
                break;
            case 6:
                if (menuType == 2) {
                    if (stackB == 0) {
                        // At depth 1 the confirm panel was opened straight from the tab bar, so
                        // row 0 quits.
                        if (this.menu.depth == 1) {
                            this.game.canvas.quit();
                        } else {
                            int prevStack;
                            // Item path: the level above is the member list 5 and the one above
                            // that the item list 2.
                            if ((prevStack = this.menu.getStackField(this.menu.depth - 1, (byte) 0)) == 5) {
                                prevStack = this.menu.getStackField(this.menu.depth - 2, (byte) 0);
                                MenuEntry entry = this.menu.getItemAt(this.menu.depth - 2);
                                if (entry != null && prevStack == 2) {
                                    boolean refresh = false;
                                    Item item = (Item) this.itemList.elementAt(entry.index);
                                    // Types 1 and 3 apply to every listed member, type 6 teaches
                                    // effects[3] to the chosen member, and other types apply to
                                    // the chosen member only.
                                    if (item.type != 1 && item.type != 3) {
                                        if (item.type == 6) {
                                            MenuEntry targetEntry = this.menu.getItemAt(this.menu.depth - 1);
                                            Fighter fighter = (Fighter) this.game.party.elementAt(targetEntry.index);
                                            this.game.setSkillLearned(fighter.fighterId, true, item.effects[3]);
                                            this.game.showMessage(-1, 0, new StringBuffer().append("(").append(fighter.name).append(")领悟(").append(item.name).toString(), null, false);
                                            refresh = true;
                                        } else {
                                            MenuEntry targetEntry = this.menu.getItemAt(this.menu.depth - 1);
                                            Fighter fighter = (Fighter) this.game.party.elementAt(targetEntry.index);
                                            fighter.applySkill(item);
                                        }
                                    } else {
                                        for (int index = 0; index < this.panels[5].size(); index++) {
                                            MenuEntry targetEntry = (MenuEntry) this.panels[5].elementAt(index);
                                            Fighter fighter = (Fighter) this.game.party.elementAt(targetEntry.index);
                                            fighter.applySkill(item);
                                        }
                                    }
                                    // One unit is taken from the store; once the count reaches
                                    // zero the slot is set to null rather than removed, so the
                                    // index of every other row stays valid and fillItemsByType
                                    // skips it.
                                    ResourceCache.addItem(item.id, -1);
                                    if (item.count <= 0) {
                                        this.itemList.setElementAt(null, entry.index);
                                    }
                                    if (item.id == 101) {
                                        this.game.noFight = true;
                                    }
                                    // After learning, the whole list is rebuilt, which also
                                    // collects the skills again.
                                    if (refresh) {
                                        refreshItemList();
                                    }
                                    refreshItemTab(this.tabCursor);
                                    this.menu.pendingMoves = 2;
                                }
                            } else if ((prevStack = this.menu.getStackField(this.menu.depth - 1, (byte) 0)) == 9) {
                                prevStack = this.menu.getStackField(this.menu.depth - 2, (byte) 1);
                                if (prevStack == 0) {
                                    // saveSlot returns null on success and otherwise a message to
                                    // show.
                                    String message = Collision.saveSlot(archiveResult, (DataOutputStream) null);
                                    if (message == null) {
                                        this.game.showMessage(-1, 0, "存档成功", null, true);
                                        this.game.infoShown = true;
                                    } else {
                                        this.game.showMessage(-1, 0, message, null, true);
                                        this.game.infoShown = true;
                                    }
                                    // The menu gets pendingMoves 3 and handleInput is run once
                                    // more in this same update.
                                    this.menu.pendingMoves = 3;
                                    this.menu.handleInput();
                                } else if (prevStack == 1) {
                                    String message = Collision.loadSlot(archiveResult, (DataInputStream) null);
                                    if (message != null) {
                                        this.game.showMessage(-1, 0, message, null, true);
                                        this.game.infoShown = true;
                                        // One particular message steps back a single level; any
                                        // other non-null message queues a "reset" command; a null
                                        // result does nothing here.
                                        if (message.equals("无效存档")) {
                                            this.menu.pendingMoves = 1;
                                        } else {
                                            this.game.pushCommands(new String[] {"reset"}, false);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        this.menu.pendingMoves = 1;
                    }
                }
                break;
            case 7:
                if (KeyInput.isKeyDown(4)) {
                    this.partyCursor--;
                    if (this.partyCursor < 0) {
                        this.partyCursor = this.game.party.size() - 1;
                    }
                    KeyInput.clearKeys();
                } else if (KeyInput.isKeyDown(5)) {
                    this.partyCursor++;
                    if (this.partyCursor >= this.game.party.size()) {
                        this.partyCursor = 0;
                    }
                    KeyInput.clearKeys();
                }
                break;
            case 8:
                // A held key 2 or 3 only starts a step when scrollTimer is 0: it sets the timer to
                // 3 and the increment below makes it 4, paintExtra then moves one line and sets it
                // to 1, and the next update sees 1, clears step and timer, so a held key moves one
                // line every other frame.
                if (KeyInput.isKeyDown(2) && this.scrollTimer == 0) {
                    scrollStep = 1;
                    scrollTimer = 3;
                } else if (KeyInput.isKeyDown(3) && this.scrollTimer == 0) {
                    scrollStep = -1;
                    scrollTimer = 3;
                } else {
                    scrollStep = 0;
                }
                if (scrollStep != 0) {
                    scrollTimer++;
                    scrollActive = 2;
                } else {
                    scrollTimer = 0;
                }
                if (menuType == 2) {
                    this.menu.pendingMoves = 1;
                }
                break;
            case 9:
                if (menuType == 2) {
                    // Slot rows 0, 1, 2 become slots 1, 2, 3.
                    archiveResult = stackB + 1;
                }
                break;
            case 10:
                if (menuType == 2) {
                    // Rows 0, 1, 2 set volumes 0, 33 and 66; row 0 stops the music and the others
                    // restart the current track.
                    Sound.setVolume(stackB * 33);
                    GameCanvasHost.soundMode = stackB;
                    if (stackB > 0) {
                        Sound.play(this.game.playName, this.game.playMode);
                    } else {
                        Sound.stop();
                    }
                    this.menu.pendingMoves = 1;
                }
                break;
            case 11:
                if (KeyInput.isKeyDown(4)) {
                    this.targetCursor--;
                    if (this.targetCursor < 0) {
                        this.targetCursor = this.game.party.size() - 1;
                    }
                    moved = true;
                } else if (KeyInput.isKeyDown(5)) {
                    this.targetCursor++;
                    if (this.targetCursor >= this.game.party.size()) {
                        this.targetCursor = 0;
                    }
                    moved = true;
                }
                if (moved) {
                    KeyInput.clearKeys();
                    this.menu.setItemIndex(stackA, 0);
                    Vector vector2 = this.panels[11];
                    Fighter fighter = (Fighter) this.game.party.elementAt(this.targetCursor);
                    fillUsableList(fighter, vector2, this.mindSkillTypes);
                }
                // Every mind skill row is refused with a message.
                if (menuType == 2) {
                    this.game.showMessage(-1, 0, "无法使用", null, true);
                    this.game.infoShown = true;
                }
                break;
            case 12:
                if (menuType == 2) {
                    // Slot descriptions are refreshed and the cursor put on the current slot,
                    // converted back to a 0-based row.
                    refreshArchiveSlots();
                    this.menu.setItemIndex(9, Collision.getCurrentSlot() - 1);
                }
                break;
        }
        switch (stackA) {
            case 1:
            case 2:
                this.layoutMode = 3;
                this.textY = GameConfig.screenHeight - GameConfig.contentY / 2 - GameConfig.lineHeight * 3;
                if (menuType == 1) {
                    this.textReset = true;
                    this.textOffset = 0;
                    this.textTimer = 0;
                }
                break;
            case 3:
            case 4:
            case 11:
                if (menuType == 1) {
                    this.textReset = true;
                    this.textOffset = 0;
                    this.textTimer = 0;
                }
                this.layoutMode = 2;
                break;
        }
        this.frameCounter++;
    }

    public final void paint(Graphics graphics) {
        // The background animation frame cycles through 52 steps of frameCounter.
        Painter.beginScreen(graphics, this.frameCounter % 52, true);
        graphics.setClip(0, 0, GameConfig.contentX, GameConfig.contentY);
        this.menu.draw(this, graphics);
        Painter.endScreen(graphics);
        Painter.drawMenuArrows(graphics, GameConfig.screenHeight);
    }

    /**
     * Called by the menu for a shown level index to draw panel-specific backgrounds and content;
     * returns true only for the stats page 7 and the mission text 8.
     */
    public final boolean paintExtra(Graphics graphics, int index) {
        int stack = this.menu.getStackField(index, (byte) 0);

        this.menu.keyRepeat = false;
        this.menu.frameStyle = 0;
        switch (stack) {
            // Party overview: one 70-pixel row per member starting at y 6, so rows begin at 6, 76
            // and 146.
            case 0:
                this.menu.frameStyle = 4;
                Painter.drawFill(graphics, 0, 0, GameConfig.contentX - 42, GameConfig.contentY - 2, 2);
                Painter.drawWindowBorder(graphics, 0, 0, GameConfig.contentX - 42, GameConfig.contentY, 2);
                for (int slot = 0; slot < this.game.party.size(); slot++) {
                    Fighter fighter = (Fighter) this.game.party.elementAt(slot);
                    int rowY = slot * 70 + 6;
                    ResourceCache.getImage("/face/" + (fighter.fighterId + 20), -1, -1, 1).drawFrame(graphics, 0, 7, rowY + 9);
                    ResourceCache.getImage(ResourceCache.IMG_PORTRAIT_FRAME, -1, -1, 1).drawFrame(graphics, 0, 59, rowY + 4);
                    SpriteSheet sheet = ResourceCache.getImage(ResourceCache.IMG_LEVEL_LABELS, -1, -1, 2);
                    sheet.drawFrame(graphics, 0, 61, rowY - 2);
                    sheet.drawFrame(graphics, 1, 61, rowY + 12);
                    sheet = ResourceCache.getImage(ResourceCache.IMG_SMALL_DIGITS, -1, -1, 10);
                    Painter.drawSpriteNumber(fighter.getStat(0, 0), 0, sheet, graphics, 93, rowY + 1);
                    // The second number shown is stat 1 at index 0 minus stat 1 at index 4.
                    Painter.drawSpriteNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, sheet, graphics, 93, rowY + 15);
                    sheet = ResourceCache.getImage(ResourceCache.IMG_BAR_FRAMES, 64, 8, -1);
                    sheet.drawFrame(graphics, 0, 63, rowY + 36);
                    sheet.drawFrame(graphics, 1, 63, rowY + 53);
                    sheet = ResourceCache.getImage(ResourceCache.IMG_DIGITS, -1, -1, 11);
                    Painter.drawStatValue(fighter, true, false, graphics, sheet, 86, rowY + 27);
                    Painter.drawStatValue(fighter, false, false, graphics, sheet, 86, rowY + 44);
                    Painter.drawStatBar(fighter, true, graphics, 72, rowY + 38, this.statBarWidth, this.statBarRows);
                    Painter.drawStatBar(fighter, false, graphics, 72, rowY + 55, this.statBarWidth, this.statBarRows);
                    // Three-line separators are drawn under the first two rows only, at 5 to 3
                    // pixels above the next row.
                    if (slot < 2) {
                        graphics.setColor(5009696);
                        graphics.drawLine(4, rowY + 70 - 5, GameConfig.contentX - 48, rowY + 70 - 5);
                        graphics.setColor(1788187);
                        graphics.drawLine(4, rowY + 70 - 4, GameConfig.contentX - 48, rowY + 70 - 4);
                        graphics.setColor(5009696);
                        graphics.drawLine(4, rowY + 70 - 3, GameConfig.contentX - 48, rowY + 70 - 3);
                    }
                }
                ResourceCache.getImage(ResourceCache.IMG_MONEY_PANEL, -1, -1, 1).draw(graphics, GameConfig.contentX - 42, GameConfig.contentY - 38);
                SpriteSheet moneyDigits = ResourceCache.getImage(ResourceCache.IMG_MONEY_DIGITS, -1, -1, 10);
                // Money digits are drawn near the lower right corner, over the panel image.
                Painter.drawSpriteNumber(this.game.money, 2, moneyDigits, graphics, GameConfig.contentX - 5, GameConfig.contentY - 14);
                break;
            case 1:
                paintCompare(graphics, 0);
                break;
            case 2:
                paintSkills(graphics);
                break;
            case 3:
            case 11:
                paintEquipment(graphics);
                break;
            case 4:
                paintTargetStats(graphics, index);
                break;
            case 7:
                paintStats(graphics);
                break;
            case 8:
                // Text area geometry: lineLimit is passed to drawText, maxLines is how many lines
                // fit in textHeight, and barX places the scroll bar right of the text.
                int lineLimit = (GameConfig.contentY - 6) / GameConfig.lineHeight;
                int textTop = this.menu.padY + 3;
                int textWidth = GameConfig.contentX - 10 - (this.menu.padX << 1);
                int textHeight = GameConfig.contentY - textTop - (this.menu.padY << 1);
                int barX = textWidth + 12 + 2;
                int maxLines = textHeight / GameConfig.lineHeight;

                scrollActive = 1;
                int lines;
                if (scrollActive == 1) {
                    Painter.drawFill(graphics, 0, 0, GameConfig.contentX - 6, GameConfig.contentY - 6, 2);
                    ResourceCache.getImage("/other/69", -1, -1, 1).draw(graphics, GameConfig.contentX - 9 - 66, GameConfig.contentY - 9 - 49);
                    lines = Painter.drawText(this.detailText, textWidth - 4, -this.scrollOffset, lineLimit, graphics, 12, textTop, GameConfig.useAltColors);
                } else {
                    lines = Painter.drawText(this.detailText, textWidth - 4, 99, lineLimit, graphics, 12, textTop, GameConfig.useAltColors);
                }
                // The offset is clamped to maxLines - lines at the bottom and 0 at the top; with
                // 12 lines and 8 visible the range is -4 to 0.
                if (scrollTimer > 3) {
                    scrollOffset += scrollStep;
                    if (scrollOffset < maxLines - lines) {
                        scrollOffset = maxLines - lines;
                    }
                    if (scrollOffset > 0) {
                        scrollOffset = 0;
                    }
                    scrollTimer = 1;
                }
                if (scrollActive == 1) {
                    graphics.setColor(6710886);
                    graphics.fillRect(barX - 5, 6, 3, textHeight);
                    graphics.setColor(11184810);
                    // Thumb position and size scale with the text: textHeight 120, 12 lines, 8
                    // visible and offset -4 give top 40 and size 80; ends within 2 pixels of the
                    // bottom are stretched to meet it.
                    int thumbTop = -scrollOffset * textHeight / lines;
                    int thumbSize = maxLines * textHeight / lines;

                    if (Math.abs(thumbTop + thumbSize - textHeight) < 2) {
                        thumbSize = textHeight - thumbTop;
                    }
                    if (thumbSize > textHeight) {
                        thumbSize = textHeight;
                    }
                    graphics.fillRect(barX - 5, thumbTop + 6, 3, thumbSize);
                }
                if (scrollActive > 0) {
                    scrollActive--;
                }
                Painter.drawWindowBorder(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 0);
                break;
        }
        switch (stack) {
            case 7:
            case 8:
                return true;
        }
        return false;
    }

    /**
     * Draws the item page: the tab strip on top, with the selected tab drawn again from the
     * selected sheet, and separator lines at the list's frameBottom.
     */
    private void paintSkills(Graphics graphics) {
        this.menu.setY(60);
        this.panelMode = 3;
        this.layoutMode = 3;
        Painter.drawFill(graphics, 0, 0, GameConfig.contentX, 52, 2);
        Painter.drawWindowBorder(graphics, 0, 52, GameConfig.contentX, GameConfig.contentY - 53, 0);
        ResourceCache.getImage("/other/69", -1, -1, 1).draw(graphics, GameConfig.contentX - 9 - 66, GameConfig.contentY - 9 - 49);
        SpriteSheet tabSheet = ResourceCache.getImage(ResourceCache.IMG_TABS, -1, -1, 4);
        SpriteSheet cursorSheet = ResourceCache.getImage(ResourceCache.IMG_TABS_SELECTED, -1, -1, 4);
        // Used as the y offset of the selected tab; a frame height of 20 gives 20 - 15 = 5 pixels
        // down.
        int cursorX = tabSheet.getFrameHeight() - tabSheet.getFrameHeight() / 4 * 3;
        for (int tab = 0; tab < this.tabSlots.length; tab++) {
            // Tabs sit 39 pixels apart from x 10: 10, 49, 88, 127.
            int tabPosX = 10 + tab * 39;
            tabSheet.drawFrame(graphics, tab, tabPosX, 7);
            if (tab == this.tabCursor) {
                cursorSheet.drawFrame(graphics, tab, tabPosX, cursorX + 7);
            }
        }
        Painter.drawWindowBorder(graphics, 0, 0, GameConfig.contentX, 52, 1);
        graphics.setColor(5009696);
        graphics.drawLine(7, this.menu.frameBottom - 2, GameConfig.contentX - 10, this.menu.frameBottom - 2);
        graphics.setColor(1788187);
        graphics.drawLine(7, this.menu.frameBottom - 1, GameConfig.contentX - 10, this.menu.frameBottom - 1);
        graphics.setColor(5009696);
        graphics.drawLine(7, this.menu.frameBottom, GameConfig.contentX - 10, this.menu.frameBottom);
    }

    /**
     * Draws the skill page header for targetCursor: portrait, name, both stat bars and values,
     * with blinking side arrows for changing member.
     */
    private void paintEquipment(Graphics graphics) {
        this.menu.setY(74);
        this.panelMode = 2;
        this.layoutMode = 2;
        Painter.drawFill(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 2);
        ResourceCache.getImage("/other/69", -1, -1, 1).draw(graphics, GameConfig.contentX - 9 - 66, GameConfig.contentY - 9 - 46);
        Fighter fighter = (Fighter) this.game.party.elementAt(this.targetCursor);
        SpriteSheet face = ResourceCache.getImage("/face/" + (fighter.fighterId + 20), -1, -1, 1);
        face.draw(graphics, 13, 16);
        int[] colors = {3758613, 9875994, 5865232, 9875994, 3758613};
        for (int index = 0; index < colors.length; index++) {
            graphics.setColor(colors[index]);
            graphics.drawLine(7, this.menu.frameBottom + 2 + index - 92, GameConfig.contentX - 10, this.menu.frameBottom + 2 + index - 92);
        }
        graphics.setColor(Painter.highlightColor);
        Painter.drawString(graphics, fighter.name, 84, 15, GameConfig.useAltColors);
        SpriteSheet bar = ResourceCache.getImage(ResourceCache.IMG_BAR_FRAMES, 64, 8, -1);
        bar.drawFrame(graphics, 0, 90, 44);
        bar.drawFrame(graphics, 1, 90, 61);
        Painter.drawStatBar(fighter, true, graphics, 99, 46, this.statBarWidth, this.statBarRows);
        Painter.drawStatBar(fighter, false, graphics, 99, 63, this.statBarWidth, this.statBarRows);
        SpriteSheet meters = ResourceCache.getImage(ResourceCache.IMG_DIGITS, -1, -1, 11);
        Painter.drawStatValue(fighter, true, false, graphics, meters, 114, 35);
        Painter.drawStatValue(fighter, false, false, graphics, meters, 114, 52);
        graphics.setColor(5009696);
        graphics.drawLine(7, this.menu.frameBottom + 2, GameConfig.contentX - 10, this.menu.frameBottom + 2);
        graphics.setColor(1788187);
        graphics.drawLine(7, this.menu.frameBottom + 3, GameConfig.contentX - 10, this.menu.frameBottom + 3);
        graphics.setColor(5009696);
        graphics.drawLine(7, this.menu.frameBottom + 4, GameConfig.contentX - 10, this.menu.frameBottom + 4);
        Painter.drawWindowBorder(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 0);
        SpriteSheet arrows = ResourceCache.getImage(ResourceCache.IMG_SIDE_ARROWS, -1, -1, 2);
        // blink cycles 0, 1, 2 every three frames, moving the left arrow left and the right arrow
        // right by that many pixels.
        int blink = this.frameCounter / 3 % 3;
        arrows.drawFrame(graphics, 0, 6 - blink, 35);
        arrows.drawFrame(graphics, 1, blink + 66, 35);
    }

    /**
     * Draws the stats page for partyCursor: portrait, name, the two numbers also shown on the
     * overview, and eight stat rows.
     */
    private void paintStats(Graphics graphics) {
        Painter.drawFill(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 2);
        ResourceCache.getImage("/other/69", -1, -1, 1).draw(graphics, GameConfig.contentX - 9 - 66, GameConfig.contentY - 9 - 49);
        Fighter fighter = (Fighter) this.game.party.elementAt(this.partyCursor);
        SpriteSheet face = ResourceCache.getImage("/face/" + (fighter.fighterId + 20), -1, -1, 1);
        face.draw(graphics, 13, 16);
        int[] colors = {3758613, 9875994, 5865232, 9875994, 3758613};
        for (int index = 0; index < colors.length; index++) {
            graphics.setColor(colors[index]);
            graphics.drawLine(7, this.menu.frameBottom + 2 + index - 50, GameConfig.contentX - 10, this.menu.frameBottom + 2 + index - 50);
        }
        graphics.setColor(Painter.highlightColor);
        Painter.drawString(graphics, fighter.name, 84, 15, GameConfig.useAltColors);
        SpriteSheet numbers = ResourceCache.getImage(ResourceCache.IMG_SMALL_DIGITS, -1, -1, 10);
        SpriteSheet bars = ResourceCache.getImage(ResourceCache.IMG_LEVEL_LABELS, -1, -1, 2);
        bars.drawFrame(graphics, 0, 84, 39);
        bars.drawFrame(graphics, 1, 84, 53);
        Painter.drawSpriteNumber(fighter.getStat(0, 0), 0, numbers, graphics, 114, 43);
        Painter.drawSpriteNumber(fighter.getStat(1, 0) - fighter.getStat(1, 4), 0, numbers, graphics, 114, 57);
        SpriteSheet up = ResourceCache.getImage(ResourceCache.IMG_STAT_ICONS, 20, 17, -1);
        SpriteSheet meters = ResourceCache.getImage(ResourceCache.IMG_DIGITS, -1, -1, 11);
        SpriteSheet down = ResourceCache.getImage(ResourceCache.IMG_STAT_LABELS, 33, 17, -1);
        int rows = this.shownStats.length / 2;
        int rowPosY = 81;
        for (int row = 0; row < rows; row++) {
            up.drawFrame(graphics, row, 14, rowPosY);
            down.drawFrame(graphics, row, 38, rowPosY);
            // The first two rows reuse drawStatValue for the two bar stats; the rest show getStat
            // at index 3 of the listed stat id.
            if (row < 2) {
                Painter.drawStatValue(fighter, row == 0, false, graphics, meters, 96, rowPosY + 5);
            } else {
                Painter.drawSpriteNumber(fighter.getStat(this.shownStats[row << 1], 3), 0, meters, graphics, 96, rowPosY + 5);
            }
            rowPosY += 16;
        }
        Painter.drawWindowBorder(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 0);
        SpriteSheet arrows = ResourceCache.getImage(ResourceCache.IMG_SIDE_ARROWS, -1, -1, 2);
        int blink = this.frameCounter / 3 % 3;
        arrows.drawFrame(graphics, 0, 6 - blink, 35);
        arrows.drawFrame(graphics, 1, blink + 66, 35);
    }

    /**
     * Draws the equipment choice page: the comparison grid for memberCursor plus arrows showing
     * how the highlighted item compares with the item now equipped in row statIndex.
     */
    private void paintTargetStats(Graphics graphics, int index) {
        paintCompare(graphics, 1);
        this.panelMode = 2;
        this.layoutMode = 2;
        Fighter fighter = (Fighter) this.game.party.elementAt(this.memberCursor);
        Item item = ResourceCache.getItem(fighter.equippedIds[this.statIndex]);
        for (int index1 = 0; index1 < this.userStats.length; index1++) {
            this.userStats[index1] = 0;
        }
        if (item != null && item.effects != null) {
            short[] g = item.effects;
            // Item effects from position 4 are triples with the stat id first and the amount
            // third; a 10-element array yields stat pairs from positions 4 and 7.
            for (int index1 = 4; index1 < g.length; index1 += 3) {
                this.userStats[g[index1]] = g[index1 + 2];
            }
        }
        MenuEntry entry = this.menu.getItemAt(index);
        if (entry == null) {
            return;
        }
        // A row with a negative index, such as the unequip row, compares against all zeros.
        Item targetItem = entry.index > -1 ? (Item) this.itemList.elementAt(entry.index) : null;
        for (int index1 = 0; index1 < this.targetStats.length; index1++) {
            this.targetStats[index1] = 0;
        }
        if (targetItem != null && targetItem.effects != null) {
            short[] g = targetItem.effects;
            for (int index1 = 4; index1 < g.length; index1 += 3) {
                this.targetStats[g[index1]] = g[index1 + 2];
            }
        }
        int index1 = 7;
        int rowX = 117;
        SpriteSheet arrows = ResourceCache.getImage(ResourceCache.IMG_COMPARE_ARROWS, -1, -1, 2);
        int rowCount = this.shownStats.length / 2;
        for (int row = 0; row < rowCount - 2; row++) {
            int state = 0;
            int stat = this.shownStats[row << 1];
            // State 0 when the equipped item gives less than the highlighted one, 1 when it gives
            // more; equal values (state 2) draw no arrow.
            if (this.userStats[stat] == this.targetStats[stat]) {
                state = 2;
            }
            if (this.userStats[stat] > this.targetStats[stat]) {
                state = 1;
            }
            if (state < 2) {
                arrows.drawFrame(graphics, state, rowX, index1 + 4 + this.frameCounter / 4 % 2);
            }
            // Arrows follow the two-column grid: x 117 and 159, moving down 20 pixels after each
            // odd row, bobbing one pixel every four frames.
            if (row % 2 == 1) {
                index1 += 20;
                rowX = 117;
            } else {
                rowX += 42;
            }
        }
    }

    /**
     * Draws the member header and a two-column grid of six stats at x 80 and 124 and y 7, 27, 47;
     * mode picks which of two y positions gets the striped divider.
     */
    private void paintCompare(Graphics graphics, int mode) {
        this.menu.setY(74);
        this.panelMode = 3;
        this.layoutMode = 3;
        Painter.drawFill(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 2);
        ResourceCache.getImage("/other/69", -1, -1, 1).draw(graphics, GameConfig.contentX - 9 - 66, GameConfig.contentY - 9 - 49);
        Fighter fighter = (Fighter) this.game.party.elementAt(this.memberCursor);
        SpriteSheet face = ResourceCache.getImage("/face/" + (fighter.fighterId + 20), -1, -1, 1);
        face.draw(graphics, 13, 16);
        int[] colors = {3758613, 9875994, 5865232, 9875994, 3758613};
        for (int index = 0; index < colors.length; index++) {
            graphics.setColor(colors[index]);
            if (mode == 0) {
                graphics.drawLine(7, this.menu.frameBottom + 2 + index - 78, GameConfig.contentX - 10, this.menu.frameBottom + 2 + index - 78);
            }
            if (mode == 1) {
                graphics.drawLine(7, this.menu.frameBottom + 2 + index - 96, GameConfig.contentX - 10, this.menu.frameBottom + 2 + index - 96);
            }
        }
        SpriteSheet up = ResourceCache.getImage(ResourceCache.IMG_STAT_ICONS, 20, 17, -1);
        SpriteSheet meters = ResourceCache.getImage(ResourceCache.IMG_DIGITS, -1, -1, 11);
        int rows = this.shownStats.length / 2;
        int rowY = 7;
        for (int row = 0; row < rows - 2; row++) {
            int posX = row % 2 == 0 ? 80 : 124;
            up.drawFrame(graphics, row, posX, rowY);
            Painter.drawSpriteNumber(fighter.getStat(this.shownStats[row << 1], 3), 0, meters, graphics, posX + 18, rowY + 5);
            if (row % 2 == 1) {
                rowY += 20;
            }
        }
        graphics.setColor(5009696);
        graphics.drawLine(7, this.menu.frameBottom + 2, GameConfig.contentX - 10, this.menu.frameBottom + 2);
        graphics.setColor(1788187);
        graphics.drawLine(7, this.menu.frameBottom + 3, GameConfig.contentX - 10, this.menu.frameBottom + 3);
        graphics.setColor(5009696);
        graphics.drawLine(7, this.menu.frameBottom + 4, GameConfig.contentX - 10, this.menu.frameBottom + 4);
        Painter.drawWindowBorder(graphics, 0, 0, GameConfig.contentX, GameConfig.contentY, 0);
        SpriteSheet arrows = ResourceCache.getImage(ResourceCache.IMG_SIDE_ARROWS, -1, -1, 2);
        int blink = this.frameCounter / 3 % 3;
        arrows.drawFrame(graphics, 0, 6 - blink, 35);
        arrows.drawFrame(graphics, 1, blink + 66, 35);
    }

    /**
     * Custom row drawing for the tab bar and the equipment rows; the code uses x as the row number
     * and y and extra as the drawing position, and returns false to leave other panels to the
     * menu.
     */
    public final boolean drawMenuRow(Graphics graphics, int stackIndex, MenuEntry entry, int x, int y, int extra) {
        int stackA = this.menu.getStackField(stackIndex, (byte) 0);
        int stackB = this.menu.getStackField(stackIndex, (byte) 1);
        switch (stackA) {
            case 0:
                // Tab icons come from the 28 by 16 frames, with the selected row using the second
                // half of the frame set.
                byte value = this.bonusValues[x];
                if (x == stackB) {
                    ResourceCache.getImage(ResourceCache.IMG_MENU_ICONS, 28, 16, -1).drawFrame(graphics, value + this.bonusValues.length, y - 1, extra + 1);
                } else {
                    ResourceCache.getImage(ResourceCache.IMG_MENU_ICONS, 28, 16, -1).drawFrame(graphics, value, y - 1, extra + 1);
                }
                return true;
            case 1:
                // Each equipment row draws a background frame numbered by its row, then, unless
                // the row is empty, the item icon and name in its palette colour.
                ResourceCache.getImage("/other/17", 38, 20, -1).drawFrame(graphics, x, y, extra);
                if (!entry.text.equals(MenuEntry.EMPTY)) {
                    Item item = (Item) this.itemList.elementAt(entry.index);
                    SpriteSheet sheet = ResourceCache.getImage(ResourceCache.IMG_ITEM_ICONS, 16, 16, -1);
                    int offset = sheet.getFrameWidth() + (GameConfig.charSpacing << 1) + 6;
                    graphics.setColor(Painter.colorPalette[item.effects[2]]);
                    Painter.drawString(graphics, item.name, y + offset, extra, GameConfig.useAltColors);
                    sheet.drawFrame(graphics, item.effects[0], y + offset - sheet.getFrameWidth(), extra + 1);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds two stat bars after each member name in panel 5; item and equipment lists (panels 2 and
     * 4) return before any drawing.
     */
    public final void drawItem(Graphics graphics, int index, MenuEntry entry, int x, int y) {
        switch (menu.getStackField(index, (byte) 0)) {
            case 2:
            case 4:
                return;
            case 5:
                Fighter fighter = (Fighter) game.party.elementAt(entry.index);
                SpriteSheet sheet = ResourceCache.getImage(ResourceCache.IMG_BAR_FRAMES, 64, 8, -1);
                // The bars start three character spacings, less 4 pixels, to the right of the
                // row's x.
                int barX = x + (GameConfig.charSpacing * 3 - 4);

                sheet.drawFrame(graphics, 0, barX, y + 1);
                sheet.drawFrame(graphics, 1, barX, y + 9);
                Painter.drawStatBar(fighter, true, graphics, barX + 8, y + 3, statBarWidth, statBarRows);
                Painter.drawStatBar(fighter, false, graphics, barX + 8, y + 11, statBarWidth, statBarRows);
                break;
            default:
                break;
        }
    }

    // Decides whether the menu level at the given index is drawn; also sets its row height.
    public final boolean isMenuLevelShown(int index) {
        int stack = this.menu.getStackField(this.menu.depth, (byte) 0);
        int level;
        // The tab bar uses an 18-pixel row height; every other level uses the configured line
        // height.
        if ((level = this.menu.getStackField(index, (byte) 0)) == 0) {
            this.menu.lineHeight = 18;
        } else {
            this.menu.lineHeight = GameConfig.lineHeight;
        }
        // Over the confirm panel, the tab bar stays visible only when the confirm came from it or
        // from the save slot list.
        if (level == 0 && stack == 6) {
            int prevStack = this.menu.getStackField(this.menu.depth - 1, (byte) 0);
            return prevStack == 0 || prevStack == 9;
        }
        // Other levels stay visible under certain panels: items and the member list under confirm,
        // the tab bar under system and under slots or volume, and item or skill lists under the
        // member list; anything else shows only the current depth.
        if (stack == 6 && (level == 5 || level == 2)) {
            return true;
        }
        if (stack == 12 && level == 0) {
            return true;
        }
        if ((level == 2 || level == 3) && stack == 5) {
            return true;
        }
        if (level == 0 && (stack == 9 || stack == 10)) {
            return true;
        }
        return index == this.menu.depth;
    }

    /**
     * Draws the highlighted row's description in the lower area, scrolling it one line at a time
     * when it is longer than layoutMode lines; returns false when there is nothing to draw.
     */
    public final boolean drawCursorDescription(Graphics graphics, MenuEntry entry, int index) {
        String label = entry.description;
        textY = GameConfig.screenHeight - GameConfig.contentY / 2 - GameConfig.lineHeight * panelMode;
        graphics.setColor(Painter.textColor);
        if (textReset) {
            textOffset = 0;
            textReset = false;
        }
        // Rows marked "6" in params[3], such as save slots, and rows without a description are
        // left to the menu.
        if (entry.params[3] == "6" || label == null) {
            return false;
        }

        int lines;
        // With 5 lines and layoutMode 3, the offset advances once every 31 calls through 1, 2, 3,
        // 4 and wraps back to 0 when it reaches 5.
        if ((lines = Painter.drawTextFrom(label, GameConfig.contentX - 16, 0, textOffset, layoutMode, graphics, 8, textY, GameConfig.useAltColors)) > layoutMode) {
            if (textTimer > 30) {
                textOffset++;
                textTimer = 0;
            }
            if (textOffset >= lines) {
                textOffset = 0;
            }
            textTimer++;
        }
        return true;
    }
}
