package unnamed

/**
 * Tells whether the class named by one of [holder]'s class names can be loaded, without initializing it.
 *
 * @param whichClass 0 for [AdIdSource.primary], 1 for [AdIdSource.secondary], anything else for [AdIdSource.tertiary]
 */
internal class ClassAvailabilityCheck(private val holder: AdIdSource, private val whichClass: Int) : () -> Boolean {

    override fun invoke(): Boolean {
        val className =  when (whichClass) {
            0 -> holder.primary
            1 -> holder.secondary
            else -> holder.tertiary
        }
        return try {
            // Passing false loads the class without running its static initializers, using the
            // class loader that loaded AdIdSource.
            Class.forName(className, /* initialize = */false, AdIdSource::class.java.classLoader)
            true
        } catch (t: Throwable) {
            false
        }
    }

}
