package io.nekohasekai.sagernet.database

import android.content.Context
import androidx.core.content.edit
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService

object DataStore {

    private val prefs get() = SagerNet.application.getSharedPreferences("datastore", Context.MODE_PRIVATE)

    var selectedProxy: Long
        get() = prefs.getLong("selectedProxy", 0L)
        set(value) = prefs.edit { putLong("selectedProxy", value) }
    var currentProfile: Long
        get() = prefs.getLong("currentProfile", 0L)
        set(value) = prefs.edit { putLong("currentProfile", value) }
    var selectedGroup: Long
        get() = prefs.getLong("selectedGroup", 0L)
        set(value) = prefs.edit { putLong("selectedGroup", value) }
    var editingId: Long
        get() = prefs.getLong("editingId", 0L)
        set(value) = prefs.edit { putLong("editingId", value) }
    var editingGroup: Long
        get() = prefs.getLong("editingGroup", 0L)
        set(value) = prefs.edit { putLong("editingGroup", value) }
    var serviceMode: String
        get() = prefs.getString("serviceMode", null) ?: "vpn"
        set(value) = prefs.edit { putString("serviceMode", value) }
    var liteProxyMode: LiteProxyMode
        get() = LiteProxyMode.fromValue(prefs.getString("liteProxyMode", null))
        set(value) = prefs.edit { putString("liteProxyMode", value.value) }
    var mixedPort: Int
        get() = prefs.getInt("mixedPort", 2080)
        set(value) = prefs.edit { putInt("mixedPort", value) }
    var connectionTestConcurrent: Int
        get() = prefs.getInt("connectionTestConcurrent", 5)
        set(value) = prefs.edit { putInt("connectionTestConcurrent", value) }

    // in memory only
    @Volatile
    var serviceState = BaseService.State.Idle
    @Volatile
    var runningTest = false

    /** A profile created in a subscription group would be wiped by its next update, so it goes to a basic group. */
    fun selectedGroupForImport(): Long {
        val groups = SagerDatabase.groupDao.allGroups().filter { it.type == 0 }
        return (groups.find { it.id == selectedGroup } ?: groups.firstOrNull())?.id
            ?: SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
    }
}
