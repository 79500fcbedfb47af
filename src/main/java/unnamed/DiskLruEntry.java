/*
 * Tracks one cache key's two value files inside the cache directory, each with a clean path and a
 * temporary dirty path, plus per-file lengths and edit state. newSnapshot hands out a
 * DiskLruSnapshot only when the entry is readable and not being edited. If a clean file has gone
 * missing, it drops the entry from the cache instead.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;

import okio.Path;

public final class DiskLruEntry {
    public boolean readable;
    public boolean writable;
    public DiskLruEditor currentEditor;
    public int sequenceNumber;
    public final DiskCache cache;
    public final String key;
    public final long[] lengths;
    public final ArrayList cleanFiles;
    public final ArrayList dirtyFiles;

    public DiskLruEntry(DiskCache diskCache, String k) {
        this.cache = diskCache;
        this.key = k;
        this.lengths = new long[2];
        this.cleanFiles = new ArrayList(2);
        this.dirtyFiles = new ArrayList(2);
        // For key "abc" this yields clean paths abc.0 and abc.1 and dirty paths abc.0.tmp and
        // abc.1.tmp; setLength trims the builder back to "abc." after each pass.
        StringBuilder stringBuilder = new StringBuilder(k);
        stringBuilder.append('.');
        int length = stringBuilder.length();
        for (int i = 0; i < 2; i++) {
            stringBuilder.append(i);
            this.cleanFiles.add(this.cache.directory.resolve(stringBuilder.toString()));
            stringBuilder.append(".tmp");
            this.dirtyFiles.add(this.cache.directory.resolve(stringBuilder.toString()));
            stringBuilder.setLength(length);
        }
    }

    public final DiskLruSnapshot newSnapshot() throws IOException {
        if (!this.readable || this.currentEditor != null || this.writable) {
            return null;
        }
        final ArrayList item = this.cleanFiles;
        final int size = item.size();
        final DiskCache diskCache = this.cache;
        for (int i = 0; i < size; i++) {
            Path path = (Path) item.get(i);
            if (!diskCache.fileSystem.exists(path)) {
                try {
                    diskCache.removeEntry(this);
                } catch (IOException e) {
                    // A failed removal is ignored; no snapshot is returned either way.
                }
                return null;
            }
        }
        // Counted only when a snapshot is actually created.
        this.sequenceNumber++;
        return new DiskLruSnapshot(diskCache, this);
    }
}
