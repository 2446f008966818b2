/*
 * Completion handler that fails a waiting Boolean continuation with the completion cause; a null
 * cause or an inactive continuation leaves it untouched.
 */
package io.nekohasekai.sagernet.ui

import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletionHandler

internal class ResumeOnError(
    private val continuation: CancellableContinuation<Boolean>,
) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        if (cause != null && continuation.isActive) {
            continuation.resumeWithException(cause)
        }
    }
}
