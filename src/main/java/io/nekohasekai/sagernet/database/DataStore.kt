/*
 * A settings store backed by the private SharedPreferences file "datastore". Each delegated
 * setting reads or writes the key named after its property on every access, so values persist
 * across restarts. serviceState and runningTest live only in memory. selectedGroupForImport reads
 * the group table to pick where new profiles go.
 */
package io.nekohasekai.sagernet.database

import android.content.Context
import androidx.core.content.edit
import io.nekohasekai.sagernet.SagerNet
import io.nekohasekai.sagernet.bg.BaseService
import kotlin.reflect.KProperty

object DataStore {

    /**
     * This is looked up on each access, so it needs SagerNet.application, which onCreate sets.
     */
    private val prefs get() = SagerNet.application.getSharedPreferences("datastore", Context.MODE_PRIVATE)

    // Each setting is stored under its property's name.
    private class LongPref(private val default: Long) {
        operator fun getValue(store: DataStore, property: KProperty<*>) = prefs.getLong(property.name, default)
        operator fun setValue(store: DataStore, property: KProperty<*>, value: Long) = prefs.edit { putLong(property.name, value) }
    }

    private class IntPref(private val default: Int) {
        operator fun getValue(store: DataStore, property: KProperty<*>) = prefs.getInt(property.name, default)
        operator fun setValue(store: DataStore, property: KProperty<*>, value: Int) = prefs.edit { putInt(property.name, value) }
    }

    var selectedProxy by LongPref(0L)
    var currentProfile by LongPref(0L)
    var selectedGroup by LongPref(0L)
    var editingId by LongPref(0L)
    var editingGroup by LongPref(0L)
    /**
     * A missing key reads as "vpn".
     */
    var serviceMode: String
        get() = prefs.getString("serviceMode", null) ?: "vpn"
        set(value) = prefs.edit { putString("serviceMode", value) }
    /**
     * The stored string goes back through LiteProxyMode.fromValue, and a missing key passes null
     * to it.
     */
    var liteProxyMode: LiteProxyMode
        get() = LiteProxyMode.fromValue(prefs.getString("liteProxyMode", null))
        set(value) = prefs.edit { putString("liteProxyMode", value.value) }
    var mixedPort by IntPref(2080)
    var connectionTestConcurrent by IntPref(5)

    // in memory only
    @Volatile
    var serviceState = BaseService.State.Idle
    @Volatile
    var runningTest = false

    /** A profile created in a subscription group would be wiped by its next update, so it goes to a basic group. */
    fun selectedGroupForImport(): Long {
        val groups = SagerDatabase.groupDao.allGroups().filter { it.type == 0 }
        // Only basic groups (type 0) qualify. It takes the selected group if it is one, else the
        // first by userOrder, else it inserts a new ungrouped group and returns its row id.
        return (groups.find { it.id == selectedGroup } ?: groups.firstOrNull())?.id
            ?: SagerDatabase.groupDao.createGroup(ProxyGroup(ungrouped = true))
    }
}
