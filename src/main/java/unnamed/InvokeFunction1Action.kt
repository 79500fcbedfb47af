package unnamed

// Accepts a callback and ignores it.
internal object InvokeFunction1Action : Function1<Function1<Any?, Unit>, Unit> by { _ -> }
