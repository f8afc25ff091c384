/*
 * Flagged argument holder whose hashing and equality come only from the hash given to the
 * constructor; active, enabled and args never affect lookups or comparisons.
 */
package unnamed;

public final class TaggedEntry {
    private int hash;
    public boolean enabled;
    public boolean active;
    public Object[] args;

    public TaggedEntry(int hash, boolean active, boolean enabled, Object[] args) {
        this.hash = hash;
        this.active = active;
        this.enabled = enabled;
        this.args = args;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }

    @Override
    public final boolean equals(Object entry) {
        if (!(entry instanceof TaggedEntry)) {
            return false;
        }
        if (((TaggedEntry) entry).hash == this.hash) {
            return true;
        }
        return false;
    }
}
