/*
 * Abstract byte source whose subclasses supply their whole content as one byte array.
 */
package unnamed;

public abstract class ByteDataProvider extends AbstractByteSource
{
    public abstract byte[] getBytes();
}
