/*
 * Keeps a FileSystem next to a DiskCache built from that same file system, a long value, a
 * coroutine dispatcher and a directory path.
 */
package unnamed;

import kotlinx.coroutines.CoroutineDispatcher;

import okio.FileSystem;
import okio.Path;

public final class DiskCacheHolder {
    public final DiskCache cache;
    public final FileSystem fileSystem;

    public DiskCacheHolder(long j, CoroutineDispatcher coroutineDispatcher, FileSystem fileSystem2, Path path) {
        this.fileSystem = fileSystem2;
        this.cache = new DiskCache(j, coroutineDispatcher, fileSystem2, path);
    }
}
