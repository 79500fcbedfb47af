package unnamed

/**
 * A live view of a set whose elements are converted on the way out and on the way in.
 */
class MappedSet<From, To>(
    private val delegate: MutableSet<From>,
    private val convertTo: (From) -> To,
    private val convertFrom: (To) -> From,
) : AbstractMutableSet<To>() {
    override val size: Int get() = delegate.size

    override fun add(element: To): Boolean = delegate.add(convertFrom(element))

    override fun remove(element: To): Boolean = delegate.remove(convertFrom(element))

    override fun contains(element: To): Boolean = delegate.contains(convertFrom(element))

    override fun iterator(): MutableIterator<To> {
        val source = delegate.iterator()
        return object : MutableIterator<To> {
            override fun hasNext() = source.hasNext()
            override fun next() = convertTo(source.next())
            override fun remove() = source.remove()
        }
    }
}
