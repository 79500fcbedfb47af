package co.gartelor.sdk.api

import android.content.Context
import kotlinx.coroutines.sync.withLock
import unnamed.ConfigChecks
import unnamed.IdentifierResolver
import unnamed.GartelorControllerFactory
import unnamed.IdentityStore
import unnamed.ResolveOptions
import unnamed.SdkConfigChecks
import unnamed.StatusResolverBase

internal object InitializeSdk {

    suspend operator fun invoke(
        logger: GartelorLogger,
        context: Context,
        config: GartelorConfig
    ) {
        // The lock makes concurrent initialize() calls run one after another, so each sees the
        // controller and config the previous call left. The logger is replaced even when this call
        // is later rejected.
        Gartelor.initMutex.withLock {
            Gartelor.logger = logger
            info(logger, "Gartelor.Lifecycle", "Initialization started")

            // Devices below API 25 are not supported
            if (Gartelor.currentSdkInt < 25) {
                warning(
                    logger, "Gartelor.Lifecycle",
                    "OS version (API ${Gartelor.currentSdkInt}) below minimum supported " +
                        "(API 25) - feature unavailable on this device"
                )
                // Only the status and error callbacks fire here; an existing controller and config
                // are left as they were.
                Gartelor.invokeOnStatusChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN))
                Gartelor.invokeOnError(
                    GartelorError.InvalidState(
                        "Operation not allowed: OS version below minimum supported " +
                            "(API 25)"
                    )
                )
                return
            }

            val appContext = context.applicationContext

            // Reject an invalid config before anything is stored
            val validationError = SdkConfigChecks.validateConfig(config)
            if (validationError != null) {
                error(logger, "Gartelor.Lifecycle", "Config validation failed: $validationError")
                Gartelor.invokeOnError(GartelorError.InvalidConfiguration("Invalid SDK configuration: $validationError"))
                // Returns before any store is created, so an invalid config leaves an earlier
                // controller running.
                return
            }

            val prefsStore = Gartelor.getOrCreateSdkPreferencesStore(appContext)
            val trackingStore = Gartelor.getOrCreateTrackingEventsStore(appContext)
            val prefsRepository = StatusResolverBase(prefsStore)
            val identifierProvider = IdentifierResolver(
                context = appContext,
                settings = prefsRepository
            )
            val identifierStore = IdentityStore(context = appContext, config = config, logger = logger)
            // Collects the device and partner identifiers for this config
            val builtList = identifierProvider.buildIdentifiers(
                config,
                ResolveOptions(),
                identifierStore.storedIdentifier()
            )

            // Same config as the active controller's, or as the last caller-supplied one
            // (the two differ when the backend was overridden below): nothing to do.
            val active = Gartelor.controller
            // Identifiers are already built at this point, so even a call that is ignored here
            // reads the identifier stores.
            if (active?.config == config || (Gartelor.controller != null && Gartelor.config == config)) {
                debug(logger, "Gartelor.Lifecycle", "initialize() called with same config - ignoring")
                return
            }

            // A context problem forces the production backend and is reported after setup
            val contextProblem = ConfigChecks.findProblem(config, appContext)
            val effectiveConfig = if (contextProblem != null) {
                // For example, a config whose backend is not production becomes a copy with
                // backend = production, while Gartelor.config keeps the caller's original value.
                config.copy(backend = GartelorBackend.production)
            } else {
                config
            }

            // Shut down the running controller before replacing it
            if (Gartelor.controller != null) {
                info(logger, "Gartelor.Lifecycle", "Re-initializing with different config")
                // The old controller is shut down before the identifier check below, so a call
                // rejected there has already stopped it.
                Gartelor.controller?.shutDown()
                Gartelor.controller = null
            }

            Gartelor.warnAboutOversizedMeta(effectiveConfig, logger)

            // Without any identifier the feature is not available on this device
            if (builtList.isEmpty) {
                warning(
                    logger, "Gartelor.Lifecycle",
                    "No device or partner identifiers available - " +
                        "feature unavailable on this device"
                )
                Gartelor.invokeOnStatusChanged(GartelorStatus.NotAvailable(GartelorNotAvailableReason.UNKNOWN))
                Gartelor.invokeOnError(
                    GartelorError.InvalidState(
                        "Operation not allowed: No device or partner identifiers available"
                    )
                )
                return
            }

            // Stored only after every rejection branch. `config` keeps the caller's value,
            // the controller gets the effective (possibly backend-adjusted) config.
            Gartelor.controller = GartelorControllerFactory(
                context,
                effectiveConfig,
                builtList,
                prefsStore,
                trackingStore,
                prefsRepository,
                identifierProvider,
                identifierStore
            ).create()
            Gartelor.config = config
            Gartelor.appContext = appContext

            // A context problem is reported, but the controller is initialized either way
            if (contextProblem != null) {
                error(logger, "Gartelor.Lifecycle", contextProblem)
                Gartelor.invokeOnError(GartelorError.InvalidConfiguration(contextProblem))
            }
            // Runs after the context-problem callbacks, so listeners receive that error before the
            // controller initializes.
            Gartelor.controller?.initialize()
        }
    }
}
