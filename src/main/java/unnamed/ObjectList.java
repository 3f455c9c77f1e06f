/*
 * Keeps objects in an array that grows by growSize slots when full, with entries packed from index
 * 0 to size - 1.
 */
package unnamed;

/**
 * Growable list; the size field is public, and entries past size are null.
 */
public final class ObjectList {
    private Object[] elements;
    private int growSize;

    public int size;

    public ObjectList() {
        this(32, 32);
    }

    public ObjectList(int size, int growSize) {
        this.elements = new Object[size];
        this.growSize = growSize;
    }

    public final Object get(int index) {
        // Checks nothing against size; an index between size and capacity returns null rather than
        // failing.
        return elements[index];
    }

    public final void add(Object obj) {
        if (this.size >= this.elements.length) {
            int oldSize = this.elements.length;
            int newSize = oldSize + this.growSize;
            // A growSize of 0 would leave the length unchanged, so the array grows by one instead.
            if (newSize == oldSize) {
                ++newSize;
            }
            Object[] newElements = new Object[newSize];
            System.arraycopy(this.elements, 0, newElements, 0, this.size);
            this.elements = newElements;
        }
        this.elements[this.size++] = obj;
    }

    /**
     * Removing at index shifts the later entries down by one.
     */
    public final void remove(int index) {
        // E.g. with size 4, remove(1) copies entries 2 and 3 down to 1 and 2 and clears slot 3.
        System.arraycopy(this.elements, index + 1, this.elements, index, this.size - index - 1);
        this.elements[--this.size] = null;
    }

    public final void clear() {
        for (int i = 0; i < this.size; i++) {
            this.elements[i] = null;
        }
        this.size = 0;
    }
}
