/*
 * Represents an HTTP method by its name alone, so separately built instances with the same name
 * are equal and hash alike. The companion holds shared constants and a list of seven methods.
 */
package unnamed

class HttpMethod(val name: String) {

    override fun equals(other: Any?): Boolean {
        return this === other || (other is HttpMethod && name == other.name)
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    override fun toString(): String {
        return name
    }

    companion object {
        val GET = HttpMethod("GET")
        val POST = HttpMethod("POST")
        val HEAD = HttpMethod("HEAD")
        val OPTIONS = HttpMethod("OPTIONS")

        val allMethods: List<HttpMethod> = listOf(
            GET,
            POST,
            HttpMethod("PUT"),
            HttpMethod("PATCH"),
            HttpMethod("DELETE"),
            HEAD,
            OPTIONS
        )
    }
}
