/*
 * Starts Firebase Sessions during construction. If the app's context is an Application, it
 * registers the binder for activity lifecycle callbacks. It then launches a coroutine on the
 * background dispatcher that passes each emitted session config to the binder. Otherwise it only
 * logs an error, and no callbacks are registered and no configs are forwarded.
 */
package unnamed

import android.app.Application
import android.util.Log
import com.google.firebase.FirebaseApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Initializes Firebase Sessions. */
class FirebaseSessionsInitializer(
    val firebaseApp: FirebaseApp,
    val sessionsSettings: SessionsSettings,
    backgroundDispatcher: CoroutineContext,
    lifecycleServiceBinder: Binder,
) {

    init {
        Log.d("FirebaseSessions", "Initializing Firebase Sessions 3.0.4.")

        // Lifecycle callbacks can only be registered on the Application instance.
        val firebaseContext = firebaseApp.applicationContext.applicationContext
        if (firebaseContext is Application) {
            firebaseContext.registerActivityLifecycleCallbacks(lifecycleServiceBinder)
            // The scope is created here and not stored, so nothing in this class can cancel the
            // collection.
            CoroutineScope(backgroundDispatcher).launch {
                sessionsSettings.sessionConfigs.collect {
                    lifecycleServiceBinder.onDataCollectionEnabled(sessionConfigs = it)
                }
            }
        } else {
            Log.e(
                "FirebaseSessions",
                "Failed to register lifecycle callbacks, unexpected context ${firebaseContext.javaClass}.",
            )
        }
    }
}
