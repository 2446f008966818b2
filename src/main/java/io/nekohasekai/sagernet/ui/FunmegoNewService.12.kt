/*
 * Drives a network repair for the current service session and manages the locally stored
 * diagnostic reports for the signed-in account. repairInternet escalates step by step inside
 * operate: it runs a DNS check, retests the current node, tries cached live copies of
 * alternatives, and then probes and switches to alternatives. Each step updates progressStage and
 * message and calls render. The token captured at the start acts as a session marker; every stage
 * compares it with the current token and stops once it differs. Report state lives in five private
 * fields that are only changed under reportLock.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.SystemClock
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * 1024 * 1024 = 1,048,576 bytes. The same cap decides which report files are listed and how many
 * bytes are read from one.
 */
private const val REPORT_LIMIT = 1024 * 1024
/**
 * 90,000 ms, so the whole repair gets 90 seconds. When it runs out, withTimeout throws
 * TimeoutCancellationException, which is caught below the repair block.
 */
private const val REPAIR_TIMEOUT_MILLIS = 90_000L

class FunmegoNewService(internal val ctx: Context, internal val host: Host) {
    /**
     * Volatile because it is compared across coroutines. Repair and report loading capture it
     * first and later treat any difference as an account change.
     */
    @Volatile internal var token: String? = null

    internal lateinit var node: String
    internal var protocol = ""
    internal var message = ""
    internal var progressStage = ""
    internal var working = false
    internal var repairing = false
    internal var repairConnecting = false
    private var op: Job? = null

    /**
     * Serializes prepareReport and selectLocalReport so the report fields below are never written
     * by two callers at once.
     */
    private val reportLock = Mutex()

    /**
     * These five fields are assigned together at the end of loadLocalReport, and only after its
     * account check passes.
     */
    private var reportText: String? = null
    private var forceNewReport = false
    private var reportFile: File? = null
    private var pendingReport: JSONObject? = null
    private var pendingReportSession: String? = null

    /**
     * Returns at once if the service is inactive or another operation is working. It cancels node
     * tests and auto scheduling before it sets repairing.
     */
    private fun repairInternet() {
        if (!active || working) return
        cancelNodeTests()
        cancelAuto()
        repairing = true
        // The session, node and protocol are captured up front because switching nodes during the
        // repair can change the live fields.
        val repairSession = token
        val originalNode = node
        val originalProtocol = protocol
        // Maps each alternative node id that was tried to its fingerprint. It is handed to
        // scheduleFollowUp as exclude. LinkedHashMap keeps the order in which nodes were tried.
        val restore = LinkedHashMap<String, String>()
        var success = false
        var changed = false
        operate {
            // Any user stop recorded at or after this moment cancels the repair through
            // checkRepair.
            val startedAt = SystemClock.elapsedRealtime()

            // Stops the repair once the account changed or the user stopped the connection.
            fun checkRepair() {
                // Throwing CancellationException unwinds through the finally block, so cleanup
                // still runs.
                if (
                    token != repairSession ||
                    NewServiceLease.lastUserStop(ctx) >= startedAt
                ) {
                    throw CancellationException("连接意图已改变")
                }
            }

            try {
                withTimeout(REPAIR_TIMEOUT_MILLIS) {
                    progressStage = "准备"
                    message = "准备修复网络"
                    render()
                    NewServiceLog.event(ctx, "repair.begin", originalNode)
                    // Set right after the begin event, so repair.end is only logged when
                    // repair.begin was.
                    changed = true
                    progressStage = "确认状态"
                    message = "正在确认连接状态"
                    render()
                    checkRepair()
                    val dns = BackgroundThemeJni.testDns()
                    checkRepair()
                    // A non-null effectiveDns counts as healthy, and the repair ends here without
                    // touching any node.
                    if (dns?.effectiveDns != null) {
                        progressStage = ""
                        message = "连接已正常"
                        NewServiceLog.event(ctx, NewServiceLog.REPAIR_CHECKED_BECAUSE_HEALTHY, originalNode)
                        render()
                        return@withTimeout
                    }

                    progressStage = "试用节点"
                    message = "正在重试当前节点"
                    render()
                    NewServiceLog.event(ctx, "repair.test.current", originalNode)
                    checkRepair()
                    val currentTest = testNode(originalNode)
                    // REPAIR_TEST_ABORTED is a sentinel result, and the test is treated as
                    // cancelled rather than failed.
                    if (currentTest == REPAIR_TEST_ABORTED) throw CancellationException("测试已停止")
                    if (currentTest.ok) {
                        progressStage = "重连"
                        message = "正在重连当前节点"
                        render()
                        connectAndVerify(originalNode, repairSession, startedAt)
                        checkRepair()
                        progressStage = ""
                        message = "已修复，当前节点可用"
                        NewServiceLog.event(ctx, NewServiceLog.REPAIR_REPAIRED_BY_CURRENT, originalNode)
                        render()
                        return@withTimeout
                    }

                    checkRepair()
                    val alternatives = alternativeCandidates(originalNode)
                    // An early exit when no alternative has STATUS_OK. The loop below skips non-OK
                    // entries the same way.
                    if (alternatives.none { it.status == NewServiceThemeStore.STATUS_OK }) {
                        progressStage = ""
                        message = "没有可尝试的备用节点"
                        NewServiceLog.event(ctx, NewServiceLog.REPAIR_FAILED_NO_USABLE_NODE, originalNode)
                        render()
                        return@withTimeout
                    }

                    for (next in alternatives) {
                        if (next.status != NewServiceThemeStore.STATUS_OK) continue
                        checkRepair()
                        progressStage = "检查缓存"
                        message = "正在检查是否有可用副本"
                        render()
                        // Looks for a live copy of this alternative under the repair session. A
                        // null list or no match gives CachedCandidateResult(false), meaning
                        // nothing was tried.
                        val cachedCandidate = liveNodesFor(repairSession)?.firstOrNull { it.id == next.id }
                        val cached = when {
                            cachedCandidate == null -> CachedCandidateResult(false)
                            else -> {
                                progressStage = "重连"
                                message = "正在重连：${next.title}"
                                render()
                                // The lambda does the switch: disconnect, bind the copy's client
                                // JSON with the original protocol, then reconnect. It runs
                                // checkRepair between every step so a session change stops it
                                // mid-switch.
                                CachedCandidateResult(
                                    connectAndVerify(
                                        id = cachedCandidate.id,
                                        account = repairSession,
                                        startedAt = startedAt,
                                    ) {
                                        checkRepair()
                                        host.disconnect()
                                        checkRepair()
                                        progressStage = "切换节点"
                                        message = "正在切换到：${next.title}"
                                        render()
                                        BackgroundThemeJni.bind(cachedCandidate.clientNodeJson, originalProtocol)
                                        checkRepair()
                                        host.connect()
                                        checkRepair()
                                    },
                                    alternativeTried = true,
                                )
                            }
                        }
                        // Any alternative that was attempted is recorded, even if the connection
                        // failed, so the follow-up can exclude it.
                        if (cached.alternativeTried) {
                            restore[next.id] = nodeFingerprint(next)
                        }
                        // This is the only place success becomes true.
                        if (cached.connected) { success = true; return@withTimeout }
                        checkRepair()
                        progressStage = "测试备用节点"
                        message = "正在测试当前真实节点：${next.title}"
                        render()
                        NewServiceLog.event(ctx, "repair.test.alternative", next.id)
                        val probe = testNode(next.id)
                        if (probe == REPAIR_TEST_ABORTED) throw CancellationException("测试已停止")
                        // Recorded whatever the probe result is, because a probed node counts as
                        // tried.
                        restore[next.id] = nodeFingerprint(next)
                        if (!probe.ok) continue
                        progressStage = "切换节点"
                        message = "正在切换到：${next.title}"
                        render()
                        // Binding happens before connect so the new connection uses this node.
                        // refresh = false is passed here.
                        bind(next, refresh = false)
                        checkRepair()
                        host.connect()
                        checkRepair()
                        progressStage = "取回节点"
                        message = "正在取回当前真实节点"
                        render()
                        checkRepair()
                        // Confirms the switched node for this session, given the original node,
                        // the start time and the target id. A false result ends the repair with an
                        // error.
                        if (!ensureOperationalNode(repairSession, originalNode, startedAt, next.id)) fail("切换失败，当前真实节点不可用")
                        progressStage = ""
                        message = "已修复，仍可用：${next.title}"
                        NewServiceLog.event(ctx, NewServiceLog.REPAIR_SWITCH_SUCCEEDED, next.id)
                        render()
                        return@withTimeout
                    }
                    progressStage = ""
                    message = "没有可尝试的备用节点"
                    render()
                }
            } catch (_: TimeoutCancellationException) {
                // Only the message changes here; success stays false.
                message = "本轮修复已超时，已停止测试，请检查网络或上报诊断"
            } finally {
                // NonCancellable lets this cleanup run even though the coroutine may already be
                // cancelled.
                withContext(NonCancellable) {
                    // Runs only if the session is unchanged and the service is still active, so a
                    // newer account's state is never overwritten.
                    if (token == repairSession && active) {
                        repairing = false
                        if (changed) NewServiceLog.event(ctx, "repair.end", originalNode, success)
                        scheduleAuto(immediate = true)
                        scheduleFollowUp(
                            immediate = true,
                            listInvariant = true,
                            reportScope = originalProtocol,
                            exclude = restore
                        )
                    }
                }
            }
        }
    }

    /**
     * Disconnects only while repairConnecting is set, then reports the cancellation through
     * message, the log and render.
     */
    private fun cancelRepair() {
        op?.cancel()
        if (repairConnecting) host.disconnect()
        progressStage = ""
        message = "已取消修复"
        NewServiceLog.event(ctx, "repair.cancel")
        render()
    }

    suspend fun prepareReport(): String = reportLock.withLock { prepareReportUnlocked() }

    /**
     * Names the folder after the first 12 bytes of the SHA-256 digest of notificationAccount(),
     * written as 24 lowercase hex characters. For example, byte 0x0a becomes "0a". Each account
     * gets its own report folder, and mkdirs runs on every call.
     */
    internal fun reportsDir(): File {
        val scope = MessageDigest.getInstance("SHA-256")
            .digest(notificationAccount().toByteArray())
            .take(12)
            .joinToString("") { byte -> "%02x".format(byte) }
        return File(ctx.filesDir, "new-service/reports/$scope").apply { mkdirs() }
    }

    /**
     * listFiles can return null, which orEmpty turns into an empty list. Only .txt files within
     * the limit are kept, newest first.
     */
    fun localReports(): List<File> = reportsDir().listFiles()
        .orEmpty()
        .filter { it.isFile && it.name.endsWith(".txt") && it.length() <= REPORT_LIMIT }
        .sortedByDescending { it.lastModified() }

    /**
     * Returns an empty string when no report file has been loaded.
     */
    fun localReportName(): String = reportFile?.name ?: ""

    suspend fun selectLocalReport(name: String) = reportLock.withLock {
        loadLocalReport(name)
    }

    private suspend fun loadLocalReport(name: String) {
        // Captured before the IO work so a change of account during the read can be detected.
        val account = token
        val file = localReports().firstOrNull { it.name == name } ?: error("本地报告不存在")
        val loaded = withContext(Dispatchers.IO) {
            val bytes = file.inputStream().use { stream ->
                val buffer = java.io.ByteArrayOutputStream()
                val chunk = ByteArray(8 * 1024)
                var total = 0
                // Reads in 8 KiB chunks and never asks for more than the limit. A 20,000-byte file
                // reads as 8192, 8192 and 3616 bytes, then -1 ends the loop.
                while (total < REPORT_LIMIT) {
                    val read = stream.read(chunk, 0, minOf(chunk.size, REPORT_LIMIT - total))
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    total += read
                }
                check(total == REPORT_LIMIT || stream.read() < 0) { "本地报告不能超过 1 MB" }
                buffer.toByteArray()
            }
            val text = String(bytes)
            // Validation and parsing both run on the IO dispatcher. A failure throws, and the
            // existing report fields stay unchanged.
            check(text.isPublicDiagnosticReport(file.name, localReportLoaded = true)) { "请选择公开诊断报告" }
            text to parseSubmissionPayload(text)
        }
        // If the account changed while reading, the loaded report is dropped instead of being
        // attached to the new session.
        if (this.token != account) throw CancellationException("账号已变化")
        reportText = loaded.first
        pendingReport = loaded.second
        reportFile = file
        pendingReportSession = account
        forceNewReport = false
    }
}
