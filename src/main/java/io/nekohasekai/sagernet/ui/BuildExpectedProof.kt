/*
 * Imports the server response as a proxy profile and returns the proof the running service must
 * later report. Parsing happens outside configImportMutex, while reuse-or-create, lease install
 * and selection run under it. The intent is checked both before and after the profile write.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.RunningConfigProof
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.fmt.KryoConverters

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun FunmegoActivity.buildExpectedProof(
    response: JSONObject,
    operation: Long,
    session: String,
    node: String,
    protocol: String,
): RunningConfigProof {
    val bean = NewServiceCore.bean(response)
    return configImportMutex.withLock {
        val target = run {
            if (!connectionIntent.matches(operation)) throw CancellationException("连接已取消")
            // An id of 0 or less, or one with no profile, leads to creating a new profile.
            val reusable = prefs.getLong("new_service_profile", 0L)
                .takeIf { id -> id > 0 }
                ?.let(ProfileManager::getProfile)
            reusable?.apply {
                putBean(bean)
                ProfileManager.updateProfile(this)
            } ?: ProfileManager.createProfile(DataStore.selectedGroupForImport(), bean)
        }
        if (!connectionIntent.matches(operation)) throw CancellationException("连接已取消")
        NewServiceLease.install(this, session, response, node, protocol)
        // Storing the target id here lets the next import overwrite this same profile.
        withContext(Dispatchers.Main) {
            selectNewServiceProfile(operation, target, protocol)
        }
        // The fingerprint covers the whole serialized bean, so any changed field gives a different
        // proof.
        target.requireBean().let {
            RunningConfigProof(
                target.id,
                it.serverAddress,
                it.serverPort,
                RunningConfigProof.fingerprint(KryoConverters.serialize(it)),
            )
        }
    }
}
