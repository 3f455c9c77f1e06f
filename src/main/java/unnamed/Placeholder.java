package unnamed;

/**
 * Stands in the object table for a record type that is skipped, so the key counts as loaded.
 */
public final class Placeholder {
}
