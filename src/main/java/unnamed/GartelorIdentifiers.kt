/*
 * Looks up device and partner identifiers without a compile-time dependency on the libraries that
 * own them. Partner SDK presence is probed by class name, once per OptOutFlags instance.
 * IdentifierLookup then reads the partner's stored value, calls Play services' app set API by
 * reflection, or binds the advertising id service and waits on GmsConnection's latch for its
 * binder. ConfigChecks separately rejects a custom backend outside debuggable builds.
 */
package unnamed

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.IBinder
import co.gartelor.sdk.api.Gartelor
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.warning
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Whether each partner SDK is in the app, so its identifier can be looked up. */
internal class OptOutFlags {
    val isAdjustPresent: Lazy<Boolean> = lazy { isPresent("com.adjust.sdk.Adjust") }
    val isAppsFlyerPresent: Lazy<Boolean> = lazy { isPresent("com.appsflyer.AppsFlyerLib") }
    val isTenjinPresent: Lazy<Boolean> = lazy { isPresent("com.tenjin.android.TenjinSDK") }

    /**
     * initialize=false only checks that the class is loadable, without running its static
     * initializers; any failure reads as absent.
     */
    private fun isPresent(className: String) =
        runCatching { Class.forName(className, false, OptOutFlags::class.java.classLoader) }.isSuccess
}

/**
 * One identifier lookup: 0 Adjust adid, 1 AppsFlyer id, 2 Tenjin id (each from its SDK's
 * stored state), 3 the app set id, 4 the advertising id over the Play services binder.
 */
internal class IdentifierLookup(private val resolver: IdentifierResolver, private val kind: Int) : suspend () -> String? {
    /**
     * Every branch runs on the IO dispatcher, since these lookups block: preference reads, a task
     * wait of up to 3 s, and a bind wait of up to 10 s.
     */
    override suspend fun invoke(): String? = withContext(Dispatchers.IO) {
        val context = resolver.context
        // Any kind other than 0 to 3, negatives included, falls to the advertising id.
        when (kind) {
            0 -> if (resolver.optOutFlags.isAdjustPresent.value) staticString("com.adjust.sdk.Adjust", "getAdid") else null
            1 -> if (resolver.optOutFlags.isAppsFlyerPresent.value) {
                context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("AF_INSTALLATION", null)
            } else null
            2 -> if (resolver.optOutFlags.isTenjinPresent.value) {
                context.getSharedPreferences("tenjinInstallPreferences", Context.MODE_PRIVATE).getString("analyticsInstallationId", null)
            } else null
            3 -> appSetId(context)
            else -> advertisingId(context)
        }
    }

    /**
     * Invokes a static no-argument method; a non-String result reads as null.
     */
    private fun staticString(className: String, method: String): String? =
        Class.forName(className).getMethod(method).invoke(null) as? String

    /** Play services' app set id, read by reflection; null when the library is absent. */
    private fun appSetId(context: Context): String? = try {
        val client = Class.forName("com.google.android.gms.appset.AppSet")
            .getMethod("getClient", Context::class.java).invoke(null, context) ?: return null
        val task = client.javaClass.getMethod("getAppSetIdInfo").invoke(client) ?: return null
        val taskClass = Class.forName("com.google.android.gms.tasks.Task")
        val info = Class.forName("com.google.android.gms.tasks.Tasks")
            .getMethod("await", taskClass, java.lang.Long.TYPE, TimeUnit::class.java)
            .invoke(null, task, 3L, TimeUnit.SECONDS) ?: return null
        (info.javaClass.getMethod("getId").invoke(info) as? String)?.takeIf { it.isNotBlank() }
    } catch (e: Throwable) {
        // Reflective calls wrap the real failure in InvocationTargetException, so the cause's
        // message is preferred.
        warning(Gartelor.logger, "Gartelor.Lifecycle", "ASID Play Services resolve failed: ${e.cause?.message ?: e.message}")
        null
    }

    /** Binds Play services' advertising id service and asks it through [GaidResolver]. */
    private fun advertisingId(context: Context): String? {
        try {
            // Fails fast when the Play services package is not installed, before any bind.
            context.packageManager.getPackageInfo("com.google.android.gms", 0)
        } catch (e: PackageManager.NameNotFoundException) {
            warning(Gartelor.logger, "Gartelor.Lifecycle", "GAID direct binding: GMS not present on device")
            return null
        }
        val connection = GmsConnection()
        val intent = Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms")
        // A failed bind leaves nothing to unbind, so it returns before the try.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            warning(Gartelor.logger, "Gartelor.Lifecycle", "GAID direct binding: failed to bind to GMS ad ID service")
            return null
        }
        return try {
            // If no connection arrives within 10 s, await returns anyway; binder is then still
            // null and the lookup gives null.
            connection.latch.await(10, TimeUnit.SECONDS)
            val binder = connection.binder ?: return null
            val descriptor = binder.interfaceDescriptor ?: return null
            GaidResolver.resolver(binder, descriptor)
        } catch (e: Exception) {
            warning(Gartelor.logger, "Gartelor.Lifecycle", "GAID direct binding failed: ${e.message}")
            null
        } finally {
            // Runs on every path after a successful bind, early returns included.
            context.unbindService(connection)
        }
    }
}

/** Hands the bound service's binder to the waiting lookup. */
internal class GmsConnection : ServiceConnection {
    val latch = CountDownLatch(1)

    /**
     * Written from the connection callback and read by the waiting IO thread.
     */
    @Volatile
    var binder: IBinder? = null

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        binder = service
        latch.countDown()
    }

    override fun onServiceDisconnected(name: ComponentName?) {}
}

/** Checks of a config against the app it runs in. */
internal object ConfigChecks {
    /** A custom backend is for debuggable builds only; elsewhere the SDK uses production. */
    fun findProblem(config: GartelorConfig, context: Context): String? {
        val url = config.backend.url ?: return null
        // Infix and binds tighter than !=, so this reads as (flags and FLAG_DEBUGGABLE) != 0.
        val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        return if (debuggable) null else
            "Custom backend $url is only allowed in debuggable builds - using the production backend"
    }
}
