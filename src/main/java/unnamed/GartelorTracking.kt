package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import co.gartelor.sdk.api.GartelorConfig
import co.gartelor.sdk.api.GartelorFeature
import co.gartelor.sdk.api.GartelorPlacementType
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.serialization.json.JsonObject

/** A tracking event: its name and its payload. */
abstract class Event(val type: String?) {
    val name: String get() = type.orEmpty()

    open fun toJsonObject(): JsonObject = JsonObject(emptyMap())

    open fun toJson(): JsonObject = toJsonObject()

    val payload: JsonObject get() = toJson()

    fun payload(): JsonObject = toJson()
}

/** One SDK found by the compatibility check. */
data class LinkCompatibleSdksList(val sdk: String, val version: String?)

// The in-app screens: where each finds its URL, and the events of its opening and closing.
object RewardHubScreenContext : (SdkScreenState) -> String? {
    override fun invoke(state: SdkScreenState): String? = state.rewardHubUrl
}

object RewardHubScreenIdentity : Event("link_reward_hub_opened")

object RewardHubScreenPreferences : Event("link_reward_hub_closed")

object OfferScreenContext : (SdkScreenState) -> String? {
    override fun invoke(state: SdkScreenState): String? = state.offerUrl
}

object OfferScreenIdentity : Event("link_offer_opened")

object OfferScreenPreferences : Event("link_offer_closed")

/** Extra query parameters of a screen or linking URL. */
open class LinkParams(val fields: List<Pair<String, String>>) {
    companion object {
        val NONE = LinkParams(emptyList())
    }
}

/** The linking placement and the traffic meta values. */
class PlacementLinkParams(placement: GartelorPlacementType, fields: List<Pair<String, String>>) :
    LinkParams(listOf("placement" to placement.value) + fields)

object LinkingUrlBuilder {
    /** [url] with the click id, [params] and the account id appended as query parameters. */
    fun build(url: String, clickId: UUID, params: LinkParams, accountId: String?): String {
        val query = (listOf("click_id" to clickId.toString()) + params.fields +
            listOfNotNull(accountId?.takeIf { it.isNotEmpty() }?.let { "account_id" to it }))
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return url + (if ('?' in url) "&" else "?") + query
    }
}

/** Measurement SDKs reported in session_start, by the class that shows each is present. */
object KnownSdks {
    val classNames: Map<String, String> = linkedMapOf(
        "adjust" to "com.adjust.sdk.Adjust",
        "appsflyer" to "com.appsflyer.AppsFlyerLib",
        "tenjin" to "com.tenjin.android.TenjinSDK",
    )

    @Volatile
    var detected: List<String>? = null
}

/** Its class loader is the one the SDK detection looks in. */
object SdkDetector

/** Marks a coroutine that holds the status lock; it is its own key. */
object StatusLockMarker : CoroutineContext.Element, CoroutineContext.Key<StatusLockMarker> {
    override val key: CoroutineContext.Key<*> get() = this
}

/** The request headers for a set of identifiers and disabled features. */
internal class HeaderMapper(private val context: Context, private val config: GartelorConfig) :
        (DeviceIdentifiers, Set<GartelorFeature>) -> Map<String, String> {
    override fun invoke(ids: DeviceIdentifiers, disabledFeatures: Set<GartelorFeature>): Map<String, String> {
        val osVersion = Build.VERSION.RELEASE ?: "Unknown"
        val manufacturer = Build.MANUFACTURER.orEmpty()
        val deviceModel = Build.MODEL.orEmpty().let { model ->
            when {
                // "Google" + "Pixel 7" gives "Google Pixel 7"; a model that already starts with
                // the manufacturer is kept as it is.
                manufacturer.isBlank() -> model
                model.isBlank() -> manufacturer
                model.startsWith(manufacturer, ignoreCase = true) -> model
                else -> "$manufacturer $model"
            }
        }.trim()
        val appName = context.packageName ?: "Unknown"
        val packageInfo = runCatching {
            if (Build.VERSION.SDK_INT >= 33) {
                context.packageManager.getPackageInfo(appName, PackageManager.PackageInfoFlags.of(0))
            } else {
                context.packageManager.getPackageInfo(appName, 0)
            }
        }.getOrNull()
        val appVersion = if (packageInfo == null) "Unknown" else packageInfo.versionName.orEmpty()
        return buildMap {
            put("Content-Type", "application/json")
            put("Accept", "application/json")
            put("X-Sdk-Version", "1.3.2")
            put("X-Sdk-Platform", config.sdkPlatform.value)
            put("User-Agent", "Link SDK/1.3.2/$appName/$appVersion/android/$osVersion/$deviceModel")
            put("X-App-Bundle-Id", appName)
            put("X-Os-Version", osVersion)
            put("X-Device-Model", deviceModel)
            put("X-App-Version", appVersion)
            put("Accept-Language", Locale.getDefault().toLanguageTag())
            put("X-Integration-Key", config.integrationKey)
            ids.gaid?.let { put("X-Gaid", it) }
            ids.asid?.let { put("X-Asid", it) }
            ids.adid?.let { put("X-Adid", it) }
            ids.afid?.let { put("X-Afid", it) }
            ids.tjid?.let { put("X-Tjid", it) }
            ids.oaid?.let { put("X-Oaid", it) }
            ids.alid?.takeUnless { it.isBlank() }?.let { put("X-Alid", it) }
            if (disabledFeatures.isNotEmpty()) {
                // Sorted, so the value does not depend on the set's order.
                put("X-Disabled-Features", disabledFeatures.map { it.value }.sorted().joinToString(","))
            }
        }
    }
}
