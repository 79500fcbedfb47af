package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.content.Context
import android.content.Intent

import java.lang.ref.WeakReference

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Lifecycle-aware holder for the single fullscreen-ad presentation. It suspends until the rendered
 * Activity is torn down and discriminates dismiss from abnormal destruction via `isFinishing`.
 */
internal class FullscreenPresentationSlot<P>(
  activityClass: Class<out Activity>,
  private val startActivity: (Context) -> Unit = { context ->
    context.startActivity(
      Intent(context, activityClass).addFlags(launchFlagsFor(context))
    )
  },
) {

  private val dismiss = MutableStateFlow(false)
  private var currentActivity: WeakReference<Activity>? = null
  var activePresentationId = 0L
    private set
  var currentPayload: P? = null
    private set

  fun isActivePresentation(id: Long): Boolean = id == activePresentationId

  fun onActivityCreated(activity: Activity): Long {
    currentActivity = WeakReference(activity)
    return activePresentationId
  }

  fun onActivityDestroyed(activity: Activity, presentationId: Long, isFinishing: Boolean): Teardown {
    val teardown = when {
      // Only the finishing destroy of the current presentation counts. It is DISMISSED if a
      // dismiss was already requested, otherwise ABNORMAL. Non-finishing destroys and stale ids
      // are IGNORED.
      isFinishing && presentationId == activePresentationId -> if (dismiss.value) Teardown.DISMISSED else Teardown.ABNORMAL
      else -> Teardown.IGNORED
    }
    // A counted teardown releases the suspended show.
    if (teardown != Teardown.IGNORED) dismiss.value = true
    // Clear only if it is the same instance, since a newer Activity may already be registered.
    if (currentActivity?.get() === activity) currentActivity = null

    return teardown
  }

  fun requestDismiss() {
    dismiss.value = true
  }

  fun dismissCurrent(): Boolean {
    // Returns false when no Activity is alive, either not yet created or already collected.
    if (currentActivity?.get() == null) return false
    dismiss.value = true
    return true
  }

  /**
   * Shows one presentation and suspends until a dismiss is signalled.
   *
   * @param context the context passed to [startActivity].
   * @param payload state exposed to the Activity through [currentPayload].
   */
  suspend fun show(context: Context, payload: P) {
    try {
      currentPayload = payload
      dismiss.value = false
      // A new id makes callbacks from an earlier presentation's Activity stale.
      activePresentationId++
      startActivity(context)
      dismiss.first { it }
    } finally {
      // The id is bumped again so late destroy callbacks from this presentation are IGNORED. This
      // also runs on cancellation.
      activePresentationId++
      dismiss.value = false
      // Finishes an Activity still showing, e.g. when show was cancelled.
      currentActivity?.get()?.finish()
      currentPayload = null
    }
  }

  enum class Teardown { IGNORED, DISMISSED, ABNORMAL }

  companion object {
    /**
     * An Activity context launches in its own task. Any other context needs NEW_TASK.
     */
    fun launchFlagsFor(context: Context): Int = when (context) {
      is Activity -> 0
      else -> Intent.FLAG_ACTIVITY_NEW_TASK
    }
  }
}
