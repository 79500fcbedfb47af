package unnamed

/**
 * What a size is resolved for; the resolvers here need nothing from it.
 */
class SizeRequest
