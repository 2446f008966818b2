/*
 * Lets the user choose a service node and measures latency for every eligible node, one node at a
 * time. The choice passes through MobileUiPolicy, which decides whether to ignore it, keep it,
 * connect or only store it. Latency tests run in one coroutine launched on the lifecycle scope.
 * Each test round records the token and protocol it started with and stops once either one
 * changes.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleCoroutineScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

class FunmegoNewService(
    private val ctx: Context,
    private val scope: LifecycleCoroutineScope
) {
    @Volatile private var token: String? = null
    private var node = ""
    private var protocol = ""
    private var message = ""
    private var working = false
    private val nodeResults = LinkedHashMap<String, Long>()      // node_id → ms (-1 = fail)
    private var nodeQueue: List<String> = emptyList()
    private var nodeTesting = ""
    private var testingNodes = false
    private var nodeTestJob: Job? = null
    private var nodeTestEpoch = 0L                        // 每轮递增，finally仅由当轮清理
    private var selectionIntent = 0L                      // 用户选择代际
    private var nodesDialog: AlertDialog? = null

    private fun chooseNode(id: String) {
        // Choices made during an operation are dropped, so node stays unchanged while the
        // operation runs.
        if (working) return
        val selection = MobileUiPolicy.manualSelection(
            selectedNodeId = node,
            requestedNodeId = id,
            requestedNodeEligible = nodes().any { it.optString("id") == id && eligible(it) },
            active = active
        )
        if (selection == MobileUiPolicy.Selection.UNAVAILABLE) return
        selectionIntent++
        cancelNodeTests()
        cancelAuto()
        nodesDialog?.dismiss()
        // KEEP still cancels tests and the auto flow and closes the dialog, but node is not
        // changed and nothing is saved.
        if (selection == MobileUiPolicy.Selection.KEEP) return
        node = id
        persistSelection()
        render()
        NewServiceLog.event(ctx, "node.select", mapOf("node_id" to id))
        if (selection == MobileUiPolicy.Selection.CONNECT) {
            operate {
                connectCurrent()
                message = "已连接所选线路"
            }
        } else {
            showMessage("已选择线路，请先开通有效权益")
        }
    }

    // 依次测试全部可用线路的延迟；会话或协议变化时提前结束。
    private fun testNodes() {
        // Only one test round runs at a time, and only while the service is active and idle.
        if (testingNodes || !active || working) return
        val eligibleNodes = nodes().filter(::eligible)
        if (eligibleNodes.isEmpty()) return
        val startToken = token
        val startProtocol = protocol
        nodeTestEpoch++
        val myEpoch = nodeTestEpoch                        // 捕获，finally 仅旧轮不清“新轮”状态
        testingNodes = true
        nodeResults.clear()
        // The queue is fixed here, so nodes added after the round starts are not tested.
        nodeQueue = eligibleNodes.map { it.getString("id") }; renderNodes()
        nodeTestJob = scope.launch {
            try {
                for (nodeId in nodeQueue) {
                    ensureActive()
                    // Checked before each probe and again after it, so a result is never stored
                    // against a different session or protocol.
                    if (token != startToken || protocol != startProtocol) return@launch
                    nodeTesting = nodeId
                    renderNodes()
                    val ms = try {
                        probeNode(nodeId, startProtocol)
                    } catch (cancelled: CancellationException) {
                        throw cancelled
                    } catch (_: Exception) {
                        -1L
                    }
                    ensureActive()
                    if (token != startToken || protocol != startProtocol) return@launch
                    nodeResults[nodeId] = ms
                    renderNodes()
                    NewServiceLog.event(ctx, "node.test", mapOf(
                        "node_id" to nodeId,
                        "duration_ms" to ms,
                        "result" to if (ms >= 0) "ok" else "failed"
                    ))
                }
                NewServiceLog.event(ctx, "node.test.finished", mapOf("count" to nodeResults.size))
            } finally {
                // For example, if round 1 finishes after round 2 has raised nodeTestEpoch to 2,
                // round 1 skips this reset.
                if (myEpoch == nodeTestEpoch) { testingNodes = false; nodeTesting = ""; renderNodes() }
            }
        }
    }

}
