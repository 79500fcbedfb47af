/*
 * Runs one of many small tasks as a Runnable, with the task chosen by an integer opcode fixed at
 * construction. The opcodes handled inline create and attach a video player for a VideoAd, forward
 * an AdView action to its controller, clear a measurer's targets and post a runnable, and fill an
 * init request with advertising identifiers. They also encrypt device model and hardware-version
 * strings into masked signals, and load a named resource for a callback. Every other opcode only
 * casts the three stored arguments and passes them to a static method elsewhere. The arguments are
 * stored untyped, so the caller must pair each opcode with matching argument types or run throws
 * ClassCastException.
 */
package io.bidmachine.rendering.internal.adform.video

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.applovin.impl.h5
import com.applovin.impl.i5
import com.applovin.impl.k4
import com.applovin.impl.q7
import com.applovin.impl.r8
import com.applovin.impl.t8
import com.applovin.impl.u5
import com.applovin.impl.x2
import com.applovin.impl.x4
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdReviewListener
import com.applovin.sdk.AppLovinPostbackListener
import com.inmobi.ads.InMobiAdRequestStatus
import com.inmobi.media.core.config.models.AdConfig
import com.inmobi.media.d70
import com.inmobi.media.in0
import com.inmobi.media.lo
import com.inmobi.media.m3
import com.inmobi.media.n70
import com.inmobi.media.pf0
import com.inmobi.media.pm0
import com.inmobi.media.r3
import com.inmobi.media.u9
import com.ironsource.ae
import com.ironsource.b9
import com.ironsource.ce
import com.ironsource.f5
import com.ironsource.ge
import com.ironsource.oe
import com.ironsource.pe
import com.ironsource.qb
import com.ironsource.sdk.controller.v
import com.unity3d.mediation.LevelPlayInitListener
import com.unity3d.mediation.LevelPlayInitRequest
import com.vungle.ads.internal.g1
import com.vungle.ads.internal.load.k
import com.vungle.ads.internal.model.j3
import com.vungle.ads.internal.network.o
import com.vungle.ads.internal.util.t
import io.bidmachine.AdvertisingIdUtils
import io.bidmachine.DeviceInfo
import io.bidmachine.FileUtils
import io.bidmachine.InitRequestFactory
import io.bidmachine.SdkSettings
import io.bidmachine.internal.SignalEncryptor
import io.bidmachine.media3.common.audio.d
import io.bidmachine.protobuf.InitRequest
import io.bidmachine.protobuf.sdk.MaskedSignals
import io.bidmachine.rendering.internal.adform.video.player.exo.ExoPlayerImpl
import io.bidmachine.rendering.internal.adform.video.player.media.MediaPlayerImpl
import io.bidmachine.rendering.internal.controller.ControllerViewListener
import io.bidmachine.rendering.internal.event.Action
import io.bidmachine.rendering.internal.event.EventHandler
import io.bidmachine.rendering.internal.repository.BitmapDecoder
import io.bidmachine.rendering.internal.view.AdView
import io.bidmachine.rendering.measurer.BaseMeasurer
import io.bidmachine.rendering.model.VideoSource
import io.bidmachine.util.AdError
import io.bidmachine.util.CallbackDispatcher
import io.bidmachine.util.ResourceLoader
import io.bidmachine.util.ResultCallback
import io.bidmachine.utils.EncryptionUtils
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.launch
import unnamed.BranchLambda
import unnamed.CleanupCoroutine

// Runnable whose work is chosen by opcode; target, p2 and p3 are its arguments.
internal class TaskRunner : Runnable {

    /**
     * Opcodes 0 to 28 select their own branch in run. Any other value, negatives included, falls
     * through to the final branch.
     */
    val opcode: Int

    /**
     * Receiver or first argument of the task. Its required type depends entirely on the opcode.
     */
    val target: Any?
    val p3: Any?
    val p2: Any?

    constructor(target: r3, p3: d70, p2: String) {
        // This constructor fixes opcode 22. Branch 22 passes p3 before p2, matching the order of
        // this constructor's parameters.
        opcode = 22
        this.target = target
        this.p3 = p3
        this.p2 = p2
    }

    /**
     * Generic form in which the caller picks the opcode. Note the parameter order target, p2, p3
     * and then the opcode.
     */
    constructor(
        target: Any?,
        p2: Any?,
        p3: Any?,
        task: Int
    ) {
        opcode = task
        this.target = target
        this.p2 = p2
        this.p3 = p3
    }

    /**
     * This constructor fixes opcode 17. Branch 17 passes p2 first and target second, matching this
     * parameter order.
     */
    constructor(p2: String, target: t, p3: g1) {
        opcode = 17
        this.p2 = p2
        this.target = target
        this.p3 = p3
    }

    override fun run() {
        // Only branch 0 catches exceptions. In every other branch, a failed cast or a failing call
        // propagates out of run.
        when (opcode) {
            0 -> {
                val host = target as VideoAd
                val name = p2 as String
                val descriptor = p3 as VideoSource
                // Failures while building the player or starting its load are logged and reported
                // through host.onLoadFailure instead of escaping run.
                try {
                    val context = host.context
                    // Only the exact string "exo" selects ExoPlayerImpl. Any other name, for
                    // example "media", gets MediaPlayerImpl.
                    val player = when (name) {
                        "exo" -> {
                            FileUtils.makeD("PlayerFactory", "Create player (ExoPlayerImpl)", false)
                            ExoPlayerImpl(context)
                        }

                        else -> {
                            FileUtils.makeD("PlayerFactory", "Create player (MediaPlayerImpl)", false)
                            MediaPlayerImpl(context)
                        }
                    }

                    // The listener is attached before the player is stored on the host.
                    player.listener = VideoAdListener(host)

                    // Skipped when the host has no measurer.
                    host.measurer?.setMeasuredView(player.getMeasuredView())

                    host.player = player

                    // With caching on, the source is loaded through the repository coroutine with
                    // its own VideoAdListener, and markLoading is not called here. Without
                    // caching, the source is stored on the host directly and the host is marked
                    // loading at once.
                    if (host.adModel.useCache) {
                        val repository = host.repository as BitmapDecoder
                        repository.scope.launch(
                            block = CleanupCoroutine(
                                repository,
                                descriptor,
                                host.data,
                                VideoAdListener(host),
                                null,
                                5
                            )
                        )
                    } else {
                        host.videoSource = descriptor
                        host.eventHandler.markLoading(host)
                    }
                } catch (throwable: Throwable) {
                    FileUtils.makeE(throwable)
                    host.onLoadFailure(AdError(throwable))
                }
                return
            }

            1 -> {
                val receiver = target as AdView
                val handler = p2 as EventHandler
                val action = p3 as Action
                // With no listener, the action is dropped. A listener that is not a
                // ControllerViewListener makes the cast throw.
                val listener = receiver.listener
                if (listener != null) {
                    val controller = (listener as ControllerViewListener).controller
                    // The action does not run directly here. It is wrapped with the controller and
                    // handed to the executor together with the controller's current state and the
                    // event handler.
                    controller.actionExecutor.execute(
                        controller.state,
                        handler,
                        BranchLambda(11, controller, action)
                    )
                }
                return
            }

            2 -> {
                val measurer = target as BaseMeasurer
                val handler = p2 as Handler
                val runnable = p3 as Runnable
                // The targets are cleared at once on the calling thread, and the runnable only
                // runs later on the handler's thread.
                measurer.targets.clear()
                handler.post(runnable)
                return
            }

            3 -> {
                val factory = target as InitRequestFactory
                val builder = p2 as InitRequest.Builder
                val extras = p3 as SdkSettings
                // The advertising id is refreshed first and then read, so setIfa receives the
                // value read after the refresh.
                AdvertisingIdUtils.refresh(factory.context)
                builder.setIfa(AdvertisingIdUtils.getId(factory.context))

                // A null or empty vendor id leaves Ifv unset on the builder.
                val c = extras.vendorId.value as String?
                if (!(TextUtils.isEmpty(c))) {
                    builder.setIfv(c)
                }
                return
            }

            4 -> {
                val deviceInfo = target as DeviceInfo
                val builder = p2 as MaskedSignals.Builder
                val halfEncryption = p3 as SignalEncryptor

                // Model and hardware version take the same path: converted by d.F, encrypted, then
                // encoded to a string. Each field is set only when it is non-null, so a null model
                // still lets HWV be set.
                val model = deviceInfo.getModel()
                if (model != null) {
                    val string = EncryptionUtils.encodeToString(
                        halfEncryption.encrypt(d.F(model))
                    )
                    builder.setModel(string)
                }

                val hwv = deviceInfo.getHWV()
                if (hwv != null) {
                    val string = EncryptionUtils.encodeToString(
                        halfEncryption.encrypt(d.F(hwv))
                    )
                    builder.setHwv(string)
                }
                return
            }

            5 -> {
                val context = target as Context
                val name = p2 as String
                val callback = p3 as ResultCallback
                // The name is turned into a path by d.u. The load result is then delivered to the
                // callback through CallbackDispatcher.
                val path = d.u(name)
                CallbackDispatcher.dispatch(ResourceLoader.load(context, path), callback)
                return
            }

            // From here on, each branch only forwards the cast arguments. Their order differs per
            // opcode, so a new caller must match the order of the static method being called.
            6 -> k.a(target as com.vungle.ads.internal.load.l, p2 as j3, p3 as o)
            7 -> k4.f(target as k4, p2 as View, p3 as List<*>)
            8 -> k4.a(target as k4, p2 as String, p3 as Runnable)
            9 -> lo.a(target as lo, p2 as m3, p3 as Context)
            10 -> com.applovin.impl.sdk.o.a(target as com.applovin.impl.sdk.o, p2 as Long, p3)
            11 -> oe.d.b(target as oe, p2 as Context, p3 as ae)
            12 -> oe.d.c(target as oe, p2 as ce, p3 as b9)
            13 -> pe.a.c(target as ge, p2 as ce, p3 as b9)
            14 -> pf0.a(target as r3, p2 as pf0, p3 as InMobiAdRequestStatus)
            15 -> pf0.a(target as pf0, p2 as n70, p3 as Map<*, *>)
            16 -> pm0.a(target as AdConfig.WebAssetCacheConfig, p2 as pm0, p3 as Context)
            // Here target is the second argument and p2 the first.
            17 -> com.vungle.ads.internal.util.q.a(p2 as String, target as t, p3 as Function1<*, *>)
            18 -> q7.b(target as com.applovin.impl.sdk.l, p2 as String, p3 as com.applovin.impl.sdk.ad.b)
            19 -> qb.d(target as Context, p2 as LevelPlayInitRequest, p3 as LevelPlayInitListener)
            20 -> qb.f(target as ce, p2 as LevelPlayInitListener, p3 as ce)
            21 -> qb.a.b(target as LevelPlayInitListener, p2 as f5, p3 as ce)
            // Here p3 is passed ahead of p2.
            22 -> r3.a(target as r3, p3 as d70, p2 as String)
            23 -> r3.a(target as r3, p2 as Function0<*>, p3 as Function1<*, *>)
            24 -> r8.e(target as r8, p2 as com.applovin.impl.sdk.network.e, p3 as AppLovinPostbackListener)
            25 -> t8.d(target as WebView, p2 as String, p3 as x4)
            26 -> u5.e(target as u5, p2 as i5, p3 as h5.a)
            27 -> u9.a(target as u9, p2 as ViewGroup, p3 as in0)
            // Reached by any opcode not listed above. The arguments must then be a
            // MaxAdReviewListener, a String and a MaxAd.
            28 -> v.b(target as v, p2 as Context, p3 as CountDownLatch)
            else -> x2.I(target as MaxAdReviewListener, p2 as String, p3 as MaxAd)
        }
    }

}
