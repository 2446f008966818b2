/*
 * Completion handler that cancels the given job on any completion, whatever the cause.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CompletionHandler
import kotlinx.coroutines.Job

internal class CancelTaskOnCompletion(private val task: Job) : CompletionHandler {
    override fun invoke(cause: Throwable?) {
        task.cancel()
    }
}
