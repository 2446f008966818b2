/*
 * Fetches the account's owned lines and installs them on the activity on the main thread. It then
 * refreshes the connection state, but only if the request is still the newest one for the same
 * logged-in account.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun fetchServerSync(
    activity: FunmegoActivity,
    sequence: Long,
    account: String,
) {
    // A thrown request, an unsuccessful reply or a missing records array ends the sync quietly and
    // leaves myLines unchanged.
    val reply = runCatching { activity.api.ownedLines() }.getOrNull() ?: return
    if (!reply.optBoolean("success", false)) return
    val array = reply.optJSONArray("records") ?: return
    val lines = ArrayList<FunmegoLine>()
    for (index in 0 until array.length()) {
        // Entries that are not objects, or that fromJson rejects, are skipped.
        array.optJSONObject(index)?.let { FunmegoLine.fromJson(it, true) }?.let { lines.add(it) }
    }
    withContext(Dispatchers.Main) {
        // Ignore results from an older request, another account or a logged-out session.
        if (sequence != activity.serverSyncFetchSequence || activity.currentAccount() != account || !activity.api.hasCookie()) return@withContext
        activity.myLines = lines
        activity.reconcileRunningConnection()
        val current = lines.firstOrNull { it.id == activity.connectionLineId }
        if (current != null) {
            activity.migrationTrace(
                "读取线路 #${current.id}" +
                    " · 版本 ${current.serverRevision}" +
                    " · ${current.ip}",
            )
        }
        activity.renderConnectionState()
        activity.maybeSyncCurrentServer()
    }
}
