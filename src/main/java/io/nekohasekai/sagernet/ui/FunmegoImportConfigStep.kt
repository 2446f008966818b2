/*
 * Makes a freshly imported profile the active connection for one line. It checks that the
 * connection attempt is still current, forces VPN mode, remembers the profile for the line,
 * selects it, and records whether the backup source was used.
 */
package io.nekohasekai.sagernet.ui

import androidx.core.content.edit
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlin.jvm.internal.Ref

internal class FunmegoImportConfigStep(
    private val activity: FunmegoActivity,
    private val token: Long,
    private val account: String,
    private val profile: ProxyEntity,
    private val usedBackup: Ref.BooleanRef,
    private val line: FunmegoLine,
) {
    suspend fun run() {
        activity.requireConnectionIntent(token, account)
        if (DataStore.serviceMode != "vpn") DataStore.serviceMode = "vpn"
        activity.prefs.edit { putLong("line_profile_${line.id}", profile.id) }
        DataStore.selectedProxy = profile.id
        activity.connectionProtocol = if (usedBackup.element) "backup" else "primary"
    }
}
