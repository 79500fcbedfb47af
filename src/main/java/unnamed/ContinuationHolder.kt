/*
 * A Continuation with an empty coroutine context that, when resumed, drops its stored completion
 * and keeps the outcome in result.
 */
package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public class ContinuationHolder : ContinuationHolderBase(), Continuation<Any?> {
            override public val context: CoroutineContext
                get() = EmptyCoroutineContext
            
            public override fun resumeWith(result: Result<Any?>) {
                completion = null
                this.result = result
            }
            
            var completion: Continuation<Any?>? = null
            /**
             * Starts as a success holding null until resumeWith replaces it.
             */
            var result: Result<Any?> = Result.success(null)
            var block: ((Any?, Any?, Any?) -> Any?)? = null
            var unitValue: Unit? = null
        }
