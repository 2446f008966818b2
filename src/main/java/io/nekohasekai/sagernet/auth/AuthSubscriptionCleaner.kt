package io.nekohasekai.sagernet.auth

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AuthSubscriptionCleaner {

    suspend fun clearLocalProfiles() = withContext(Dispatchers.IO) {
        // Clear the selections first so none of them points at a group or profile that is about to
        // be deleted.
        DataStore.selectedProxy = 0L
        DataStore.currentProfile = 0L
        DataStore.selectedGroup = 0L

        // Drop every existing group before wiping the remaining profiles.
        val groups = SagerDatabase.groupDao.allGroups()
        if (groups.isNotEmpty()) {
            GroupManager.deleteGroup(groups)
        }

        SagerDatabase.proxyDao.reset()

        // Keep the editor/selection state pointing to a valid empty ungrouped group.
        val fallbackGroup = GroupManager.createGroup(ProxyGroup(0L, 0L, true))
        DataStore.selectedGroup = fallbackGroup.id
        // Zero means no profile is being edited, so the editor cannot open a removed entry.
        DataStore.editingId = 0L
        DataStore.editingGroup = fallbackGroup.id
    }
}
