/*
 * Profile reads and writes with change notification. Creating and updating a single profile go
 * through proxyDao and then call each registered Listener in turn. postUpdate and postRemove let
 * callers notify without writing. Listeners are kept in a copy-on-write list.
 */
package io.nekohasekai.sagernet.database

import io.nekohasekai.sagernet.aidl.TrafficData
import io.nekohasekai.sagernet.fmt.AbstractBean
import java.util.concurrent.CopyOnWriteArrayList

object ProfileManager {

    interface Listener {
        suspend fun onAdd(profile: ProxyEntity)
        suspend fun onUpdated(data: TrafficData)
        suspend fun onUpdated(profile: ProxyEntity, noTraffic: Boolean)
        suspend fun onRemoved(groupId: Long, profileId: Long)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun getProfile(profileId: Long): ProxyEntity? = SagerDatabase.proxyDao.getById(profileId)

    suspend fun createProfile(groupId: Long, bean: AbstractBean): ProxyEntity {
        // nextOrder places the profile after the highest userOrder in its group, and putBean sets
        // type from the bean's class.
        val profile = ProxyEntity(groupId = groupId, userOrder = SagerDatabase.proxyDao.nextOrder(groupId)).putBean(bean)
        // The row id comes back from the insert before any listener sees the profile.
        profile.id = SagerDatabase.proxyDao.addProxy(profile)
        listeners.forEach { it.onAdd(profile) }
        return profile
    }

    suspend fun updateProfile(profile: ProxyEntity) {
        SagerDatabase.proxyDao.updateProxy(listOf(profile))
        postUpdate(profile)
    }

    /** Batch write; the caller posts the reload. */
    suspend fun updateProfile(profiles: List<ProxyEntity>) {
        SagerDatabase.proxyDao.updateProxy(profiles)
    }

    suspend fun postUpdate(profileId: Long, noTraffic: Boolean) {
        // If the profile was deleted in the meantime, the call ends with no notification.
        postUpdate(getProfile(profileId) ?: return, noTraffic)
    }

    suspend fun postUpdate(profile: ProxyEntity, noTraffic: Boolean = false) {
        listeners.forEach { it.onUpdated(profile, noTraffic) }
    }

    suspend fun postRemove(groupId: Long, profileId: Long) {
        listeners.forEach { it.onRemoved(groupId, profileId) }
    }

    suspend fun getRules(): List<RuleEntity> = SagerDatabase.rulesDao.allRules()
}
