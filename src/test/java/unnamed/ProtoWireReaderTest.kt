/*
 * Checks ProtoWireReader's varint decoding and position, skipping a field by wire type, and its
 * failures on an unknown type or short input.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ProtoWireReaderTest {
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    @Test
    fun readsVarintsAndSkipsFieldsByWireType() {
        val reader = ProtoWireReader(bytes(0x96, 0x01, 0x05))
        // 0x96 gives its low 7 bits, 22, with the high bit set to go on; 0x01 adds 1 << 7 = 128,
        // so 150.
        assertEquals(150L, reader.readVarint())
        assertEquals(5L, reader.readVarint())
        assertEquals(3, reader.position)

        // varint, 64-bit, length-delimited (2 bytes), 32-bit, then a last varint 7
        val fields = ProtoWireReader(bytes(0xAC, 0x02, 1, 2, 3, 4, 5, 6, 7, 8, 2, 9, 9, 1, 2, 3, 4, 7))
        listOf(0, 1, 2, 5).forEach(fields::skipField)
        assertEquals(7L, fields.readVarint())
    }

    @Test
    fun refusesUnknownWireTypesAndTruncatedFields() {
        // Wire type 3 is refused; a length of 5 with one byte left, or a varint whose last byte
        // still has its high bit set, runs past the end.
        assertThrows(IllegalStateException::class.java) { ProtoWireReader(bytes(0)).skipField(3) }
        assertThrows(IndexOutOfBoundsException::class.java) { ProtoWireReader(bytes(5, 1)).skipField(2) }
        assertThrows(IndexOutOfBoundsException::class.java) { ProtoWireReader(bytes(0x80)).readVarint() }
    }
}
