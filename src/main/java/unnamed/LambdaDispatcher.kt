/*
 * Packs several unrelated one-argument callbacks into one class, picking the body by kind and
 * casting the captured values and the argument to the types that body expects. Kinds 0 to 2 return
 * Unit after filling inspector properties, removing a pre-draw listener or passing a view on. Kind
 * 3 completes a pending request at most once. Any other kind appends an event to a capped queue
 * and returns the new queue state. A value of the wrong type for its kind fails at the cast with a
 * ClassCastException.
 */
package unnamed

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.ui.Alignment
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.InspectorInfo
import co.gartelor.sdk.api.warning
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Single-argument callback whose behaviour is selected by [kind]; the
 * captured values are held in [first], [second] and [third].
 */
class LambdaDispatcher(
  val first: Any?,
  val second: Any?,
  val third: Any?,
  val kind: Int,
) : (Any?) -> Any? {

  @Suppress("UNCHECKED_CAST")
  override fun invoke(arg: Any?): Any? = when (kind) {
    0 -> {
      val info = arg as InspectorInfo
      // The painter goes through namedProperties under the name "content"; the other entries are
      // written directly, with alpha and colorFilter fixed at 1 and null.
      namedProperties(info, "content")["painter"] = first as ContentPainter
      info.properties["alignment"] = second as Alignment
      info.properties["contentScale"] = third as ContentScale
      info.properties["alpha"] = 1.0f
      info.properties["colorFilter"] = null
      Unit
    }
    1 -> {
      val tracker = first as ViewSizeTracker
      val observer = second as ViewTreeObserver
      val listener = third as SizePreDrawListener
      // A dead observer can no longer be used; go through the view's current one.
      if (observer.isAlive) {
        observer.removeOnPreDrawListener(listener)
      } else {
        tracker.view.viewTreeObserver.removeOnPreDrawListener(listener)
      }
      Unit
    }
    2 -> {
      val view = arg as View
      // Passes the view argument on together with the three captured values.
      io.bidmachine.media3.common.audio.d.g(
        first as io.bidmachine.rendering.model.u,
        second as io.bidmachine.rendering.internal.adform.a,
        view,
        third as CopyOnWriteArrayList<*>,
      )
      Unit
    }
    3 -> {
      // The pending callback is cleared even when the resume below is skipped. Resuming a
      // CancellableContinuation twice throws, so only the caller that flips the flag from false to
      // true may resume.
      val result = arg as RequestResult
      (first as PendingRequest).pendingCallback = null
      // Resume only once, whichever path completes first.
      if ((second as AtomicBoolean).compareAndSet(false, true)) {
        (third as CancellableContinuation<RequestResult>).resume(result)
      }
      Unit
    }
    else -> {
      val state = arg as EventQueueState
      val events = state.events.toMutableList()
      // Worked case: at 500 events with no marker, one regular event is removed (499), a marker is
      // added (500) and the new event is added (501). Later calls at 501 remove one event and
      // raise the marker count, so the size stays at 501.
      if (events.size >= 500) {
        val tracker = first as EventTracker
        // Buffer is full: evict the oldest regular event and count it in the drop marker.
        val oldest = events.indexOfFirst { it.name != "link_sdk_events_dropped" }
        if (oldest >= 0) {
          events.removeAt(oldest)
          val marker = events.indexOfFirst { it.name == "link_sdk_events_dropped" }
          if (marker >= 0) {
            // A missing or non-integer count counts as 0, so the marker then reads 1.
            val dropped = events[marker].properties["count"]?.jsonPrimitive?.intOrNull ?: 0
            val markerEvent = events[marker]
            val counter = buildJsonObject { put("count", dropped + 1) }
            // Only the properties change; the marker keeps its id, name and first drop timestamp.
            events[marker] = TrackedEvent(markerEvent.id, markerEvent.name, markerEvent.timestamp, counter)
          } else {
            // Logged only when the marker is created; later overflows take the branch above and
            // stay silent.
            warning(tracker.logger, "Gartelor.Tracking",
              "Event buffer full (500), dropping oldest events until the next flush")
            val counter = buildJsonObject { put("count", 1) }
            val droppedAt = System.currentTimeMillis()
            events.add(TrackedEvent(IdGenerator.newId(), "link_sdk_events_dropped", droppedAt, counter))
          }
        }
      }
      val name = second as String
      val now = System.currentTimeMillis()
      val properties = third as JsonObject
      // The new event is appended in every case, after any eviction.
      events.add(TrackedEvent(IdGenerator.newId(), name, now, properties))
      // The input list was copied at the start, so the old state is left unchanged; the generation
      // carries over.
      EventQueueState(state.generation, events)
    }
  }
}
