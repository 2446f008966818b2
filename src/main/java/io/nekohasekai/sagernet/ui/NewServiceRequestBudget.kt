/*
 * Gives a blocking network task one shared deadline that both the awaiting coroutine and the HTTP
 * connections opened inside the task respect. execute runs the block on an IO coroutine under
 * withTimeout, and run installs the budget in a thread-local. That lets configure and check,
 * called deep inside the block, shorten socket timeouts or stop early. Cancelling the awaiting
 * coroutine sets the cancelled flag and disconnects the attached connection, which unblocks socket
 * I/O that cancelling the job alone would not interrupt.
 */
package io.nekohasekai.sagernet.ui

import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

internal class NewServiceRequestBudget(
    private val milliseconds: Long,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 }
) {
    // Captured at construction, so time counts from when the budget is created, not from first
    // use.
    private val started = clock()
    @Volatile private var cancelled = false
    @Volatile private var connection: HttpURLConnection? = null

    fun remaining(): Int {
        if (cancelled) throw CancellationException("操作已取消")
        // For example, a 10_000 ms budget with 4_000 ms gone leaves 6_000; reaching zero or less
        // throws instead of returning.
        val left = milliseconds - (clock() - started)
        if (left <= 0) throw SocketTimeoutException("请求等待超时，请重试")
        // Large budgets are capped so the value always fits the Int socket timeout fields.
        return left.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun attach(value: HttpURLConnection, connect: Int, read: Int) {
        // The connection is stored before cancelled is read again, so a concurrent cancel either
        // sees and disconnects it or is seen on the next line, where the connection is dropped and
        // remaining() throws.
        val left = remaining(); connection = value
        if (cancelled) { value.disconnect(); remaining() }
        // The smallest value wins: a requested 10_000 connect with 3_000 left becomes 3_000, and
        // connect never exceeds 5_000 nor read 6_000.
        value.connectTimeout = minOf(connect, left, 5_000)
        value.readTimeout = minOf(read, left, 6_000)
    }

    // Errors from disconnect are swallowed so cancel always finishes setting state.
    fun cancel() { cancelled = true; runCatching { connection?.disconnect() } }

    companion object {
        private val current = ThreadLocal<NewServiceRequestBudget>()
        suspend fun <T> execute(scope: CoroutineScope, milliseconds: Long, block: () -> T): T =
            withTimeout(milliseconds) {
                suspendCancellableCoroutine { continuation ->
                    val budget = NewServiceRequestBudget(milliseconds)
                    val job = scope.launch(Dispatchers.IO) {
                        // Timeouts and cancellations thrown by remaining are passed on like any
                        // failure, and the isActive checks keep the continuation from being
                        // resumed twice.
                        runCatching { run(budget, block) }
                            .onSuccess { value -> if (continuation.isActive) continuation.resume(value) }
                            .onFailure { error ->
                                if (continuation.isActive) continuation.resumeWithException(error)
                            }
                    }
                    // Fires when withTimeout expires or the caller is cancelled, aborting
                    // in-flight I/O as well as the job.
                    continuation.invokeOnCancellation { budget.cancel(); job.cancel() }
                    // Covers a job cancelled before its body ran, such as by a cancelled scope,
                    // which would otherwise leave the caller suspended.
                    job.invokeOnCompletion { error ->
                        if (error != null && continuation.isActive) continuation.resumeWithException(error)
                    }
                }
            }

        fun check() { current.get()?.remaining() }
        fun interactive() = current.get() != null
        fun configure(connection: HttpURLConnection, connect: Int, read: Int) {
            val budget = current.get()
            // Outside a budget, the caller's timeouts are applied unchanged.
            if (budget == null) {
                connection.connectTimeout = connect
                connection.readTimeout = read
            } else budget.attach(connection, connect, read)
        }

        fun <T> run(budget: NewServiceRequestBudget, block: () -> T): T {
            val previous = current.get(); current.set(budget)
            // remaining() runs first so an expired budget never starts the block, and the previous
            // budget is restored so nested runs on the same thread unwind correctly.
            return try { budget.remaining(); block() } finally { current.set(previous) }
        }
    }
}
