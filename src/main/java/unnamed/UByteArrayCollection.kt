/*
 * Presents a ByteArray as a read-only collection of UByte, with every byte read as unsigned.
 */
package unnamed

@JvmInline
public value class UByteArrayCollection(val storage: ByteArray) : Collection<UByte>{
    override val size: Int
        get() = storage.size

    override fun isEmpty(): Boolean = storage.size == 0

    /**
     * toByte keeps the bit pattern, so 255u matches a stored -1.
     */
    override fun contains(element: UByte): Boolean = storage.contains(element.toByte())

    /**
     * Elements that are not UByte make the result false, and an empty collection gives true.
     */
    override fun containsAll(elements: Collection<UByte>): Boolean =
        (elements as Collection<*>).all { it is UByte && storage.contains(it.toByte()) }


    override operator fun iterator(): Iterator<UByte> = UByteArrayIterator(storage)

    override fun toString(): String = "UByteArray(storage=" + storage.contentToString() + ")"

}
