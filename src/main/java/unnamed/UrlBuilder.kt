package unnamed

/**
 * A mutable builder for URLs. Path segments, query parameters and the fragment are kept in
 * encoded form and decoded when [buildUrl] is called.
 */
class UrlBuilder {
    var host: String = ""
    var trailingSlash: Boolean = false
    /**
     * 0 means unset. Values outside 0..65535 are passed to Preconditions.fail and never stored.
     */
    var port: Int = 0
        set(value) {
            if (value >= 0 && value < 65536) {
                field = value
                return
            }
            Preconditions.fail("Port must be between 0 and 65535, or 0 if not set. Provided: $value")
        }
    var scheme: Scheme? = null
    var username: String? = null
    var password: String? = null
    var fragment: String
    var pathSegments: List<String>
    var queryParams: QueryParamsBuilder
    var queryAccessor: QueryAccessor

    init {
        val fragmentBuilder = StringBuilder()
        val fragmentEncoder = Charsets.UTF_8.newEncoder()
        UrlEncoding.forEachByte(
            Urls.encodeToSource(fragmentEncoder, "", 0, 0),
            StringBuilderFunction(fragmentBuilder, 14),
        )
        fragment = fragmentBuilder.toString()

        val charset = Charsets.UTF_8
        // Each character outside both allowed sets is replaced by UrlEncoding.percentEncode of
        // each of its UTF-8 bytes. For example, é gives two bytes, 0xC3 and 0xA9, while allowed
        // characters are copied unchanged.
        pathSegments = emptyList<String>().map { segment ->
            val encoded = StringBuilder()
            var index = 0
            while (index < segment.length) {
                val char = segment[index]
                if (char !in UrlEncoding.allowedChars && char !in UrlEncoding.allowedPathChars) {
                    // A surrogate pair is encoded as one code point.
                    val length = if ('\uD800' <= char && char < '\uE000') 2 else 1
                    val end = length + index
                    val source = Urls.encodeToSource(charset.newEncoder(), segment, index, end)
                    while (!source.exhausted()) {
                        encoded.append(UrlEncoding.percentEncode(source.readByte()))
                    }
                    index = end
                    continue
                }
                encoded.append(char)
                index++
            }
            encoded.toString()
        }

        val params = QueryParams()
        // Each name is encoded once and appended together with all of its encoded values.
        for (name in emptySet<String>()) {
            val values = emptyList<String>()
            val encodedName = UrlEncoding.encodeQueryPart(name, false)
            val encodedValues = values.map { value -> UrlEncoding.encodeQueryPart(value, true) }
            params.appendValues(encodedValues, encodedName)
        }
        queryParams = params
        queryAccessor = QueryAccessor(params)
    }

    /** Fills in host, scheme and port of [DEFAULT_URL] when no host is set and the scheme is not `file`. */
    fun applyDefaults() {
        // For example, a builder with an empty host, scheme https and port 0 ends up with the
        // default host and port but keeps https.
        if (host.length <= 0 && scheme().name != "file") {
            val defaultUrl = DEFAULT_URL
            host = defaultUrl.host
            if (scheme == null) {
                scheme = defaultUrl.scheme
            }
            if (port == 0) {
                port = defaultUrl.port
            }
        }
    }

    /**
     * Defaults are applied first so the host, scheme and port read below include them.
     * applyDefaults is called again just before formatting the string.
     */
    fun buildUrl(): HttpRequestInfo {
        applyDefaults()
        return HttpRequestInfo(
            scheme,
            host,
            port,
            pathSegments.map { segment -> UrlEncoding.decode(segment) },
            ParameterCodec.decodeParameters(queryAccessor.builder as QueryParamsBuilder),
            UrlEncoding.decodeQueryComponent(fragment),
            username?.let { UrlEncoding.decode(it) },
            password?.let { UrlEncoding.decode(it) },
            trailingSlash,
            run {
                applyDefaults()
                val out = StringBuilder(256)
                UrlFormatter.appendTo(this, out)
                out.toString()
            },
        )
    }

    /** Returns the set scheme, or [Scheme.DEFAULT] when none is set. */
    fun scheme(): Scheme {
        return scheme ?: Scheme.DEFAULT
    }

    /**
     * Formats without applying defaults, so unlike the string built by buildUrl, an empty host
     * stays empty here.
     */
    override fun toString(): String {
        val out = StringBuilder(256)
        UrlFormatter.appendTo(this, out)
        return out.toString()
    }

    companion object {
        /**
         * Parsed once, when the class is initialized.
         */
        internal val DEFAULT_URL: HttpRequestInfo = Urls.parse("http://localhost")
    }
}
