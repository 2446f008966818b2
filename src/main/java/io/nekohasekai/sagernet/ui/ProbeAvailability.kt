/*
 * Probes one line's latency while holding a semaphore permit, so the shared semaphore caps how
 * many probes run at once. The result goes into lineLatencyMs and a JSON report goes into the
 * shared queue. The line list is then redrawn on the main thread.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun probeMyLineAvailability(
    scope: CoroutineScope,
    semaphore: Semaphore,
    activity: FunmegoActivity,
    line: FunmegoLine,
    queue: ConcurrentLinkedQueue<JSONObject>,
) {
    semaphore.acquire()
    try {
        if (!scope.isActive) return
        // A failed config request falls back to an empty config, which is still probed.
        val rawConfig = runCatching { activity.api.lineConfig(line.id) }.getOrDefault("")
        val latency = activity.probeRawConfig(rawConfig)
        activity.lineLatencyMs[line.id] = latency
        queue.add(
            JSONObject().apply {
                put("kind", "line")
                put("target_id", line.id)
                put("target_name", line.titleText)
                put("target_ip", line.ip)
                // Only a positive latency counts as success. Otherwise the report carries only the
                // identity fields, with is_ok set to false.
                put("is_ok", latency > 0)
                if (latency > 0) {
                    put("delay_ms", latency)
                    put("real_latency_ms", latency)
                    put("stage", "ok")
                }
            },
        )
        withContext(Dispatchers.Main) { activity.renderMyLines() }
    } finally {
        semaphore.release()
    }
}

/*
 * Probes all personal and server lines concurrently, at most three at a time, and collects report
 * entries in a thread-safe queue. After every probe finishes or fails, it clears the probing flag,
 * redraws both lists on the main thread, sends the queued entries, and only then rethrows any
 * failure.
 */
internal suspend fun FunmegoActivity.probeAvailability(
    myLinesSnapshot: List<FunmegoLine>,
    serversSnapshot: List<FunmegoLine>,
) {
    val semaphore = Semaphore(3)
    val queue = ConcurrentLinkedQueue<JSONObject>()
    var error: Throwable? = null
    try {
        coroutineScope {
            buildList {
                myLinesSnapshot.forEach { line ->
                    add(launch { probeMyLine(semaphore, line, queue) })
                }
                serversSnapshot.forEach { line ->
                    add(launch { probeServerLine(semaphore, line, this@probeAvailability, queue) })
                }
            }.joinAll()
        }
    } catch (throwable: Throwable) {
        // Catching here means the flag reset, the redraw and the report still happen after a
        // failure or cancellation.
        error = throwable
    }
    probingActive = false
    withContext(Dispatchers.Main) {
        renderMyLines()
        serverAdapter.notifyDataSetChanged()
    }
    if (queue.isNotEmpty()) {
        // Report errors are swallowed, so they never replace the probe error that is rethrown
        // below.
        runCatching { api.reportAvailability(JSONArray(queue.toList())) }
    }
    error?.let { throw it }
}
