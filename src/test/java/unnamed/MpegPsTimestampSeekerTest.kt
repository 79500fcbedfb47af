/*
 * Builds an in-memory program stream of three packs and checks where MpegPsTimestampSeeker places
 * a target time among their clocks. It also checks PesTimestampParser's readers. The fake input
 * starts at byte 1000, so expected positions are offsets into stream plus 1000.
 */
package unnamed

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.extractor.BinarySearchSeeker.TimestampSearchResult
import com.google.android.exoplayer2.extractor.ExtractorInput
import com.google.android.exoplayer2.util.ParsableByteArray
import com.google.android.exoplayer2.util.TimestampAdjuster
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class MpegPsTimestampSeekerTest {
    /** A pack header with the given 90 kHz clock, then one 100-byte PES packet: 120 bytes. */
    private fun pack(out: ByteArrayOutputStream, ts: Long) {
        out.write(byteArrayOf(0, 0, 1, 0xBA.toByte()))
        out.write(
            byteArrayOf(
                (0x44 or ((ts shr 30 and 7).toInt() shl 3) or (ts shr 28 and 3).toInt()).toByte(),
                (ts shr 20).toByte(),
                (((ts shr 15 and 0x1F).toInt() shl 3) or 4 or (ts shr 13 and 3).toInt()).toByte(),
                (ts shr 5).toByte(),
                (((ts and 0x1F).toInt() shl 3) or 4).toByte(),
                1, 0, 0, 3, 0xF8.toByte(),
            )
        )
        out.write(byteArrayOf(0, 0, 1, 0xE0.toByte(), 0, 100))
        out.write(ByteArray(100))
    }

    /**
     * peekFully always copies from the first byte of bytes, so each search reads the whole stream
     * from the reported position.
     */
    private fun input(bytes: ByteArray, start: Long = 1000) = object : ExtractorInput {
        override fun getPosition() = start
        override fun getLength() = start + bytes.size
        override fun peekFully(target: ByteArray, offset: Int, length: Int) = bytes.copyInto(target, offset, 0, length).let { }
    }

    /**
     * Clocks of 0, 90_000 and 180_000 ticks, that is 0 s, 1 s and 2 s, in packs starting at bytes
     * 0, 120 and 240 of a 360-byte stream.
     */
    private val stream = ByteArrayOutputStream().also { out -> listOf(0L, 90_000L, 180_000L).forEach { pack(out, it) } }.toByteArray()

    private fun search(target: Long, firstUs: Long = 0) =
        MpegPsTimestampSeeker(TimestampAdjuster(firstUs)).searchForTimestamp(input(stream), target)

    @Test
    fun findsThePackAtOrJustBeforeTheTarget() {
        // 2.05 s falls after the 2 s pack at byte 240, and 1.5 s after the 1 s pack at 120; the
        // expected positions lie 4 bytes past each pack's start.
        val near = search(2_050_000)
        assertEquals(TimestampSearchResult.TYPE_TARGET_TIMESTAMP_FOUND, near.type)
        assertEquals(1000L + 244, near.bytePositionToUpdate)
        assertEquals(1000L + 124, search(1_500_000).bytePositionToUpdate)
    }

    @Test
    fun reportsOverAndUnderEstimatesAndEmptyWindows() {
        // 5 s is past the last clock, so the answer is underestimated, with 2 s and the input's
        // end; below, a 3 s first timestamp puts the first pack after the 1 s target.
        val under = search(5_000_000)
        assertEquals(TimestampSearchResult.TYPE_POSITION_UNDERESTIMATED, under.type)
        assertEquals(2_000_000L, under.timestampToUpdate)
        assertEquals(1000L + stream.size, under.bytePositionToUpdate)

        val over = search(1_000_000, firstUs = 3_000_000)
        assertEquals(TimestampSearchResult.TYPE_POSITION_OVERESTIMATED, over.type)
        assertEquals(3_000_000L, over.timestampToUpdate)
        assertEquals(1000L, over.bytePositionToUpdate)

        // 50 zero bytes hold no pack, giving the shared no-result constant.
        val none = MpegPsTimestampSeeker(TimestampAdjuster(0)).searchForTimestamp(input(ByteArray(50)), 0)
        assertSame(TimestampSearchResult.NO_TIMESTAMP_IN_RANGE_RESULT, none)
    }

    @Test
    fun pesTimestampNeedsItsMarkerBitsAndNineBytes() {
        // Bytes 244 to 253 begin at the third pack's clock; the reader gives its 180_000 ticks
        // without moving the position.
        val scratch = ParsableByteArray().apply { reset(stream.copyOfRange(244, 254)) }
        assertEquals(180_000L, PesTimestampParser.readPesTimestamp(scratch))
        assertEquals(0, scratch.position)
        // Zeroing the first byte clears the bits that pack sets with 0x44, and 8 bytes are too
        // short; both give TIME_UNSET.
        val broken = stream.copyOfRange(4, 14).also { it[0] = 0 }
        assertEquals(C.TIME_UNSET, PesTimestampParser.readPesTimestamp(ParsableByteArray().apply { reset(broken) }))
        assertEquals(C.TIME_UNSET, PesTimestampParser.readPesTimestamp(ParsableByteArray().apply { reset(ByteArray(8)) }))
        // Big-endian: 1 * 256 + 2 = 258.
        assertEquals(258, PesTimestampParser.readInt32(byteArrayOf(0, 0, 1, 2), 0))
    }
}
