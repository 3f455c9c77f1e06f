package unnamed;

/**
 * Mutable int key for a Hashtable: equal when the values are equal, hashed by the value.
 */
public final class LookupKey {
	public int value;

	public LookupKey(int value) {
		this.value = value;
	}

	public int hashCode() {
		return value;
	}

	public boolean equals(Object other) {
		return other instanceof LookupKey && ((LookupKey) other).value == value;
	}
}
