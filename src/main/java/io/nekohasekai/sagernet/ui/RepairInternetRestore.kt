/*
 * Rolls back a repair that did not restore internet, as long as this repair session still holds
 * the token: it restores the original node and protocol, then re-applies each saved SNI, and
 * finally clears the repair flags and re-renders.
 */
package io.nekohasekai.sagernet.ui

import kotlin.jvm.internal.Ref
import org.json.JSONObject

// 互联网检测未恢复：回滚到修复前的节点/SNI
internal suspend fun FunmegoNewService.repairInternetRestore(
    success: Ref.BooleanRef,
    repairSession: String,
    changed: Ref.BooleanRef,
    originalNode: String,
    originalProtocol: String,
    restore: LinkedHashMap<String, String>,
) {
    // A newer session replacing the token skips the rollback.
    if (!success.element && token == repairSession) {
        if (changed.element) {
            host.disconnect()
            node = originalNode
            protocol = originalProtocol
            persistSelection()
        }
        for (entry in restore) {
            try {
                interactionIo(8000) {
                    NewServiceNet.request(
                        ctx,
                        repairSession,
                        "sni/select",
                        JSONObject().put("node_id", entry.key).put("sni", entry.value),
                    )
                }
            } catch (e: Exception) {
                // A failed SNI restore is logged and the loop goes on to the next node.
                NewServiceLog.event(ctx, "repair.restore.failed", mapOf("node_id" to entry.key))
            }
        }
    }
    // Logging out also clears the flags, so the UI does not stay stuck in repair.
    if (token == repairSession || !loggedIn) {
        repairConnecting = false
        repairing = false
        progressStage = ""
        render()
    }
}
