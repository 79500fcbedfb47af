package examples

import android.app.Activity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The device's part for activities the app starts (its full-screen ads): each one started is
 * created and resumed, and each one that finishes is paused, stopped and destroyed.
 */
object StartedActivities {
    private val running = mutableListOf<ActivityController<out Activity>>()

    /** The activities that run now, newest last. */
    val current: List<Activity> get() = running.map { it.get() }

    @Suppress("UNCHECKED_CAST")
    fun advance() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedActivity ?: break
            val type = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() } ?: continue
            if (!Activity::class.java.isAssignableFrom(type)) continue
            running += Robolectric.buildActivity(type as Class<Activity>, intent).setup()
        }
        running.removeAll { controller ->
            controller.get().isFinishing.also { if (it) controller.pause().stop().destroy() }
        }
    }
}
