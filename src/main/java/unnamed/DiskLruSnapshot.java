package unnamed;

/**
 * A read view of one entry of a DiskCache.
 */
public final class DiskLruSnapshot {
    public final DiskCache cache;
    public final DiskLruEntry entry;

    public DiskLruSnapshot(DiskCache cache, DiskLruEntry entry) {
        this.cache = cache;
        this.entry = entry;
    }
}
