/*
 * Runs one turn-based battle as a game state. update advances a state machine once per tick: it
 * picks the next fighter by turn counter, takes a menu command or an enemy script step, rolls
 * outcomes in chooseTargets, plays effect frames through runPhase, applies damage, skills or
 * items, and then marks knockouts. paint draws the backdrop, the fighters row by row with effect
 * layers between them, the party status panel, banners, popups and the command menu. Fighters must
 * be registered with addUnit before onActiveChanged(true), which lays them out, loads assets and
 * starts music. When one side has no fighters left, update queues the outcome, experience, money
 * and drops, then sets resultPending so game.pending is decremented.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameState
{
    /**
     * Set from positive effect-frame values in runPhase and read by paint: 2 shakes the backdrop,
     * 3 to 6 fill the screen with a color for one frame, 7 to 10 toggle flashing, and 11 and 12
     * toggle viewMode.
     */
    private int screenMode;
    /**
     * Frame counter for the current screenMode. setScreenMode resets it and each paint increments
     * it, so a shake steps through shakeOffsets one pair per paint.
     */
    private int animStep;
    /**
     * While true, drawBackground copies the backdrop into Painter's cache once. onActiveChanged
     * sets it on both activation and deactivation.
     */
    private boolean backgroundDirty = true;
    /**
     * Item type filter for the item command and for the owned-item list that is built on
     * activation.
     */
    private static final short[] battleItemTypes = {0, 1, 2, 3, 4, 5};
    public String backdropPath;
    /**
     * Text shown one entry per call through game.showMessage, and only while no popup lines are
     * waiting. Cleared on deactivation.
     */
    public RingBuffer messageQueue = new RingBuffer(20);
    /**
     * Messages shown after the battle has been decided, before pending experience is applied.
     */
    public RingBuffer notifyQueue = new RingBuffer(20);
    /**
     * Every fighter in the battle, in addUnit order. Each fighter's turnCount holds its index
     * here, and targeting matches fighters by that index. Menu entries store the same index.
     */
    private RingBuffer units = new RingBuffer(10);
    /**
     * Fighters per side that can still act. The idle pass in update recounts them, and a zero on
     * either side ends the battle.
     */
    private int partyCount, enemyCount;
    /**
     * The four menu levels handed to SelectionMenu in this order: root commands, skills, items and
     * targets. The menu type that getStackField returns indexes them in that order.
     */
    private Vector commandEntries = new Vector();
    private Vector backLine = new Vector();
    private Vector itemEntries = new Vector();
    private Vector reserveLine = new Vector();
    /**
     * Owned battle items plus every party member's skills, rebuilt on activation. Each skill or
     * item MenuEntry.index points into this list.
     */
    private Vector itemList;
    /**
     * Y position of every menu level in menuLayout, fixed at construction.
     */
    private final short menuY;
    private SelectionMenu commandMenu = null;
    /**
     * Height of the bottom status panel. panelTop is derived from it and the screen height at
     * construction.
     */
    private int panelHeight = 80;
    private int turnTimer = 0;
    private int panelTop = GameConfig.screenHeight - panelHeight;
    private int statusColumnWidth = 60;
    /**
     * Pairs of x and y per layout. The layout for n fighters starts at index n*n - n: 0 for one
     * fighter, 2 for two and 6 for three, so each table holds the slots for one, two and three
     * fighters on that side.
     */
    private int[] enemySlotPositions = null;
    private int[] partySlotPositions = null;
    /**
     * The fighter whose command is being chosen. setAction clears it once an action starts, and a
     * null value with actionState 0 sends update to the idle pass that picks the next turn.
     */
    private Fighter activeUnit;
    /**
     * The fighter whose turn it is. It stays set while its action plays out, after setAction has
     * cleared activeUnit, and runPhase reads it for pacing and damage.
     */
    private Fighter currentUnit;
    /**
     * Set when the party's escape roll succeeds. The next idle pass then ends the battle with the
     * flee outcome.
     */
    private boolean fled;
    /**
     * Once true, update no longer runs battle logic. Each call made after the popups have drained
     * decrements game.pending and returns.
     */
    private boolean resultPending;
    /**
     * actionState is 0 while a command is chosen, 1 to 3 while an attack, skill or item plays, 4
     * while the result is settled and 5 during a status-14 tick animation. actionItem is the skill
     * or item id being used.
     */
    private int actionState, actionItem;
    /**
     * Banner lines. update shows each one for 10 calls and pauses battle logic meanwhile.
     */
    private RingBuffer logMessages = new RingBuffer(30);
    /**
     * Lines for the bottom popup panel. paint shows at most three of them, key 6 discards up to
     * three, and battle logic waits until the list is empty.
     */
    private RingBuffer popupMessages = new RingBuffer(20);
    private String banner;
    /**
     * Targets of the current action. selectedResults holds one outcome per target at the same
     * index: 0 for an evade, 1 for a plain hit, and 2 or 3 from the attacker's stat-11 roll.
     */
    private Vector selectedUnits = new Vector(4);
    private int[] selectedResults = new int[4];
    private String savedMusic;
    /**
     * Remembered cursor position per party index (row) and per menu type (column). nextAction and
     * the menu code use it to restore a fighter's last choices.
     */
    private int[][] stateTable;
    /**
     * x and y pairs for the screenMode 2 shake. Five pairs are read, so the shake lasts five
     * paints.
     */
    private static byte[] shakeOffsets = {
        -2, -2, 2, -2, -2, 2, 2, -2, 0, 0
    };
    /**
     * Records of the current effect frame, five bytes each: effect id, sprite frame, x, y and
     * layer.
     */
    private byte[] effectData;
    /**
     * Width and height values of the running effect sequence. drawEffects only tests whether each
     * one is zero to choose how it positions the frame.
     */
    private int effectOffset;
    private int effectHeight;
    private int bannerTimer;
    /**
     * Incremented on every update and reset by setAction. It drives the blinking marker, the
     * low-HP blink and the popup arrow bob.
     */
    private int frameTick;
    /**
     * Index of the next frame in the running effect sequence. It goes back to 0 on each update
     * that has no effect to play.
     */
    private int effectStep;
    /**
     * Counts update calls since a party turn began. The command menu accepts input only once this
     * reaches Painter.menuSlideDuration().
     */
    private int waitTicks;
    /**
     * Set after runPhase has loaded the images for the current action's effect, and cleared when
     * the action resolves, so each action loads its images once.
     */
    private boolean effectsLoaded = false;
    /**
     * When true, update restarts track 1.mid once messageQueue has emptied.
     */
    private boolean battleMusicOn;
    /**
     * flashing hides the backdrop on alternate toggles. flashColor keeps the screenMode (7 to 10)
     * that picked the clear color.
     */
    private boolean flashing;
    private int flashColor;
    /**
     * 0 shows everyone, 1 hides currentUnit, and 2 shows only the side opposite currentUnit.
     */
    private int viewMode;
    /**
     * 0 for manual, 1 for auto attack (key 8) and 2 for auto escape (key 9). paint replaces the
     * banner while it is non-zero.
     */
    private int autoMode;
    /**
     * Progress of the rescue sequence that runs when the party is wiped: 0 means not started and 1
     * means waiting for the game to go idle.
     */
    private int summonState;
    /**
     * Settings slot found during the victory level check, or -1 when none applies. It gates
     * experience and picks the beginFight argument.
     */
    private int targetIndex = -1;
    /**
     * Side sizes at activation. Slot positions are indexed with these, so a fighter keeps its
     * place after others fall.
     */
    private int initialEnemyCount, initialPartyCount;
    /**
     * Delays attack frames. runPhase advances an enemy attack only once this reaches 7 and a party
     * attack at once, and the result step resets it to 0.
     */
    private int attackStep;
    private static String[] commandNames = null;
    /**
     * Paths of effect images that runPhase loaded. clearAssets evicts them, and drawEffects only
     * draws sprites whose name appears here.
     */
    private RingBuffer loadedEffects = new RingBuffer(20);
    /**
     * Item types left out when party skills are added to itemList.
     */
    private short[] excludedTypes = {26};

    /**
     * Allows the command menu to be drawn. It is cleared each time an action branch runs and set
     * again while a party fighter picks a command.
     */
    private boolean showCursor = true;

    /**
     * Experience earned by a victory. It is handed to party fighters on a later update pass and
     * then reset.
     */
    private int pendingExp = 0;
    /**
     * Marquee state for item descriptions in paintExtra. scrollPos is the first character drawn
     * and scrollX is the x it is drawn at.
     */
    private int scrollPos = 0;
    private int scrollX = 0;
    private boolean scrollInit = false;
    private int ticks = 0;
    /**
     * Top of the popup panel.
     */
    private int barY;
    /**
     * Set by paintExtra for level 0 and cleared for the other levels. paint draws the large menu
     * panel only while it is set.
     */
    private boolean overlayOn = false;

    public BattleScreen(ScriptRunner game)
    {
        super(game);
        // Lands 16 px below the panel top: with screenHeight 320 this is 320 - 80 + 16 = 256.
        menuY = (short)((GameConfig.screenHeight - panelHeight) + 20 - 6 + 2);
        // Takes the smaller of menuY - 4 and panelTop. With these constants that is panelTop, e.g.
        // min(252, 240) = 240 on a 320 px screen.
        barY = menuY - 4 <= panelTop ? menuY - 4 : panelTop;
        // Five root commands. Their order must match choices 0 to 4 handled in update: attack,
        // skill, item, rest and flee.
        commandNames = new String[]
        {
            "\u653b\u51fb", "\u62db\u5f0f", "\u7269\u54c1", "\u4f11\u606f", "\u9003\u8dd1"
        };
        // One row per menu level, in the same order as the vectors below. The values are passed to
        // SelectionMenu unchanged.
        int menuLayout[][] = 
        {
            { 34, 4, 0, 1, 1, 8, menuY, 0 }, { GameConfig.screenWidth - 8 - 10, 3, 0, 1, 0, 9, menuY, 31 }, { GameConfig.screenWidth - 8 - 10, 3, 0, 1, 0, 9, menuY, 31 }, { 127, 3, 0, 1, 0, 45, menuY, 0 }
        };
        commandMenu = new SelectionMenu(new Vector[]
                                        {
                                            commandEntries, backLine, itemEntries, reserveLine
                                        }
                                        , menuLayout);
        // The int array lines up with the five names. 3, 1 and 2 are the menu levels that the
        // attack, skill and item choices fill in update, and -1 marks the two commands that act at
        // once.
        Collision.fillMenu(commandEntries, commandNames, null, new int[]
                                {
                                    3, 1, 2, -1, -1
                                });
        commandMenu.padY = 4;
        commandMenu.padX = 4;
        // Enemy slots sit at x 31 and party slots at 30 px from the right edge. The y values 164,
        // 118 and 222 give the vertical spread.
        enemySlotPositions = (new int[]
        {
            31, 164, 31, 118, 31, 222, 31, 118, 31, 164, 31, 222
        });
        partySlotPositions = (new int[]
        {
            GameConfig.screenWidth - 30, 164, GameConfig.screenWidth - 30, 118, GameConfig.screenWidth - 30, 222, GameConfig.screenWidth - 30, 118, GameConfig.screenWidth - 30, 164, GameConfig.screenWidth - 30, 222
        });
    }

    /**
     * Activation loads the backdrop, effect tables and fighter sprites, places the fighters,
     * resets per-battle state, builds the item list and starts battle music. Deactivation evicts
     * the images, clears queues and counters and restores the track that was saved at activation.
     */
    public final void onActiveChanged(boolean active)
    {
        // Saves the track that was playing so deactivation can resume it.
        if (active)
        {
            savedMusic = Sound.currentTrack();
            Sound.stop();
        }
        if (active)
        {
            // Loads the backdrop so drawBackground can copy it into Painter's cache.
            ResourceCache.getImage(backdropPath, -1, -1, 1); //load backdrop
            Painter.createMenuBuffer();
            // Effect tables are read once and kept until deactivation calls releaseEffects.
            if (ResourceCache.effectFrames == null)
            {
                Collision.openStream("/effect.bin");
                ResourceCache.loadEffects(Collision.stream);
                Collision.closeStream();
            }

            // Requests a collection after loading assets.
            System.gc();

            // Matched by the decrement in update once resultPending is set.
            game.pending++;
            // A fresh table per battle, so remembered menu choices do not carry over between
            // battles.
            stateTable = new int[4][5];
            setAction(0, 0);
            logMessages.clear();
            popupMessages.clear();
            summonState = 0;
            int enemySlot = 0;
            int partySlot = 0;
            int j1;
            // Example for two enemies: the first gets j1 = 2, slot 0 and row 0 at (31, 118). The
            // second gets j1 = 4, slot 1 at (31, 164), and the skip makes its row 2. Rows run from
            // -1 to 2 and set the order in which paint draws the fighters.
            for (int k1 = 0; k1 < units.size; k1++)
            {
                Fighter maid = (Fighter)units.peek(k1);
                if (maid.isEnemy)
                {
                    j1 = enemyCount * enemyCount - enemyCount + enemySlot * 2;
                    maid.animator.slot = enemySlot;
                    if (enemyCount == 2 && enemySlot == 1) enemySlot++;
                    maid.animator.row = enemySlot++;
                    // A lone fighter goes to the middle row, 1.
                    if (enemyCount == 1)
                    {
                        maid.animator.row = 1;
                    }
                    maid.animator.setPosition(enemySlotPositions[j1], enemySlotPositions[j1 + 1]);
                    popupMessages.enqueue((new StringBuffer()).append(maid.name).append("\u51FA\u73B0").toString());
                }
                else
                {
                    j1 = partyCount * partyCount - partyCount + partySlot * 2;
                    maid.animator.slot = partySlot;
                    if (partyCount == 2 && partySlot == 1) partySlot++;
                    maid.animator.row = partySlot++;
                    if (partyCount == 1)
                    {
                        maid.animator.row = 1;
                    }
                    maid.animator.setPosition(partySlotPositions[j1], partySlotPositions[j1 + 1]);
                }
                // Sets each fighter's turn counter to its current speed stat. nextAction compares
                // these counters to choose who moves first.
                maid.tickStatuses(true);
                maid.setStat(10, 4, maid.getModifiedStat(10), true); //turnCount = speed
            }
            flashing = false;
            // Kept for slot lookups in chooseTargets, because the live counts drop as fighters
            // fall.
            initialEnemyCount = enemyCount;
            initialPartyCount = partyCount;
            autoMode = 0;
            banner = null;
            itemList = new Vector();
            // Owned battle items come first, then each party member's skills, minus the excluded
            // types.
            ResourceCache.listOwnedItems(battleItemTypes, itemList);
            for (int i = 0; i < game.party.size(); i++)
            {
                Fighter pawn = (Fighter)game.party.elementAt(i);
                ResourceCache.collectItems(pawn.skillIds, itemList, excludedTypes);
            }
        }
        else
        {
            // Effect images go first, then the backdrop, menu buffer, effect tables and fixed UI
            // images.
            clearAssets();
            ResourceCache.evictImage(backdropPath);
            backdropPath = null;
            Painter.releaseMenuBuffer();
            ResourceCache.releaseEffects();
            ResourceCache.evictImage(ResourceCache.pathOther66);
            ResourceCache.evictImage(ResourceCache.pathOther62);
            ResourceCache.evictImage(ResourceCache.pathBattleImage);
            ResourceCache.evictImage(ResourceCache.pathOther51);
            ResourceCache.evictImage(ResourceCache.pathOther63);
            ResourceCache.evictImage(ResourceCache.pathOther64);
            ResourceCache.evictImage(ResourceCache.pathOther65);
            ResourceCache.evictImage(ResourceCache.pathOther61);
            System.gc();
            itemList.removeAllElements();
            messageQueue.clear();
            notifyQueue.clear();
            // Zeroed so that addUnit counts the next battle's fighters from scratch.
            enemyCount = partyCount = 0;
            fled = false;
            resultPending = false;
            banner = null;
        }
        backgroundDirty = true;
        // Enemy and party sprites are loaded with different final arguments. On deactivation, both
        // the sprite and a second key built from 3000, the path and 20 are evicted.
        for (int i = 0; i < units.size; i++)
        {
            Fighter maid = (Fighter)units.peek(i);
            if (active)
            {
                if (maid.isEnemy)
                {
                    ResourceCache.getImage(maid.resourcePath, -1, -1, 2);
                }
                else
                {
                    ResourceCache.getImage(maid.resourcePath, -1, -1, 5);
                }
            }
            else
            {
                ResourceCache.evictImage(maid.resourcePath);
                ResourceCache.evictImage((new StringBuffer()).append(3000).append(maid.resourcePath).append(20).toString());
            }
            System.gc();
        }
        // The fighters are cleared only after the loop above, because eviction needs their paths.
        if (!active)
        {
            units.clear();
        }

        if (active)
        {
            // canEscape == 1 plays 2.mid without the restart flag. Otherwise 1.mid plays and
            // battleMusicOn makes update start it again once messageQueue empties.
            if (game.canEscape == 1)
            {
                Sound.play("2.mid", -1);
                battleMusicOn = false;
                return;
            }
            Sound.play("1.mid", -1);
            battleMusicOn = true;
            return;
        }
        // Resumes the track saved at activation, or stops sound when none was playing.
        if (savedMusic != null)
        {
            Sound.play(savedMusic, -1);
            return;
        }
        Sound.stop();
    }


    /**
     * Starts a new action phase. Clearing activeUnit and frameTick means the next update runs the
     * branch for this action and the marker animation restarts.
     */
    private void setAction(int action, int item)
    {
        actionState = action;
        actionItem = item;
        activeUnit = null;
        frameTick = 0;
    }

    /**
     * Resets animStep so shakes and one-frame fills start from their first step.
     */
    private void setScreenMode(int mode)
    {
        screenMode = mode;
        animStep = 0;
    }

    /**
     * Must be called before activation. turnCount is set to the current size, so it equals the
     * fighter's index in units, which is the id chooseTargets and findUnitSlot match against. With
     * the limit of 10, the third party member added gets turnCount 2 if it comes third overall.
     */
    public final void addUnit(Fighter unit)
    {
        unit.turnCount = units.size;
        if (unit.isEnemy)
        {
            enemyCount++;
        }
        else
        {
            partyCount++;
        }
        unit.canBeTargeted = true;
        unit.hasFled = false;
        units.enqueue(unit);
    }

    /**
     * Fills list with one MenuEntry per fighter that has not fled, whose isEnemy equals the first
     * flag and whose knockedOut equals the second flag. Each entry's index points into units. For
     * example (true, false) lists the enemies still standing.
     */
    private void collectUnits(Vector list, boolean playerSide, boolean onField)
    {
        list.removeAllElements();
        for (int i = 0; i < units.size; i++)
        {
            Fighter u = (Fighter)units.peek(i);
            if (u.isEnemy != playerSide || u.knockedOut != onField || u.hasFled)
            {
                continue;
            }
            MenuEntry me;
            (me = new MenuEntry(u.name, "", 0)).index = i;
            list.addElement(me);
        }
    }

    /**
     * Returns the turnCount of a random fighter that can still act and whose isEnemy matches the
     * flag. The draw from Collision.random(count) uses enemyCount for true and partyCount for
     * false. With a draw of 1 it skips the first match and returns the second. If the matches run
     * out before the draw reaches zero, it throws.
     */
    private int findUnitSlot(boolean playerSide)
    {
        int count = playerSide ? enemyCount : partyCount;
        int rand = Collision.random(count);
        for (int i = 0; i < units.size; i++)
        {
            Fighter u = (Fighter)units.peek(i);
            if (u.isEnemy != playerSide || u.hasFled || u.knockedOut)
            {
                continue;
            }
            if (rand == 0)
            {
                return u.turnCount;
            }
            rand--;
        }

        throw new RuntimeException();
    }

    /**
     * Position of the fighter in game.party by identity, or -1 when it is not a party member. It
     * gives the stateTable row.
     */
    private int partyIndexOf(Fighter unit)
    {
        for (int i = 0; i < game.party.size(); i++)
        {
            if (game.party.elementAt(i) == unit)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Picks targets and rolls outcomes into selectedResults, then places the actor and starts the
     * action. targetType -1 keeps the actor's own side, -2 keeps the opposite side, and any other
     * value keeps the single fighter with that turnCount. targetPlayer keeps only fighters whose
     * knockedOut equals it, and fled fighters are dropped.
     */
    private void chooseTargets(int cmdType, int targetType, boolean targetPlayer, int itemId, boolean isEnemyAct)
    {
        viewMode = 0;
        selectedUnits.removeAllElements();
        Item it = ResourceCache.getItem(itemId);
        // Skill and item commands show the item's name as a banner. The item is looked up for
        // every command, including a plain attack with id 0.
        switch (cmdType)
        {
        default:
            break;

        case 2: case 3:
            logMessages.enqueue(it.name);
            break;
        }
        for (int ii = 0; ii < units.size; ii++)
        {
            Fighter unit = (Fighter)units.peek(ii);
            if ((targetType != -1 || activeUnit.isEnemy != unit.isEnemy) && (targetType != -2 || activeUnit.isEnemy == unit.isEnemy) && targetType != unit.turnCount) continue;
            if (unit.knockedOut != targetPlayer || unit.hasFled)
            {
                continue;
            }

            selectedUnits.addElement(unit);
            int index = selectedUnits.size() - 1;
            // Attack roll against the target's stat 12: a draw of 40 against stat 10 is above it,
            // so it hits, while a draw of 5 is an evade. An evade gives result 0 and plays
            // animation 3 on the target. On a hit, a second draw under the attacker's stat 11
            // gives 3 for an enemy attacker or 2 for a party attacker, and otherwise 1.
            if (cmdType == 1)
            {
                int hit = unit.getModifiedStat(12);
                if (cmdType == 1)
                {
                    int rand = Collision.random(100);
                    if (rand > hit)
                    {
                        if (cmdType == 1 && Collision.random(100) < activeUnit.getModifiedStat(11))
                        {
                            selectedResults[index] = activeUnit.isEnemy ? 3 : 2;
                        }
                        else
                        {
                            selectedResults[index] = 1;
                        }
                    }
                    else
                    {
                        selectedResults[index] = 0;
                        unit.animator.setAnimation(3);
                    }
                }
                else
                if (it.type >= 24 && Collision.random(100) <= hit)
                {
                    selectedResults[index] = 0;
                }
                else
                {
                    selectedResults[index] = 1;
                }
            }
            else
            {
                // Skills and items can be evaded only when the item type is 24 or more, with the
                // same stat-12 draw. All lower types hit.
                int hit = unit.getModifiedStat(12);
                if (it.type >= 24 && Collision.random(100) <= hit)
                {
                    selectedResults[index] = 0;
                    unit.animator.setAnimation(3);
                }
                else
                {
                    selectedResults[index] = 1;
                }
            }

            // Status 15 forces a plain hit, whatever the rolls gave.
            if (unit.hasStatus(15))
            {
                selectedResults[index] = 1;
            }
        }

        activeUnit.animator.state = cmdType;
        // An enemy attacker moves to 50 px left of and 22 px above its first target's party slot.
        // A party attacker's base is its current position.
        if (cmdType == 1)
        {
            int y = activeUnit.isEnemy ? -22 : 22;
            Fighter enemy = (Fighter)selectedUnits.elementAt(0);
            if (activeUnit.isEnemy)
            {
                int idx = initialPartyCount * initialPartyCount - initialPartyCount + 2 * enemy.animator.slot;
                activeUnit.animator.baseX = partySlotPositions[idx] - 50;
                activeUnit.animator.baseY = partySlotPositions[idx + 1] + y;
            }
            else
            {
                activeUnit.animator.baseX = activeUnit.animator.x;
                activeUnit.animator.baseY = activeUnit.animator.y;
            }
        }
        else
        {
            // Other commands put the actor's base back at its home slot, using the side sizes from
            // activation.
            if (activeUnit.isEnemy)
            {
                int idx = initialEnemyCount * initialEnemyCount - initialEnemyCount + 2 * activeUnit.animator.slot;
                activeUnit.animator.baseX = enemySlotPositions[idx];
                activeUnit.animator.baseY = enemySlotPositions[idx + 1];
            }
            else
            {
                int idx = initialPartyCount * initialPartyCount - initialPartyCount + 2 * activeUnit.animator.slot;
                activeUnit.animator.baseX = partySlotPositions[idx];
                activeUnit.animator.baseY = partySlotPositions[idx + 1];
            }
        }
        // Sets actionState to the command and clears activeUnit, so update runs the action branch
        // from the next call.
        setAction(cmdType, itemId);
    }

    /**
     * Runs one tick. In order: auto-mode keys, banner countdown, dialogs, queued messages, popups
     * and the pending result. After that it either handles an idle turn (recount the sides, pick
     * the next fighter, or end the battle) or runs the current action phase.
     */
    public final void update()
    {
        frameTick++;
        ticks++;

        // Keys 8 and 9 toggle the two auto modes, but only while no popup or message is waiting.
        if (popupMessages.size == 0 && messageQueue.size == 0)
        {
            if (KeyInput.isKeyDown(8))
            {
                KeyInput.clearKeys();
                autoMode = autoMode == 0 ? 1 : 0;
                banner = null;
            }

            if (KeyInput.isKeyDown(9))
            {
                KeyInput.clearKeys();
                autoMode = autoMode == 0 ? 2 : 0;
                banner = null;
            }
        }

        //log messages
        if (logMessages.size > 0 && bannerTimer == 0)
        {
            // Each banner stays for 10 calls.
            bannerTimer = 10;
            banner = (String)logMessages.dequeue();
        }

        // While a banner is counting down, all other battle logic waits.
        if (bannerTimer > 0)
        {
            if (--bannerTimer == 0)
            {
                banner = null;
            }

            return;
        }

        if (!game.isDialogClosed()) return;

        // Queued messages go out one per call through the game dialog, and only once no popup is
        // waiting.
        if (popupMessages.size == 0 && messageQueue.size > 0)
        {
            game.showMessage(-1, 0, (String)messageQueue.dequeue(), null, false);
            return;
        }
        if (battleMusicOn && messageQueue.size == 0)
        {
            battleMusicOn = false;
            Sound.play("1.mid", -1);
        }
        // Battle logic waits while any popup line is queued. Key 6 discards up to three lines, the
        // number paint shows at once.
        if (popupMessages.size > 0)
        {
            if (KeyInput.isKeyDown(6))
            {
                KeyInput.clearKeys();
                for (int i = 0; i < 3 &&
                         popupMessages.size > 0;
                     i++)
                {
                    popupMessages.dequeue();
                }

            }
            return;
        }
        // After the outcome is decided, each later call only decrements game.pending.
        if (resultPending && popupMessages.size == 0)
        {
            game.pending--;
            return;
        }

        if (activeUnit == null && actionState == 0)
        {
            // keep the side counters in step with who can still fight
            for (int ii = 0; ii < units.size; ii++)
            {
                // A fighter that has become knocked out or fled leaves its side's count once,
                // since canBeTargeted guards against counting it twice. An enemy is also hidden. A
                // fighter that is standing again rejoins its count and is shown. Example: two
                // enemies with one newly knocked out leaves enemyCount at 1.
                Fighter unit = (Fighter)units.peek(ii);
                if (unit.canBeTargeted && (unit.knockedOut || unit.hasFled))
                {
                    unit.canBeTargeted = false;
                    if (unit.isEnemy)
                    {
                        unit.animator.visible = false;
                        enemyCount--;
                    }
                    else
                    {
                        partyCount--;
                    }
                }

                if (!unit.knockedOut && !unit.canBeTargeted && !unit.hasFled)
                {
                    unit.canBeTargeted = true;
                    if (unit.isEnemy)
                    {
                        unit.animator.visible = true;
                        enemyCount++;
                    }
                    else
                    {
                        partyCount++;
                    }
                }
            }

            // With both sides still standing, the next turn is chosen and this call ends.
            if (partyCount > 0 && enemyCount > 0)
            {
                nextAction();
                return;
            }

            boolean summoning = false;
            // Runs only when the party is wiped without fleeing, game.mustWin is 1 and Settings
            // option 3 is enabled and offers choice 0.
            if (partyCount == 0 && !fled && game.mustWin == 1 && Settings.isEnabled((byte)3) && Settings.hasOption((byte)3, 0))
            {
                // First call: starts the game's fight flow 3 unless option 3 choice 0 is already
                // on, then holds the battle.
                if (summonState == 0)
                {
                    summonState = 1;
                    if (!Settings.isEnabled((byte)3, 0))
                    {
                        game.beginFight(3, new int[] {0});
                    }
                    summoning = true;
                }
                else if (summonState == 1)
                {
                    // Waits while the game is busy. Once it is idle, and the info flag or option 3
                    // choice 0 is set, it makes the first party member act, rebuilds items, and
                    // uses item 5 on every knocked-out fighter of the party's side. Each member's
                    // level is raised by 20 and a message is shown.
                    if (game.isIdle())
                    {
                        summonState = 0;
                        if (game.infoShown || Settings.isEnabled((byte)3, 0))
                        {
                            activeUnit = (Fighter)game.party.elementAt(0);
                            autoMode = 0;
                            banner = null;
                            ResourceCache.listOwnedItems(battleItemTypes, itemList);
                            for (int ii = 0; ii < game.party.size(); ii++)
                            {
                                Fighter p = (Fighter)game.party.elementAt(ii);
                                ResourceCache.collectItems(p.skillIds, itemList, excludedTypes);
                            }

                            chooseTargets(3, -1, true, 5, false);
                            for (int ii = 0; ii < game.party.size(); ii++)
                            {
                                Fighter p = (Fighter)game.party.elementAt(ii);
                                game.updatePlayerLevel(0, 20, p.fighterId, true);
                                game.showMessage(-1, -1, "\u5168\u4F53\u7B49\u7EA7\u63D0\u534720", null, true);
                            }
                            summoning = true;
                        }
                    }
                    else
                    {
                        summoning = true;
                    }
                }
            }
            // A rescue in progress or a decided result stops this pass.
            if (summoning || resultPending)
            {
                return;
            }

            // Battle end runs over several calls: the outcome is decided first with pendingExp at
            // 0, the notify messages are shown one per call, pendingExp is applied, and then
            // resultPending is set.
            if (notifyQueue.size > 0)
            {
                game.showMessage(-1, 0, (String)notifyQueue.dequeue(), null, false);
            }
            else if (pendingExp > 0)
            {
                // Experience is given only when no level cap was found or its Settings option 0
                // slot is enabled.
                if (targetIndex < 0 || Settings.isEnabled((byte)0, targetIndex))
                {
                    Vector learned = new Vector();
                    for (int ii = 0; ii < units.size; ii++)
                    {
                        // The loop stops at the first enemy, so experience reaches only party
                        // fighters added before any enemy.
                        learned.removeAllElements();
                        Fighter unit = (Fighter)units.peek(ii);
                        if (unit.isEnemy)
                        {
                            break;
                        }
                        int[] growth = FighterTable.levelTable[unit.fighterId - 1];
                        // Level cap taken from the growth row: with growth[0] = 1 and 81 entries
                        // it is 1 + 10 - 1 = 10.
                        int maxLevel = growth[0] + (growth.length - 1) / 8 - 1;
                        int level;
                        if ((level = unit.getStat(0, 0)) < maxLevel)
                        {
                            // Passed with false, the same form castSkill uses to subtract a
                            // skill's cost, so the experience is added to stat 1 slot 4. A
                            // level-up is announced when that reaches stat 1 slot 0 and
                            // learnSkills succeeds for the next level.
                            unit.setStat(1, 4, pendingExp, false);
                            if (unit.getStat(1, 4) >= unit.getStat(1, 0) && unit.learnSkills(level + 1, learned))
                            {
                                popupMessages.enqueue(unit.name + "(\u7B49\u7EA7\u63D0\u5347");

                                for (int jj = 0; jj < learned.size(); jj++)
                                {
                                    int skillId = ((Integer)learned.elementAt(jj)).intValue();
                                    Item skill = ResourceCache.getItem(skillId);
                                    // Records each learned skill on the game side and adds a popup
                                    // line for it.
                                    game.setSkillLearned(unit.fighterId, true, skillId);
                                    popupMessages.enqueue("\u9886\u609F(" + skill.name);
                                }
                            }
                        }
                    }
                }
                // Set even when the gate skipped experience, so the battle finishes either way.
                resultPending = true;
                pendingExp = 0;
            }
            else
            {
                // A wipe with game.mustWin set clears the game's command queue and pushes stage 0
                // 2. Every other ending pushes stage 4 0.
                if (!fled && partyCount <= 0 && game.mustWin != 0)
                {
                    if (!fled && partyCount == 0)
                    {
                        game.clearCommands();
                        game.pushCommands(new String[] {"stage", String.valueOf(0), String.valueOf(2)}, true);
                        resultPending = true;
                    }
                }
                else
                {
                    game.pushCommands(new String[] {"stage", String.valueOf(4), "0"}, true);
                }

                // Fleeing is checked first, then a surviving party (victory), and otherwise
                // defeat.
                if (fled)
                {
                    game.result = 0;
                    popupMessages.enqueue("\u9003\u79BB\u6218\u6597");
                    resultPending = true;
                }
                else if (partyCount > 0)
                {
                    game.result = 1;
                    popupMessages.enqueue(ResourceCache.getString(ResourceCache.TEXT_VICTORY));
                    Sound.play("3.mid", 1);
                    int exp = 0;
                    int money = 0;
                    IntStack drops = new IntStack(20);
                    targetIndex = 0;

                    // Sums rewards from enemies that did not flee. Experience is scaled by
                    // Settings option 2 or 7 as a percent: base 40 with level 150 gives 40 * 150 /
                    // 100 = 60.
                    for (int ii = 0; ii < units.size; ii++)
                    {
                        Fighter enemy = (Fighter)units.peek(ii);
                        if (enemy.isEnemy && !enemy.hasFled)
                        {
                            int baseExp = enemy.getStat(1, 0);
                            if (Settings.isEnabled((byte)2, 0))
                            {
                                exp += baseExp * Settings.level(2, 0) / 100;
                            }
                            else if (Settings.isEnabled((byte)7, 0))
                            {
                                exp += baseExp * Settings.level(7, 0) / 100;
                            }
                            else
                            {
                                exp += baseExp;
                            }

                            money += enemy.getStat(18, 0);

                            // dropTable holds pairs of item id and percent chance: the pair (7,
                            // 25) pushes item 7 when the draw is under 25.
                            for (int jj = 0; enemy.dropTable != null && jj < enemy.dropTable.length; jj += 2)
                            {
                                if (Collision.random(100) < enemy.dropTable[jj + 1])
                                {
                                    drops.push(enemy.dropTable[jj]);
                                }
                            }
                        }
                    }

                    popupMessages.enqueue("\u83B7\u5F97\u7ECF\u9A8C" + exp);
                    pendingExp = exp;

                    // Settings option 2 doubles the money as well.
                    if (Settings.isEnabled((byte)2, 0))
                    {
                        money <<= 1;
                    }

                    boolean capReached = false;
                    Vector list = new Vector();

                    // For each party fighter, the cap comes from the growth row or from a Settings
                    // slot that matches its level. The first fighter already at its cap stops the
                    // search, and only a cap taken from Settings sets capReached and keeps
                    // targetIndex.
                    for (int ii = 0; ii < units.size; ii++)
                    {
                        list.removeAllElements();
                        Fighter unit = (Fighter)units.peek(ii);
                        if (!unit.isEnemy)
                        {
                            int level = unit.getStat(0, 0);
                            int[] growth = FighterTable.levelTable[unit.fighterId - 1];
                            int targetLevel = growth[0] + (growth.length - 1) / 8 - 1;
                            boolean found = false;
                            int slot;
                            if ((slot = Settings.findSlot(0, -1, level, 2)) != -1)
                            {
                                targetLevel = Settings.level(0, slot);
                                found = true;
                                targetIndex = slot;
                            }
                            if (level >= targetLevel)
                            {
                                if (found)
                                {
                                    capReached = true;
                                }
                                break;
                            }
                            targetIndex = -1;
                        }
                    }

                    popupMessages.enqueue("\u83B7\u5F97\u91D1\u94B1" + money);

                    // The return value of spendMoney decides below whether the money flow starts;
                    // -1 skips it.
                    int result = game.spendMoney(money, true, false);

                    for (int ii = 0; ii < drops.size; ii++)
                    {
                        Item item = ResourceCache.getItem(drops.getAt(ii));
                        popupMessages.enqueue("\u83B7\u5F97(" + item.name);
                        // Drops are not added once the item's count is 99 or more; a popup says so
                        // instead.
                        if (item.count >= 99)
                        {
                            popupMessages.enqueue("\u5DF2\u8FBE\u8BE5\u7269\u54C1\u4E0A\u9650");
                        }
                        else
                        {
                            ResourceCache.addItem(item.id, 1);
                        }
                    }

                    // A reached level cap takes priority over the money flow.
                    if (capReached)
                    {
                        game.beginFight(0, new int[] {targetIndex});
                    }
                    else if (result != -1)
                    {
                        game.beginFight(1, new int[] {0, money});
                    }

                    // With no experience to hand out, the result is final now. Otherwise the
                    // experience pass sets it.
                    if (pendingExp == 0)
                    {
                        resultPending = true;
                    }
                }
                else
                {
                    game.result = 0;
                    popupMessages.enqueue(ResourceCache.getString(ResourceCache.TEXT_DEFEAT));
                    resultPending = true;
                }

                currentUnit = null;
            }
        }
        else
        {
            // bool stays true only when the effect phase and every target animation report
            // completion. updateEffectIdx picks the effect sequence, and 0 means none.
            boolean bool = true;
            int updateEffectIdx = 0;
            showCursor = false;

            switch (actionState)
            {
            case 0: // '\0'
                // Status 15 makes the fighter lose its turn.
                if (activeUnit != null && activeUnit.hasStatus(15))
                {
                    nextAction();
                    break;
                }
                if (activeUnit != null && activeUnit.isEnemy)
                {
                    Fighter fighter = activeUnit;

                    // When escape is allowed, an enemy may flee on a draw under its stat 13. This
                    // ends its turn because activeUnit is cleared.
                    if (game.canEscape == 1 && Collision.random(100) < fighter.getModifiedStat(13))
                    {
                        fighter.hasFled = true;
                        logMessages.enqueue((new StringBuffer()).append(fighter.name).append("\u9003\u8D70\u4E86").toString());
                        activeUnit = null;
                        break;
                    }
                    short skillId;
                    // skillIds is the enemy's action script, read at aiStep. -1 makes it flee.
                    if ((skillId = fighter.skillIds[fighter.aiStep]) < 0)
                    {
                        if (skillId == -1)
                        {
                            fighter.hasFled = true;
                            logMessages.enqueue((new StringBuffer()).append(fighter.name).append("\u9003\u8D70\u4E86").toString());
                            activeUnit = null;
                            break;
                        }
                        // a negative entry picks one of the next choices at random
                        int choices = -skillId;
                        // Example: an entry -3 at aiStep 0 gives pick = 0 + draw + 1, so a draw of
                        // 1 uses skillIds[2], and aiStep moves past the three choices.
                        int pick = fighter.aiStep + Collision.random(choices) + 1;
                        fighter.aiStep += choices;
                        skillId = fighter.skillIds[pick];
                    }
                    // Id 0 is a plain attack on a random party fighter. A skill falls back to an
                    // attack when its cost, effects[2], exceeds stat 5.
                    int actionType = skillId == 0 ? 1 : 2;
                    int targetType = findUnitSlot(false);
                    if (actionType == 2)
                    {
                        Item skillItem;
                        if ((skillItem = ResourceCache.getItem(skillId)).effects[2] <= fighter.getStat(5, 0))
                        {
                            // Types below 22 act on the enemy's own side: an even type hits one
                            // random fighter there and an odd type hits the whole side (-1). Types
                            // from 22 up act on the party: one random member, or the whole side
                            // with -2.
                            if (skillItem.type < 22)
                            {
                                targetType = skillItem.type % 2 == 0 ? findUnitSlot(true) : -1;
                            }
                            else
                            {
                                targetType = skillItem.type % 2 == 0 ? findUnitSlot(false) : -2;
                            }
                        }
                        else
                        {
                            actionType = 1;
                        }
                    }
                    // Moves to the next script entry and wraps to 0 at the end.
                    fighter.aiStep = ++fighter.aiStep % fighter.skillIds.length;
                    activeUnit = fighter;
                    chooseTargets(actionType, targetType, false, skillId, false);
                    break;
                }
                // A party turn waits for the menu slide (waitTicks) and for any open dialog before
                // reading input.
                if (activeUnit != null && !activeUnit.isEnemy)
                {
                    showCursor = true;
                    if (waitTicks >= Painter.menuSlideDuration())
                    {
                        if (game.isDialogClosed())
                        {
                            if (autoMode == 0)
                            {
                                // Key repeat is on only at the root level.
                                if (commandMenu.depth == 0)
                                    commandMenu.keyRepeat = true;
                                else
                                    commandMenu.keyRepeat = false;
                                // input 2 confirms the highlighted entry, input 1 restarts the
                                // description marquee, and input 3 stores the choice. depth, type
                                // and choice describe the level the menu is on after handling the
                                // key.
                                int input = commandMenu.handleInput();
                                int depth = commandMenu.depth;
                                int menuType = commandMenu.getStackField(depth, (byte)0);
                                int choice = commandMenu.getStackField(depth, (byte)1);
                                MenuEntry entry = commandMenu.getItemAt(depth);
                                Fighter actor = activeUnit;
                                switch (menuType)
                                {
                                case 0: // '\0'
                                    if (input == 2)
                                    {
                                        switch (choice)
                                        {
                                        case 0: // '\0'
                                            // Attack lists the enemies still standing as targets.
                                            collectUnits(reserveLine, true, false);
                                            break;

                                        case 1: // '\001'
                                            // A fighter with no skills gets pendingMoves set
                                            // instead of a list.
                                            if (activeUnit.skillIds.length < 1)
                                            {
                                                commandMenu.pendingMoves = 1;
                                                break;
                                            }
                                            // Skills whose cost exceeds the fighter's stat 5 are
                                            // marked with targetMenu -1 so they cannot open the
                                            // target level, and they get a different params[4]
                                            // value.
                                            Collision.collectSkills(activeUnit.skillIds, itemList, backLine, 3);
                                            for (int j8 = 0; j8 < backLine.size(); j8++)
                                            {
                                                MenuEntry skillEntry = (MenuEntry)backLine.elementAt(j8);
                                                Item skill = (Item)itemList.elementAt(skillEntry.index);
                                                if (skill.effects[2] > activeUnit.getStat(5, 0))
                                                {
                                                    skillEntry.targetMenu = -1;
                                                    skillEntry.params[4] = String.valueOf(5693665);
                                                }
                                            }
                                            break;

                                        case 2: // '\002'
                                            Collision.collectItems(battleItemTypes, itemList, itemEntries, 3);
                                            break;

                                        // Rest applies item 4 to the fighter and ends the turn at
                                        // once, with no animation phase.
                                        case 3: // '\003'
                                            Item rest = ResourceCache.getItem(4);
                                            activeUnit.applySkill(rest);
                                            ResourceCache.addItem(rest.id, 0);
                                            nextAction();
                                            break;

                                        // Fleeing works only when canEscape is 1. Success sets
                                        // fled and zeroes partyCount, so the next idle pass ends
                                        // the battle. A failure shows a banner, and both clear
                                        // activeUnit, so the turn passes.
                                        case 4: // '\004'
                                            if (game.canEscape == 1)
                                            {
                                                if (Collision.random(100) < activeUnit.getModifiedStat(13))
                                                {
                                                    fled = true;
                                                    partyCount = 0;
                                                }
                                                else
                                                {
                                                    logMessages.enqueue("\u9003\u8DD1\u5931\u8D25");
                                                }
                                                activeUnit = null;
                                            }
                                            break;

                                        default:
                                            break;
                                        }
                                    }
                                    break;

                                case 1: // '\001'
                                case 2: // '\002'
                                    if (input == 2)
                                    {
                                        if (entry != null)
                                        {
                                            // For skills the code is type - 20 and for items it is
                                            // the type. Codes above 3 target enemies, codes 2 and
                                            // 3 target knocked-out fighters, and odd codes set the
                                            // next level's whole-side flag. Example: skill type 25
                                            // gives code 5, which lists standing enemies and
                                            // targets all of them. An empty list sets
                                            // pendingMoves.
                                            if (entry.targetMenu != -1)
                                            {
                                                Item item = (Item)itemList.elementAt(entry.index);
                                                int cmd = menuType == 1 ? item.type - 20 : item.type;
                                                collectUnits(reserveLine, cmd > 3, cmd == 2 || cmd == 3);
                                                commandMenu.stackFlags[commandMenu.depth + 1] = item.type % 2 > 0;
                                                if (reserveLine.size() < 1)
                                                {
                                                    commandMenu.pendingMoves = 1;
                                                }
                                                break;
                                            }
                                            // Entries marked -1 above show a dialog instead of
                                            // opening the target level.
                                            game.showMessage(-1, 0, "\u6C14\u529B\u503C\u4E0D\u8DB3", null, true);
                                            game.infoShown = true;
                                        }
                                        break;
                                    }
                                    if (input == 1)
                                    {
                                        scrollX = 10;
                                        scrollPos = 0;
                                        scrollInit = true;
                                        ticks = 0;
                                    }
                                    break;

                                case 3: // '\003'
                                    if (input == 2)
                                    {
                                        int rootChoice;
                                        // The root choice tells which command led here: 0 attacks
                                        // the picked fighter's turnCount, 1 casts a skill (command
                                        // 2) and 2 uses an item (command 3).
                                        if ((rootChoice = commandMenu.getStackField(0, (byte)1)) == 0)
                                        {
                                            chooseTargets(1, ((Fighter)units.peek(entry.index)).turnCount, false, 0, false);
                                            break;
                                        }
                                        MenuEntry skillEntry;
                                        if (rootChoice > 0 && (skillEntry = commandMenu.getItemAt(depth - 1)) != null)
                                        {
                                            Item item = (Item)itemList.elementAt(skillEntry.index);
                                            int cmd = rootChoice == 1 ? item.type - 20 : item.type;
                                            int target = ((Fighter)units.peek(entry.index)).turnCount;
                                            // Odd codes ignore the picked fighter and target a
                                            // whole side: -2 for the opposite side when the code
                                            // is above 3, otherwise -1 for the actor's own side.
                                            if (cmd % 2 == 1)
                                            {
                                                target = cmd > 3 ? -2 : -1;
                                            }
                                            chooseTargets(rootChoice == 2 ? 3 : 2, target, cmd == 2 || cmd == 3, item.id, false);
                                        }
                                    }
                                    break;

                                default:
                                    break;
                                }
                                if (input != 0)
                                {
                                    // On confirm, a changed choice resets the next level's cursor
                                    // to 0, and an unchanged one restores that level's remembered
                                    // cursor. A -1 target level falls back to 0.
                                    int slot = partyIndexOf(actor);
                                    if (input == 2)
                                    {
                                        int k10;
                                        if ((k10 = entry.targetMenu) < 0)
                                        {
                                            k10 = 0;
                                        }
                                        if (stateTable[slot][menuType] != choice)
                                        {
                                            stateTable[slot][menuType] = choice;
                                            commandMenu.setItemIndex(k10, 0);
                                        }
                                        else
                                        {
                                            commandMenu.setItemIndex(k10, stateTable[slot][k10]);
                                        }
                                    }
                                    if (input == 3)
                                    {
                                        stateTable[slot][menuType] = choice;
                                    }
                                }
                                break;
                            }
                            if (autoMode == 1)
                            {
                                // Auto attack targets the first standing enemy in units order, and
                                // throws if the loop finds none.
                                for (int l3 = 0; ; l3++)
                                {
                                    if (l3 >= units.size)
                                    {
                                        throw new RuntimeException();
                                    }
                                    Fighter fighter2 = (Fighter)units.peek(l3);
                                    if (!fighter2.isEnemy || fighter2.hasFled || fighter2.knockedOut)
                                    {
                                        continue;
                                    }
                                    chooseTargets(1, fighter2.turnCount, false, 0, false);
                                    break;
                                }
                                break;
                            }
                            // Auto escape makes the same roll as the flee command, and does
                            // nothing when canEscape is not 1.
                            if (game.canEscape == 1)
                            {
                                if (Collision.random(100) < activeUnit.getModifiedStat(13))
                                {
                                    fled = true;
                                    partyCount = 0;
                                }
                                else
                                {
                                    logMessages.enqueue("\u9003\u8DD1\u5931\u8D25");
                                }
                                activeUnit = null;
                            }
                        }
                        break;
                    }
                    // Counts only while the menu is still sliding in.
                    waitTicks++;
                }
                break;

            case 1:
                {
                    // The first call of an attack restarts the actor's frame. From then on
                    // runPhase advances attackStep.
                    if (attackStep == 0)
                    {
                        attackStep = 1;
                        currentUnit.animator.frame = 0;
                    }
                    // Results 0 and 1 use the even sequence and 2 and 3 the odd one. Enemies use
                    // 14 or 15, and party fighter 3 uses 6 or 7.
                    boolean bool4 = selectedResults[0] < 2;
                    if (currentUnit.isEnemy)
                    {
                        updateEffectIdx = bool4 ? 14 : 15;
                        break;
                    }
                    updateEffectIdx = bool4 ? currentUnit.fighterId << 1 : (currentUnit.fighterId << 1) + 1;
                    break;
                }

            case 2: // '\002'
                updateEffectIdx = ResourceCache.getItem(actionItem).effects[1];
                break;

            case 3: // '\003'
                updateEffectIdx = ResourceCache.getItem(actionItem).effects[1];
                break;

            case 5: // '\005'
                // Plays the status-14 tick. A fighter brought to 0 HP goes straight to the result
                // step, while one still standing goes back to choosing its command with a fresh
                // menu wait.
                activeUnit.animator.update();
                if (!activeUnit.animator.isAnimating())
                {
                    if (activeUnit.getStat(3, 0) <= 0)
                    {
                        actionState = 4;
                        break;
                    }
                    actionState = 0;
                    waitTicks = 0;
                    showCursor = true;
                }
                break;

            default:
                break;
            }
            // runPhase returns true only while an enemy attack is still waiting out its delay.
            if (updateEffectIdx != 0)
            {
                bool = runPhase(true, updateEffectIdx);
            }
            else
            {
                effectStep = 0;
            }
            for (int pawnIndex = 0; pawnIndex < selectedUnits.size(); pawnIndex++)
            {
                Fighter attacker = (Fighter)selectedUnits.elementAt(pawnIndex);

                // Every target's animator is updated each call. Any false return holds the result
                // step.
                if (!attacker.animator.update())
                {
                    bool = false;
                }
            }

            // Result step: it clears the last HP and SP changes, then marks each fighter at 0 HP
            // as knocked out once and hides it. Enemies get one banner line and party fighters
            // another, plus animator state 6. It then returns to idle with activeUnit cleared.
            if (actionState == 4 && bool)
            {
                for (int i = 0; i < units.size; i++)
                {
                    Fighter u = (Fighter)units.peek(i);
                    u.lastSpChange = 0;
                    u.lastHpChange = 0;
                    if (u.getStat(3, 0) <= 0 && !u.knockedOut)
                    {
                        u.knockedOut = true;
                        u.animator.visible = false;
                        if (u.isEnemy) logMessages.enqueue((new StringBuffer()).append(u.name).append("\u88AB\u6D88\u706D").toString());
                        else
                        {
                            u.animator.frame = 0;
                            u.animator.state = 6;
                            logMessages.enqueue((new StringBuffer()).append(u.name).append("\u65E0\u6CD5\u6218\u6597").toString());
                        }
                    }
                }
                setScreenMode(0);
                setAction(0, 0);
                attackStep = 0;
            }
        }
    }

    /**
     * On an action's first call it loads every effect image the sequence uses, after evicting
     * those from the last action. Each later call shows one frame, setting screen modes and target
     * animations from the frame value. After the last frame it applies the outcome and sets
     * actionState 4.
     */
    private boolean runPhase(boolean useEffect, int updateEffectIdx)
    {
        if (effectStep == 0 && !effectsLoaded)
        {
            clearAssets();
            int effectCount = ResourceCache.getEffectFrameCount(updateEffectIdx);
            for (int effect = 0; effect < effectCount; effect++)
            {
                byte frameData[];
                if ((frameData = ResourceCache.getEffectData(updateEffectIdx, effect)) != null)
                {
                    for (int effectType = 0; effectType < frameData.length; effectType += 5)
                    {
                        byte effectId = frameData[effectType];
                        // The key is /effect/ plus the id. drawEffects matches effectNames[id]
                        // against this list, so both must produce the same string.
                        if (!ResourceCache.isCached((new StringBuffer()).append("/effect/").append(effectId).toString()))
                        {
                            ResourceCache.getEffect(effectId, ResourceCache.effectFlags[effectId]);
                            loadedEffects.enqueue((new StringBuffer()).append("/effect/").append(effectId).toString());
                        }
                    }
                }
            }

            effectsLoaded = true;
        }
        // An enemy attack waits: attackStep starts at 1 and is pre-incremented, so nothing
        // advances until it reaches 7. A party attack or any skill or item advances on every call.
        int counter = currentUnit.isEnemy ? 7 : 1;
        if (actionState != 1 || ++attackStep >= counter)
        {
            if (effectStep >= ResourceCache.getEffectFrameCount(updateEffectIdx))
            {
                switch (actionState)
                {
                case 1: // '\001'
                    // Result 0 deals no damage. Result 1 uses the plain formulas and results 2 and
                    // 3 the scaled ones. Each positive raw value is cut to 0 before the random
                    // reduction.
                    if (selectedResults[0] > 0)
                    {
                        Fighter attacker = currentUnit;
                        int damage = selectedResults[0];
                        Fighter defender = (Fighter)selectedUnits.elementAt(0);

                        int hp = 0;

                        if (damage == 1)
                        {
                            if (!defender.isEnemy)
                            {
                                // Example for a party defender: level 5, stat 17 of 0, attack 50
                                // and defense 10 give dp = 105 and (5000 - 1050) * 12 / 1000 = 47,
                                // so hp = -47. Minus 3 plus the draw, that is -51 when the draw is
                                // 1.
                                int dp = defender.getStat(0, 0);
                                dp += defender.getModifiedStat(17);
                                dp += 100;
                                hp = -((
                                        attacker.getModifiedStat(6) * 100 - dp * defender.getModifiedStat(8)
                                    ) * 12 / 1000);
                                if (hp > 0)
                                {
                                    hp = 0;
                                }
                                hp -= Collision.random(3) + 3;
                            } else
                            {
                                // Party attackers each use a formula chosen by fighterId. Example
                                // for id 1: level 10 and stat 17 of 5 give ap = 120. With attack
                                // 40 and defense 20, (4800 - 2000) * 12 / 1000 = 28, then minus 10
                                // plus the draw.
                                switch (attacker.fighterId)
                                {
                                case 1: // '\001'
                                {
                                    int ap = attacker.getStat(0, 0) * (100 + 0) / 100 + (attacker.getModifiedStat(17) << 1) + 100;
                                    hp = -((attacker.getModifiedStat(6) * (ap) - defender.getModifiedStat(8) * 100) * 12 / 1000);
                                    if (hp > 0)
                                    {
                                        hp = 0;
                                    }
                                    hp -= Collision.random(5) + 10;
                                }
                                    break;

                                case 2: // '\002'
                                {
                                    // Ids 2 and 6 use stat 7 against the defender's stat 9. The
                                    // others use stat 6 against stat 8.
                                    int ap = (attacker.getStat(0, 0) * 100 + 3000) / 100;
                                    int dp = attacker.getStat(0, 0) * (100 + 0) / 100 + attacker.getModifiedStat(16) * (100 + 0) / 100 + 100;
                                    hp = -(((attacker.getModifiedStat(7) * (dp * ap)) - (defender.getModifiedStat(9) * 10000)) * 12 / 100000);
                                    if (hp > 0)
                                    {
                                        hp = 0;
                                    }
                                    hp -= Collision.random(5) + 10;
                                }
                                    break;

                                case 3: // '\003'
                                {
                                    int ap = (attacker.getStat(0, 0) * 100 + 3000) / 120;
                                    int dp = attacker.getStat(0, 0) * (100 + 0) / 100 + attacker.getModifiedStat(17) * 100 / 50 + 100;
                                    hp = -((attacker.getModifiedStat(6) * (ap * dp) - defender.getModifiedStat(8) * 10000) * 12 / 100000);
                                    if (hp > 0)
                                    {
                                        hp = 0;
                                    }
                                    hp -= Collision.random(5) + 10;
                                }
                                    break;

                                case 4: // '\004'
                                {
                                    int dp = attacker.getStat(0, 0) * (100 + 0) / 100 + attacker.getModifiedStat(17) * 100 / 50 + 100;
                                    hp = -((attacker.getModifiedStat(6) * dp - defender.getModifiedStat(8) * 100) * 12 / 1000);
                                    if (hp > 0)
                                    {
                                        hp = 0;
                                    }
                                    hp -= Collision.random(5) + 10;
                                }
                                    break;

                                case 5: // '\005'
                                {
                                    int dp = attacker.getStat(0, 0) * (100 + 0) / 50 + attacker.getModifiedStat(17) + 100;
                                    hp = -((attacker.getModifiedStat(6) * dp - defender.getModifiedStat(8) * 100) * 12 / 1000);
                                    if (hp > 0)
                                    {
                                        hp = 0;
                                    }
                                    hp -= Collision.random(5) + 10;
                                }
                                    break;

                                case 6: // '\006'
                                {
                                    int ap = (attacker.getStat(0, 0) * 100 + 3000) / 120;
                                    int dp = attacker.getStat(0, 0) * (100 + 0) / 50 + attacker.getModifiedStat(16) * (100 + 0) / 120 + 100;
                                    hp = -(((attacker.getModifiedStat(7) * (dp * ap)) - (defender.getModifiedStat(9) * 10000)) * 12 / 100000);
                                    if (hp > 0)
                                    {
                                        hp = 0;
                                    }
                                    hp -= Collision.random(5) + 10;
                                }
                                    break;

                                default:
                                    break;
                                }
                            }
                        } else
                        if (!defender.isEnemy)
                        {
                            int dp = defender.getStat(0, 0);
                            dp += defender.getModifiedStat(17);
                            dp += 100;
                            hp = -((
                                    attacker.getModifiedStat(6) * 100 - dp * defender.getModifiedStat(8)
                                ) * 12 / 1000);

                            if (hp > 0)
                            {
                                hp = 0;
                            }
                            hp -= Collision.random(3) + 3;
                            // An enemy's scaled hit is twice the plain formula and is printed to
                            // the console.
                            hp <<= 1;
                            System.out.println((new StringBuffer()).append("\u602A\u7269\u653B\u51FB\uFF1A").append(attacker.getModifiedStat(6)).append(" \u6211\u65B9\u9632\u5FA1\uFF1A").append(defender.getModifiedStat(8)).append("\u7206\u51FB\u4F24\u5BB3\uFF1A").append(hp).toString());
                        } else
                        {
                            switch (attacker.fighterId)
                            {
                            case 1: // '\001'
                            {
                                int ap = attacker.getStat(0, 0) * (100 + 0) / 100 + (attacker.getModifiedStat(17) << 1) + 100;
                                hp = -((attacker.getModifiedStat(6) * (ap) - defender.getModifiedStat(8) * 100) * 12 / 1000);
                                if (hp > 0)
                                {
                                    hp = 0;
                                }
                                hp -= Collision.random(5) + 10;
                                // Party scaled hits multiply the plain result by 3, 17/10, 22/10
                                // or 17/10 for ids 1 to 4. Example: -40 becomes -68 for id 2.
                                hp *= 3;
                            }
                                break;

                            case 2: // '\002'
                            {
                                int ap = (attacker.getStat(0, 0) * 100 + 3000) / 100;
                                int dp = attacker.getStat(0, 0) * (100 + 0) / 100 + attacker.getModifiedStat(16) * (100 + 0) / 100 + 100;
                                hp = -(((attacker.getModifiedStat(7) * (dp * ap)) - (defender.getModifiedStat(9) * 10000)) * 12 / 100000);
                                if (hp > 0)
                                {
                                    hp = 0;
                                }
                                hp -= Collision.random(5) + 10;
                                hp = (hp * 17) / 10;
                            }
                                break;

                            case 3: // '\003'
                            {
                                int ap = (attacker.getStat(0, 0) * 100 + 3000) / 120;
                                int dp = attacker.getStat(0, 0) * (100 + 0) / 100 + attacker.getModifiedStat(17) * 100 / 50 + 100;
                                hp = -((attacker.getModifiedStat(6) * (ap * dp) - defender.getModifiedStat(8) * 10000) * 12 / 100000);
                                if (hp > 0)
                                {
                                    hp = 0;
                                }
                                hp -= Collision.random(5) + 10;
                                hp = (hp * 22) / 10;
                            }
                                break;

                            case 4: // '\004'
                            {
                                int dp = attacker.getStat(0, 0) * (100 + 0) / 100 + attacker.getModifiedStat(17) * 100 / 50 + 100;
                                hp = -((attacker.getModifiedStat(6) * dp - defender.getModifiedStat(8) * 100) * 12 / 1000);
                                if (hp > 0)
                                {
                                    hp = 0;
                                }
                                hp -= Collision.random(5) + 10;
                                hp = (hp * 17) / 10;
                            }
                                break;

                            default:
                                break;
                            }
                        }

                        // The new HP goes through Collision.clamp with the max-HP stat.
                        // lastHpChange records the change that was actually applied, not the raw
                        // damage.
                        int newHp = Collision.clamp(hp + defender.getStat(3, 0), defender.getStat(2, 3));
                        defender.lastHpChange = newHp - defender.getStat(3, 0);
                        defender.setStat(3, 0, newHp, true);
                        defender.lastSpChange = 0;
                        defender.animator.setAnimation(5);
                    }
                    // The attacker goes back to state 0. After skills and items it gets state 7.
                    currentUnit.animator.state = 0;
                    break;

                case 2: // '\002'
                    castSkill();
                    currentUnit.animator.state = 7;
                    break;

                case 3: // '\003'
                    useItem();
                    currentUnit.animator.state = 7;
                    break;

                default:
                    break;
                }
                // The result step runs on the next update once the animations finish, and the next
                // action loads its own effect images.
                setAction(4, 0);
                effectsLoaded = false;
            }
            else
            {
                // Shows frame effectStep. A positive frame value becomes the screen mode. A
                // negative one plays that animation number on each target that was hit, while
                // evaded targets play animation 4.
                effectOffset = ResourceCache.getEffectWidth(updateEffectIdx);
                effectHeight = ResourceCache.getEffectHeight(updateEffectIdx);
                effectData = ResourceCache.getEffectData(updateEffectIdx, effectStep);
                int nextUpdate;
                if ((nextUpdate = ResourceCache.getEffectValue(updateEffectIdx, effectStep)) > 0)
                {
                    setScreenMode(nextUpdate);
                }
                if (nextUpdate < 0)
                {
                    for (int j2 = 0; j2 < selectedUnits.size(); j2++)
                    {
                        Fighter fighter2 = (Fighter)selectedUnits.elementAt(j2);
                        if (selectedResults[j2] > 0)
                        {
                            fighter2.animator.setAnimation(-nextUpdate);
                        }
                        else
                        {
                            fighter2.animator.setAnimation(4);
                        }
                    }
                }
            }
            useEffect = false;
            effectStep++;
        }

        return useEffect;
    }

    /**
     * Picks the fighter that can still act with the highest turn counter; ties keep the earlier
     * one in units. If the best counter is 0, every counter is refilled from speed, statuses tick,
     * and the search repeats. Example: counters 0, 0, 0 refill to 8, 12 and 5, and the second
     * fighter moves. Zeroing the winner's counter makes each fighter act once per refill.
     */
    private void nextAction()
    {
        Fighter fighter;
        while (true)
        {
            // Starts from index 0, but any standing fighter replaces it when the fighter at index
            // 0 is out.
            fighter = (Fighter)units.peek(0);
            for (int k2 = 1; k2 < units.size; k2++)
            {
                Fighter fighter1 = (Fighter)units.peek(k2);
                if (!fighter1.knockedOut && !fighter1.hasFled && (fighter1.getStat(10, 4) > fighter.getStat(10, 4) || fighter.knockedOut || fighter.hasFled))
                {
                    fighter = fighter1;
                }
            }
            if (fighter.getStat(10, 4) != 0)
            {
                break;
            }
            // nobody is ready yet: refill every turn counter from speed and tick statuses
            for (int i = 0; i < units.size; i++)
            {
                Fighter fighter2 = (Fighter)units.peek(i);
                fighter2.setStat(10, 4, fighter2.getModifiedStat(10), true);
                fighter2.tickStatuses(false);
            }
        }
        fighter.setStat(10, 4, 0, true);
        if (fighter.isEnemy)
        {
            try
            {
                // Holds the calling thread for 300 ms before an enemy acts.
                Thread.sleep(300L);
            }
            catch (Exception exception)
            {
            }

            activeUnit = fighter;
            // Status 14 applies its tick and plays it (actionState 5) before the fighter acts.
            // This is skipped while the animator's hurt flag is set.
            if (activeUnit.hasStatus(14) && !activeUnit.animator.hurt)
            {
                activeUnit.applyPoisonTick(14);
                actionState = 5;
            }
        }
        else
        {
            activeUnit = fighter;
            // The menu reopens at the root with this fighter's remembered root choice.
            commandMenu.reset();
            commandMenu.setItemIndex(0, stateTable[partyIndexOf(activeUnit)][0]);
            if (activeUnit.hasStatus(14) && !activeUnit.animator.hurt)
            {
                activeUnit.applyPoisonTick(14);
                actionState = 5;
            }
        }
        waitTicks = 0;
        currentUnit = fighter;
    }

    /**
     * Applies the skill to every target that was hit and plays animation 5 on it. The cost,
     * effects[2], is subtracted from the caster's stat 5 once, even when every target evaded.
     */
    private void castSkill()
    {
        Item item = ResourceCache.getItem(actionItem);
        for (int i = 0; i < selectedUnits.size(); i++)
        {
            Fighter fighter = (Fighter)selectedUnits.elementAt(i);
            if (selectedResults[i] > 0)
            {
                fighter.applyAttack(currentUnit, item);
                fighter.animator.setAnimation(5);
            }
        }

        currentUnit.setStat(5, 0, -item.effects[2], false);
    }

    /**
     * The item reaches every selected target whatever the rolls were, and one unit of it is
     * consumed.
     */
    private void useItem()
    {
        Item item = ResourceCache.getItem(actionItem);
        for (int i = 0; i < selectedUnits.size(); i++)
        {
            Fighter fighter = (Fighter)selectedUnits.elementAt(i);
            fighter.applySkill(item);
            fighter.animator.setAnimation(5);
        }

        ResourceCache.addItem(item.id, -1);
    }


    /**
     * Draws the current frame's records that sit on the given layer, last record first. With no
     * effect height, a record is offset from the first target's sprite, centered vertically, but
     * only when the width is also 0. Otherwise a width of 0 offsets from the target's base or
     * position, and a non-zero width uses a fixed anchor per side.
     */
    private void drawEffects(Graphics g, int factor)
    {
        if (effectData == null)
        {
            return;
        }
        for (int i = effectData.length / 5 - 1; i >= 0; i--) //for each effect record
        {
            if (effectData[i * 5 + 4] != factor)
            {
                continue;
            }

            Fighter pawn = (Fighter)selectedUnits.elementAt(0);
            int j = i * 5;
            int x = effectData[j + 2];
            int y = effectData[j + 3];

            if (effectHeight == 0)
            {
                SpriteSheet spriteset = ResourceCache.getImage(pawn.resourcePath, -1, -1, 1);
                if (effectOffset == 0)
                {
                    x += pawn.animator.x + pawn.animator.baseX;
                    y += pawn.animator.y + pawn.animator.baseY - spriteset.getFrameHeight() / 2;
                }
            } else
            if (effectOffset == 0)
            {
                // A target whose base is still at 0,0 is placed from its position. A party target
                // is shifted 177 px left from the enemy offset.
                if (pawn.animator.baseX == 0 && pawn.animator.baseY == 0)
                {
                    x += pawn.animator.x + 85;
                    y += pawn.animator.y - 50;
                    if (!pawn.isEnemy)
                    {
                        x -= 177;
                    }
                } else
                {
                    x += pawn.animator.baseX - 88;
                    y += pawn.animator.baseY - 53;
                }

            } else
            {
                if (pawn.isEnemy)
                {
                    x += 120;
                    y += 112;
                } else
                {
                    x += GameConfig.screenWidth - 120;
                    y += 120;
                }
            }
            int effectType = effectData[j];
            String s = ResourceCache.effectNames[effectType];
            SpriteSheet spriteset = null;
            // Only images that runPhase loaded for this action are drawn. A record whose image is
            // missing is skipped.
            for (int i4 = 0; i4 < loadedEffects.size; i4++)
            {
                if (!((String)loadedEffects.peek(i4)).equals(s))
                {
                    continue;
                }
                spriteset = ResourceCache.getImage(s, -1, -1, 1);
                break;
            }

            if (spriteset == null)
            {
                continue;
            }
            int frame = effectData[j + 1];
            spriteset.drawFrame(g, frame, x, y);
        }
    }


    /**
     * Draws the fighters on row ownerId in reverse units order, filtered by viewMode. The first
     * loop draws only when playerSide is true. The second loop draws every fighter's overlay
     * without checking the row.
     */
    private void drawUnits(Graphics g, int ownerId, boolean playerSide)
    {
        for (int i = units.size - 1; i >= 0; i--)
        {
            Fighter unit;
            if ((unit = (Fighter)this.units.peek(i)).animator.row == ownerId && (this.viewMode < 2 || this.currentUnit.isEnemy != unit.isEnemy) && (this.viewMode != 1 || unit != this.currentUnit))
            {
                if (unit.isEnemy && playerSide)
                {
                    unit.animator.render(g);
                }
                else if (!unit.isEnemy && playerSide)
                {
                    unit.animator.render(g);
                    // While the active party fighter chooses, a marker above its head cycles
                    // through four frames, one every four ticks.
                    if (unit == this.activeUnit && this.actionState == 0)
                    {
                        SpriteSheet marker;
                        int halfWidth = (marker = ResourceCache.getImage(ResourceCache.pathOther66, -1, -1, 4)).getFrameWidth() / 2;
                        marker.drawFrame(g, this.frameTick / 4 % 4, unit.animator.x + unit.animator.offsetX - halfWidth, unit.animator.y - unit.animator.spriteHeight - marker.getFrameHeight() + 2);
                    }
                }
            }
        }

        for (int i = units.size - 1; i >= 0; i--)
        {
            Fighter unit = (Fighter)this.units.peek(i);
            if ((viewMode < 2 || currentUnit.isEnemy != unit.isEnemy)
             && (viewMode != 1 || unit != currentUnit))
                unit.animator.renderOverlay(g);
        }
    }

    /**
     * Screen modes 7 to 10 and 11 and 12 are consumed at the start of the paint. Then the screen
     * is cleared, the backdrop drawn (shaken in mode 2), rows and effects drawn, then the menu
     * overlay, status panel, banner, popups and command menu. Modes 3 to 6 fill the whole screen
     * for one frame, and animStep advances.
     */
    public final void paint(Graphics g)
    {
        if (screenMode == 7 || screenMode == 10 || screenMode == 8 || screenMode == 9)
        {
            flashing = !flashing;
            flashColor = screenMode;
            setScreenMode(0);
        }
        if (screenMode == 11 || screenMode == 12)
        {
            // From 0, mode 11 hides the current fighter and mode 12 hides its side. Any non-zero
            // viewMode returns to 0.
            viewMode = viewMode > 0 ? 0 : (screenMode == 11 ? 1 : 2);
            setScreenMode(0);
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        switch (flashColor)
        {
        case 7: // '\007'
            g.setColor(0);
            break;

        case 8: // '\b'
            g.setColor(16777215);
            break;

        case 9: // '\t'
            g.setColor(16711680);
            break;

        case 10: // '\n'
            g.setColor(255);
            break;
        }
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // While flashing, the backdrop is skipped so the clear color fills the screen.
        if (!flashing)
        {
            if (screenMode == 2)
            {
                // animStep selects the shake pair, and paint increments it. After five pairs the
                // shake ends and the plain backdrop is drawn.
                if (animStep << 1 >= shakeOffsets.length)
                {
                    setScreenMode(0);
                }
                else
                {
                    drawBackground(g, shakeOffsets[animStep << 1], shakeOffsets[(animStep << 1) + 1]);
                }
            }
            if (screenMode != 2)
            {
                drawBackground(g, 0, 0);
            }
        }
        // Rows -1 to 2 are drawn in order with effect layers in between. With no effect width, the
        // layer is relative to the first target's row: a target on row 1 at pass 2 shows layer-1
        // records.
        for (int ii = 0; ii < 4; ii++)
        {
            drawUnits(g, ii - 1, true);
            drawUnits(g, ii - 1, false);
            if (actionState != 0)
            {
                Fighter fighter = (Fighter)selectedUnits.elementAt(0);
                if (effectOffset == 0)
                {
                    drawEffects(g, ii - fighter.animator.row);
                }
                else
                {
                    drawEffects(g, ii);
                }
            }
        }
        // The large menu panel appears only when paintExtra has enabled it and no auto mode is on.
        if (overlayOn)
        if (autoMode != 1 && autoMode != 2)
        {
            Painter.drawMenu(g, waitTicks, commandMenu.getStackField(0, (byte)1), (GameConfig.screenWidth - 104) / 2, (GameConfig.screenHeight - panelHeight - 111) / 2);
        }
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);

        Painter.drawFill(g, 5, panelTop + 4, GameConfig.screenWidth, panelHeight + 4, 5);
        int dx = 0;
        // Each party member's column is 65 px wide.
        final int step = statusColumnWidth + 5;

        SpriteSheet statusIcons = ResourceCache.getImage(ResourceCache.pathOther56, -1, -1, 11);
        SpriteSheet set = ResourceCache.getImage(ResourceCache.pathOther25, 64, 8, -1);
        int hpRowY = GameConfig.screenHeight - 30;
        int spRowY = hpRowY + 8;
        for (int i = 0; i < game.party.size(); i++)
        {
            Fighter pawn = (Fighter)game.party.elementAt(i);

            int hp = pawn.getStat(3, 0);
            int totalhp = pawn.getStat(2, 3);

            SpriteSheet faceSet = ResourceCache.getImage((new StringBuffer()).append("/face/").append(pawn.spriteId + 20).toString(), -1, -1, 1);

            faceSet.draw(g, dx + 20 + (set.getFrameWidth() - faceSet.getFrameWidth()) / 2, hpRowY + 2 - faceSet.getFrameHeight());
            set.drawFrame(g, 0, dx + 20, hpRowY + 2);
            set.drawFrame(g, 1, dx + 20, spRowY + 2);
            if (hp > 0)
            {
                // Below 30 percent HP the bar switches between drawHealthBar and drawStatBar every
                // four ticks.
                if (hp * 100 / totalhp < 30 && frameTick / 4 % 2 == 1)
                {
                    Painter.drawHealthBar(pawn, g, dx + 20 + 9, hpRowY + 2 + 2, 54, 4);
                } else
                {
                    Painter.drawStatBar(pawn, true, g, dx + 20 + 9, hpRowY + 2 + 2, 54, 4);
                }
            }
            // Digit count for right-aligning the value at the bar's end: 250 HP gives 3 digits.
            int ww = hp / 1000 > 0 ? 4 : hp / 100 > 0 ? 3 : hp / 10 > 0 ? 2 : 1;
            Painter.drawStatValue(pawn, true, true, g, statusIcons, dx + 20 + 9 + 54 - statusIcons.getFrameWidth() * ww, hpRowY + 2 - 5);
            int sp = pawn.getStat(5, 0);
            Painter.drawStatBar(pawn, false, g, dx + 20 + 9, spRowY + 2 + 2, 54, 4);
            ww = sp / 1000 > 0 ? 4 : sp / 100 > 0 ? 3 : sp / 10 > 0 ? 2 : 1;
            Painter.drawStatValue(pawn, false, true, g, statusIcons, dx + 20 + 9 + 54 - statusIcons.getFrameWidth() * ww, spRowY + 2 - 3);

            dx += step;
        }
        Painter.drawWindowBorder(g, 0, panelTop, GameConfig.screenWidth, panelHeight, 2);
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Auto modes replace the banner on every paint. update clears it when a mode is turned
        // off.
        if (autoMode == 1)
        {
            banner = "\u81EA\u52A8\u6218\u6597";
        }
        else if (autoMode == 2)
        {
            banner = "\u81EA\u52A8\u64A4\u9000";
        }
        if (banner != null)
        {
            Painter.drawInsetTitleBar(g, 0, -2, GameConfig.screenWidth);
            Painter.drawText(banner, GameConfig.screenWidth - 8, 0, 1, g, (GameConfig.screenWidth - Painter.stringWidth(banner)) / 2, (26 - GameConfig.charHeight - 2) / 2, GameConfig.useAltColors);
        }
        // Shows the first three popup lines over the panel, with a bobbing arrow driven by
        // frameTick.
        if (popupMessages.size > 0)
        {
            Painter.drawFill(g, -1, barY, GameConfig.screenWidth + 2, GameConfig.screenHeight, 5);
            g.setColor(Painter.textColor);
            for (int i = 0; i < 3 &&
                     i < popupMessages.size; i++)
            {
                String message = (String)popupMessages.peek(i);
                Painter.drawText(message, GameConfig.screenWidth - 60, 0, 1, g, 30, barY + 12 + i * GameConfig.lineHeight, GameConfig.useAltColors);
            }
            Painter.drawWindowBorder(g, 0, barY, GameConfig.screenWidth, GameConfig.screenHeight - barY, 2);
            SpriteSheet img = ResourceCache.getImage(ResourceCache.pathOther31, -1, -1, 1);
            img.draw(g, GameConfig.screenWidth / 2 - 5, GameConfig.screenHeight - 12 + (frameTick % 4));
        }
        if (activeUnit != null && !activeUnit.isEnemy && autoMode == 0 && showCursor)
        {
            commandMenu.draw(this, g);
        }
        int fillColor = 0;
        int col = 0;
        switch (screenMode)
        {
        case 3: // '\003'
            fillColor = 1;
            col = 0;
            break;

        case 4: // '\004'
            fillColor = 1;
            col = 16777215;
            break;

        case 5: // '\005'
            fillColor = 1;
            col = 16711680;
            break;

        case 6: // '\006'
            fillColor = 1;
            col = 255;
            break;
        }
        // The fill covers everything drawn before it and lasts one frame, because the mode is
        // reset right after.
        if (fillColor != 0)
        {
            g.setColor(col);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            setScreenMode(0);
        }
        animStep++;
        Painter.drawMenuArrows(g, GameConfig.screenHeight);
    }

    /**
     * color1 is the width of the bright fill and color2 the width of the frame and dark backing,
     * so the bright part shows current over max. Example: 30 of 60 HP over 80 px fills 40 px. The
     * bar is drawn from x 1 at row y.
     */
    private static void drawBar(Graphics g, int color1, int color2, int x, int y)
    {
        g.setColor(3606022);
        g.drawRect(1, y - 1, color2 + 1, 2 + 1);
        g.setColor(10032652);
        g.fillRect(2, y, color2, 2);
        g.setColor(15255650);
        g.fillRect(2, y, color1, 2);
    }

    /**
     * Level 0 only switches the large menu panel on, while other levels switch it off. On the
     * target level it draws arrows at the targets and, for enemies, a name bar and HP bars, and it
     * returns true. On skill and item levels it draws the highlighted description, scrolling as a
     * marquee.
     */
    public final boolean paintExtra(Graphics graphics, int i)
    {
        int depth = commandMenu.depth;
        int menuType = commandMenu.getStackField(depth, (byte)0);
        commandMenu.frameStyle = 6;
        commandMenu.padY = 4;
        commandMenu.padX = 4;
        if (i == 0)
        {
            overlayOn = true;
            return true;
        }
        overlayOn = false;
        if (menuType != 2 && menuType != 1)
        {
            if (menuType == 3)
            {
                MenuEntry entry = commandMenu.getItemAt(depth);
                Fighter fighter;
                if ((fighter = (Fighter)units.peek(entry.index)) != null)
                {
                    int choice = commandMenu.getStackField(depth, (byte)1);
                    for (int k8 = 0; k8 < reserveLine.size(); k8++)
                    {
                        SpriteSheet spriteset;
                        if (fighter.isEnemy)
                        {
                            spriteset = ResourceCache.getImage(ResourceCache.pathTargetArrow, -1, -1, 4);
                        } else
                        {
                            spriteset = ResourceCache.getImage(ResourceCache.pathOther39, -1, -1, 1);
                        }
                        MenuEntry targetEntry = (MenuEntry)reserveLine.elementAt(k8);
                        Fighter fighter2 = (Fighter)units.peek(targetEntry.index);
                        // A whole-side action marks every listed target. Otherwise only the
                        // highlighted one is marked. Enemy arrows cycle frames, and party arrows
                        // slide with frameTick.
                        if (commandMenu.stackFlags[depth] || k8 == choice)
                        {
                            SpriteSheet targetSprite = ResourceCache.getImage(fighter2.resourcePath, -1, -1, 1);
                            int ord = fighter.isEnemy ? 0 : frameTick / 2 % 4;
                            spriteset.drawFrame(graphics, fighter.isEnemy ? frameTick / 3 % 4 : 0, fighter.isEnemy ? fighter2.animator.x + ord : fighter2.animator.x - 24 - spriteset.getFrameWidth() - ord, fighter2.animator.y - targetSprite.getFrameHeight() / 2);
                        }
                    }

                    graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    if (fighter.isEnemy)
                    {
                        boolean local = commandMenu.stackFlags[i];
                        String s = local ? "\u5168\u4F53\u6CD5\u672F" : fighter.name;
                        Vector vector = commandMenu.menus[commandMenu.stack[i << 2]];
                        // The bar width comes from a fixed sample string's width plus 6.
                        int j10 = Painter.stringWidth("\u4E00\u4E8C\u4E09\u56DB\u4E94") + 6;
                        int k10 = GameConfig.lineHeight + 4;
                        Painter.drawTitleBar(graphics, 2, 1, j10 - 3);
                        Painter.drawText(s, 0, 0, 0, graphics, 5, 2, GameConfig.useAltColors);
                        if (local)
                        {
                            // For a whole-side action, each entry of the level's vector gets an HP
                            // bar, 5 px below the previous one.
                            for (int l10 = 0; l10 < vector.size(); l10++)
                            {
                                MenuEntry memberEntry = (MenuEntry)vector.elementAt(l10);
                                Fighter fighter3 = (Fighter)units.peek(memberEntry.index);
                                int k11 = fighter3.getStat(2, 3);
                                int i12 = fighter3.getStat(3, 0);
                                drawBar(graphics, i12 * (j10 - 1) / k11, j10 - 1, 2, k10 + 1 + l10 * 5);
                            }
                        } else
                        {
                            int i11 = fighter.getStat(2, 3);
                            int j11 = fighter.getStat(3, 0);
                            drawBar(graphics, j11 * (j10 - 1) / i11, j10 - 1, 2, k10 + 1);
                        }
                        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    }
                    return true;
                }
            }
            return false;
        }

        MenuEntry entry;
        if ((entry = commandMenu.getItemAt(i)) == null)
        {
            return false;
        }
        Item item;
        if ((item = (Item)itemList.elementAt(entry.index)) != null)
        {
            Painter.drawInsetTitleBar(graphics, 0, 0, GameConfig.screenWidth - 2);
            // The description is first drawn still until ticks reaches twice the font height.
            // After that, every fifth tick it either moves to the next character or slides in from
            // the right by charWidth + 3 until x is 10. After the last character it restarts from
            // the right edge.
            if (scrollInit)
            {
                Painter.drawText(item.description, GameConfig.screenWidth - 16, 0, 1, graphics, 10, 3 + (26 - GameConfig.charHeight - 2) / 2, GameConfig.useAltColors);
                if (ticks >= GameConfig.fontHeight << 1)
                {
                    scrollInit = false;
                }
            } else
            {
                if (ticks % 5 == 0)
                {
                    if (scrollX == 10)
                    {
                        if (++scrollPos >= item.description.length())
                        {
                            scrollPos = 0;
                            scrollX = GameConfig.screenWidth - 16 - GameConfig.charWidth - 3;
                        }
                    } else
                    {
                        scrollX -= GameConfig.charWidth + 3;
                        if (scrollX <= 10)
                        {
                            scrollX = 10;
                        }
                    }
                }
                Painter.drawTextFrom(item.description, GameConfig.screenWidth - 6 - scrollX, scrollPos, 0, 1, graphics, scrollX, 3 + (26 - GameConfig.charHeight - 2) / 2, GameConfig.useAltColors);
            }
        }
        return false;
    }

    /**
     * True only for the level the menu is currently on.
     */
    public final boolean isMenuLevelShown(int j)
    {
        int depth = this.commandMenu.depth;

        if (depth != j)
        {
            return false;
        }
        return true;
    }

    /**
     * Copies the backdrop into Painter's cache on the first call after backgroundDirty is set,
     * then evicts the image, so later calls only blit the cache. The translation makes the shake
     * and is undone afterwards.
     */
    private void drawBackground(Graphics graphics, int i, int k)
    {
        Graphics graphics1 = graphics;
        if (backgroundDirty)
        {
            SpriteSheet backdrop;
            if ((backdrop = ResourceCache.getImage(backdropPath, -1, -1, 1)) != null)
            {
                Painter.clearCache();
                backdrop.draw(Painter.cacheGraphics, 0, 0);
                ResourceCache.evictImage(backdropPath);
                System.gc();
            }
            backgroundDirty = false;
        }
        graphics1.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics1.translate(i, k);
        Painter.drawCache(graphics1, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        graphics1.translate(-i, -k);
    }

    /**
     * Evicts every effect image that runPhase loaded and empties the list, so the next action
     * starts with none loaded.
     */
    private void clearAssets()
    {
        while (loadedEffects.size > 0)
        {
            ResourceCache.evictImage((String)loadedEffects.dequeue());
        }
        System.gc();
        loadedEffects.clear();
    }
}
