/*
 * Checks between repair steps that the repair still stands: the account is unchanged and the user
 * has not stopped the connection since the repair started.
 */
package io.nekohasekai.sagernet.ui

import java.util.concurrent.CancellationException

internal object RepairInternet {
    // Stops the repair once the account changed or the user stopped the connection.
    fun checkRepair(service: FunmegoNewService, repairSession: String, started: Long) {
        // Throwing CancellationException unwinds through the finally block, so cleanup
        // still runs.
        if (
            service.token != repairSession ||
            NewServiceLease.lastUserStop(service.ctx) >= started
        ) {
            throw CancellationException("连接意图已改变")
        }
    }
}
