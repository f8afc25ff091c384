package unnamed;

// paid features (计费点): a slot opens only after payment and is kept in the record store ("f4s0")
// 0 level cap, 1 money cap, 2/7 exp and money bonus, 3 revive after defeat, 4 invisibility cloak, 8 skill books
public final class Settings {
    // per feature: (level, cost) per slot; null = not in this build
    private static final int[][] slots = {
        { 5, 10 },       // 0: level capped at 5 until paid, then 10
        { 9999, 9999 },  // 1: money capped at 9999
        { 200, 0 },      // 2: exp x2 (percent), money x2
        { 0, 0 },        // 3: revive
        { 0, 0 },        // 4: cloak
        null,
        null,            // 6: left soft key shortcut, not in this build
        { 150, 0 },      // 7: exp x1.5
        { 0, 0 }         // 8: skill books
    };
    // ftrigger switches, slot 0 only
    private static boolean[] triggers = { true, true, true, true, true, true, true, true, true };

    public static boolean isEnabled(byte f) {
        return f < slots.length && slots[f] != null;
    }

    /** the slot has been paid for */
    public static boolean isEnabled(byte f, int slot) {
        return isEnabled(f) && Collision.readRecord("f" + f + "s" + slot) == 1;
    }

    public static boolean hasOption(byte f, int slot) {
        return triggers[f];
    }

    public static void setTrigger(byte f, int slot, boolean on) {
        triggers[f] = on;
    }

    public static int level(int f, int slot) {
        return slots[f][slot << 1];
    }

    public static int getCost(int f, int slot) {
        return slots[f][(slot << 1) + 1];
    }

    /** first unpaid slot after start whose level value reaches, -1 if none */
    public static int findSlot(int f, int start, int value, int mode) {
        for (int slot = start + 1; slot < slots[f].length >> 1; slot++) {
            if (value >= level(f, slot) && !isEnabled((byte) f, slot)) {
                return slot;
            }
        }
        return -1;
    }

    /** 1 done, 2 failed (not paid), 3 not saved */
    public static byte unlock(byte f, int slot) {
        if (!isEnabled(f) || !SmsPayer.isPaid()) {
            return 2;
        }
        return Collision.writeRecord(1, "f" + f + "s" + slot, true) ? (byte) 1 : (byte) 3;
    }
}
