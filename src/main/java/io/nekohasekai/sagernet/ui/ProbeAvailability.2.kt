/*
 * Probes all personal and server lines concurrently, at most three at a time, and collects report
 * entries in a thread-safe queue. After every probe finishes or fails, it clears the probing flag,
 * redraws both lists on the main thread, sends the queued entries, and only then rethrows any
 * failure.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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
