/*
 * Static helpers shared by the game: whole resources loaded into in-memory streams,
 * length-prefixed arrays and split strings read and written, random and range utilities, menu
 * entries built from item lists, a key/value record store, and save slots. openStream/closeStream
 * and loadResource/releaseResource each keep one current stream in a public field, which each open
 * replaces. The save-slot methods read and write the ScriptRunner given to setGame, so setGame
 * must be called before saveSlot or loadSlot. saveSlot and loadSlot must write and read the same
 * fields in the same order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Collision {
    public static DataInputStream stream;
    public static DataInputStream data;
    /** PNG read buffer */
    public static byte[] buffer = new byte[65536];
    private static Random rand = new Random();
    private static RecordStore store;
    /**
     * Slot last saved or loaded; 0 until then, which getCurrentSlot reports as 1.
     */
    private static int slot;
    private static ScriptRunner game;

    private Collision() {}

    public static void setGame(ScriptRunner game) {
        Collision.game = game;
    }

    // resources are read whole into memory, so one read() returns all bytes
    private static DataInputStream readAll(String path) {
        // A missing resource gives null rather than an exception.
        InputStream in = Collision.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            // The static buffer is reused as the chunk buffer; the loop ends at end of stream,
            // when read returns -1.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            // The returned stream reads its own in-memory copy of the bytes, so the resource can
            // be closed before returning.
            return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean openStream(String path) {
        // The previous stream is dropped first, so only one stays open; for a missing resource the
        // field ends up null and false is returned.
        closeStream();
        stream = readAll(path);
        return stream != null;
    }

    public static void closeStream() {
        // Closing a null stream throws and is ignored, so this also works when nothing is open.
        try {
            stream.close();
        } catch (Exception e) {
        }
        stream = null;
    }

    public static void loadResource(String path) {
        // data holds the latest resource, or null when it is missing; callers read it and then
        // call releaseResource, as loadSlot does with /item.bin.
        releaseResource();
        data = readAll(path);
    }

    public static void releaseResource() {
        try {
            data.close();
        } catch (Exception e) {
        }
        data = null;
    }

    public static String readString(DataInputStream in) {
        try {
            // Reads a string prefixed by its two-byte length; null at end of data or on a read
            // error.
            return in.readUTF();
        } catch (IOException e) {
            return null;
        }
    }

    public static short[] readShortArray(DataInputStream in) throws IOException {
        int count = in.readInt();
        // A count of 0 or less means no array, pairing with writeShorts, which writes 0 for null;
        // both null and an empty array are read back as null.
        if (count <= 0) {
            return null;
        }
        short[] array = new short[count];
        for (int i = 0; i < count; ++i) {
            array[i] = in.readShort();
        }
        return array;
    }

    public static int[] readIntArray(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count <= 0) {
            return null;
        }
        int[] array = new int[count];
        for (int i = 0; i < count; ++i) {
            array[i] = in.readInt();
        }
        return array;
    }

    public static void writeShorts(DataOutputStream out, short[] array) throws IOException {
        // The count comes first, then the elements; a null array writes only the count 0.
        out.writeInt(array == null ? 0 : array.length);
        for (int i = 0; array != null && i < array.length; ++i) {
            out.writeShort(array[i]);
        }
    }

    public static void writeInts(DataOutputStream out, int[] array) throws IOException {
        out.writeInt(array == null ? 0 : array.length);
        for (int i = 0; array != null && i < array.length; ++i) {
            out.writeInt(array[i]);
        }
    }

    public static Object[] readObjectArray(DataInputStream in) throws IOException {
        String s = readString(in);
        // An empty or unreadable string gives null; e.g. "1 2;3" becomes {{"1","2"},{"3"}}.
        return s == null || s.length() == 0 ? null : split(s, ';', ' ');
    }

    public static RingBuffer readScript(DataInputStream in) throws IOException {
        String s = readString(in);
        // Lines are split at '/' and arguments at ','; e.g. "a,b/c" gives a RingBuffer over
        // {{"a","b"},{"c"}}.
        return s == null || s.length() == 0 ? null : new RingBuffer(split(s, '/', ','));
    }

    private static String[] cut(String s, char c) {
        Vector parts = new Vector();
        int start = 0;
        // Running i up to s.length() treats the end as one more separator, so the last piece is
        // kept; empty pieces are skipped, so "a;;b;" cut at ';' gives {"a","b"}.
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || s.charAt(i) == c) {
                if (i > start) {
                    parts.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        String[] array = new String[parts.size()];
        parts.copyInto(array);
        return array;
    }

    /** cuts s at outer, then each piece at inner; the elements are String[] */
    public static Object[] split(String s, char outer, char inner) {
        String[] parts = cut(s, outer);
        Object[] result = new Object[parts.length];
        for (int i = 0; i < parts.length; ++i) {
            result[i] = cut(parts[i], inner);
        }
        return result;
    }

    public static int random(int n) {
        // n must be positive; the result lies in 0..n-1.
        return rand.nextInt(n);
    }

    public static int randomRange(int lo, int hi) {
        // lo is inclusive and hi exclusive, e.g. (3, 6) gives 3, 4 or 5; hi must be above lo.
        return lo + random(hi - lo);
    }

    public static int clamp(int v, int max) {
        // Keeps v in 0..max, e.g. clamp(-4, 10) is 0 and clamp(12, 10) is 10.
        return v < 0 ? 0 : v > max ? max : v;
    }

    public static int sign(int v) {
        return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    public static boolean isLowMemory() {
        // 204800 bytes is 200 KB of free heap.
        return Runtime.getRuntime().freeMemory() < 204800;
    }

    public static boolean hitTest(int px, int py, int x, int y, int w, int h) {
        // Left and top edges are inside, right and bottom are not: with x 10 and w 5, px 14 hits
        // and px 15 misses.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static void fillMenu(Vector out, String[] names, String[] descs, int[] targets) {
        for (int i = 0; i < names.length; ++i) {
            // descs and targets, when given, are read at the same index as names and must be at
            // least as long; null gives a null description or target -1.
            out.addElement(new MenuEntry(names[i], descs == null ? null : descs[i], targets == null ? -1 : targets[i]));
        }
    }

    private static MenuEntry itemEntry(Vector items, int index, int target) {
        Item item = (Item) items.elementAt(index);
        MenuEntry entry = new MenuEntry(item.name, item.description, target);
        // index keeps the item's position in items, so a chosen entry can be mapped back to it.
        entry.index = index;
        entry.params[0] = ResourceCache.IMG_ITEM_ICONS;
        // The icon frame is the item's first effect value.
        entry.params[1] = String.valueOf(item.effects[0]);
        return entry;
    }

    /** entries for the items whose ids are listed (skills) */
    public static void collectSkills(short[] ids, Vector items, Vector out, int target) {
        out.removeAllElements();
        for (int i = 0; i < ids.length; ++i) {
            // Ids of 0 or less are skipped; each id takes the first matching item, so entries
            // follow the order of ids, and an id listed twice gives two entries.
            for (int j = 0; ids[i] > 0 && j < items.size(); ++j) {
                if (((Item) items.elementAt(j)).id == ids[i]) {
                    out.addElement(itemEntry(items, j, target));
                    break;
                }
            }
        }
    }

    /** entries for the owned items whose types are listed */
    public static void collectItems(short[] types, Vector items, Vector out, int target) {
        out.removeAllElements();
        for (int j = 0; j < items.size(); ++j) {
            Item item = (Item) items.elementAt(j);
            // Each item is added at most once, in items order, and only while count differs from
            // uses.
            for (int i = 0; i < types.length; ++i) {
                if (item.type == types[i] && item.count != item.uses) {
                    MenuEntry entry = itemEntry(items, j, target);
                    // Shows what is left, e.g. count 5 with uses 2 shows 3.
                    entry.params[2] = String.valueOf(item.count - item.uses);
                    if (item.type >= 10 && item.type <= 14) {
                        // Types 10 to 14 also get a text colour: the palette entry at the item's
                        // third effect value.
                        entry.params[4] = String.valueOf(Painter.colorPalette[item.effects[2]]);
                    }
                    out.addElement(entry);
                    break;
                }
            }
        }
    }

    // records: the store opened by openStore holds {UTF key, int value} records

    public static void openStore(String name) {
        try {
            // Creates the store if it is missing; a failure is ignored and leaves store as it was.
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    /**
     * Scans every record and compares its leading UTF key; returns 0 when none matches or on any
     * error, and 0 is never a record id since record ids start at 1.
     */
    private static int findKey(String key) {
        try {
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                if (new DataInputStream(new ByteArrayInputStream(store.getRecord(id))).readUTF().equals(key)) {
                    return id;
                }
            }
        } catch (Exception e) {
        }
        return 0;
    }

    public static int readRecord(String key) {
        try {
            // A missing key gives id 0, whose getRecord throws, so the result is 9999, as it also
            // is when no store is open.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(findKey(key))));
            // Skips the key to reach the value.
            in.readUTF();
            return in.readInt();
        } catch (Exception e) {
            return 9999;
        }
    }

    private static void putRecord(RecordStore rs, int id, byte[] bytes) throws Exception {
        // An id above 0 overwrites that record; 0 appends a new one.
        if (id > 0) {
            rs.setRecord(id, bytes, 0, bytes.length);
        } else {
            rs.addRecord(bytes, 0, bytes.length);
        }
    }

    public static boolean writeRecord(int value, String key, boolean flag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeInt(value);
            // Overwrites the record already holding this key, otherwise adds one, so each key
            // keeps a single record.
            putRecord(store, findKey(key), bytes.toByteArray());
            return true;
        } catch (Exception e) {
            // false on any failure, including when no store is open.
            return false;
        }
    }

    public static Object findRecordStore(String name) {
        // listRecordStores returns null when no stores exist, which the loop guard allows for.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; ++i) {
            if (names[i].equals(name)) {
                // The matching name serves as a non-null marker; null means no such store.
                return names[i];
            }
        }
        return null;
    }

    // save slots: store "record"+slot holds one record {long time, UTF label, game state}

    private static DataInputStream openSlot(int slot) {
        try {
            // false: a missing slot store is not created; it throws, giving null.
            RecordStore rs = RecordStore.openRecordStore("record" + slot, false);
            try {
                // The record is copied into memory before the finally closes the store, so the
                // returned stream stays readable.
                return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** the save time of the slot, 0 when empty */
    public static long getSaveTime(int slot) {
        try {
            // An empty slot makes openSlot return null, and the exception from reading it gives 0.
            return openSlot(slot).readLong();
        } catch (Exception e) {
            return 0L;
        }
    }

    public static String getLabel(int slot) {
        try {
            DataInputStream in = openSlot(slot);
            // Skips the save time that comes before the label.
            in.readLong();
            return in.readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    /** the current slot (1 when none was saved or loaded yet) */
    public static int getCurrentSlot() {
        return slot > 0 ? slot : 1;
    }

    public static void selectSlot(int slot) {
        Collision.slot = slot;
    }

    private static void writeFighters(DataOutputStream out, Vector fighters) throws IOException {
        // The count comes first, then for each fighter its id followed by its own data;
        // readFighters reads them in this order.
        out.writeInt(fighters.size());
        for (int i = 0; i < fighters.size(); ++i) {
            Fighter fighter = (Fighter) fighters.elementAt(i);
            out.writeInt(fighter.fighterId);
            fighter.save(out);
        }
    }

    private static void readFighters(DataInputStream in, Vector fighters) throws IOException {
        // The target is cleared first, so loading replaces the party rather than adding to it.
        fighters.removeAllElements();
        for (int i = in.readInt(); i > 0; --i) {
            // Each fighter is built from its id and then filled with the saved data.
            Fighter fighter = new Fighter(in.readInt(), false);
            fighter.load(in);
            fighters.addElement(fighter);
        }
    }

    public static String saveSlot(int slot, DataOutputStream out) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // With a caller's stream the data goes there and the record store is left alone;
            // otherwise it collects in bytes and is stored below.
            DataOutputStream dos = out != null ? out : new DataOutputStream(bytes);
            // Needs a non-empty party and a sprite with id 0 in the scene; otherwise the exception
            // gives the failure message.
            Fighter leader = (Fighter) game.party.elementAt(0);
            Actor player = game.sceneScreen.findSpriteById(0);
            dos.writeLong(System.currentTimeMillis());
            // The label shown for the slot, built from the leader's stat 0.
            dos.writeUTF("Lv" + leader.getStat(0, 0));
            writeFighters(dos, game.party);
            writeFighters(dos, game.reserve);
            dos.writeInt(game.money);
            dos.writeInt(game.mis.size());
            for (int i = 0; i < game.mis.size(); ++i) {
                Mission mission = (Mission) game.mis.elementAt(i);
                dos.writeInt(mission.id);
                dos.writeInt(mission.state);
                dos.writeUTF(mission.text);
            }
            dos.writeUTF(game.playerSprite);
            dos.writeUTF(game.playerAnimation);
            dos.writeByte(game.playerSpeed);
            dos.writeBoolean(game.spriteSwapped);
            // No music is saved as an empty string, which loadSlot turns back into null.
            dos.writeUTF(game.playName == null ? "" : game.playName);
            dos.writeInt(game.playMode);
            dos.writeInt(game.sceneScreen.levelId);
            dos.writeShort(player.tileCol);
            dos.writeShort(player.tileRow);
            dos.writeByte(player.frameGroup);
            ResourceCache.saveToggles(dos, false);
            ResourceCache.saveOwnedItems(dos);
            if (out == null) {
                RecordStore rs = RecordStore.openRecordStore("record" + slot, true);
                try {
                    // A new store has 0 records, so the data is added as record 1; later saves
                    // find 1 record and overwrite record 1, the one openSlot reads.
                    putRecord(rs, rs.getNumRecords(), bytes.toByteArray());
                } finally {
                    rs.closeRecordStore();
                }
            }
            selectSlot(slot);
            // null means success; any failure returns an error message instead.
            return null;
        } catch (Exception e) {
            return "存档失败";
        }
    }

    public static String loadSlot(int slot, DataInputStream in) {
        // Without a caller's stream the slot's store is read; a missing slot gives the
        // invalid-save message.
        if (in == null && (in = openSlot(slot)) == null) {
            return "无效存档";
        }
        try {
            // Save time and label are skipped; the fields below must stay in saveSlot's order.
            in.readLong();
            in.readUTF();
            readFighters(in, game.party);
            readFighters(in, game.reserve);
            game.money = in.readInt();
            game.mis.removeAllElements();
            for (int i = in.readInt(); i > 0; --i) {
                Mission mission = new Mission(in.readInt(), null);
                mission.state = in.readInt();
                mission.text = in.readUTF();
                game.mis.addElement(mission);
            }
            game.playerSprite = in.readUTF();
            game.playerAnimation = in.readUTF();
            game.playerSpeed = in.readByte();
            game.spriteSwapped = in.readBoolean();
            String music = in.readUTF();
            game.playName = music.length() > 0 ? music : null;
            game.playMode = in.readInt();
            // The position is held until the rest of the state is restored, then applied by
            // loadScene below.
            int level = in.readInt();
            int col = in.readShort();
            int row = in.readShort();
            int facing = in.readByte();
            ResourceCache.restoreToggles(in, false);
            // fresh item counts: the save lists only the items owned
            loadResource("/item.bin");
            ResourceCache.loadItems(data);
            releaseResource();
            ResourceCache.loadOwnedItems(in, false);
            selectSlot(slot);
            // as the scene command does; the title or menu is left for the map
            game.loadScene(level, col, row, facing);
            game.switchView(4, 0);
            // Restarts the saved music with its saved loop mode, or stops whatever plays when none
            // was saved.
            if (game.playName != null) {
                Sound.play(game.playName, game.playMode);
            } else {
                Sound.stop();
            }
            return null;
        } catch (Exception e) {
            return "读档失败";
        }
    }
}
