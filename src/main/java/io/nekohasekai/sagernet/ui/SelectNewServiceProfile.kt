/*
 * Saves an imported profile for reuse and selects it, switching to VPN mode and tagging the
 * protocol.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.content.edit

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity

import java.util.concurrent.CancellationException

suspend fun FunmegoActivity.selectNewServiceProfile(
    operation: Long,
    profile: ProxyEntity,
    protocol: String,
) {
    // Bail out before touching preferences if the operation is stale.
    if (!connectionIntent.matches(operation)) throw CancellationException("连接已取消")
    if (DataStore.serviceMode != "vpn") DataStore.serviceMode = "vpn"
    prefs.edit { putLong("new_service_profile", profile.id) }
    DataStore.selectedProxy = profile.id
    // Only hysteria2 counts as backup; every other value is primary.
    connectionProtocol = if (protocol == "hysteria2") "backup" else "primary"
}
