/*
 * Wraps a string-keyed map, iterates it as pairs, and shares one empty instance in EMPTY.
 */
package unnamed

public data class Parameters(public val entries: Map<String, Any?>) : Iterable<Pair<String, Any?>> {
    /**
     * Builds the full pair list eagerly; non-null values go to Unreachable.fail(), and pairs carry
     * null.
     */
    override fun iterator(): Iterator<Pair<String, Any?>> = entries.map { (key, value) ->
        if (value != null) Unreachable.fail()
        key to null
    }.iterator()

    public companion object {
        public val EMPTY: Parameters = Parameters(emptyMap())
    }
}
