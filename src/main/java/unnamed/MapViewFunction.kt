package unnamed

/**
 * The key and entry conversions of [CaseInsensitiveMap]'s views: 25 and 26 turn entries to and
 * from string keys, 27 and 28 turn keys to and from strings. An entry seen through the view
 * writes its value through to the map.
 */
@Suppress("UNCHECKED_CAST")
class MapViewFunction<P, R>(private val code: Int) : (P) -> R {
    override fun invoke(input: P): R = when (code) {
        25 -> (input as MutableMap.MutableEntry<CaseInsensitiveKey, Any>).let { entry ->
            ViewEntry(entry.key.content, { entry.value }, { entry.setValue(it) })
        }
        26 -> (input as MutableMap.MutableEntry<String, Any>).let { entry ->
            ViewEntry(CaseInsensitiveKey(entry.key), { entry.value }, { entry.setValue(it) })
        }
        27 -> (input as CaseInsensitiveKey).content
        28 -> CaseInsensitiveKey(input as String)
        else -> throw IllegalArgumentException("unknown view conversion $code")
    } as R

    private class ViewEntry<K>(
        override val key: K,
        private val read: () -> Any,
        private val write: (Any) -> Any,
    ) : MutableMap.MutableEntry<K, Any> {
        override val value: Any get() = read()

        override fun setValue(newValue: Any): Any = write(newValue)

        override fun equals(other: Any?) = other is Map.Entry<*, *> && other.key == key && other.value == value

        override fun hashCode() = key.hashCode() xor value.hashCode()

        override fun toString() = "$key=$value"
    }
}
