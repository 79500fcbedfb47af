package unnamed

/**
 * Characters that cannot stand in an unquoted header parameter value: the HTTP delimiters and
 * whitespace.
 */
val TokenSpecials: Set<Char> = "\"(),/:;<=>?@[\\]{} \t".toSet()
