package unnamed

/** Builds the block that performs one request; the attempt number passed to it is not used. */
fun RequestRepository.requestBlock(
    name: String,
    path: String,
    code: Int,
    tag: String,
    values: Map<*, *>,
    count: Int,
    onResult: Function1<*, *>,
    onStart: Function0<*>,
    onError: Function1<*, *>,
): suspend (Int) -> Any? = {
    request(name, path, code, tag, values, count, onResult, onStart, onError)
}
