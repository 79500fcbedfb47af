/*
 * Holds either a rendering setup or a set of attribution lookup names in the same eleven fields,
 * depending on the constructor's mode. In mode 1 the init block builds a coroutine context, a
 * settings object, a runner and two capacity holders sized from settings.a.c.
 * createAdaptiveRenderer and createEvent then cast these fields back to their rendering types.
 * Those methods therefore need a mode-1 instance, because on the string fields of any other mode
 * their casts throw ClassCastException.
 */
package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.SupervisorJob

/**
 * Holds one of two setups chosen by [mode]: mode 1 holds the rendering
 * dependencies, any other mode the class and preference names used to look up
 * Adjust, AppsFlyer and Tenjin.
 */
internal class AdIdSource(mode: Int) {
  val contextOrAdjustClass: Any
  val backgroundOrDefaults: Any
  val settingsOrAdjustStateClass: Any
  /**
   * Typed Serializable so it can hold either a String or, in mode 1, a Lazy that is cast to
   * Serializable.
   */
  val firstLazyOrAppsFlyerClass: Serializable
  val secondLazyOrAppsFlyerPrefs: Serializable
  val thirdLazyOrAppsFlyerKey: Serializable
  val runnerOrTenjinClass: Any
  val factoryOrTenjinPrefs: Any
  /**
   * Unlike the fields above, the three Lazy fields are assigned in both modes, each with a
   * mode-specific initializer.
   */
  val primaryLazy: Lazy<*>
  val secondaryLazy: Lazy<*>
  val tertiaryLazy: Lazy<*>

  init {
    when (mode) {
      1 -> {
        // SupervisorJob keeps one failed child coroutine from cancelling the others that run in
        // this context.
        val context: CoroutineContext = SupervisorJob() + io.bidmachine.rendering.internal.d0.i.a()
        val settings = io.bidmachine.rendering.internal.meanbackground.j()
        contextOrAdjustClass = context
        settingsOrAdjustStateClass = settings
        // The initializer is given this while init is still running, and lazy does not call it
        // until the first access.
        primaryLazy = lazy(io.bidmachine.rendering.internal.meanbackground.m(this, 2))
        secondaryLazy = lazy(io.bidmachine.rendering.internal.meanbackground.k.i)
        tertiaryLazy = lazy(io.bidmachine.rendering.internal.meanbackground.l.i)
        firstLazyOrAppsFlyerClass = lazy(io.bidmachine.rendering.internal.meanbackground.m(this, 0)) as Serializable
        secondLazyOrAppsFlyerPrefs = lazy(io.bidmachine.rendering.internal.meanbackground.n.i) as Serializable
        thirdLazyOrAppsFlyerKey = lazy(io.bidmachine.rendering.internal.meanbackground.m(this, 1)) as Serializable
        runnerOrTenjinClass = io.bidmachine.rendering.internal.meanbackground.r(3)
        // This one capacity sizes both holders below and is passed again to every event that
        // createEvent builds.
        val capacity = settings.a.c
        val firstHolder = CapacityHolder(capacity)
        val renderParams = io.bidmachine.rendering.internal.meanbackground.f(settings.b, settings.c, firstHolder)
        factoryOrTenjinPrefs = io.bidmachine.media3.exoplayer.hls.c(renderParams, 22)
        // A second holder of the same capacity goes to the background object, so it does not share
        // state with the holder inside renderParams.
        val secondHolder = CapacityHolder(capacity)
        backgroundOrDefaults = io.bidmachine.rendering.internal.meanbackground.a(secondHolder)
      }
      else -> {
        val defaults = AttributionDefaults
        contextOrAdjustClass = "com.adjust.sdk.Adjust"
        backgroundOrDefaults = defaults
        settingsOrAdjustStateClass = "com.adjust.sdk.ActivityState"
        firstLazyOrAppsFlyerClass = "com.appsflyer.AppsFlyerLib"
        secondLazyOrAppsFlyerPrefs = "appsflyer-data"
        thirdLazyOrAppsFlyerKey = "AF_INSTALLATION"
        runnerOrTenjinClass = "com.tenjin.android.TenjinSDK"
        factoryOrTenjinPrefs = "tenjinInstallPreferences"
        // The initializer indices differ from the field order: primary uses 1, secondary 2 and
        // tertiary 0.
        primaryLazy = lazy(AdIdSourceInitializer(this, 1))
        secondaryLazy = lazy(AdIdSourceInitializer(this, 2))
        tertiaryLazy = lazy(AdIdSourceInitializer(this, 0))
      }
    }
  }

  /**
   * Builds a new renderer on each call that shares this instance's context, background and runner;
   * only the parameters built from value and settings.e, f and g change. A null value is passed on
   * unchanged.
   */
  fun createAdaptiveRenderer(value: Int?): io.bidmachine.ads.networks.adaptiverendering.f {
    val settings = settingsOrAdjustStateClass as io.bidmachine.rendering.internal.meanbackground.j
    return io.bidmachine.ads.networks.adaptiverendering.f(
      contextOrAdjustClass as CoroutineContext,
      backgroundOrDefaults as io.bidmachine.rendering.internal.meanbackground.a,
      io.bidmachine.media3.exoplayer.hls.c(
        io.bidmachine.rendering.internal.meanbackground.g(value, settings.e, settings.f, settings.g), 23),
      runnerOrTenjinClass as io.bidmachine.rendering.internal.meanbackground.r,
    )
  }

  /**
   * Unlike createAdaptiveRenderer, a null value throws NullPointerException at value!!. The event
   * range comes from settings.d.b and settings.d.c.
   */
  fun createEvent(value: Int?): io.bidmachine.rendering.internal.event.n {
    val settings = settingsOrAdjustStateClass as io.bidmachine.rendering.internal.meanbackground.j
    val range = settings.d
    return io.bidmachine.rendering.internal.event.n(
      io.bidmachine.rendering.internal.meanbackground.s(value!!, settings.a.c, range.b, range.c),
      runnerOrTenjinClass as io.bidmachine.rendering.internal.meanbackground.r,
    )
  }
}
