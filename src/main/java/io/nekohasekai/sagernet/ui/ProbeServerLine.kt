/*
 * Probes one server line while holding a shared semaphore permit and stores the measured delay in
 * the activity's availability map. Lines that have a probe link get a server report entry added to
 * the shared queue. The server list is then refreshed on the main thread.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun CoroutineScope.probeServerLine(
    semaphore: Semaphore,
    line: FunmegoLine,
    activity: FunmegoActivity,
    queue: ConcurrentLinkedQueue<JSONObject>,
) {
    semaphore.withPermit {
        // Skips the probe if the scope was cancelled while this coroutine waited for a permit.
        if (!isActive) return
        // Long.MIN_VALUE marks a line without a probe link; it is stored but not reported
        val delay = if (line.probeLink.isBlank()) Long.MIN_VALUE else activity.probeRawConfig(line.probeLink).toLong()
        activity.serverAvailabilityMs[line.id] = delay
        if (delay != Long.MIN_VALUE) {
            queue += JSONObject().apply {
                put("kind", "server")
                put("target_id", line.id)
                put("target_name", line.titleText)
                put("target_ip", line.ip)
                // A non-positive delay is reported as a failure that carries only the identifying
                // fields. For example, 0 gives is_ok false with no delay_ms or stage.
                put("is_ok", delay > 0)
                if (delay > 0) {
                    put("delay_ms", delay)
                    put("real_latency_ms", delay)
                    put("stage", "ok")
                }
            }
        }
        withContext(Dispatchers.Main) {
            activity.serverAdapter.notifyDataSetChanged()
        }
    }
}
