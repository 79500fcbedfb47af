package unnamed

/**
 * One name=value parameter of a header value, such as charset=utf-8.
 */
data class Parameter(val name: String, val value: String)
