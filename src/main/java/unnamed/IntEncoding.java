package unnamed;

/**
 * How a tagged int field is written on the wire.
 */
public enum IntEncoding {
    DEFAULT
}
