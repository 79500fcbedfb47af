/*
 * Builds a 36-character lowercase UUID-style string from four parts: its first two bytes pack
 * schema, platform, integration, timezone bucket and language, its next two bytes are the start of
 * a SHA-256 digest of an input string, and the rest comes from caller-supplied random bytes. The
 * result carries version nibble 8 and a 10xx variant, so it fits UUID_PATTERN. Every field is
 * range-checked before any byte is written.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import kotlin.text.Regex;

public abstract class AlidUtil {
    public static final Regex UUID_PATTERN = new Regex("^[0-9a-f]{8}-[0-9a-f]{4}-8[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$");

    /**
     * Checks run in a fixed order (byte count, schema, platform, integration, timezone bucket,
     * language), and the first that fails decides which IllegalArgumentException is thrown. The
     * work is done on a copy, so randomBytes is left as passed.
     */
    public static String encodeAlid(AlidParams params, byte[] randomBytes, String input) throws NoSuchAlgorithmException {
        int schema = params.schema;
        if (randomBytes.length == 16) {
            int integration = params.integration;
            int platform = params.platform;
            int language = params.language;
            int timezoneBucket = params.timezoneBucket;
            if (schema == 1) {
                if (0 <= platform && platform < 3) {
                    if (0 <= integration && integration < 2) {
                        if (isValidBucket(timezoneBucket, 5)) {
                            if (isValidBucket(language, 9)) {
                                byte[] bytes = Arrays.copyOf(randomBytes, randomBytes.length);
                                // Worked example: schema 1, platform 2, integration 1,
                                // timezoneBucket 3 and language 5 give 0x10000000 | 0x08000000 |
                                // 0x01000000 | 0x00300000 | 0x00050000 = 0x19350000, so the string
                                // starts with 1935.
                                int schemaBits = schema << 28;
                                int platformBits = platform << 26;
                                int withPlatform = schemaBits | platformBits;
                                int integrationBits = integration << 24;
                                int withIntegration = withPlatform | integrationBits;
                                int timezoneBits = timezoneBucket << 20;
                                int withTimezone = withIntegration | timezoneBits;
                                int languageBits = language << 16;
                                int header = withTimezone | languageBits;
                                bytes[0] = (byte) (header >>> 24);
                                bytes[1] = (byte) (header >>> 16);
                                bytes[2] = (byte) (header >>> 8);
                                bytes[3] = (byte) header;
                                // Forces the top nibble of byte 6 to 8 and the top two bits of
                                // byte 8 to 10, matching the 8 and [89ab] positions in
                                // UUID_PATTERN.
                                bytes[6] = (byte) ((bytes[6] & 15) | 128);
                                bytes[8] = (byte) ((bytes[8] & 63) | 128);
                                byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
                                int hashPrefix = ((digest[0] & 255) << 8) | (digest[1] & 255);
                                // The header's low 16 bits are zero, so bytes 2 and 3 end up
                                // holding the first two digest bytes, and the same input string
                                // always yields the same third and fourth bytes.
                                bytes[2] = (byte) (hashPrefix >>> 8);
                                bytes[3] = (byte) hashPrefix;
                                StringBuilder sb = new StringBuilder(36);
                                int index = 0;
                                for (byte b : bytes) {
                                    int next = index + 1;
                                    // Dashes before bytes 4, 6, 8 and 10 give the 8-4-4-4-12 hex
                                    // grouping.
                                    if (index == 4 || index == 6 || index == 8 || index == 10) {
                                        sb.append('-');
                                    }
                                    sb.append(Character.forDigit((b >>> 4) & 15, 16));
                                    sb.append(Character.forDigit(b & 15, 16));
                                    index = next;
                                }
                                return sb.toString();
                            }
                            throw new IllegalArgumentException("language out of range: " + language);
                        }
                        throw new IllegalArgumentException("timezoneBucket out of range: " + timezoneBucket);
                    }
                    throw new IllegalArgumentException("integration out of range: " + integration);
                }
                throw new IllegalArgumentException("platform out of range: " + platform);
            }
            throw new IllegalArgumentException("Unknown ALID schema " + schema);
        }
        throw new IllegalArgumentException("ALID needs exactly 16 random bytes");
    }

    /**
     * Accepts 0 through max inclusive, plus 13, 14 and 15 whatever max is; for example (5, 5) and
     * (14, 5) pass, while (6, 5) and (-1, 5) fail.
     */
    public static boolean isValidBucket(int value, int max) {
        return (value >= 0 && value <= max) || value == 13 || value == 14 || value == 15;
    }
}
