/*
 * Buffers sampled telemetry metrics in memory and posts them in JSON batches to an endpoint. track
 * filters each metric by config and sampling, adds a header, and appends it to a bounded queue
 * guarded by the instance monitor. flush empties that queue under the same lock and sends one
 * request per config payload. Once an endpoint is set, a timer loop and an app ON_STOP listener
 * both call flush. loopLock orders starting, stopping and endpoint changes, and stop ends the
 * loops for good.
 */
package io.cloudx.sdk.internal.telemetry

import androidx.lifecycle.Lifecycle
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.service.processLifecycleEvents
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds
import org.json.JSONArray
import org.json.JSONObject

internal class MetricsTelemetryTracker(
  private val sdkBlockProvider: SDKBlockProvider,
  configPayload: String,
  endpointUrl: String?,
  private val api: MetricsTelemetryApi,
  config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
  private val trustedClock: TrustedClock,
  private val random: Random = Random.Default,
  private val scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
  private val appLifecycleEvents: kotlinx.coroutines.flow.Flow<androidx.lifecycle.Lifecycle.Event>? = null
) {

  private val logger = CXLogger.forComponent("MetricsTelemetryTracker")

  @Volatile
  private var endpointUrl: String? = endpointUrl
  @Volatile
  private var configPayload: String = configPayload
  @Volatile
  private var sendJob: Job? = null
  @Volatile
  private var lifecycleJob: Job? = null

  data class QueueEntry(
    val header: JSONObject,
    val metric: TelemetryMetric,
    val configPayload: String,
  )

  /**
   * Read and written only inside synchronized(this), never under loopLock.
   */
  private val queue = ArrayDeque<QueueEntry>()
  @Volatile
  private var metricsConfig: TelemetryMetricsConfig = config
  private val loopLock = Any()
  /**
   * Read and written only under loopLock; once true, startLoops and updateEndpoint do nothing.
   */
  private var stopped = false

  init {
    if (endpointUrl != null) {
      startLoops()
    }
  }

  private fun startLoops() {
    synchronized(loopLock) {
      // The sendJob null check stops repeated updateEndpoint calls from starting duplicate loops.
      if (!stopped && sendJob == null) {
        logger.d("Starting metrics tracker (interval=${metricsConfig.sendIntervalSeconds}s, maxQueue=${metricsConfig.maxQueueSize}, sampleRate=${metricsConfig.sampleRate}, metrics=${metricsConfig.metrics.keys})")
        sendJob = scope.launch {
          while (isActive) {
            // The interval is read again on each pass, so a new config takes effect after the
            // current wait ends.
            delay(metricsConfig.sendIntervalSeconds.seconds)
            flush()
          }
        }
        val lifecycleEvents = appLifecycleEvents ?: processLifecycleEvents()
        lifecycleJob = scope.launch {
          lifecycleEvents.collect { event ->
            if (event == Lifecycle.Event.ON_STOP) flush()
          }
        }
      }
    }
  }

  internal suspend fun flush() {
    val url = endpointUrl ?: return
    // Taking and clearing the queue in one step puts any concurrent track calls into the next
    // batch. Entries are not put back if a post fails.
    val entries = synchronized(this) {
      queue.toList().also { queue.clear() }
    }
    if (entries.isEmpty()) return

    // Group by configPayload, then by metric name
    val byConfig = entries.groupBy { it.configPayload }
    for ((payload, configEntries) in byConfig) {
      val root = JSONObject()
      root.put("sdk", sdkBlockProvider.create().toJson())
      // An empty payload leaves the key out of the request.
      if (payload.isNotEmpty()) root.put("configTelemetryPayload", payload)

      // Each metric name becomes a top-level array next to "sdk". For example, entries A(p1),
      // B(p1), A(p2) produce two posts: {A:[1], B:[1]} for p1 and {A:[1]} for p2.
      val byName = configEntries.groupBy { it.metric.name }
      for ((name, metricEntries) in byName) {
        val arr = JSONArray()
        for (entry in metricEntries) {
          arr.put(entry.metric.toJson().apply {
            put("header", entry.header)
          })
        }
        root.put(name, arr)
      }

      logger.d("Flushing ${configEntries.size} metrics")
      val result = api.post(url, root)
      when (result) {
        is CXResult.Success -> logger.d("Successfully sent ${configEntries.size} metrics (first-party)")
        is CXResult.Failure -> logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
      }
    }
  }

  fun stop() {
    synchronized(loopLock) {
      stopped = true
      logger.d("Stopping metrics tracker")
      sendJob?.cancel(); sendJob = null
      lifecycleJob?.cancel(); lifecycleJob = null
    }
  }

  fun track(metric: TelemetryMetric) {
    if (endpointUrl == null) return

    val metricConf = metricsConfig.metrics[metric.name]
    if (metricConf == null) {
      logger.v("Skipping ${metric.name} (not in config)")
      return
    }

    // Head-based sampling: global gate first, then per-metric gate
    if (metricsConfig.sampleRate < 1.0 && random.nextDouble() > metricsConfig.sampleRate) {
      logger.v("Sampled out ${metric.name} (global gate)")
      return
    }
    if (metricConf.sampleRate < 1.0 && random.nextDouble() > metricConf.sampleRate) {
      logger.v("Sampled out ${metric.name} (per-metric gate)")
      return
    }

    val header = newTelemetryHeader(
      randomUUID(),
      metric.timestamp,
      trustedClock.now()
    )

    // Prefer the config payload the metric originated from, else the current one
    val metricPayload = originConfigPayload(metric) ?: configPayload
    val entry = QueueEntry(header = header, metric = metric, configPayload = metricPayload)

    synchronized(this) {
      // Evict the oldest entry of any metric type when the queue is full
      if (queue.size >= metricsConfig.maxQueueSize.coerceAtLeast(1)) {
        val dropped = queue.removeFirst()
        logger.d("Queue full, dropped oldest metric: ${dropped.metric.name}")
      }
      queue.addLast(entry)
      logger.v("Queued ${metric.name} (queue size: ${queue.size})")
    }

    // Trigger early flush on ad expiry
    if (metric is TelemetryMetric.AdExpired) {
      // Launched on the scope so that track itself never suspends.
      scope.launch { flush() }
    }
  }

  fun updateConfig(config: TelemetryMetricsConfig) {
    // Applies to later track calls and the next loop delay. Loops that are already running are not
    // restarted.
    metricsConfig = config
  }

  fun updateEndpoint(endpointUrl: String?) {
    synchronized(loopLock) {
      // A null endpoint leaves the loops running, but flush then returns early and track drops new
      // metrics.
      if (stopped) return
      this.endpointUrl = endpointUrl
      if (endpointUrl != null) {
        startLoops()
      }
    }
  }

  fun updatePayload(configPayload: String) {
    // Affects only entries queued later, and only those without an origin payload. Queued entries
    // keep the payload they were given.
    this.configPayload = configPayload
  }
}
