/*
 * A fixed-capacity stack of ints backed by an array, with the public size field counting the live
 * entries from the bottom. Each operation throws a RuntimeException instead of growing or
 * returning a default.
 */
package unnamed;

public final class IntStack {
    private int[] values;
    public int size;

    public IntStack(int capacity) {
        if (capacity < 1) {
            throw new RuntimeException();
        }
        this.values = new int[capacity];
    }

    public final void push(int value) {
        if (this.size < this.values.length) {
            this.values[this.size++] = value;
            return;
        }
        throw new RuntimeException();
    }

    public final int pop() {
        if (this.size > 0) {
            return this.values[--this.size];
        }
        throw new RuntimeException();
    }

    public final int peek() {
        if (this.size > 0) {
            return this.values[this.size - 1];
        }
        throw new RuntimeException();
    }

    /**
     * The bound is the array length, not size, so slots above the top can be read and return
     * whatever was last stored there.
     */
    public final int getAt(int index) {
        if (index >= 0 && index < this.values.length) {
            return this.values[index];
        }
        throw new RuntimeException();
    }
}
