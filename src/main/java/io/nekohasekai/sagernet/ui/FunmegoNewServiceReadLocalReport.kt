/*
 * Loads a saved report and returns its text paired with a JSON object that also carries that text.
 */
package io.nekohasekai.sagernet.ui

import java.io.File
import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class FunmegoNewServiceReadLocalReport(private val file: File, private val service: FunmegoNewService) : suspend (CoroutineScope) -> Pair<String, JSONObject> {
    override suspend fun invoke(scope: CoroutineScope): Pair<String, JSONObject> {
        val reportText = file.readText()
        // Metadata stored next to the report, if any
        val sidecarText = File(file.path + ".json").takeIf { it.exists() }?.readText()
        // With no sidecar file, it builds a fresh random request_key along with clientVersion and
        // platform. In both cases "text" is put last, replacing any stored value.
        return reportText.to((if (sidecarText != null) JSONObject(sidecarText) else JSONObject().put("request_key", UUID.randomUUID().toString()).put("client_version", service.clientVersion).put("platform", "android")).put("text", reportText))
    }
}
