package io.cloudx.sdk.internal.testing

/**
 * Settings of the SDK's backend: where the config ("init") server is, and whether to ask it for
 * test mode. The URL starts from the system property `io.cloudx.sdk.initServerUrl` and can be set
 * in code before [io.cloudx.sdk.CloudX.initialize].
 */
object CXDebugConfig {
    class InitServer(val url: String)

    @Volatile
    @JvmStatic
    var initServer: InitServer = InitServer(System.getProperty("io.cloudx.sdk.initServerUrl").orEmpty())

    /** Sent as `forceTestMode` in the config request when set. */
    @Volatile
    @JvmStatic
    var forceTestMode: Boolean? = null
}
