package co.gartelor.sdk.api

/**
 * `GartelorConfig` is a set of parameters to configure the SDK.
 *
 * @property integrationKey Used to identify the app.
 * @property gaid Used as meta parameter; Google advertising ID.
 * @property asid Used as meta parameter; Android ID.
 * @property oaid Used as meta parameter and Huawei specific; OpenAdvertisingID.
 * @property adid Used as meta parameter and Amazon specific; advertising ID.
 * @property afid Used as meta parameter.
 * @property accountId The app's own account identifier.
 * @property notificationsPollingIntervalSec Interval with which the server is polled for notifications in seconds.
 * By default it is set to 30 seconds.
 * @property trafficSource It is used as cross-platform meta parameter.
 * @property meta1 Optional meta parameter.
 * @property meta2 Optional meta parameter.
 * @property meta3 Optional meta parameter.
 * @property meta4 Optional meta parameter.
 * @property disabledFeatures List of features to disable.
 */
data class GartelorConfig @GartelorInternalSdkApi constructor(
    val integrationKey: String,
    val gaid: String?,
    val asid: String?,
    val oaid: String?,
    val adid: String?,
    val afid: String?,
    val accountId: String?,
    val notificationsPollingIntervalSec: Int,
    val trafficSource: String?,
    val meta1: String?,
    val meta2: String?,
    val meta3: String?,
    val meta4: String?,
    val disabledFeatures: Set<GartelorFeature>,
    val sdkPlatform: GartelorSdkPlatform,
    val backend: GartelorBackend = GartelorBackend.production,
    val tjid: String? = null,
) {
    // Public constructor: the platform is always Android and the given features are copied into a new set
    @OptIn(GartelorInternalSdkApi::class)
    constructor(
        integrationKey: String,
        gaid: String? = null,
        asid: String? = null,
        oaid: String? = null,
        adid: String? = null,
        afid: String? = null,
        accountId: String? = null,
        notificationsPollingIntervalSec: Int = 30,
        trafficSource: String? = null,
        meta1: String? = null,
        meta2: String? = null,
        meta3: String? = null,
        meta4: String? = null,
        disabledFeatures: Set<GartelorFeature> = setOf(),
        backend: GartelorBackend = GartelorBackend.production,
        tjid: String? = null,
    ) : this(
        integrationKey,
        gaid,
        asid,
        oaid,
        adid,
        afid,
        accountId,
        notificationsPollingIntervalSec,
        trafficSource,
        meta1,
        meta2,
        meta3,
        meta4,
        disabledFeatures.toSet(),
        GartelorSdkPlatform.ANDROID,
        backend,
        tjid,
    )

    /**
     * Lists every constructor property in declaration order, so a property added to the primary
     * constructor must also be added here by hand, or it will be left out of the output. The
     * identifiers such as gaid, asid, oaid, adid, afid and accountId are printed as they are, so
     * logging a config writes them out in full.
     */
    override fun toString(): String {
        return "GartelorConfig(" +
                "integrationKey=$integrationKey, " +
                "gaid=$gaid, " +
                "asid=$asid, " +
                "oaid=$oaid, " +
                "adid=$adid, " +
                "afid=$afid, " +
                "accountId=$accountId, " +
                "notificationsPollingIntervalSec=$notificationsPollingIntervalSec, " +
                "trafficSource=$trafficSource, " +
                "meta1=$meta1, " +
                "meta2=$meta2, " +
                "meta3=$meta3, " +
                "meta4=$meta4, " +
                "disabledFeatures=$disabledFeatures, " +
                "sdkPlatform=$sdkPlatform, " +
                "backend=$backend, " +
                "tjid=$tjid" +
                ")"
    }
}

/**
 * Switches only the platform to UNITY_ANDROID and keeps every other property, since the public
 * constructor always sets ANDROID. Copy goes through the primary constructor, so disabledFeatures
 * is passed on as the same set rather than copied again. Callers must opt in to
 * GartelorInternalSdkApi.
 */
@GartelorInternalSdkApi
fun GartelorConfig.toUnityBridgeConfig(): GartelorConfig =
    copy(sdkPlatform = GartelorSdkPlatform.UNITY_ANDROID)
