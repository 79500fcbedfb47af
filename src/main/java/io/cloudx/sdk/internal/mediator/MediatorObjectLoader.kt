/*
 * Loads a Kotlin object by reflection, reading the static INSTANCE field of a named class.
 * loadInstance separates three outcomes: null when the class is absent, a Failure carrying
 * MEDIATOR_INTERNAL_ERROR for any other problem, and Success with the object. load turns a failure
 * into an error log and an optional telemetry metric, and returns null for both absent and failed
 * cases, so callers see only an object or null.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryError
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess

/**
 * Loads mediator objects through their `INSTANCE` field and converts lookup failures into
 * `CXResult`.
 */
internal object MediatorObjectLoader {

    /**
     * @return null when the class is not present.
     */
    private fun loadInstance(
        className: String,
    ): CXResult<Any>? = try {
        // get(null) reads a static field, which is where a Kotlin object keeps its single
        // instance.
        val mediatorObject = Class.forName(className)
            .getField("INSTANCE")
            .get(null)
        // A field holding null is reported as a failure, not as an absent class.
        mediatorObject?.toSuccess()
            ?: CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("null INSTANCE")
    } catch (e: ClassNotFoundException) {
        // A class that is not on the classpath counts as normal absence, so load logs it only at
        // debug level.
        null
    } catch (e: LinkageError) {
        // LinkageError is an Error, so the Exception catch below would not see it.
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("link failure", e)
    } catch (e: NoSuchFieldException) {
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("missing INSTANCE field", e)
    } catch (e: Exception) {
        CloudXErrorCode.MEDIATOR_INTERNAL_ERROR.toFailure("unexpected failure", e)
    }

    /**
     * @return Mediator object instance, or null when missing or unavailable.
     */
    fun load(
        className: String,
        logger: CloudXLogger,
        tracker: MetricsTelemetryTracker? = null
    ): Any? = when (val result = loadInstance(className)) {
        null -> {
            logger.d("Mediator object not found: $className")
            null
        }

        is CXResult.Success -> result.value
        is CXResult.Failure -> {
            val error = result.error
            logger.e("Mediator object ${error.message}: $className", error.cause)
            // Telemetry is sent only when a tracker is passed; the resolver's default loader
            // passes none.
            tracker?.track(
                TelemetryMetric.MediatorDiscoveryFailure(
                    className = className,
                    error = TelemetryError(
                        code = error.code.code,
                        message = error.message,
                        cause = error.cause?.toString(),
                    )
                )
            )
            null
        }
    }
}
