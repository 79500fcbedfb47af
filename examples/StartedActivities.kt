package examples

import android.app.Activity
import android.content.Intent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The device's part for activities the app starts (its full-screen ads, the debugger's screens): each
 * one started is created and resumed, and each one that finishes is paused, stopped and destroyed.
 */
object StartedActivities {
    private val running = mutableListOf<ActivityController<out Activity>>()

    /** The activities that run now, newest last. */
    val current: List<Activity> get() = running.map { it.get() }

    /** Intents that no activity of the app takes, such as a share, newest last. */
    val sent = mutableListOf<Intent>()

    @Suppress("UNCHECKED_CAST")
    fun advance() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val type = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
            if (type == null || !Activity::class.java.isAssignableFrom(type)) {
                sent += intent
                continue
            }
            running += Robolectric.buildActivity(type as Class<Activity>, intent).setup()
        }
        running.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
    }
}
