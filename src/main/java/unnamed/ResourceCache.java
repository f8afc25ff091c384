/*
 * Keeps the game's loaded data in static tables: PNG sprite sheets in a bounded cache with a
 * recency list, plus scripts, tilesets, fighter records, toggle entries, items with an owned-item
 * set, effect frame data and the text table. Images come in through getImage, which loads on a
 * miss and reorders on a hit. trimCache, flushPending and evictImage drop the oldest paths and
 * remember each evicted frame size by path hash, so a reload reuses that size. The load methods
 * each read one binary stream layout, and the save and restore pairs for toggles and owned items
 * must read back the same order they write. clearAll drops everything except the text table,
 * effect names and flags, and the remembered sizes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ResourceCache {
    /**
     * Maps a path without extension to its loaded SpriteSheet; it holds the same paths as
     * cacheOrder, since every put and remove touches both.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Reusable lookup key for ownedItems; its value is overwritten on each addItem or hasItem
     * call, so it is never stored as a key itself.
     */
    private static IntKey itemKeyProbe = new IntKey();
    /**
     * Recency list of cached paths: new loads are appended and hits move toward the end, while
     * trimming and flushing start from the front, so index 0 is the oldest entry.
     */
    private static Vector cacheOrder = new Vector();
    /**
     * Scratch array for flushPending, sized to the batch limit so one round never needs more
     * slots.
     */
    private static String[] evictBatch = new String[GameConfig.imageEvictBatch];
    /**
     * Hash codes of evicted image paths, filled from slot 0 upward; a zero marks the first unused
     * slot and ends every search. slotWidths and slotHeights hold the matching frame size at the
     * same index, and once all 300 slots are used no further sizes are recorded.
     */
    private static int[] hashSlots = new int[300];
    private static short[] slotWidths = new short[300];
    private static short[] slotHeights = new short[300];
    private static Hashtable scripts = new Hashtable();
    private static Hashtable tilesets = new Hashtable();
    /**
     * Fighter records indexed by the id stored in each record, not by read order; null until
     * loadFighterData runs.
     */
    private static FighterData[] sprites = null;
    /**
     * Toggle entries indexed by the id read with each; slots with no entry stay null and are
     * skipped by saveToggles and restoreToggles.
     */
    private static TaggedEntry[] toggles = null;
    /**
     * Set by loadItems to the read count plus one; saved with the owned items and compared on load
     * to detect a different item table.
     */
    private static int itemCount = 0;
    /**
     * Item definitions indexed by item id, so getItem is a direct array read.
     */
    private static Item[] items = null;
    /**
     * Set of owned item ids keyed by IntKey; only the keys are read back, while the owned count
     * and uses live on the Item objects themselves.
     */
    private static Hashtable ownedItems = new Hashtable();
    public static String[] effectNames;
    public static byte[] effectFlags;
    /**
     * Per effect, an array of byte frames: element 0 is a header of width, height and extra
     * values, and the data for frame n sits at index n + 1; effect 0 stays null.
     */
    public static byte[][][] effectFrames;
    /**
     * Text table filled by loadStrings; the int id constants below are indexes into it.
     */
    private static String[] texts;
    /**
     * Running counter used only while the static initializer assigns the text ids.
     */
    private static int constIndex;
    public static final int CONST_N;
    public static final int CONST_X;
    public static final int STR_CONFIRM_OPTIONS;
    public static final int STR_ITEM_FULL;
    public static final int STR_COST_DONE;
    public static final int STR_COST_FAILED;
    public static final int STR_PAY_PREFIX;
    public static final int STR_PAY_SUFFIX;
    public static final int STR_ASK_UNLOCK;
    public static final int STR_ASK_PAY;
    public static final int TEXT_ID_14;
    public static final int STR_ASK_CONTINUE;
    public static final int STR_PAID_PREFIX;
    public static final int STR_PAID_SUFFIX;
    public static final int TEXT_EMPTY;
    public static final int TEXT_UNEQUIP;
    public static final int TEXT_MISSION_DEFAULT;
    public static final int TEXT_VICTORY;
    public static final int TEXT_DEFEAT;
    public static final int PROMPT_SWAPPED;
    public static final int PROMPT_DEFAULT;
    public static String pathOther0;
    public static String pathOther1;
    public static String pathOther2;
    public static String pathOther5;
    public static String pathOther6;
    public static String pathOther7;
    public static String pathOther8;
    public static String pathOther11;
    public static String pathOther15;
    public static String pathOther21;
    public static String pathOther22;
    public static String pathOther23;
    public static String pathOther24;
    public static String pathOther25;
    public static String pathOther27;
    public static String pathOther31;
    public static String pathOther32;
    public static String pathOther33;
    public static String pathOther34;
    public static String pathOther108;
    public static String pathOther35;
    public static String pathOther36;
    public static String pathOther37;
    public static String pathOther38;
    public static String pathOther39;
    public static String pathOther41;
    public static String pathOther42;
    public static String pathOther43;
    public static String pathOther44;
    public static String pathOther45;
    public static String pathOther48;
    public static String pathOther51;
    public static String pathOther52;
    public static String pathOther53;
    public static String pathOther54;
    public static String pathOther55;
    public static String pathOther56;
    public static String pathOther57;
    public static String pathOther61;
    public static String pathOther62;
    public static String pathOther63;
    public static String pathOther64;
    public static String pathOther65;
    public static String pathOther66;
    public static String pathOther67;
    public static String pathOther68;
    public static String pathOther100;
    public static String pathOther101;
    public static String pathOther103;
    public static String pathOther104;
    public static String pathOther105;
    public static String IMG_BAR_FRAMES;
    public static String IMG_DIGITS;
    public static String IMG_SIDE_ARROWS;
    public static String IMG_ITEM_ICONS;
    public static String IMG_UNEQUIP_ICON;
    public static String IMG_MENU_ICONS;
    public static String IMG_TABS;
    public static String IMG_TABS_SELECTED;
    public static String IMG_STAT_ICONS;
    public static String IMG_STAT_LABELS;
    public static String IMG_COMPARE_ARROWS;
    public static String IMG_LEVEL_LABELS;
    public static String IMG_SMALL_DIGITS;
    public static String IMG_MONEY_DIGITS;
    public static String IMG_MONEY_PANEL;
    public static String IMG_PORTRAIT_FRAME;
    public static String pathCursorBar;
    public static String pathTargetArrow;
    public static String pathBattleImage;
    public static String titleBarFill;
    public static String titleBarCaps;
    public static String softKeyIcons;
    public static String menuArrows;
    public static String menuItems;
    public static String menuItemsSelected;
    public static String menuCursor;
    public static String fontSheet;
    public static String frameCorners;
    public static String dialogCorners;
    public static String windowCorners;

    static {
        // Each text id takes the next counter value; CONST_N is 0 and counting starts at 1, so
        // after the skipped ranges TEXT_ID_14 gets 14, STR_ASK_CONTINUE gets 18 and PROMPT_DEFAULT
        // gets 28.
        constIndex = 0;
        constIndex = 0 + 1;
        CONST_N = 0;
        CONST_X = constIndex++;
        STR_CONFIRM_OPTIONS = constIndex++;
        STR_ITEM_FULL = constIndex++;
        // ids 4 to 7 are skipped
        constIndex += 4;
        STR_COST_DONE = constIndex++;
        STR_COST_FAILED = constIndex++;
        STR_PAY_PREFIX = constIndex++;
        STR_PAY_SUFFIX = constIndex++;
        STR_ASK_UNLOCK = constIndex++;
        STR_ASK_PAY = constIndex++;
        TEXT_ID_14 = constIndex++;
        // ids 15 to 17 are skipped
        constIndex += 3;
        STR_ASK_CONTINUE = constIndex++;
        STR_PAID_PREFIX = constIndex++;
        STR_PAID_SUFFIX = constIndex++;
        TEXT_EMPTY = constIndex++;
        TEXT_UNEQUIP = constIndex++;
        TEXT_MISSION_DEFAULT = constIndex++;
        // id 24 is skipped
        constIndex += 1;
        TEXT_VICTORY = constIndex++;
        TEXT_DEFEAT = constIndex++;
        PROMPT_SWAPPED = constIndex++;
        PROMPT_DEFAULT = constIndex++;
        // Image paths carry no extension; getImage appends .png, so pathOther25 loads
        // /other/25.png.
        pathOther0 = "/other/0";
        pathOther1 = "/other/1";
        pathOther2 = "/other/2";
        pathOther5 = "/other/5";
        pathOther6 = "/other/6";
        pathOther7 = "/other/7";
        pathOther8 = "/other/8";
        pathOther11 = "/other/11";
        pathOther15 = "/other/15";
        pathOther21 = "/other/21";
        pathOther22 = "/other/22";
        pathOther23 = "/other/23";
        pathOther24 = "/other/24";
        pathOther25 = "/other/25";
        pathOther27 = "/other/27";
        pathOther31 = "/other/31";
        pathOther32 = "/other/32";
        pathOther33 = "/other/33";
        pathOther34 = "/other/34";
        pathOther108 = "/other/108";
        pathOther35 = "/other/35";
        pathOther36 = "/other/36";
        pathOther37 = "/other/37";
        pathOther38 = "/other/38";
        pathOther39 = "/other/39";
        pathOther41 = "/other/41";
        pathOther42 = "/other/42";
        pathOther43 = "/other/43";
        pathOther44 = "/other/44";
        pathOther45 = "/other/45";
        pathOther48 = "/other/48";
        pathOther51 = "/other/51";
        pathOther52 = "/other/52";
        pathOther53 = "/other/53";
        pathOther54 = "/other/54";
        pathOther55 = "/other/55";
        pathOther56 = "/other/56";
        pathOther57 = "/other/57";
        pathOther61 = "/other/61";
        pathOther62 = "/other/62";
        pathOther63 = "/other/63";
        pathOther64 = "/other/64";
        pathOther65 = "/other/65";
        pathOther66 = "/other/66";
        pathOther67 = "/other/67";
        pathOther68 = "/other/68";
        pathOther100 = "/other/100";
        pathOther101 = "/other/101";
        pathOther103 = "/other/103";
        pathOther104 = "/other/104";
        pathOther105 = "/other/105";
        // The named paths reuse the numbered strings, so a name and its numbered field share one
        // cache entry and one recency position.
        IMG_BAR_FRAMES = pathOther25;
        IMG_DIGITS = pathOther56;
        IMG_SIDE_ARROWS = pathOther35;
        IMG_ITEM_ICONS = pathOther34;
        IMG_UNEQUIP_ICON = pathOther21;
        IMG_MENU_ICONS = pathOther22;
        IMG_TABS = pathOther23;
        IMG_TABS_SELECTED = pathOther24;
        IMG_STAT_ICONS = pathOther27;
        IMG_STAT_LABELS = pathOther32;
        IMG_COMPARE_ARROWS = pathOther33;
        IMG_LEVEL_LABELS = pathOther41;
        IMG_SMALL_DIGITS = pathOther42;
        IMG_MONEY_DIGITS = pathOther43;
        IMG_MONEY_PANEL = pathOther44;
        IMG_PORTRAIT_FRAME = pathOther45;
        pathCursorBar = pathOther36;
        pathTargetArrow = pathOther64;
        pathBattleImage = pathOther57;
        titleBarFill = pathOther48;
        titleBarCaps = pathOther100;
        softKeyIcons = pathOther101;
        menuArrows = pathOther104;
        menuItems = pathOther61;
        menuItemsSelected = pathOther62;
        menuCursor = pathOther63;
        fontSheet = pathOther5;
        frameCorners = pathOther6;
        dialogCorners = pathOther7;
        windowCorners = pathOther8;
    }

    /**
     * Returns the sprite sheet for path, loading it on a miss; width, height and frameCount pass
     * through to the SpriteSheet constructor unless an eviction recorded a size for the same hash.
     * A failed open returns null and caches nothing, so the next call tries the file again.
     */
    public static SpriteSheet getImage(String path, int width, int height, int frameCount) {
        SpriteSheet image;
        if (!isCached(path)) {
            int hash = path.hashCode();
            // reuse the size remembered from an earlier eviction
            for (int slot = 0; slot < hashSlots.length; ++slot) {
                // A recorded size replaces the caller's width and height and forces frameCount to
                // -1.
                if (hashSlots[slot] == hash) {
                    width = slotWidths[slot];
                    height = slotHeights[slot];
                    frameCount = -1;
                    break;
                }

                // evictImage fills the first free slot each time, so the first zero slot means no
                // later slot holds a hash.
                if (hashSlots[slot] == 0) {
                    break;
                }
            }

            if (path == null) {
                image = null;
            } else {
                // Trimming runs before the new image is added, so the cache can reach
                // imageCacheMax + 1 entries until the next miss trims it.
                trimCache(false);

                // Under low memory, older images are flushed in batches before the new file is
                // opened.
                if (Collision.isLowMemory()) {
                    flushPending();
                }

                StringBuffer fileName;
                (fileName = new StringBuffer()).append(path).append(".png");
                Collision.openStream(fileName.toString());
                // A missing file yields null, and nothing is cached or added to cacheOrder.
                if (Collision.stream == null) {
                    image = null;
                } else {
                    image = new SpriteSheet(Collision.stream, -1, width, height, frameCount);
                    imageCache.put(path, image);
                    Collision.closeStream();
                }
            }

            if (image != null) {
                cacheOrder.addElement(path);
            }

            return image;
        } else {
            image = (SpriteSheet) imageCache.get(path);
            int index;
            // On a hit the path moves to the end of cacheOrder unless it is already among the last
            // two; with 5 entries, a path at index 1 moves to index 4, while one at index 3 or 4
            // stays put.
            if (cacheOrder.size() > 1 && (index = cacheOrder.indexOf(path)) < cacheOrder.size() - 2 && index >= 0 && index < cacheOrder.size()) {
                String key = (String) cacheOrder.elementAt(index);
                cacheOrder.removeElementAt(index);
                cacheOrder.addElement(key);
            }

            return image;
        }
    }

    /**
     * Evicts from the front of cacheOrder when the cache exceeds imageCacheMax, or with force when
     * it exceeds imageCacheKeep, leaving imageCacheKeep + 1 images. For example, 12 cached images
     * with a keep of 8 evicts the 3 oldest, leaving 9.
     */
    public static void trimCache(boolean force) {
        if (imageCache.size() > GameConfig.imageCacheMax || force && imageCache.size() > GameConfig.imageCacheKeep) {
            int count = imageCache.size() - GameConfig.imageCacheKeep - 1;

            for (int i = 0; i < count; ++i) {
                String key;
                // evictImage removes the front path from cacheOrder, so each pass reads the next
                // oldest.
                if ((key = (String) cacheOrder.firstElement()) != null) {
                    evictImage(key);
                }
            }

            System.gc();
        }

    }

    public static boolean isCached(String path) {
        if (imageCache.containsKey(path)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Evicts the oldest images in batches of at most imageEvictBatch, requesting garbage
     * collection and pausing one second after each batch, and repeats while memory stays low. A
     * batch never takes the newest image, and no round starts with two or fewer cached; for
     * example, 10 cached with a batch of 4 leaves 6 after one round.
     */
    private static void flushPending() {
        do {
            int last;
            if ((last = cacheOrder.size() - 1) <= 1) {
                return;
            }

            int count = last > GameConfig.imageEvictBatch ? GameConfig.imageEvictBatch : last;

            // Names are copied out first because evictImage removes each from cacheOrder, which
            // would shift the indexes being read.
            for (int i = 0; i < count; ++i) {
                evictBatch[i] = (String) cacheOrder.elementAt(i);
            }

            for (int i = 0; i < count; ++i) {
                evictImage(evictBatch[i]);
            }

            System.gc();

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
        } while (Collision.isLowMemory() && imageCache.size() > 1);
    }

    /**
     * Removes one image from the cache and the recency list and records its frame size under the
     * path's hash in the first free slot, so getImage can reload it at the same size. If the hash
     * is already recorded or all 300 slots are used, the table is unchanged; an uncached path does
     * nothing.
     */
    public static void evictImage(String path) {
        if (isCached(path)) {
            SpriteSheet image = (SpriteSheet) imageCache.get(path);
            int hash = path.hashCode();
            int freeSlot = -1;

            for (int slot = 0; slot < hashSlots.length && hashSlots[slot] != hash; ++slot) {
                if (hashSlots[slot] == 0) {
                    freeSlot = slot;
                    break;
                }
            }

            if (freeSlot > -1) {
                hashSlots[freeSlot] = hash;
                slotWidths[freeSlot] = (short) image.getFrameWidth();
                slotHeights[freeSlot] = (short) image.getFrameHeight();
            }

            imageCache.remove(path);
            cacheOrder.removeElement(path);
        }

    }

    /**
     * Drops every cached image and loaded table; the text table, effect names and flags, and the
     * remembered image sizes are kept.
     */
    public static void clearAll() {
        imageCache.clear();
        cacheOrder.removeAllElements();
        System.gc();
        scripts.clear();
        tilesets.clear();
        items = null;
        releaseFighterData();
        releaseToggles();
        ownedItems.clear();
        effectFrames = null;
        System.gc();
    }

    public static ActorType getScript(String name) {
        return (ActorType) scripts.get(name);
    }

    /**
     * First registration wins: a later script under an existing name is ignored.
     */
    public static void putScript(String name, ActorType script) {
        if (!scripts.containsKey(name)) {
            scripts.put(name, script);
        }

    }

    public static TileChecker getTileset(String name) {
        return (TileChecker) tilesets.get(name);
    }

    /**
     * Same first-wins rule as putScript.
     */
    public static void putTileset(String name, TileChecker tileset) {
        if (!tilesets.containsKey(name)) {
            tilesets.put(name, tileset);
        }

    }

    /**
     * Throws if loadFighterData has not run or index is beyond the array; an id never read returns
     * null.
     */
    public static FighterData getFighterData(int index) {
        return sprites[index];
    }

    /**
     * Reads a count, then for each record an id, a name, an int array and three short arrays,
     * storing each record at its own id. The array gets about a tenth spare plus one, so a count
     * of 20 gives 23 slots and an id outside that range throws. Read errors become a plain
     * RuntimeException.
     */
    public static void loadFighterData(DataInputStream stream) {
        releaseFighterData();

        try {
            int count = stream.readInt();
            sprites = new FighterData[count + count / 10 + 1];

            for (int i = 0; i < count; ++i) {
                int index = stream.readInt();
                String name = Collision.readString(stream);
                int[] values = Collision.readIntArray(stream);
                short[] first = Collision.readShortArray(stream);
                short[] second = Collision.readShortArray(stream);
                short[] third = Collision.readShortArray(stream);
                sprites[index] = new FighterData(name, values, first, second, third);
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Nulls every slot before dropping the array, then requests garbage collection.
     */
    private static void releaseFighterData() {
        if (sprites == null) {
            return;
        } else {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i] = null;
            }

            sprites = null;
            System.gc();
        }
    }

    /**
     * Reads a count, then for each entry its id, enabled and active flags and an argument array,
     * storing it at its id. The array is count plus a tenth with no extra slot, so 20 entries give
     * 22 slots but 9 entries give exactly 9.
     */
    public static void loadToggles(DataInputStream stream) {
        releaseToggles();

        try {
            int count = stream.readInt();
            toggles = new TaggedEntry[count + count / 10];

            for (int i = 0; i < count; ++i) {
                int index = stream.readInt();
                boolean enabled = stream.readBoolean();
                boolean active = stream.readBoolean();
                Object[] args = Collision.readObjectArray(stream);
                toggles[index] = new TaggedEntry(index, enabled, active, args);
            }
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    private static void releaseToggles() {
        if (toggles == null) {
            return;
        } else {
            for (int i = 0; i < toggles.length; ++i) {
                toggles[i] = null;
            }

            toggles = null;
            System.gc();
        }
    }

    /**
     * Writes the array length, then the enabled flag of each non-null entry only, so the stream
     * holds fewer flags than the length when slots are empty; with empty set it writes a single
     * zero.
     */
    public static void saveToggles(DataOutputStream stream, boolean empty) throws IOException {
        if (empty) {
            stream.writeInt(0);
        } else {
            stream.writeInt(toggles.length);

            for (int i = 0; i < toggles.length; ++i) {
                TaggedEntry entry;
                if ((entry = toggles[i]) != null) {
                    stream.writeBoolean(entry.enabled);
                }
            }
        }

    }

    /**
     * Reads the format written by saveToggles into the entries made by loadToggles, which must
     * have run first. Unless anyLength is set, the saved length must equal the current array
     * length or a RuntimeException is thrown; a flag is read only for slots that are non-null now,
     * which matches the save as long as the same slots are filled.
     */
    public static void restoreToggles(DataInputStream stream, boolean anyLength) throws IOException {
        System.gc();

        int count = stream.readInt();
        if (!anyLength && count != toggles.length) {
            throw new RuntimeException();
        }

        for (int i = 0; i < count; ++i) {
            if (toggles[i] != null) {
                toggles[i].enabled = stream.readBoolean();
            }
        }

        System.gc();
    }

    /**
     * Returns null for an inactive entry that is already enabled. An inactive, disabled entry
     * becomes enabled, and an active entry has its enabled flag flipped; both cases return its
     * arguments. A null slot throws.
     */
    public static Object[] useToggle(int index) {
        TaggedEntry entry;
        if ((entry = toggles[index]) != null) {
            return !entry.active && entry.enabled ? null : (entry.enabled = !entry.active ? true : !entry.enabled) ? entry.args : entry.args;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Throws for a slot with no entry rather than returning false.
     */
    public static boolean isToggled(int index) {
        TaggedEntry entry;
        if ((entry = toggles[index]) != null) {
            return entry.enabled;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Reads a count, then for each item its id, type, name, description, value and two short
     * arrays, storing each at its id. The array has count + 1 slots, so with 50 items ids run up
     * to 50; any failure, including an id out of range, becomes a RuntimeException.
     */
    public static void loadItems(DataInputStream stream) {
        try {
            items = null;
            int count = stream.readInt();
            itemCount = count + 1;
            items = new Item[itemCount];

            for (int i = 0; i < count; ++i) {
                int id = stream.readInt();
                byte type = stream.readByte();
                String name = Collision.readString(stream);
                String description = Collision.readString(stream);
                short value = stream.readShort();
                short[] stats = Collision.readShortArray(stream);
                short[] flags = Collision.readShortArray(stream);
                Item item;
                if ((item = new Item(id, type, name, description, value, stats, flags)) != null) {
                    items[item.id] = item;
                }
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    /**
     * Returns null instead of throwing when no items are loaded or the id is outside the array.
     */
    public static Item getItem(int id) {
        try {
            return items[id];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Appends the item for each positive id, then takes it back out if its type is listed in
     * excludedTypes; zero and negative ids are skipped. The result is not cleared first.
     */
    public static void collectItems(short[] ids, Vector result, short[] excludedTypes) {
        for (int i = 0; i < ids.length; ++i) {
            if (ids[i] > 0) {
                Item item = getItem(ids[i]);
                result.addElement(item);

                for (int j = 0; j < excludedTypes.length; ++j) {
                    if (item.type == excludedTypes[j]) {
                        result.removeElement(item);
                    }
                }
            }
        }

    }

    /**
     * Changes the owned count of item id by amount. The first positive add for an unowned item
     * resets its count and uses to 0 and registers it; any change that leaves the count below 1
     * sets it to 0 and unregisters the item, so 3 owned minus 5 gives 0 and removal.
     */
    public static void addItem(int id, int amount) {
        itemKeyProbe.value = id;
        Item item = getItem(id);
        if (!ownedItems.containsKey(itemKeyProbe) && amount > 0) {
            item.count = 0;
            item.uses = 0;
            // A fresh key is stored because itemKeyProbe is overwritten on the next call.
            ownedItems.put(new IntKey(id), texts[TEXT_ID_14]);
        }

        item.count += amount;
        if (item.count < 1) {
            item.count = 0;
            ownedItems.remove(itemKeyProbe);
        }

    }

    /**
     * True only for a registered item whose count is at least amount; an unowned item fails even
     * for amount 0.
     */
    public static boolean hasItem(int id, int amount) {
        itemKeyProbe.value = id;
        Item item;
        if (ownedItems.containsKey(itemKeyProbe) && (item = getItem(id)).count >= amount) {
            return true;
        }

        return false;
    }

    /**
     * Replaces the contents of result with the owned items, filtered to the listed types unless
     * types is null; the order follows Hashtable enumeration.
     */
    public static void listOwnedItems(short[] types, Vector result) {
        result.removeAllElements();
        Enumeration keys = ownedItems.keys();

        while (keys.hasMoreElements()) {
            IntKey key;
            Item item = getItem((key = (IntKey) keys.nextElement()).value);
            if (types != null) {
                for (int i = 0; i < types.length; ++i) {
                    if (item.type == types[i]) {
                        result.addElement(item);
                        break;
                    }
                }
            } else {
                result.addElement(item);
            }
        }

    }

    /**
     * Writes itemCount, the number of owned items, then for each item its id as an int and its
     * count and uses as one byte each, the order loadOwnedItems reads.
     */
    public static void saveOwnedItems(DataOutputStream stream) throws IOException {
        stream.writeInt(itemCount);
        stream.writeInt(ownedItems.size());
        Enumeration keys = ownedItems.keys();

        while (keys.hasMoreElements()) {
            Item item = getItem(((IntKey) keys.nextElement()).value);
            stream.writeInt(item.id);
            stream.writeByte(item.count);
            stream.writeByte(item.uses);
        }

    }

    /**
     * Restores the owned set written by saveOwnedItems. Unless anyCount is set, the saved
     * itemCount must match the loaded item table; the set is cleared only after that check, so a
     * mismatch leaves current ownership unchanged. Any failure, including an unknown id, becomes a
     * RuntimeException.
     */
    public static void loadOwnedItems(DataInputStream stream, boolean anyCount) {
        System.gc();

        try {
            int savedItemCount = stream.readInt();
            if (!anyCount && savedItemCount != itemCount) {
                throw new RuntimeException();
            }

            int count = stream.readInt();
            ownedItems.clear();

            for (int i = 0; i < count; ++i) {
                Item item;
                (item = getItem(stream.readInt())).count = stream.readByte();
                item.uses = stream.readByte();
                ownedItems.put(new IntKey(item.id), texts[TEXT_ID_14]);
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }

        System.gc();
    }

    /**
     * Reads a size and a count of index and flag pairs that fill effectNames and effectFlags, then
     * a frame table for effects 1 through its size. Each frame is a length-prefixed byte run, and
     * a length of zero or less leaves that frame null.
     */
    public static void loadEffects(DataInputStream stream) {
        effectFrames = null;
        System.gc();

        try {
            effectNames = new String[stream.readShort() + 1];
            effectFlags = new byte[effectNames.length];
            short count = stream.readShort();

            for (int i = 0; i < count; ++i) {
                byte index = stream.readByte();
                byte flag = stream.readByte();
                String path = "/effect/" + index;
                effectFlags[index] = (byte) flag;
                effectNames[index] = path;
            }

            effectFrames = new byte[stream.readShort() + 1][][];

            for (int effect = 1; effect < effectFrames.length; ++effect) {
                byte[][] frames = new byte[stream.readShort()][];

                for (int frame = 0; frame < frames.length; ++frame) {
                    short length;
                    if ((length = stream.readShort()) > 0) {
                        frames[frame] = new byte[length];

                        for (int j = 0; j < frames[frame].length; ++j) {
                            frames[frame][j] = stream.readByte();
                        }
                    }
                }

                effectFrames[effect] = frames;
            }
        } catch (Exception e) {
            throw new RuntimeException();
        }
    }

    public static void releaseEffects() {
        effectFrames = null;
        System.gc();
    }

    /**
     * Frame 0 of each effect is its header; width is byte 0 and height is byte 1.
     */
    public static int getEffectWidth(int effect) {
        return effectFrames[effect][0][0];
    }

    public static int getEffectHeight(int effect) {
        return effectFrames[effect][0][1];
    }

    /**
     * Counts the header bytes after width and height, so a 6-byte header gives 4.
     */
    public static int getEffectFrameCount(int effect) {
        return effectFrames[effect][0].length - 2;
    }

    /**
     * Index 0 reads header byte 2.
     */
    public static int getEffectValue(int effect, int index) {
        return effectFrames[effect][0][2 + index];
    }

    public static byte[] getEffectData(int effect, int frame) {
        byte[][] frames;
        byte[] data;
        // Frame n sits at slot n + 1 behind the header; a data array holding 3 resolves to
        // frames[4], the data of frame 3, returned as stored without following any further
        // reference.
        if ((data = (frames = effectFrames[effect])[1 + frame]) == null) {
            return null;
        } else if (data.length == 1) {
            // a single byte refers to another frame's data
            return frames[1 + data[0]];
        } else {
            return data;
        }
    }

    /**
     * Effect images go through the shared image cache at path /effect/ plus the number, with size
     * -1 unless a size was recorded when that image was last evicted.
     */
    public static SpriteSheet getEffect(int effect, int frameCount) {
        String path = "/effect/" + effect;
        return getImage(path, -1, -1, frameCount);
    }

    /**
     * Reads an int count and then that many modified UTF-8 strings from /tek.bin into texts; any
     * failure propagates unchanged through rethrow.
     */
    public static void loadStrings() {
        try {
            Collision.openStream("/tek.bin");
            texts = new String[Collision.stream.readInt()];

            for (int i = 0; i < texts.length; ++i) {
                texts[i] = Collision.stream.readUTF();
            }

            Collision.closeStream();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static String getString(int index) {
        return texts[index];
    }

    /**
     * Rethrows any Throwable, checked ones included, without wrapping, because the cast to T is
     * erased; the RuntimeException return type only lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
