/*
 * Probes a profile by building a ProxyEntity from it, optionally overriding the first outbound's
 * TLS server_name, and testing a URL with a 4_000 timeout; the Boolean outcome or the error
 * resumes the continuation.
 */
package io.nekohasekai.sagernet.ui

import io.nekohasekai.sagernet.bg.proto.TestInstance
import io.nekohasekai.sagernet.database.ProxyEntity
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal suspend fun runRepairTest(
    profile: JSONObject,
    sni: String?,
    continuation: CancellableContinuation<Boolean>,
) {
    runCatching {
        // Works on a copy so the caller's profile keeps its original SNI.
        val config = JSONObject(profile.toString())
        sni?.let {
            config.getJSONObject("config")
                .getJSONArray("outbounds")
                .getJSONObject(0)
                .getJSONObject("tls")
                .put("server_name", it)
        }
        val entity = ProxyEntity()
        entity.putBean(NewServiceCore.bean(config))
        // Any non-negative test result counts as success.
        TestInstance(entity, "https://www.google.com/generate_204", 4_000).doTest() >= 0
    }.onSuccess { result ->
        if (continuation.isActive) {
            continuation.resume(result)
        }
    }.onFailure { throwable ->
        if (continuation.isActive) {
            continuation.resumeWithException(throwable)
        }
    }
}
