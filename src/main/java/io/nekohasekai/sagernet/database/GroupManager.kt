/*
 * Group writes that notify listeners afterwards. Each change goes to the database through groupDao
 * or proxyDao, then every registered Listener is called in order, suspending on each. The listener
 * list is copy-on-write, so adding or removing a listener during a notification does not disturb
 * the loop in progress.
 */
package io.nekohasekai.sagernet.database

import java.util.concurrent.CopyOnWriteArrayList

object GroupManager {

    interface Listener {
        suspend fun groupAdd(group: ProxyGroup)
        suspend fun groupUpdated(group: ProxyGroup)
        suspend fun groupUpdated(groupId: Long)
        suspend fun groupRemoved(groupId: Long)
    }

    private val listeners = CopyOnWriteArrayList<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    suspend fun createGroup(group: ProxyGroup): ProxyGroup {
        // The generated row id is stored back so that listeners see the saved group.
        group.id = SagerDatabase.groupDao.createGroup(group)
        listeners.forEach { it.groupAdd(group) }
        return group
    }

    suspend fun updateGroup(group: ProxyGroup) {
        SagerDatabase.groupDao.updateGroup(group)
        listeners.forEach { it.groupUpdated(group) }
    }

    /** Deletes the groups with their profiles. */
    suspend fun deleteGroup(groups: List<ProxyGroup>) {
        // Group rows and their profiles are deleted in one transaction, and listeners hear only
        // after it commits.
        SagerDatabase.instance.runInTransaction {
            groups.forEach {
                SagerDatabase.groupDao.deleteById(it.id)
                SagerDatabase.proxyDao.deleteByGroup(it.id)
            }
        }
        groups.forEach { group -> listeners.forEach { it.groupRemoved(group.id) } }
    }

    /** Deletes the group's profiles and keeps the group. */
    suspend fun clearGroup(groupId: Long) {
        SagerDatabase.proxyDao.deleteByGroup(groupId)
        postReload(groupId)
    }

    suspend fun postReload(groupId: Long) {
        listeners.forEach { it.groupUpdated(groupId) }
    }
}
