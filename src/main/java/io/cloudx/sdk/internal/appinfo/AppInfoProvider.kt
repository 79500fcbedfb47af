/*
 * Reads the host app's package name, version name and version code from the package manager on
 * first use and keeps them for the life of the provider. One provider is shared per context
 * through a singleton. warmUp forces that read early, and getAppInfo hands back the cached value
 * on the IO context.
 */
package io.cloudx.sdk.internal.appinfo

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import io.cloudx.sdk.internal.util.ContextSingleton
import io.cloudx.sdk.internal.util.withIOContext

internal data class AppInfo(
    val packageName: String,
    val appVersion: String?,
    val versionCode: String?,
)

/** The host app's package and version, read from the package manager once per process. */
internal class AppInfoProvider(private val context: Context) {
    private val appInfo: AppInfo by lazy {
        // If the lookup fails, both versions stay null, while the package name still comes from
        // the context.
        val info: PackageInfo? = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        AppInfo(
            packageName = context.packageName,
            appVersion = info?.versionName,
            versionCode = info?.let {
                // From API 28 the long version code is used; older releases only offer the
                // deprecated int code.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toString()
                else @Suppress("DEPRECATION") it.versionCode.toString()
            },
        )
    }

    fun warmUp() {
        appInfo
    }

    /**
     * The first call may do the package-manager read, so it runs inside withIOContext.
     */
    suspend fun getAppInfo(): AppInfo = withIOContext { appInfo }

    companion object {
        private val singleton = ContextSingleton { AppInfoProvider(it) }

        fun instance(context: Context): AppInfoProvider = singleton.get(context)
    }
}
