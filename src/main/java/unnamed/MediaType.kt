package unnamed

internal class MediaType(var type: String, var subtype: String, val text: String, val parameters: List<Parameter>) {
    /**
     * Delegates with text "type/subtype" to the private constructor, which leaves type and subtype
     * empty, so they are assigned afterwards.
     */
    constructor(type: String, subtype: String, parameters: List<Parameter> = emptyList()) : this("$type/$subtype", parameters) {
        this.type = type
        this.subtype = subtype
    }

    /**
     * Leaves type and subtype empty; callers must set them after delegating.
     */
    private constructor(text: String, parameters: List<Parameter>) : this("", "", text, parameters)

    fun parameter(name: String): String? = parameters.find { it.name.equals(name, ignoreCase = true) }?.value

    override fun equals(other: Any?): Boolean {
        if (other is MediaType) {
            // text is ignored; type and subtype match regardless of case, but parameters must be
            // equal in the same order.
            return type.equals(other.type, ignoreCase = true) && subtype.equals(other.subtype, ignoreCase = true) && parameters == other.parameters
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        // Lowercasing keeps the hash consistent with the case-insensitive equals, so "Text/Plain"
        // and "text/plain" hash alike.
        var result = type.lowercase().hashCode()
        result += 31 * result + subtype.lowercase().hashCode()
        result += 31 * parameters.hashCode()
        return result
    }

    override fun toString(): String {
        if (parameters.isEmpty()) {
            return text
        }

        // Capacity estimate: "; " plus "=" adds 3 per parameter, so "text/plain" with
        // charset=utf-8 reserves 10 + 7 + 5 + 3 = 25. Quoting can exceed it; the builder grows.
        val builder = StringBuilder(text.length + parameters.map { it.value.length + it.name.length + 3 }.sum())
        builder.append(text)

        parameters.forEach { param ->
            val value = param.value
            builder.append("; ").append(param.name).append("=")
            // Empty values are always quoted
            if (value.isNotEmpty() && (isQuotedRaw(value) || value.none { it in TokenSpecials })) {
                builder.append(value)
            } else {
                quoteValue(builder, value)
            }
        }

        return builder.toString()
    }

    // Checks if `value` is already quoted, by checking that first and last characters are `"`s, and the
    // first found `"` is this last character and it's not escaped
    private fun isQuotedRaw(value: String): Boolean {
        // Needs at least the opening and closing quote.
        if (value.length < 2 || value.first() != '"' || value.last() != '"') {
            return false
        }

        var pos: Int = 1
        while (true) {
            // Never -1, because the last character is known to be a quote.
            pos = value.indexOf('"', pos)

            if (pos == value.lastIndex) {
                return true
            }

            // We've found a " before the end of the string, meaning the value isn't a validly quoted string

            // Find out if the " is escaped
            var slashes = 0
            // Counts the backslashes directly before the quote: "\"a\\\"b\"" has one, so its inner
            // quote is escaped and the value counts as quoted.
            for (i in pos - 1 downTo 0) {
                if (value[i] == '\\') {
                    slashes++
                } else {
                    break
                }
            }

            // An odd number of slashes before the quote means it's escaped, and an even number means it's not
            if (slashes % 2 == 0) {
                return false
            }

            // Skips the escaped quote and keeps searching.
            pos++

            if (pos >= value.length) {
                return true
            }
        }
    }

    private fun quoteValue(builder: StringBuilder, value: String) {
        builder.append('"')

        // Escapes control characters, quotes and backslashes, so a"b becomes "a\"b".
        value.forEach { c ->
            when (c) {
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                else -> builder.append(c)
            }
        }

        builder.append('"')
    }

    companion object {
        val WILDCARD = MediaType("*", "*")
    }
}
