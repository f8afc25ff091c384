/*
 * Mutable int wrapper for hash tables: the hash is the value itself, and two IntKeys are equal
 * when their values match.
 */
package unnamed;

public final class IntKey {
    public int value;

    public IntKey() {
    }

    public IntKey(int val) {
        this.value = val;
    }

    @Override
    public final int hashCode() {
        return this.value;
    }

    @Override
    public final boolean equals(Object key) {
        if (!(key instanceof IntKey)) {
            return false;
        }
        if (((IntKey) key).value == this.value) {
            return true;
        }
        return false;
    }
}
