/*
 * Clears the migration-active flag and this line's busy mark, and redraws the connection state
 * only while the activity is still alive.
 */
package io.nekohasekai.sagernet.ui

internal class FunmegoSyncFinish(
    private val activity: FunmegoActivity,
    private val line: FunmegoLine,
) {
    suspend fun run() {
        activity.serverMigrationActive = false
        activity.busyLineIds.remove(line.id)
        if (!activity.isFinishing && !activity.isDestroyed) activity.renderConnectionState()
    }
}
