/*
 * Runs the title screen in three phases, chosen each frame by static flags: a two-step
 * touch-control tutorial, an optional sound prompt driven by startMenu, and then the nested main
 * menu held in menuState. update reads input for the active phase and acts on the selected item,
 * using the action field of the menu stack entry at the current depth. paint draws the same phase,
 * and menuState.draw receives this screen for per-level extra drawing through paintExtra. The
 * scroll fields are shared: update sets speed and tick counts from keys, and paintExtra moves and
 * clamps the offset.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameState {
    // lists shown by menuState, one per menu level
    private Vector menuItems = new Vector();
    private Vector saveSlots = new Vector();
    private Vector sceneItems = new Vector();
    private Vector optionItems = new Vector();
    private Vector networkItems = new Vector();
    private Vector bottomItems = new Vector();
    /**
     * One entry shared by the scene list and the bottom list; the constructor forces its target
     * menu to -1.
     */
    private final MenuEntry rootItem = new MenuEntry(ResourceCache.getString(ResourceCache.CONST_N), ResourceCache.getString(ResourceCache.CONST_N), -1);
    /**
     * Each int row configures the list at the same position in the Vector array, so the six rows
     * must stay in step with the six lists.
     */
    private SelectionMenu menuState = new SelectionMenu(
            new Vector[] { menuItems, saveSlots, sceneItems, optionItems, networkItems, bottomItems },
            new int[][] { { 104, 3, 0, 1, 0, -1, -1, 0 }, { 56 + GameConfig.charSpacing * 3, 3, 0, 1, 0, -1, -1, 53 }, { 120, 1, 0, 1, 1, -1, -1, 0 }, { GameConfig.charSpacing * 3, 3, 0, 1, 1, -1, -1, 21 }, { GameConfig.charSpacing * 3, 2, 0, 1, 1, -1, -1, 21 }, { 120, 1, 0, 1, 1, -1, -1, 0 } });
    // scrolling text
    private String scrollText = FighterTable.helpText;
    private int scrollTicks = 0;
    /**
     * The line offset used by paintExtra for drawTextPage, kept between a negative limit and 0.
     */
    private int scrollOffset;
    /**
     * Step for each scroll tick: +1 for key 2, -1 for key 3, otherwise 0.
     */
    private int scrollSpeed;
    /**
     * Set to 1 by action code 9 and by scrolling, and counted back down by each paint of the
     * scroll text.
     */
    private int pendingAction;
    // sound prompt menu
    private Vector soundItems = new Vector();
    private SelectionMenu startMenu = new SelectionMenu(
            new Vector[] { soundItems },
            new int[][] { { 8 + (GameConfig.charSpacing << 2), 2, 0, 1, 1, -1, -1, 21 } });
    /**
     * Frames since activation; it holds back menu input until Painter.slideDuration has passed and
     * drives blinking and arrow motion.
     */
    private int frameCounter;
    /**
     * Static, so once the sound prompt is settled it is not shown again by later instances.
     */
    private static boolean introDone = false;
    private static boolean tutorialDone = false; // tutorial
    /**
     * Step 0 waits for key 0 and step 1 waits for key 1; reaching step 2 is when tutorialDone is
     * set.
     */
    private int tutorialStep = 0;
    private int pendingFlag = 0;
    private int redrawFlag = 0;
    /**
     * Frame bytes copied from titleLabelFrames, one for each top-level menu item.
     */
    private byte[] sceneData;
    /**
     * Same scheme as the scroll fields, but used for the about text drawn by case 5 of paintExtra.
     */
    private int listOffset;
    private int listSpeed;
    private int listTicks;
    private int listAction;
    /**
     * Horizontal positions of the two drifting sprites; they advance 2 and 3 px per paint and
     * reset once past the right edge.
     */
    private int spriteOffsetX = 0;
    private int spriteOffsetY = 0;

    // construct and initialize
    public GameScreen(ScriptRunner context) {
        super(context);
        // fighter list
        Collision.fillMenu(menuItems, FighterTable.titleLabels, null, FighterTable.titleSubMenus);
        sceneData = new byte[menuItems.size()];
        for (int i = 0; i < menuItems.size(); i++) {
            sceneData[i] = (byte) FighterTable.titleLabelFrames[i];
        }
        // save file list
        Collision.fillMenu(saveSlots, new String[] { "存档一", "存档二", "存档三" }, null, null);
        // write metadata about save file
        for (int i = 0; i < 3; i++) {
            // Only slots with a positive save time get the stored label as description and a
            // changed fourth parameter. Collision numbers slots from 1, while the list numbers
            // them from 0.
            MenuEntry item = (MenuEntry) saveSlots.elementAt(i);
            if (Collision.getSaveTime(i + 1) > 0) {
                item.description = Collision.getLabel(i + 1);
                item.params[3] = "10";
            }
        }
        rootItem.targetMenu = -1;
        sceneItems.addElement(rootItem);
        bottomItems.addElement(rootItem);
        // volume options
        Collision.fillMenu(optionItems, new String[] { "关闭", "较小", "较大" }, null, null);
        // connection options
        Collision.fillMenu(networkItems, new String[] { "直连", "代理" }, null, null);
        // sound prompt
        Collision.fillMenu(soundItems, new String[] { "开启声音", "关闭声音" }, null, null);
        // With askSound 0 the prompt is skipped entirely and the preselection below never runs.
        if (GameConfig.askSound == 0) {
            introDone = true;
            return;
        }
        // preselect the sound prompt from the stored sound mode
        int i = GameCanvasHost.soundMode == 0 ? 1 : 0;
        startMenu.setItemIndex(0, i);
    }

    // handle activate and deactivate logic
    public final void onActiveChanged(boolean active) {
        if (active) {
            // any saved record exists
            if (Collision.findRecordStore("record1") != null || Collision.findRecordStore("record2") != null || Collision.findRecordStore("record3") != null) {
                // Moves the top-level cursor to the second item when any save exists.
                menuState.setItemIndex(0, 1);
            }
            KeyInput.clearKeys();
            // Restarting the count re-arms the input delay checked in update.
            frameCounter = 0;
            // If the intro is not done, the sound prompt or the first update starts the music
            // instead.
            if (introDone) {
                Sound.play("0.mid", -1);
            }
            // release memory data
            Painter.releaseCache();
            // The cache is released and collected before the menu buffer is allocated, so the two
            // are never held at once.
            System.gc();
            Painter.createMenuBuffer();
            return;
        }
        // stop music
        Sound.stop();
        // Leaving the screen counts as passing the prompt, so coming back never shows it again.
        introDone = true;
        KeyInput.clearKeys();
        Painter.releaseMenuBuffer();
        // release cached images
        ResourceCache.evictImage(ResourceCache.pathOther11);
        ResourceCache.evictImage(ResourceCache.pathOther11);
        ResourceCache.evictImage(ResourceCache.pathOther15);
        System.gc();
        // Memory is freed before the game cache is created, in the same order as on activation.
        Painter.createCache();
    }

    // fresh info and handle logic
    public final void update() {
        // tick animation
        frameCounter++;
        // control method tips until the tutorial has been completed
        if (!tutorialDone && GameConfig.touchRegionsEnabled && !GameConfig.showTouchImage) {
            // While these conditions hold, update returns every frame, so nothing below runs until
            // tutorialDone is set.
            switch (tutorialStep) {
                case 0:
                    // handle enter key event
                    if (KeyInput.isKeyDown(0)) {
                        // reset key flags
                        KeyInput.clearKeys();
                        tutorialStep++;
                        return;
                    }
                    break;
                case 1:
                    // handle cancel key event
                    if (KeyInput.isKeyDown(1)) {
                        KeyInput.clearKeys();
                        tutorialStep++;
                        tutorialDone = true;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // sound prompt
        if (!introDone && game.canvas.getProperty("cmcc") == null) {
            // Input is read only while no dialog is open; the return below still blocks the menu
            // while the prompt is pending.
            if (game.isDialogClosed()) {
                int state = startMenu.handleInput();
                int choice = startMenu.getStackField(0, (byte) 1);
                // Nothing is decided while handleInput reports a state below 2.
                if (state < 2) {
                    return;
                }
                // Only confirming item 0 turns sound on. A mode of 0 is raised to 1 so the volume
                // is not zero, and mode 2 gives a volume of 66. Any other final state mutes the
                // sound and stores mode 0.
                if (state == 2 && choice == 0) {
                    if (GameCanvasHost.soundMode == 0) {
                        GameCanvasHost.soundMode = 1;
                    }
                    Sound.setVolume(GameCanvasHost.soundMode * 33);
                } else {
                    Sound.setVolume(0);
                    GameCanvasHost.soundMode = 0;
                }
                introDone = true;
                Sound.play("0.mid", -1);
                KeyInput.clearKeys();
            }
            return;
        }
        // Reached only when the prompt was skipped because the canvas has a "cmcc" property; the
        // music still starts once here.
        if (!introDone) {
            // start play music and set as init has done
            Sound.play("0.mid", -1);
            introDone = true;
            KeyInput.clearKeys();
        }
        // conditional check & key events
        GameScreen screen = this;
        // Menu input waits for any dialog to close and for the slide-in time to pass after
        // activation.
        if (game.isDialogClosed() && screen.frameCounter > Painter.slideDuration(Painter.waveOffsets)) {
            SelectionMenu menu;
            // key event enable status
            if ((menu = screen.menuState).depth == 0) {
                screen.menuState.keyRepeat = true;
            } else {
                screen.menuState.keyRepeat = false;
            }
            // process menu input
            int state = screen.menuState.handleInput();
            SelectionMenu menu2 = screen.menuState;
            int depth = menu2.depth;
            // Field 0 of the stack entry at the current depth selects the branch below, and field
            // 1 is the selected item index.
            int action = screen.menuState.getStackField(depth, (byte) 0);
            int actionArg = screen.menuState.getStackField(depth, (byte) 1);
            switchBlock:
            switch (action) {
                case 0:
                    if (state == 2) {
                        int code;
                        // actionCodes maps the chosen top-level item to a code; codes not listed
                        // here do nothing.
                        switch (code = FighterTable.actionCodes[actionArg]) {
                            case 1: {
                                Collision.selectSlot(0);
                                screen.game.pushCommands(new String[] { "trigger", "0" }, false);
                                break switchBlock;
                            }
                            case 2:
                                // Preselects the current slot in the save list, turning its
                                // 1-based number into the 0-based item index.
                                screen.menuState.setItemIndex(1, Collision.getCurrentSlot() - 1);
                                break switchBlock;
                            case 3:
                                // Volume items are indexed by sound mode, so the list opens on the
                                // stored setting.
                                screen.menuState.setItemIndex(3, GameCanvasHost.soundMode);
                                break switchBlock;
                            case 9:
                                screen.pendingAction = 1;
                                break switchBlock;
                            case 10:
                                // Without a server address this choice does nothing.
                                if (FighterTable.serverAddress != null) {
                                    screen.game.switchView(0, 12);
                                    break switchBlock;
                                }
                                break;
                            case 11:
                                // Without a "cmcc" property the app quits; with it, view 11 is
                                // shown instead.
                                if (screen.game.canvas.getProperty("cmcc") == null) {
                                    screen.game.canvas.quit();
                                    break switchBlock;
                                }
                                screen.game.switchView(0, 11);
                                break switchBlock;
                            case 12:
                                screen.listAction = 1;
                                break;
                            default:
                                break;
                        }
                        // Every confirmed choice at this level ends the update here.
                        return;
                    }
                    break;
                case 1:
                    if (state == 2) {
                        // show the text of the selected record
                        String text;
                        // A message is shown only when loadSlot returns text, and infoShown is set
                        // along with it.
                        if ((text = Collision.loadSlot(actionArg + 1, (DataInputStream) null)) != null) {
                            screen.game.showMessage(-1, 0, text, null, true);
                            screen.game.infoShown = true;
                        }
                        return;
                    }
                    break;
                case 2:
                    // scroll text according to input
                    if (KeyInput.isKeyDown(2) && screen.scrollTicks == 0) {
                        // A press sets ticks to 3, and the increment below makes it 4, so the next
                        // paint moves the offset and sets ticks back to 1. Because ticks are then
                        // non-zero, the next frame takes the else branch and resets them to 0. So
                        // while key 2 or 3 stays down, the text moves every other frame.
                        screen.scrollSpeed = 1;
                        screen.scrollTicks = 3;
                    } else if (KeyInput.isKeyDown(3) && screen.scrollTicks == 0) {
                        screen.scrollSpeed = -1;
                        screen.scrollTicks = 3;
                    } else {
                        screen.scrollSpeed = 0;
                    }
                    if (screen.scrollSpeed != 0) {
                        screen.scrollTicks++;
                        screen.pendingAction = 2;
                    } else {
                        screen.scrollTicks = 0;
                    }
                    if (state == 2) {
                        SelectionMenu menuRef = screen.menuState;
                        int one = 1;
                        SelectionMenu menuCopy = menuRef;
                        // A confirm here ends by setting pendingMoves to 1 on the menu, as in the
                        // volume, vibration and about branches.
                        menuRef.pendingMoves = one;
                        return;
                    }
                    break;
                case 3:
                    if (state == 2) {
                        // change volume
                        Sound.setVolume(actionArg * 33);
                        Sound.play("0.mid", -1);
                        // The item index also serves as sound mode: items 0, 1 and 2 give volumes
                        // 0, 33 and 66. The stored mode makes action code 3 preselect this item
                        // next time.
                        GameCanvasHost.soundMode = actionArg;
                        SelectionMenu menuRef = screen.menuState;
                        int one = 1;
                        SelectionMenu menuCopy = menuRef;
                        menuRef.pendingMoves = one;
                        return;
                    }
                    break;
                case 4:
                    if (state == 2) {
                        // toggle vibration
                        GameCanvasHost.vibrateOn = actionArg != 0;
                        SelectionMenu menuRef = screen.menuState;
                        int one = 1;
                        SelectionMenu menuCopy = menuRef;
                        menuRef.pendingMoves = one;
                    }
                    break;
                case 5:
                    // Same stepping scheme as case 2, applied to the list fields used by case 5 of
                    // paintExtra.
                    if (KeyInput.isKeyDown(2) && screen.listTicks == 0) {
                        screen.listSpeed = 1;
                        screen.listTicks = 3;
                    } else if (KeyInput.isKeyDown(3) && screen.listTicks == 0) {
                        screen.listSpeed = -1;
                        screen.listTicks = 3;
                    } else {
                        screen.listSpeed = 0;
                    }
                    if (screen.listSpeed != 0) {
                        screen.listTicks++;
                        screen.listAction = 2;
                    } else {
                        screen.listTicks = 0;
                    }
                    if (state == 2) {
                        SelectionMenu menuRef = screen.menuState;
                        int one = 1;
                        SelectionMenu menuCopy = menuRef;
                        menuRef.pendingMoves = one;
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // paint and draw graphic
    public final void paint(Graphics graphics) {
        // The whole screen is cleared before any phase draws.
        graphics.setColor(0);
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // control method tips
        if (!tutorialDone && GameConfig.touchRegionsEnabled && !GameConfig.showTouchImage) {
            String intro = "游戏中操作统一如下";
            switch (tutorialStep) {
                case 0: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    Painter.drawText(intro, 240, 0, 99, graphics, (GameConfig.screenWidth - Painter.stringWidth(intro)) / 2, 10, GameConfig.useAltColors);
                    // The prompt is hidden on every fifth frame, so it blinks.
                    if (frameCounter % 5 != 0) {
                        Painter.drawText("请点击(确定)继续", 240, 0, 0, graphics, (GameConfig.screenWidth - Painter.stringWidth("请点击(确定)继续")) / 2, 80, GameConfig.useAltColors);
                    }
                    // A filled box marks the lower-left half of the screen, the touch area for
                    // confirm.
                    graphics.setColor(13421772);
                    graphics.fillRect(1, GameConfig.screenHeight - 60 - 1, GameConfig.screenWidth / 2 - 10, 60);
                    graphics.setColor(0);
                    Painter.drawText("(左下)区域为(确定)", 96, 0, 99, graphics, 10, 270, GameConfig.useAltColors);
                    return;
                }
                case 1: {
                    graphics.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    Painter.drawText(intro, 240, 0, 99, graphics, (GameConfig.screenWidth - Painter.stringWidth(intro)) / 2, 10, GameConfig.useAltColors);
                    if (frameCounter % 5 != 0) {
                        Painter.drawText("请点击(取消)继续", 240, 0, 99, graphics, (GameConfig.screenWidth - Painter.stringWidth("请点击(取消)继续")) / 2, 80, GameConfig.useAltColors);
                    }
                    graphics.setColor(13421772);
                    // Step 1 marks the lower-right half instead, starting 10 px past the middle.
                    graphics.fillRect(10 + GameConfig.screenWidth / 2, GameConfig.screenHeight - 60 - 1, GameConfig.screenWidth / 2 - 11, 60);
                    graphics.setColor(0);
                    Painter.drawText("(右下)区域为(取消)", 96, 0, 99, graphics, GameConfig.screenWidth / 2 + 12, 270, GameConfig.useAltColors);
                    break;
                }
                default:
                    break;
            }
            return;
        }
        // Uses the same condition as the sound prompt in update, so the prompt is drawn on exactly
        // the frames it is handled.
        if (!introDone && game.canvas.getProperty("cmcc") == null) {
            Painter.beginScreen(graphics, 0, false);
            startMenu.draw(this, graphics);
            Painter.endScreen(graphics);
            // Without touch regions only the blinking message is drawn; with them the confirm area
            // is also marked.
            if (!GameConfig.touchRegionsEnabled || GameConfig.showTouchImage) {
                graphics.setColor(16777215);
                String message = ResourceCache.getString(ResourceCache.CONST_X);
                // Shown except on every tenth frame, 60 px below the prompt frame.
                if (frameCounter % 10 != 0) {
                    Painter.drawText(message, 0, 0, 0, graphics, (GameConfig.screenWidth - Painter.stringWidth(message)) / 2, startMenu.frameY + startMenu.frameHeight + 60, GameConfig.useAltColors);
                }
                return;
            }
            graphics.setColor(16777215);
            String message = ResourceCache.getString(ResourceCache.CONST_X);
            if (frameCounter % 10 != 0) {
                Painter.drawText(message, 0, 0, 0, graphics, (GameConfig.screenWidth - Painter.stringWidth(message)) / 2, startMenu.frameY + startMenu.frameHeight + 60, GameConfig.useAltColors);
            }
            graphics.setColor(13421772);
            graphics.fillRect(1, GameConfig.screenHeight - 60 - 1, GameConfig.screenWidth / 2 - 10, 60);
            graphics.setColor(0);
            Painter.drawText("(确定)", 96, 0, 99, graphics, 10, 270, GameConfig.useAltColors);
        } else {
            Graphics graphics1 = graphics;
            GameScreen screen = this;
            graphics1.setColor(0);
            graphics1.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            SpriteSheet sprite;
            (sprite = ResourceCache.getImage(ResourceCache.pathOther11, -1, -1, 1)).draw(graphics1, 0, 0);
            Painter.beginScreen(graphics, 0, false);
            screen.menuState.draw(screen, graphics);
            Painter.endScreen(graphics);
        }
    }

    // extra drawing for the given menu level
    public final boolean paintExtra(Graphics graphics, final int index) {
        int field;
        // Returns false until the intro is done, so no level gets extra drawing during the prompt.
        if (!introDone) {
            return false;
        }
        switch (field = menuState.getStackField(index, (byte) 0)) {
            case 0: {
                Graphics graphics1 = graphics;
                GameScreen screen = this;
                int left = (GameConfig.screenWidth - ResourceCache.getImage(ResourceCache.pathOther15, -1, -1, 8).getFrameWidth()) / 2;
                // Ends the menu's screen drawing so the images go straight to graphics; the
                // beginScreen call before each return of true restores it.
                Painter.endScreen(graphics1);
                int slot = screen.menuState.getStackField(0, (byte) 1);
                // The label frame follows the item selected at level 0; item 2, for example, draws
                // titleLabelFrames[2].
                ResourceCache.getImage(ResourceCache.pathOther15, -1, -1, 8).drawFrame(graphics1, FighterTable.titleLabelFrames[slot], left, 138);
                // frameCounter % 10 / 2 runs from 0 to 4, so the two arrows step up to 4 px
                // outward and back every ten frames.
                ResourceCache.getImage("/other/35", -1, -1, 2).drawFrame(graphics1, 0, left - 12 - screen.frameCounter % 10 / 2, 196);
                ResourceCache.getImage("/other/35", -1, -1, 2).drawFrame(graphics1, 1, left + 23 + 5 + screen.frameCounter % 10 / 2, 196);
                SpriteSheet image3 = ResourceCache.getImage("/other/120", -1, -1, 1);
                SpriteSheet image3c = ResourceCache.getImage("/other/120", -1, -1, 1);
                // The sprites start one width off the left edge and drift right by 2 and 3 px per
                // paint.
                image3.draw(graphics1, (screen.spriteOffsetX += 2) - image3.getFrameWidth(), GameConfig.screenHeight - image3.getFrameHeight() - 20);
                image3c.draw(graphics1, (screen.spriteOffsetY += 3) - image3c.getFrameWidth(), GameConfig.screenHeight - image3c.getFrameHeight());
                // Once a sprite is drawn past the screen width plus half its width, its offset
                // restarts at 0.
                if (screen.spriteOffsetX - image3.getFrameWidth() > GameConfig.screenWidth + image3.getFrameWidth() / 2) {
                    screen.spriteOffsetX = 0;
                }
                if (screen.spriteOffsetY - image3c.getFrameWidth() > GameConfig.screenWidth + image3.getFrameWidth() / 2) {
                    screen.spriteOffsetY = 0;
                }
                Painter.beginScreen(graphics1, 0, false);
                return true;
            }
            case 2: {
                Graphics graphics1 = graphics;
                GameScreen screen = this;
                Painter.endScreen(graphics1);
                // Number of text lines that fit above a 24 px margin; a height of 320 and a line
                // height of 16 give 18.
                final int size = (GameConfig.screenHeight - 24) / GameConfig.lineHeight;
                screen.pendingAction = 1;
                int draw = Painter.drawTextPage(graphics1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, screen.scrollText, -screen.scrollOffset);
                // The offset moves by one speed step only when update has pushed ticks above 3. It
                // is then kept between size minus the drawTextPage result and 0: 18 and 30 allow
                // -12 to 0. Ticks then drop to 1.
                if (screen.scrollTicks > 3) {
                    // draw text by step
                    screen.scrollOffset += screen.scrollSpeed;
                    if (screen.scrollOffset < size - draw) {
                        screen.scrollOffset = size - draw;
                    }
                    if (screen.scrollOffset > 0) {
                        screen.scrollOffset = 0;
                    }
                    screen.scrollTicks = 1;
                }
                if (screen.pendingAction > 0) {
                    screen.pendingAction--;
                }
                Painter.beginScreen(graphics1, 0, false);
                return true;
            }
            case 5: {
                Graphics graphics1 = graphics;
                GameScreen screen = this;
                Painter.endScreen(graphics1);
                final int size = (GameConfig.screenHeight - 24) / GameConfig.lineHeight;
                screen.listAction = 1;
                // Same as case 2, but over aboutText and using the list fields.
                int draw = Painter.drawTextPage(graphics1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, FighterTable.aboutText, -screen.listOffset);
                if (screen.listTicks > 3) {
                    // draw text by step
                    screen.listOffset += screen.listSpeed;
                    if (screen.listOffset < size - draw) {
                        screen.listOffset = size - draw;
                    }
                    if (screen.listOffset > 0) {
                        screen.listOffset = 0;
                    }
                    screen.listTicks = 1;
                }
                if (screen.listAction > 0) {
                    screen.listAction--;
                }
                Painter.beginScreen(graphics1, 0, false);
                return true;
            }
            default:
                return false;
        }
    }

    public final boolean isMenuLevelShown(int n) {
        final int depth;
        // True only for the level that equals the current stack depth.
        if (n == (depth = menuState.depth)) {
            return true;
        }
        return false;
    }
}
