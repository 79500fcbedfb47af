package unnamed

import kotlin.coroutines.coroutineContext

/**
 * Phases keep their constructor order, and interceptors can only be added to these phases.
 */
internal abstract class InterceptorPipeline<TSubject : Any, TCall : Any>(vararg phases: PipelinePhase) {

    init {
        AttributeHolder()
    }

    /**
     * Registered phases in order; a phase is replaced by its [PhaseBlock] once it is looked up for interceptors.
     */
    val interceptors: MutableList<Any> = mutableListOf<Any>().also { list ->
        phases.forEach { list.add(it) }
    }

    /**
     * Count of interceptors added across all phases; execute uses it to choose how to build the
     * cache.
     */
    var interceptorsQuantity: Int = 0

    /**
     * Set once [cachedInterceptors] has been handed to a call; the cached list is then not changed in place.
     */
    var skipInterceptors = false

    /**
     * Phase whose own interceptor list is currently used as [cachedInterceptors], if any.
     */
    var currentPhase: PipelinePhase? = null

    /**
     * Interceptors of all phases in phase order; rebuilt lazily while `null`.
     */
    @Volatile
    private var cachedInterceptors: List<Function3<*, *, *, *>>? = null

    abstract fun isDebugMode(): Boolean

    /**
     * Runs the registered interceptors for [subject] within [context],
     * rebuilding the interceptor cache first when it is missing.
     */
    suspend fun execute(
        context: TCall,
        subject: TSubject
    ): TSubject {
        // The cache is null at first and after any addition that could not extend it in place.
        if (cachedInterceptors == null) {
            when (interceptorsQuantity) {
                0 -> {
                    cachedInterceptors = emptyList()
                    skipInterceptors = false
                    currentPhase = null
                }
                1 -> {
                    val lastIndex = interceptors.lastIndex
                    var appliedOptimization = false
                    for (i in 0..lastIndex) {
                        val phaseOrGroup = interceptors[i] as? PhaseBlock
                        if (phaseOrGroup == null || phaseOrGroup.interceptors.isEmpty()) continue

                        // The only interceptor lives in this phase, so its list is shared as the cache
                        phaseOrGroup.shared = true
                        cachedInterceptors = phaseOrGroup.interceptors
                        skipInterceptors = false
                        currentPhase = phaseOrGroup.phase

                        appliedOptimization = true
                        break
                    }

                    // Reached only if no phase block holds an interceptor; the concatenated cache
                    // is then empty.
                    if (!appliedOptimization) {
                        val totalInterceptors = ArrayList<Function3<*, *, *, *>>()
                        for (phase in interceptors) {
                            when (phase) {
                                is PhaseBlock -> totalInterceptors.addAll(phase.interceptors)
                                else -> {}
                            }
                        }

                        cachedInterceptors = totalInterceptors
                        skipInterceptors = false
                        currentPhase = null
                    }
                }
                else -> {
                    // Concatenate the interceptors of every phase, in phase order
                    val totalInterceptors = ArrayList<Function3<*, *, *, *>>()
                    for (phase in interceptors) {
                        val currentPhaseInterceptors = (phase as? PhaseBlock)?.interceptors ?: continue
                        totalInterceptors.addAll(currentPhaseInterceptors)
                    }

                    cachedInterceptors = totalInterceptors
                    skipInterceptors = false
                    currentPhase = null
                }
            }
        }

        // From here a running chain may hold the cache, so addInterceptor must not append to it in
        // place.
        skipInterceptors = true
        val interceptors = cachedInterceptors!!

        // Either debug switch selects the debug context, which also receives the caller's
        // coroutine context.
        val pipeline = if (isDebugMode() || DebugFlags.enabled) {
            DebugPipelineContext(context, interceptors, subject, coroutineContext)
        } else {
            SimpleInterceptorChain(subject, context, interceptors)
        }

        return pipeline.processMessage(subject)
    }

    fun getOrCreatePhaseBlock(
        phase: PipelinePhase,
    ): PhaseBlock? {
        val size = interceptors.size
        var index = 0
        while (index < size) {
            val currentObject = interceptors[index]
            if (currentObject === phase) {
                // A bare phase is replaced in place by its block on first lookup, so later lookups
                // return that same block.
                val phaseContent = PhaseBlock(phase, PhaseRelation.LAST)
                interceptors[index] = phaseContent
                return phaseContent
            }
            if (currentObject is PhaseBlock && currentObject.phase === phase) return currentObject
            index++
        }

        return null
    }

    /**
     * Matches a bare phase or its block by identity; returns -1 when the phase is not registered.
     */
    fun indexOfPhase(
        phase: PipelinePhase,
    ): Int {
        var index = 0
        val size = interceptors.size
        while (index < size) {
            val currentItem = interceptors[index]
            if (currentItem === phase) return index
            if (currentItem is PhaseBlock && currentItem.phase === phase) return index
            index++
        }
        return -1
    }

    /**
     * Returns `true` if the [phase] is already present in the pipeline.
     */
    fun hasPhase(phase: PipelinePhase): Boolean {
        val size = interceptors.size
        var index = 0
        while (index < size) {
            val interceptorOrPhase = interceptors[index]
            if (interceptorOrPhase === phase) return true
            if (interceptorOrPhase is PhaseBlock && interceptorOrPhase.phase === phase) return true
            index++
        }

        return false
    }

    /**
     * Registers a [interceptor] into the specified [phase].
     * This interceptor will be executed each time the [phase] is executed.
     */
    @Suppress("UNCHECKED_CAST")
    fun addInterceptor(
        phase: PipelinePhase,
        interceptor: Function3<*, *, *, *>,
    ) {
        // A phase that was not passed to this pipeline fails here with PipelineException.
        val phaseBlock = getOrCreatePhaseBlock(phase)
            ?: throw PipelineException("Phase $phase was not registered for this pipeline", 1)

        val list = cachedInterceptors
        // Appending in place needs an existing cache that has not been handed to a call and that
        // ListChecks.canAppend accepts.
        if (
            interceptors.isEmpty() ||
            list == null ||
            skipInterceptors ||
            !ListChecks.canAppend(list)
        ) {
            // the cache cannot be extended in place, so it is dropped and rebuilt on the next execution
            if (phaseBlock.shared) {
                // A shared list may be the one a running chain is iterating, so it is copied
                // before the add.
                phaseBlock.interceptors = phaseBlock.interceptors.toMutableList()
                phaseBlock.shared = false
            }
            phaseBlock.interceptors.add(interceptor)
            interceptorsQuantity++
            cachedInterceptors = null
            skipInterceptors = false
            currentPhase = null
            return
        }
        // Here the cache is this phase's own list, so one add updates both the phase and the
        // cache.
        if (currentPhase == phase) {
            (list as MutableList<Function3<*, *, *, *>>).add(interceptor)
            interceptorsQuantity++
            return
        } else if (phase == interceptors.last() || indexOfPhase(phase) == interceptors.lastIndex) {
            /**
             * The phase is the last one, so appending to the cache keeps its order.
             */
            val phaseOrLastSentinel = getOrCreatePhaseBlock(phase)!!
            // Copy before adding, because a shared list may still be referenced elsewhere.
            if (phaseOrLastSentinel.shared) {
                phaseOrLastSentinel.interceptors = phaseOrLastSentinel.interceptors.toMutableList()
                phaseOrLastSentinel.shared = false
            }
            // Added to the phase block and to the end of the cache, so the next execution needs no
            // rebuild.
            phaseOrLastSentinel.interceptors.add(interceptor)
            (list as MutableList<Function3<*, *, *, *>>).add(interceptor)
            interceptorsQuantity++
            return
        }
        // different phase, reset cache
        if (phaseBlock.shared) {
            phaseBlock.interceptors = phaseBlock.interceptors.toMutableList()
            phaseBlock.shared = false
        }
        // The interceptor belongs in the middle of the concatenated order, so the cache is dropped
        // and rebuilt on the next execution.
        phaseBlock.interceptors.add(interceptor)
        interceptorsQuantity++
        cachedInterceptors = null
        skipInterceptors = false
        currentPhase = null
    }
}
