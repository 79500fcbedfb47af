/*
 * Pairs a file array with a count, and nothing checks one against the other.
 */
package unnamed;

import java.io.File;

public final class FileBatch
{
    public final File[] files;
    public final int count;
    
    public FileBatch(final File[] files, final int count) {
        this.files = files;
        this.count = count;
    }
}
