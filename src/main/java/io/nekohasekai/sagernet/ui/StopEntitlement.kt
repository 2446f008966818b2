/*
 * Stops billing by disconnecting, submitting the stop, refreshing, then choosing a message by
 * whether the service is still live.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONObject

// 停止计费并撤销授权
internal suspend fun FunmegoNewService.stopEntitlement() {
    host.disconnect()
    stopRequested = true
    api("stop", JSONObject())
    NewServiceLog.event(ctx, "entitlement.stop.submitted")
    refresh()
    message = if (live) "已提交，正在撤销授权…" else "已停止计费，授权已撤销"
    lastRefresh = 0L
}
