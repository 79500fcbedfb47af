/*
 * Annotation holding a field tag and an IntEncoding, which defaults to DEFAULT.
 */
package unnamed;

public @interface ProtoFieldTag {
    int tag();

    IntEncoding intEncoding() default IntEncoding.DEFAULT;
}
