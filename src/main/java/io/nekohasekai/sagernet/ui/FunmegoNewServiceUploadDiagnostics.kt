/*
 * A suspend block that sends the captured payload through NewServiceNet.request as "diagnostics"
 * with the stored session and returns the JSON reply. Its scope argument is unused.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class FunmegoNewServiceUploadDiagnostics(private val service: FunmegoNewService, private val session: String, private val payload: JSONObject) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope): JSONObject {
        return NewServiceNet.request(service.ctx, session, "diagnostics", payload)
    }
}
