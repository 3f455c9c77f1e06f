package unnamed;

/**
 * Append-only list; the size field is public, and entries past size are null.
 */
public final class ObjectList {
    private Object[] elements;
    private int growSize;

    public int size;

    public ObjectList() {
        this(32, 32);
    }

    /**
     * A growSize of 0 would never grow, so add() forces at least one extra slot.
     */
    private ObjectList(int size, int growSize) {
        this.elements = new Object[size];
        this.growSize = growSize;
    }

    /**
     * No range check against size: indices between size and capacity return null, and indices
     * beyond capacity throw.
     */
    public final Object get(int index) {
        return elements[index];
    }

    public final void add(Object obj) {
        if (this.size >= this.elements.length) {
            int oldSize = this.elements.length;
            int newSize = oldSize + this.growSize;
            if (newSize == oldSize) {
                ++newSize;
            }
            Object[] newElements = new Object[newSize];
            System.arraycopy(this.elements, 0, newElements, 0, this.size);
            this.elements = newElements;
        }
        this.elements[this.size++] = obj;
    }
}
