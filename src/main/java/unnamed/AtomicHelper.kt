package unnamed

/**
 * One side of an image size: a number of pixels ([MaxDimension]) or undefined
 * ([UndefinedDimension]).
 */
abstract class AtomicHelper
