/*
 * Shared helpers for adapter tests. Heard records every call on a listener interface through a
 * dynamic proxy. The parameter builders wrap a listener together with markup, extras, the
 * Robolectric application context, a fixed ad unit id and one test logger. A test usually creates
 * a Heard, passes its listener into params, adViewParams or rewardedParams, then calls create,
 * load and show. It then runs idleMain and asserts on names or args. resetField puts static SDK
 * flags back to their starting values before a test.
 */
package io.cloudx.adapter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdViewAdapterParams
import io.cloudx.sdk.adapter.CloudXAdViewSize
import io.cloudx.sdk.adapter.CloudXAdapterErrorListener
import io.cloudx.sdk.adapter.CloudXAdapterInitListener
import io.cloudx.sdk.adapter.CloudXAdapterInitParams
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.adapter.CloudXRewardedAdapterParams
import io.cloudx.sdk.internal.CXLogger
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A listener of type [L] that keeps each call it hears, by method name with its arguments. */
class Heard<L : Any>(type: Class<L>) {
    /**
     * The list is written on whichever thread calls the listener and read by the test thread, for
     * instance inside waitUntil, so it must allow concurrent reads and writes.
     */
    val calls = CopyOnWriteArrayList<Pair<String, List<Any?>>>()

    /**
     * The three Object methods are answered here, so proxies print, hash and compare by identity
     * without being recorded. Every other method is recorded and returns null, so this suits only
     * listener methods that return nothing or a reference type, since a primitive return would
     * fail to unbox null.
     */
    @Suppress("UNCHECKED_CAST")
    val listener: L = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { proxy, method, args ->
        when (method.name) {
            "toString" -> "Heard(${type.simpleName})"
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args?.get(0)
            else -> calls.add(method.name to args.orEmpty().toList()).let { null }
        }
    } as L

    /**
     * Names come back in arrival order, so tests can compare whole event sequences such as loaded,
     * displayed, impression.
     */
    val names: List<String> get() = calls.map { it.first }

    /** The arguments of the first call to [name]. */
    fun args(name: String): List<Any?> = calls.first { it.first == name }.second
}

/**
 * A getter rather than a stored value, so each read returns the application of the Robolectric
 * environment of the test that is running now.
 */
val context: Context get() = RuntimeEnvironment.getApplication()
val testLogger: CloudXLogger = CXLogger.forComponent("AdapterTest")

/**
 * setup drives the activity through create, start and resume, so views given to it get attached as
 * in a live screen.
 */
fun activity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

/**
 * start is what tryStartNetworkRequest answers; false simulates a load that is refused before any
 * network request.
 */
fun loadParams(start: Boolean = true): CloudXAdapterLoadParams = object : CloudXAdapterLoadParams {
    override fun tryStartNetworkRequest() = start
}

fun showParams(activity: Activity): CloudXAdapterShowParams = object : CloudXAdapterShowParams {
    override val activity = activity
}

/**
 * testMode is fixed to true for every init built here.
 */
fun initParams(listener: CloudXAdapterInitListener, extras: Bundle): CloudXAdapterInitParams = object : CloudXAdapterInitParams {
    override val context = io.cloudx.adapter.context
    override val serverExtras = extras
    override val testMode = true
    override val listener = listener
    override val logger = testLogger
}

/**
 * Every ad built here gets the ad unit id "ad-unit-1"; adm, server extras and local extras default
 * to empty.
 */
fun <L : CloudXAdapterErrorListener> params(
    listener: L,
    adm: String = "",
    serverExtras: Bundle = Bundle(),
    localExtras: Map<String, Any?> = emptyMap(),
): CloudXAdapterParams<L> = object : CloudXAdapterParams<L> {
    override val context = io.cloudx.adapter.context
    override val adUnitId = "ad-unit-1"
    override val adm = adm
    override val serverExtras = serverExtras
    override val localExtras = localExtras
    override val listener = listener
    override val logger = testLogger
}

/**
 * Delegates all base params to params and adds only the ad view size, which defaults to the
 * standard size.
 */
fun adViewParams(listener: CloudXAdViewAdapterListener, adm: String = "", size: CloudXAdViewSize = CloudXAdViewSize.standard, serverExtras: Bundle = Bundle()): CloudXAdViewAdapterParams =
    object : CloudXAdViewAdapterParams, CloudXAdapterParams<CloudXAdViewAdapterListener> by params(listener, adm, serverExtras) {
        override val adViewSize = size
    }

/**
 * Same delegation, adding a fixed reward of 5 "coins"; unlike adViewParams it also passes local
 * extras through.
 */
fun rewardedParams(listener: CloudXRewardedAdapterListener, adm: String = "", serverExtras: Bundle = Bundle(), localExtras: Map<String, Any?> = emptyMap()): CloudXRewardedAdapterParams =
    object : CloudXRewardedAdapterParams, CloudXAdapterParams<CloudXRewardedAdapterListener> by params(listener, adm, serverExtras, localExtras) {
        override val reward = CloudXReward("coins", 5)
    }

fun bundle(vararg pairs: Pair<String, Any>) = Bundle().apply {
    // Booleans are stored as booleans and everything else as its toString, so bundle("x" to 15)
    // stores the string "15".
    pairs.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }
}

/** Lets [ms] of main-thread time pass, then lets background work that posts to the main looper finish. */
fun idleMain(ms: Long = 0) {
    // First advances the paused main looper by ms, running the delayed tasks that come due. Then
    // four rounds of a short real sleep and an idle give background threads time to post results
    // and let those posts run. Work that needs more hops than that may still be pending.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    repeat(4) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Sets a private static or object field (or the flag it holds), to start a test from a fresh process's state. */
fun resetField(owner: Any, name: String, value: Any?) {
    // owner may be a Class, for a static field, or an instance such as a Kotlin object, for a
    // field of that instance; the field is looked up on that exact class only.
    val type = owner as? Class<*> ?: owner.javaClass
    val field = type.getDeclaredField(name).apply { isAccessible = true }
    val target = if (owner is Class<*>) null else owner
    // An AtomicBoolean is updated in place, so code already holding that object sees the new
    // value; value must then be a Boolean.
    when (val current = field.get(target)) {
        is java.util.concurrent.atomic.AtomicBoolean -> current.set(value as Boolean)
        else -> field.set(target, value)
    }
}
