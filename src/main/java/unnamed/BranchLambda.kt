/*
 * Packs many small deferred actions into one Function0: kind picks the branch, and capt and res
 * carry its two captured values, cast to whatever that branch expects. Branches push device,
 * carrier, geo and ad-tracking data into protobuf builders, drive reward, screen and ad-rendering
 * callbacks, resume a coroutine, or build log-message strings. The secondary constructor creates
 * kind 15, whose string reports the callback that kind 0 stores in the same ResultBox. Pairing a
 * kind with a capt or res of the wrong type throws ClassCastException, but only when invoke runs.
 */
package unnamed

import android.graphics.PointF
import android.location.Location
import android.view.View
import android.webkit.ConsoleMessage
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorInAppScreenResult
import co.gartelor.sdk.api.GartelorInGameRewardGrant
import co.gartelor.sdk.api.GartelorScreen
import com.explorestack.protobuf.adcom.Context
import io.bidmachine.DeviceInfo
import io.bidmachine.TargetingParams
import io.bidmachine.protobuf.sdk.Device
import java.io.File
import java.lang.ref.WeakReference
import java.util.Objects
import kotlinx.coroutines.CancellableContinuation

/**
 * kind must match the value types held in capt and res; any kind outside 0 to 20 falls through to
 * removing a TrackedActivity.
 */
class BranchLambda(val kind: Int, val capt: Any?, val res: Any?) : Function0<Any?> {

    /**
     * Note the argument order: box becomes capt and target becomes res, which is what the casts in
     * branch 15 expect.
     */
    constructor(target: String, box: ResultBox) : this(15, box, target)

    /**
     * Side-effect branches end with Unit so the when still yields a value; message branches yield
     * a String.
     */
    override fun invoke(): Any = when (kind) {
        0 -> run {
            val box: ResultBox = capt as ResultBox
            val grant = res as GartelorInGameRewardGrant
            val handler = Gartelor.onInGameRewardGrantRequested

            // The handler is read at this moment and stored before it is called, so a later kind
            // 15 string on the same box shows which handler got the grant.
            box.callback = handler
            handler(grant)
            Unit
        }

        1 -> run {
            val dialog = capt as InAppScreenDialog
            dialog.complete(res as GartelorInAppScreenResult)
            Unit
        }

        2 -> run {
            val cache = capt as io.bidmachine.u
            val params = res as Map<String, String?>
            "${cache.c.actionValue}. Collected cache params: ${io.bidmachine.util.r.c0(params)}"
        }

        3 -> run {
            val source = capt as io.bidmachine.h2

            // Only a non-null, non-blank value replaces the builder's ifv; a blank value leaves
            // whatever the builder already holds.
            val ifv = source.n.b as String?

            if (ifv != null) {
                val level = res as Device.Builder
                if (ifv.isNotBlank()) {
                    level.ifv = ifv
                }
                emptyList<Any?>()
                    .filterIsInstance<io.bidmachine.util.conversion.b>()
            }
            Unit
        }

        4 -> run {
            val dev = capt as Context.Device.Builder
            val context = res as android.content.Context

            dev.ifa = io.bidmachine.b0.a(context)

            // Limit ad tracking falls back to false when b0.d is null.
            dev.lmt = io.bidmachine.b0.d?.isLimitAdTrackingEnabled ?: false
        }

        5 -> run {
            val ctx = res as Context.Device.Builder
            val info = capt as DeviceInfo

            // Each field is copied only when non-null and not blank, so empty strings never
            // overwrite what the builder already holds.
            val mccmnc = info.phoneMCCMNC
            if (mccmnc != null) {
                if (mccmnc.isNotBlank()) {
                    ctx.mccmnc = mccmnc
                }
                emptyList<Any?>()
                    .filterIsInstance<io.bidmachine.util.conversion.b>()
            }

            val carrier = info.phoneCarrier
            if (carrier != null) {
                if (carrier.isNotBlank()) {
                    ctx.carrier = carrier
                }
                emptyList<Any?>()
                    .filterIsInstance<io.bidmachine.util.conversion.b>()
            }
            Unit
        }

        6 -> run {
            "SimulateClick: distribution=${capt as io.bidmachine.iab.utils.k}" +
                    ", normalized=(${(res as PointF).x}, ${res.y})"
        }

        7 -> run {
            val message = res as ConsoleMessage
            val sourceId = capt as String?
            val sourceIdPart = if (sourceId.isNullOrEmpty()) {
                ""
            } else {
                " at $sourceId"
            }
            "${message.message()}$sourceIdPart:${message.lineNumber()}"
        }

        8 -> run {
            // When invoking the provider yields null, nothing is written; otherwise the
            // coordinates are narrowed to Float, accuracy is truncated to Int and the fix time is
            // copied as is.
            val provider = capt as io.bidmachine.d1
            (provider.invoke() as Location?)?.also { location ->
                val geo = res as Context.Geo.Builder
                geo.lat = location.latitude.toFloat()
                geo.lon = location.longitude.toFloat()
                geo.accur = location.accuracy.toInt()
                geo.lastfix = location.time
            }
            Unit
        }

        9 -> run {
            val data = capt as TargetingParams.Data
            val geo = res as Context.Geo.Builder
            // City and zip are written only when present; the device location supplies just lat
            // and lon, leaving accuracy and lastfix untouched.
            data.city?.let(geo::setCity)
            data.zip?.let(geo::setZip)
            data.deviceLocation?.also { location ->
                geo.lat = location.latitude.toFloat()
                geo.lon = location.longitude.toFloat()
            }
            Unit
        }

        10 -> run {
            val phaseController = capt as io.bidmachine.rendering.internal.controller.c0

            // The steps run in this order: o(true) on the phase controller, then logging, removal
            // from controller.f and finally controller.d.
            phaseController.o(true)
            val controller = res as io.bidmachine.rendering.internal.controller.d

            io.bidmachine.l2.k(
                controller.c,
                "removeAndDestroyAdPhaseController (%s)",
                false,
                phaseController
            )
            controller.f.remove(phaseController)

            controller.d(phaseController)
            Unit
        }

        11 -> run {
            val capture = (capt as io.bidmachine.rendering.internal.controller.d).b
            // The view is held weakly; if it has been cleared, the timeout error is skipped, but
            // res is still invoked below.
            val activeView = capture.b.get() as io.bidmachine.rendering.ad.view.i?
            if (activeView != null) {
                activeView.d(io.bidmachine.util.e("Ad loading timeout after display"))
                io.bidmachine.rendering.ad.view.i.c(activeView)
            }
            (res as io.bidmachine.rendering.internal.event.f).invoke()
            Unit
        }

        12 -> run {
            val placeholder = capt as io.bidmachine.rendering.internal.view.n
            val controller = res as io.bidmachine.rendering.internal.controller.d

            // o(true) runs on placeholder.c whether or not the view still exists; logging and the
            // p.a call happen only while it does.
            placeholder.c.o(true)

            val activeView = controller.b.b.get() as io.bidmachine.rendering.ad.view.i?
            if (activeView != null) {
                io.bidmachine.l2.k(
                    activeView.c,
                    "removePlaceholder (%s)",
                    false,
                    placeholder
                )
                io.bidmachine.util.p.a(io.bidmachine.rendering.ad.view.c(placeholder, 0))
            }
            Unit
        }

        13 -> run {
            val phaseController = capt as io.bidmachine.rendering.internal.controller.c0

            io.bidmachine.rendering.internal.s(
                phaseController.a,
                Objects.requireNonNull(phaseController.e),
                phaseController.f.value as io.bidmachine.rendering.d,
                res as io.bidmachine.rendering.model.d
            )
        }

        14 -> run {
            // A collected view skips X, but the PendingAction still runs.
            val v = (capt as WeakReference<View>).get()
            if (v != null) {
                io.bidmachine.util.r.X(v)
            }
            (res as PendingAction).invoke()
            Unit
        }

        // Built through the secondary constructor; callback is whatever kind 0 last stored in this
        // box, or whatever the box held before.
        15 -> "target - ${res as String}, lockVisibility - ${(capt as ResultBox).callback}"

        16 -> run {
            val filter = capt as FileFilter2
            val model = res as io.bidmachine.rendering.model.s0
            filter.invoke(model)
            Unit
        }

        // Resumes the suspended caller successfully, with res as the View.
        17 -> run {
            (capt as CancellableContinuation<View>).resumeWith(Result.success(res as View))
        }

        18 -> "Hold media file ${(capt as File).name}, holder: $res"

        19 -> run {
            val result = capt as io.bidmachine.util.network.a
            val message = res as String
            "Download failed (${result.a.message}): $message"
        }

        20 -> run {
            val screen = capt as GartelorScreen
            val inAppScreenResult = res as GartelorInAppScreenResult

            Gartelor.onScreenDismissed(screen, inAppScreenResult)
            Unit
        }

        else -> run {
            val tracker = capt as ActivityTracker
            val activity = res as TrackedActivity
            tracker.activities.remove(activity)
            Unit
        }
    }
}
