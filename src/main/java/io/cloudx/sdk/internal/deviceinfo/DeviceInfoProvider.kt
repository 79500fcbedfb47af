package io.cloudx.sdk.internal.deviceinfo

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import io.cloudx.sdk.internal.util.ContextSingleton

internal data class DeviceInfo(
    val osVersion: String,
    val apiLevel: Int,
    val manufacturer: String,
    val model: String,
    val isTablet: Boolean,
)

internal class DeviceInfoProvider(private val context: Context) {
    /** A tablet is a device whose smaller side is at least 600 dp. */
    fun getDeviceInfo(): DeviceInfo = DeviceInfo(
        osVersion = Build.VERSION.RELEASE.orEmpty(),
        apiLevel = Build.VERSION.SDK_INT,
        manufacturer = Build.MANUFACTURER.orEmpty(),
        model = Build.MODEL.orEmpty(),
        isTablet = context.resources.configuration.smallestScreenWidthDp.let {
            it != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED && it >= 600
        },
    )

    companion object {
        private val singleton = ContextSingleton { DeviceInfoProvider(it) }

        fun instance(context: Context): DeviceInfoProvider = singleton.get(context)
    }
}

/** The mobile carrier's name, read once the SDK warms up; null without a SIM or before that. */
internal class MobileCarrierProvider(private val context: Context) {
    @Volatile
    var carrierName: String? = null
        private set

    fun warmUp() {
        carrierName = runCatching {
            (context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager)
                ?.networkOperatorName?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    companion object {
        private val singleton = ContextSingleton { MobileCarrierProvider(it) }

        fun instance(context: Context): MobileCarrierProvider = singleton.get(context)
    }
}

internal class AndroidIdProvider(private val context: Context) {
    /** The device's ANDROID_ID for this app, or "" when the system gives none. */
    @get:SuppressLint("HardwareIds")
    val androidId: String by lazy {
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
            .getOrNull().orEmpty()
    }

    companion object {
        private val singleton = ContextSingleton { AndroidIdProvider(it) }

        fun instance(context: Context): AndroidIdProvider = singleton.get(context)
    }
}
