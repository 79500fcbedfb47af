/*
 * Produces a 22-character random ID from a random UUID.
 */
package unnamed;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

public final class RandomIdGenerator {
    public static final byte uuidVersionBits = Byte.parseByte("01110000", 2);
    public static final byte uuidVersionMask = Byte.parseByte("00001111", 2);

    public static String generateRandomBase64Id() {
        UUID uuid = UUID.randomUUID();
        // Byte 16 gets byte 0's original value before byte 0's top four bits are forced to 0111
        // (keep low nibble, OR 0x70).
        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[17]);
        byteBuffer.putLong(uuid.getMostSignificantBits());
        byteBuffer.putLong(uuid.getLeastSignificantBits());
        byte[] bytes = byteBuffer.array();
        byte firstByte = bytes[0];
        bytes[16] = firstByte;
        bytes[0] = (byte) ((firstByte & uuidVersionMask) | uuidVersionBits);
        // Flag 11 is NO_PADDING, NO_WRAP and URL_SAFE; 17 bytes give 23 characters, and the first
        // 22 carry 132 bits, keeping byte 0's original top nibble from index 16; the first
        // character is always c, d, e or f.
        return new String(Base64.encode(bytes, 11), Charset.defaultCharset()).substring(0, 22);
    }
}
