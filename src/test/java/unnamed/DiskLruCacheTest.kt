/*
 * Checks, on a temporary directory, which files a DiskLruEntry uses, when it can give a snapshot
 * and how a missing file clears it. It also checks that DirectoryCreatingFileSystem makes parent
 * directories for a sink.
 */
package unnamed

import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DiskLruCacheTest {
    private val dir = Files.createTempDirectory("lru").toFile().toOkioPath()
    private val fs = DirectoryCreatingFileSystem(FileSystem.SYSTEM)
    private val cache = DiskCacheHolder(1024, Dispatchers.IO, fs, dir).cache

    /**
     * Takes Any? so it can be passed as a reference over the entry's file lists.
     */
    private fun write(path: Any?) = fs.sink(path as okio.Path).buffer().use { it.writeUtf8("v") }

    @Test
    fun snapshotsNeedEveryCleanFileAndAMissingOneDropsTheEntry() {
        val entry = DiskLruEntry(cache, "k")
        // Key "k" maps to two clean files, k.0 and k.1, and two .tmp dirty ones.
        assertEquals(listOf(dir / "k.0", dir / "k.1"), entry.cleanFiles)
        assertEquals(listOf(dir / "k.0.tmp", dir / "k.1.tmp"), entry.dirtyFiles)
        entry.cleanFiles.forEach(::write)
        // The files exist but the entry is not readable yet, so no snapshot.
        assertNull(entry.newSnapshot())

        entry.readable = true
        assertNotNull(entry.newSnapshot())
        assertEquals(1, entry.sequenceNumber)
        entry.currentEditor = DiskLruEditor(entry)
        assertNull(entry.newSnapshot())
        entry.currentEditor = null

        // With k.1 gone the snapshot fails, k.0 is deleted too and the entry stops being readable,
        // while the sequence number stays 1.
        fs.delete(dir / "k.1")
        assertNull(entry.newSnapshot())
        assertFalse(fs.exists(dir / "k.0"))
        assertFalse(entry.readable)
        assertEquals(1, entry.sequenceNumber)
    }

    @Test
    fun sinkCreatesMissingParentDirectories() {
        write(dir / "a" / "b" / "c")
        assertTrue(fs.exists(dir / "a" / "b" / "c"))
    }
}
