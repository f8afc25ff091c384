/*
 * Shared constant tables: two class names and two five-entry speed tables; initialize always
 * returns true.
 */
package unnamed;

public interface ProtocolConstants {
    String[] classNames = { "XMessage", "XConnection" };
    byte[] moveSpeeds = { 0, 2, 4, 8, 16 };
    byte[] animSpeeds = { 0, 1, 2, 3, 4 };

    boolean initialized = true;

    // the local tables are unused; always succeeds
    static boolean initialize() {
        int[] codesA = { 0x1d, 0x26 };
        int[] codesB = { 2, 1 };
        return true;
    }
}
