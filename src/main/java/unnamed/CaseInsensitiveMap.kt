/*
 * Implements a mutable String-keyed map on top of a LinkedHashMap whose keys are
 * CaseInsensitiveKey wrappers. put, get, remove and containsKey wrap the incoming string before
 * delegating, so keys match according to CaseInsensitiveKey's equality. Each access to entries or
 * keys builds a new MappedSet wrapper. values, size, clear and containsValue go straight to the
 * delegate.
 */
package unnamed

/**
 * Map whose string keys are stored as [CaseInsensitiveKey] wrappers. Keeps the insertion order of
 * its keys.
 */
class CaseInsensitiveMap : MutableMap<String, Any> {
    val delegate = LinkedHashMap<CaseInsensitiveKey, Any>()

    override val entries: MutableSet<MutableMap.MutableEntry<String, Any>>
        get() = MappedSet(delegate.entries, MapViewFunction(25), MapViewFunction(26))

    override val keys: MutableSet<String>
        get() = MappedSet(delegate.keys, MapViewFunction(27), MapViewFunction(28))

    override val values: MutableCollection<Any>
        get() = delegate.values

    override val size: Int
        get() = delegate.size

    override fun clear() {
        delegate.clear()
    }

    override fun isEmpty(): Boolean {
        return delegate.isEmpty()
    }

    override fun put(key: String, value: Any): Any? {
        return delegate.put(CaseInsensitiveKey(key), value)
    }

    /**
     * Keys are wrapped one at a time. If two source keys wrap to equal keys, the later value
     * replaces the earlier one and keeps the first key's position.
     */
    override fun putAll(from: Map<out String, Any>) {
        for ((key, value) in from) {
            delegate[CaseInsensitiveKey(key)] = value
        }
    }

    override fun remove(key: String): Any? {
        return delegate.remove(CaseInsensitiveKey(key))
    }

    override fun containsKey(key: String): Boolean {
        return delegate.containsKey(CaseInsensitiveKey(key))
    }

    override fun containsValue(value: Any): Boolean {
        return delegate.containsValue(value)
    }

    override fun get(key: String): Any? {
        return delegate[CaseInsensitiveKey(key)]
    }

    override fun hashCode(): Int {
        return delegate.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return other is CaseInsensitiveMap && other.delegate == delegate
    }
}
