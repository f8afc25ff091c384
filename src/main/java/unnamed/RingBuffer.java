/*
 * Keeps objects in a fixed-capacity circular queue: enqueue writes at tail, dequeue reads at head,
 * and each advances modulo the array length while size decides when either throws.
 */
package unnamed;

public final class RingBuffer {
    public Object[] items;
    public int head;
    private int tail;
    public int generation;
    public int size;

    public RingBuffer(int capacity) {
        if (capacity < 1) {
            throw new RuntimeException();
        } else {
            items = new Object[capacity];
        }
    }

    /**
     * The given array is taken as a full buffer with head and tail both at zero, so enqueue throws
     * until something is dequeued.
     */
    public RingBuffer(Object[] array) {
        if (array == null) {
            throw new RuntimeException();
        } else {
            items = array;
            size = array.length;
        }
    }

    public final void enqueue(Object item) {
        int i = (tail + 1) % items.length;
        if (size < items.length) {
            items[tail] = item;
            tail = i;
            ++size;
        } else {
            throw new RuntimeException();
        }
    }

    public final Object dequeue() {
        int i = (head + 1) % items.length;
        if (size > 0) {
            Object item = items[head];
            // Nulling the vacated slot drops the buffer's reference to the returned object.
            items[head] = null;
            head = i;
            --size;
            return item;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * The index counts from head and wraps around, so with capacity 4 and head 3, index 2 reads
     * slot 1.
     */
    public final Object peek(int index) {
        return items[(index + head) % items.length];
    }

    public final void clear() {
        while (size > 0) {
            dequeue();
        }
        size = 0;
        generation = 0;
        tail = 0;
        head = 0;
    }
}
