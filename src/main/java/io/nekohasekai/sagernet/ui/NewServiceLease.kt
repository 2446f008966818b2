/*
 * Keeps one time-limited lease record in app storage: install builds it from a server response,
 * watch renews it and reports when it lapses, and clear and markUserStop remove it. All access
 * goes through locked, and write swaps the file atomically. updateDeadline turns the server expiry
 * into a deadline on the elapsed-since-boot clock, tagged with the boot count, and valid checks
 * that deadline.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.AtomicFile
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

object NewServiceLease {

    private fun dir(ctx: Context) = File(ctx.filesDir, "new-service").also { it.mkdirs() }

    private fun file(ctx: Context) = AtomicFile(File(dir(ctx), "lease.json"))

    @Synchronized
    internal fun <T> locked(ctx: Context, block: () -> T): T =
        RandomAccessFile(File(dir(ctx), "lease.lock"), "rw").use {
            val lock = it.channel.lock()
            try {
                block()
            } finally {
                lock.release()
            }
        }

    /**
     * Returns null when the file is missing or not valid JSON; callers must already hold locked.
     */
    internal fun readRaw(ctx: Context) = runCatching {
        JSONObject(String(file(ctx).readFully(), Charsets.UTF_8))
    }.getOrNull()

    fun read(ctx: Context): JSONObject? = locked(ctx) { readRaw(ctx) }

    private fun bootCount(ctx: Context) = Settings.Global.getInt(
        ctx.contentResolver, Settings.Global.BOOT_COUNT, -1
    )

    internal fun valid(ctx: Context, record: JSONObject): Boolean {
        val now = SystemClock.elapsedRealtime()
        val boot = bootCount(ctx)
        return NewServiceRules.leaseValid(
            deadlineElapsed = record.optLong("deadline_elapsed"),
            acquiredElapsed = record.optLong("acquired_elapsed"),
            elapsedNow = now,
            savedBoot = record.optInt("boot_count", -1),
            bootNow = boot,
            untilWall = record.optLong("until"),
            wallNow = System.currentTimeMillis() / 1000
        )
    }

    internal fun updateDeadline(ctx: Context, record: JSONObject, response: JSONObject): JSONObject {
        // When the response carries a server time, the remaining lifetime is measured against it
        // rather than the local clock. Example: lease_until 1000 and server time 940 give 60 s, so
        // deadline_elapsed is the receipt time plus 60000 ms.
        val remaining = response.getLong("lease_until") -
            response.optLong("_response_server_time", System.currentTimeMillis() / 1000)
        // Anything outside 1 to 120 seconds throws, so install fails and a renewal in watch is
        // logged as failed.
        require(remaining in 1L..120L) { "授权已过期" }
        return record
            .put("until", response.getLong("lease_until"))
            .put("acquired_elapsed", SystemClock.elapsedRealtime())
            .put(
                "deadline_elapsed",
                response.optLong("_received_elapsed_ms", SystemClock.elapsedRealtime()) + remaining * 1000
            )
            .put("boot_count", bootCount(ctx))
    }

    /**
     * AtomicFile replaces lease.json only on finishWrite, so readers see either the old or the new
     * record; failWrite discards a partial write.
     */
    internal fun write(ctx: Context, json: JSONObject) {
        val target = file(ctx)
        val out = target.startWrite()
        try {
            out.write(json.toString().toByteArray(Charsets.UTF_8))
            target.finishWrite(out)
        } catch (e: Throwable) {
            target.failWrite(out)
            throw e
        }
    }

    /**
     * A fresh random generation lets a running watch see that its lease was replaced and skip its
     * renewal.
     */
    fun install(ctx: Context, token: String, response: JSONObject, node: String, protocol: String) {
        locked(ctx) {
            write(
                ctx, updateDeadline(
                    ctx,
                    JSONObject().put("generation", UUID.randomUUID().toString()).put("token", token)
                        .put("node", node).put("protocol", protocol), response
                )
            )
        }
    }

    fun clear(ctx: Context) {
        locked(ctx) { file(ctx).delete() }
    }

    fun markUserStop(ctx: Context) {
        locked(ctx) {
            val marker = File(dir(ctx), "user-stop.json")
            // boot_wall estimates when the device booted; lastUserStop uses it when the boot count
            // is unavailable.
            marker.writeText(
                JSONObject()
                    .put("boot", bootCount(ctx))
                    .put("elapsed", SystemClock.elapsedRealtime())
                    .put("boot_wall", System.currentTimeMillis() - SystemClock.elapsedRealtime())
                    .toString()
            )
            file(ctx).delete()
        }
    }

    /**
     * Returns the elapsed-clock time of the last user stop in this boot, or 0 when there is none,
     * it belongs to another boot, or reading fails.
     */
    fun lastUserStop(ctx: Context): Long = locked(ctx) {
        runCatching {
            val json = JSONObject(File(dir(ctx), "user-stop.json").readText())
            val boot = bootCount(ctx)
            if (boot >= 0 && json.optInt("boot", -1) != boot) return@runCatching 0L
            if (boot < 0) {
                val wall = System.currentTimeMillis() - SystemClock.elapsedRealtime()
                // Without a boot count, the two boot-time estimates must agree within 30 s:
                // 1_000_000 and 1_020_000 differ by 20 s, so the stop still counts.
                if (kotlin.math.abs(json.optLong("boot_wall") - wall) > 30_000L) return@runCatching 0L
            }
            json.optLong("elapsed")
        }.getOrDefault(0L)
    }

    /**
     * Runs on its own scope, so cancelling the returned Job is the only way to stop it early; it
     * ends by itself after calling expired once.
     */
    fun watch(ctx: Context, expired: () -> Unit): Job = CoroutineScope(Dispatchers.Default).launch {
        val heartbeat = launch(Dispatchers.IO) {
            while (isActive) {
                val current = read(ctx) ?: break
                try {
                    val token = current.getString("token")
                    val response = NewServiceNet.request(
                        ctx, token, "connection",
                        JSONObject().put("node_id", current.getString("node"))
                            .put("protocol", current.getString("protocol")), true
                    )
                    // The network call runs outside the lock, so the record is re-read before
                    // writing.
                    locked(ctx) {
                        val latest = readRaw(ctx)
                        // Only renew if the lease was not replaced in the meantime
                        if (latest?.optString("generation") ==
                            current.optString("generation")) write(ctx, updateDeadline(ctx, latest!!, response))
                    }
                } catch (e: CancellationException) {
                    // Rethrown so cancellation is not swallowed by the generic handler below.
                    throw e
                } catch (_: Exception) {
                    NewServiceLog.event(ctx, "lease.renew.failed", bg = true)
                }
                delay(10_000)
            }
        }
        try {
            while (isActive) {
                val current = read(ctx)
                // A missing record counts as expired, so clear or markUserStop ends the watch
                // within about one second.
                if (current == null || !valid(ctx, current)) {
                    NewServiceLog.event(ctx, "lease.expired", bg = true)
                    withContext(Dispatchers.Main) { expired() }
                    break
                }
                delay(1000)
            }
        } finally {
            // Stops renewal whether the check loop exits or the job is cancelled.
            heartbeat.cancel()
        }
    }
}
