/*
 * Runs one service operation, reports non-cancellation exceptions through error, and afterwards
 * resets progress state, then triggers render, the purchase update and auto-connect.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.CancellationException

internal suspend fun FunmegoNewService.runOperation(block: suspend () -> Unit, generation: Long) {
    try {
        block()
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation propagates instead of being reported as an error.
        throw cancellation
    } catch (error: Exception) {
        error(error)
    } finally {
        // Only the latest operation resets the shared progress state.
        if (generation == operationGeneration) {
            working = false
            connectionStage = false
            progressStage = ""
            progressTicker?.cancel()
            render()
            updatePurchase?.invoke()
            maybeAutoConnect()
        }
    }
}
