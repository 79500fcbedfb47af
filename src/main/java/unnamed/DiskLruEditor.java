package unnamed;

/**
 * The open edit of one entry of a DiskCache; while it is set the entry gives no snapshot.
 */
public final class DiskLruEditor {
    public final DiskLruEntry entry;

    public DiskLruEditor(DiskLruEntry entry) {
        this.entry = entry;
    }
}
