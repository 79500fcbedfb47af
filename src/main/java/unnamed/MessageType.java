/*
 * Message categories, each carrying a fixed number from 0 to 3 that getNumber returns, independent
 * of ordinal.
 */
package unnamed;

public enum MessageType implements NumberedEnum {
    UNKNOWN(0),

    DATA_MESSAGE(1),

    TOPIC(2),

    DISPLAY_NOTIFICATION(3);

    public final int number;

    MessageType(int i) {
        this.number = i;
    }

    @Override
    public final int getNumber() {
        return this.number;
    }
}
