/*
 * Keeps one subscription group, found by type 1 and a fixed name, in step with the subscribe link
 * that the repository returns. sync fetches the subscription data. A blank link clears the group's
 * nodes and link. Otherwise the group is created or updated, emptied, refreshed through
 * GroupUpdater and counted, and its first node becomes the selected proxy and profile. The
 * DataStore selection fields are shared state: they are pointed at the group, with proxy and
 * profile set to 0, before each clearGroup call. The result is a node count on success, or no
 * plan, no nodes, or a failed sync.
 */
package io.nekohasekai.sagernet.auth

import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.GroupManager
import io.nekohasekai.sagernet.database.ProxyGroup
import io.nekohasekai.sagernet.database.SagerDatabase
import io.nekohasekai.sagernet.database.SubscriptionBean
import io.nekohasekai.sagernet.group.GroupUpdater
import io.nekohasekai.sagernet.ktx.applyDefaultValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AuthSubscriptionImporter {

    /**
     * Reuses the existing group's subscription bean when there is one, so only the link changes.
     * Defaults are applied to that bean or to a fresh one before the link is set.
     */
    suspend fun upsertXBoardSubscriptionGroup(link: String): ProxyGroup {
        val group = findXBoardSubscriptionGroup()
        val subscription = (group?.subscription ?: SubscriptionBean()).applyDefaultValues()
        subscription.link = link
        if (group != null) {
            group.name = GROUP_NAME
            // 1 = subscription group type
            group.type = 1
            group.subscription = subscription
            GroupManager.updateGroup(group)
            return group
        }
        return GroupManager.createGroup(
            ProxyGroup(
                name = GROUP_NAME,
                type = 1,
                subscription = subscription
            )
        )
    }

    /**
     * Matches on both type and name, so a group with the same name but another type is ignored. If
     * several groups match, the first one returned wins.
     */
    private fun findXBoardSubscriptionGroup(): ProxyGroup? = SagerDatabase.groupDao.allGroups().firstOrNull {
        it.type == 1 && it.name == GROUP_NAME
    }

    /**
     * Returns without changes when no matching group exists. Otherwise it removes the group's
     * nodes and blanks its link, but keeps the group itself.
     */
    suspend fun clearExistingXBoardSubscriptionGroup() {
        val group = findXBoardSubscriptionGroup() ?: return
        DataStore.selectedGroup = group.id
        DataStore.selectedProxy = 0
        DataStore.currentProfile = 0
        GroupManager.clearGroup(group.id)
        group.subscription = (group.subscription ?: SubscriptionBean()).applyDefaultValues()
        // The non-null assertion holds because the line above has just assigned a bean.
        group.subscription!!.link = ""
        GroupManager.updateGroup(group)
    }

    /**
     * Failure and NetworkError both map to SyncFailed; only Success goes on to the import.
     */
    suspend fun sync(repository: AuthRepository, session: AuthSession): AuthSubscriptionImportResult {
        return when (val result = repository.getSubscribe(session.authData)) {
            is AuthSubscribeResult.Success -> importSubscribeUrl(result.data)
            is AuthSubscribeResult.Failure,
            AuthSubscribeResult.NetworkError -> AuthSubscriptionImportResult.SyncFailed
        }
    }

    private suspend fun importSubscribeUrl(data: AuthSubscribeData): AuthSubscriptionImportResult {
        return withContext(Dispatchers.IO) {
            // A null URL and a blank or whitespace-only URL are both treated as no plan.
            val subscribeUrl = data.subscribeUrl?.takeIf { it.isNotBlank() }
            if (subscribeUrl == null) {
                clearExistingXBoardSubscriptionGroup()
                return@withContext AuthSubscriptionImportResult.NoAvailablePlan
            }

            val group = upsertXBoardSubscriptionGroup(subscribeUrl)
            DataStore.selectedGroup = group.id
            DataStore.selectedProxy = 0
            DataStore.currentProfile = 0
            GroupManager.clearGroup(group.id)

            // An exception from the update counts as a failed update instead of propagating.
            val updateSucceeded = runCatching { GroupUpdater.executeUpdate(group, false) }.getOrDefault(false)
            // The database is counted instead of relying on updateSucceeded, so nodes that exist
            // after a reported failure still give Success.
            val nodeCount = SagerDatabase.proxyDao.countByGroup(group.id).toInt()
            if (nodeCount > 0) {
                DataStore.selectedGroup = group.id
                val firstProxyId = SagerDatabase.proxyDao.getIdsByGroup(group.id).firstOrNull() ?: 0L
                DataStore.selectedProxy = firstProxyId
                DataStore.currentProfile = firstProxyId
                AuthSubscriptionImportResult.Success(nodeCount)
            } else if (!updateSucceeded && hasNoPlanSignal(data)) {
                AuthSubscriptionImportResult.NoAvailablePlan
            } else if (updateSucceeded) {
                AuthSubscriptionImportResult.NoAvailableNodes
            } else {
                AuthSubscriptionImportResult.SyncFailed
            }
        }
    }

    /**
     * True if the plan id is missing, the transfer allowance is missing, or the allowance is zero
     * or negative.
     */
    fun hasNoPlanSignal(data: AuthSubscribeData): Boolean {
        return data.planId == null || data.transferEnable == null || data.transferEnable <= 0
    }

    private const val GROUP_NAME = "womenglian"
}
