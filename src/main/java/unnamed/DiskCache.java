package unnamed;

import java.io.IOException;

import kotlinx.coroutines.CoroutineDispatcher;

import okio.FileSystem;
import okio.Path;

/**
 * A disk LRU cache of at most maxSize bytes in one directory; each entry keeps its values in
 * files named after its key.
 */
public final class DiskCache {
    public final long maxSize;
    public final CoroutineDispatcher dispatcher;
    public final FileSystem fileSystem;
    public final Path directory;

    public DiskCache(long maxSize, CoroutineDispatcher dispatcher, FileSystem fileSystem, Path directory) {
        this.maxSize = maxSize;
        this.dispatcher = dispatcher;
        this.fileSystem = fileSystem;
        this.directory = directory;
    }

    /**
     * Drops an entry: its clean and dirty files are deleted and it no longer reads.
     */
    public boolean removeEntry(DiskLruEntry entry) throws IOException {
        for (int i = 0; i < entry.cleanFiles.size(); i++) {
            this.fileSystem.delete((Path) entry.cleanFiles.get(i), false);
            this.fileSystem.delete((Path) entry.dirtyFiles.get(i), false);
            entry.lengths[i] = 0L;
        }
        entry.readable = false;
        return true;
    }
}
