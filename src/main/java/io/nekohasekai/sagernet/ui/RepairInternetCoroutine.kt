/*
 * Restores internet access by checking whether the current connection reaches Google, then testing
 * up to three eligible nodes with their repair protocols and, failing that, Reality SNI
 * alternatives. The first combination that passes is applied. Results go back to the caller
 * through shared state: success marks a working result, changed marks that the active node was
 * switched, and restore keeps a node's SNI from before it was changed. checkRepair runs with the
 * session and start time before each step. A 401 API error always propagates, and other failures
 * move on to the next option.
 */
package io.nekohasekai.sagernet.ui

import android.os.SystemClock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class RepairInternetCoroutine(
    private val service: FunmegoNewService,
    private val originalProtocol: String,
    private val success: Ref.BooleanRef,
    private val originalNode: String,
    private val repairSession: String,
    private val started: Long,
    private val restore: LinkedHashMap<String, String>,
    private val changed: Ref.BooleanRef,
) {
    suspend fun run() {
        val connected = service.host.connected()
        if (connected) {
            service.stage("步骤1 · 用当前 $originalProtocol 连接访问 Google")
            // A timeout on the Google probe counts as a failed check instead of ending the run.
            val current = try { service.interactionIo(6000L) { NewServiceCore.google(service.ctx) } } catch (_: TimeoutCancellationException) { false }
            RepairInternet.checkRepair(service, repairSession, started)
            if (current) { success.element = true; service.message = "当前连接可正常访问Google，无需切换"; return }
        }
        val candidates = service.nodes().filter {
            service.eligible(it) && (it.optString("id") == originalNode || it.optString("fee_type", "included") == "included")
        }.sortedBy { it.optString("id") == originalNode }.take(3)
        if (candidates.isEmpty()) throw IllegalArgumentException("暂无已授权的可用线路，请刷新线路列表")
        for (node in candidates) {
            currentCoroutineContext().ensureActive()
            RepairInternet.checkRepair(service, repairSession, started)
            val id = node.getString("id")
            val name = node.optString("name")
            val configs = mutableMapOf<String, JSONObject>()
            // The current-connection hint reaches repairProtocols only for the original node and
            // only when a connection existed. configs is recreated for each node because the cache
            // key is the protocol alone.
            for (protocol in MobileUiPolicy.repairProtocols(originalProtocol, id == originalNode && connected)) {
                if (attempt(service, id, name, protocol, configs, repairSession, started)) { applyRepair(service, id, protocol, null, null, repairSession, started, restore, changed, success); return }
            }
            service.stage("$name · 读取Reality伪装域名")
            // Failing to read SNI options skips only this node. Cancellations and 401 errors still
            // propagate.
            val options = try { service.api("sni/options", JSONObject().put("node_id", id)) } catch (error: TimeoutCancellationException) { null } catch (error: CancellationException) { throw error } catch (error: NewServiceApiError) { if (error.status == 401) throw error; null } catch (_: Exception) { null }
            if (options == null) continue
            val current = options.optString("current")
            val items = options.optJSONArray("options") ?: JSONArray()
            val all = buildList { for (index in 0 until items.length()) items.optJSONObject(index)?.optString("sni")?.let(::add) }
            for (sni in MobileUiPolicy.repairSnis(current, all)) {
                // current is passed as the backup so applyRepair can record the SNI that was in
                // place before the change.
                if (attempt(service, id, name, "reality", configs, repairSession, started, sni)) { applyRepair(service, id, "reality", sni, current, repairSession, started, restore, changed, success); return }
            }
        }
        // This line is reached only after every candidate and SNI failed. Nothing was applied, and
        // success stays false.
        service.message = "未找到可用方案，已保留原线路，请上报诊断日志"
    }

    // Connection configs are fetched once per protocol and reused for later attempts.
    private suspend fun config(service: FunmegoNewService, id: String, protocol: String, cache: MutableMap<String, JSONObject>): JSONObject { cache[protocol]?.let { return it }; val result = service.api("connection", JSONObject().put("node_id", id).put("protocol", protocol)); cache[protocol] = result; return result }
    /**
     * Returns true only when testRepairResponse reports true. TimeoutCancellationException is
     * caught first and treated as a failure. Any other CancellationException is rethrown before
     * the generic Exception handler so cancellation is never swallowed.
     */
    private suspend fun attempt(service: FunmegoNewService, id: String, name: String, protocol: String, cache: MutableMap<String, JSONObject>, repairSession: String, started: Long, sni: String? = null): Boolean {
        currentCoroutineContext().ensureActive()
        RepairInternet.checkRepair(service, repairSession, started)
        service.stage("$name · ${if (protocol == "reality") "Reality" else "Hysteria2"}${if (sni != null) " · 伪装域名 $sni" else ""} · 测试Google")
        return try {
            service.testRepairResponse(config(service, id, protocol, cache), sni)
        } catch (_: TimeoutCancellationException) {
            false
        } catch (error: CancellationException) {
            throw error
        } catch (error: NewServiceApiError) {
            if (error.status == 401) throw error
            false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The SNI is selected before the node is switched. changed is set before connectCurrent, so
     * the caller sees the switch even if connecting throws. success is set only after the second
     * checkRepair passes.
     */
    private suspend fun applyRepair(service: FunmegoNewService, id: String, protocol: String, sni: String?, backup: String?, repairSession: String, started: Long, restore: LinkedHashMap<String, String>, changed: Ref.BooleanRef, success: Ref.BooleanRef) {
        RepairInternet.checkRepair(service, repairSession, started)
        service.stage("方案验证通过，正在应用连接")
        if (sni != null) {
            if (backup != null) restore[id] = backup
            service.api("sni/select", JSONObject().put("node_id", id).put("sni", sni))
        }
        changed.element = true
        service.repairConnecting = true
        service.node = id
        service.protocol = protocol
        service.connectCurrent()
        RepairInternet.checkRepair(service, repairSession, started)
        success.element = true
        service.message = "修复成功，已通过Google实际访问验证"
        // The duration uses elapsedRealtime, so started must come from the same clock.
        NewServiceLog.event(service.ctx, "repair.success", mapOf("node_id" to id, "protocol" to protocol, "duration_ms" to SystemClock.elapsedRealtime() - started))
    }
}
