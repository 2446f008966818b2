/*
 * Builds, saves and uploads a diagnostics report for the account currently signed in, and passes
 * user and permission events to a Host that owns the connection and the UI. The report text
 * combines a device header with the newest tails of the event logs, is redacted, and is stored as
 * JSON under the app's files directory before any upload. The token, the cached report, the
 * uploading flag and the status message are shared by these calls. Each suspending step copies the
 * token first and compares it afterwards, so results from an account that has since changed are
 * dropped.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import android.os.Build
import androidx.lifecycle.LifecycleCoroutineScope
import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class FunmegoNewService(
    private val ctx: Context,
    private val host: Host,
    private val scope: LifecycleCoroutineScope
) {
    interface Host {
        fun connected(): Boolean
        fun connecting(): Boolean
        suspend fun connect(response: JSONObject, token: String, node: String, protocol: String)
        suspend fun legacyLogin(email: String, password: String): String
        fun disconnect()
        fun account(email: String, balance: String)
        fun signedOut(message: String)
        fun showPage(page: String)
        fun diagnosticsChanged()
    }

    /**
     * Volatile so that code resuming after IO work reads the latest token when it compares it with
     * its saved session copy.
     */
    @Volatile
    private var token: String? = null
    private var data: JSONObject? = null
    private var op: Job? = null
    private var repairing = false
    private var forceNewReport = false
    private var uploading = false
    private var message: String? = null
    private var reportText = ""
    private var reportFile: File? = null
    /**
     * The cached upload body. It is reused only while pendingReportSession still equals the
     * current token.
     */
    private var pendingReport: JSONObject? = null
    private var pendingReportSession: String? = null

    /**
     * Tries three sources in order: the cached report for the current token, a local report
     * younger than 600000 ms (ten minutes) unless a rebuild was forced, and finally a freshly
     * built report.
     */
    private suspend fun prepareReportUnlocked(): String {
        if (pendingReport != null && pendingReportSession == token) {
            return reportText
        }

        // Reuse a local report written within the last ten minutes.
        val latest = localReports().firstOrNull()
        if (!forceNewReport && latest != null && System.currentTimeMillis() - latest.lastModified() < 600000L) {
            loadLocalReport(latest.name)
            return reportText
        }

        // Cleared before building, so one newReport call forces exactly one rebuild.
        forceNewReport = false
        val session = token

        val text = withContext(Dispatchers.IO) {
            // A missing directory gives null, which becomes an empty list, leaving only the
            // header. Sorting newest first makes the byte budget favour recent logs.
            val logs = File(ctx.filesDir, "new-service/logs").listFiles()
                ?.filter { Regex("events-(ui|bg)\\.jsonl(\\.[123])?").matches(it.name) }
                ?.sortedByDescending { it.lastModified() }
                ?: emptyList()
            val device = listOf(Build.MANUFACTURER, Build.MODEL).distinct().joinToString(" ")
            val builder = StringBuilder(
                "FunMeGo Android " + clientVersion + "\nAndroid版本: " + Build.VERSION.RELEASE +
                    " (API " + Build.VERSION.SDK_INT + ")\n手机型号: " + device + "\n生成时间: " +
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()) + "\n"
            )
            // Read at most 128 KiB from the tail of each log, 640 KiB in total.
            var remaining = 655360
            for (file in logs) {
                if (remaining <= 0) break
                RandomAccessFile(file, "r").use { input ->
                    val size = minOf(input.length(), minOf(remaining, 131072).toLong()).toInt()
                    input.seek(input.length() - size)
                    val bytes = ByteArray(size)
                    input.readFully(bytes)
                    builder.append("\n")
                    builder.append(file.name)
                    builder.append("\n")
                    builder.append(String(bytes, Charsets.UTF_8))
                    remaining -= size
                }
            }
            NewServiceDiagnostics.redact(builder.toString())
        }

        // Throwing CancellationException here discards the work if the account changed while logs
        // were being read.
        if (session != token) {
            throw CancellationException("账号已变化")
        }
        reportText = text
        pendingReportSession = session

        // The UUID is created once per build, so a retry that reuses pendingReport sends the same
        // request_key again.
        val report = JSONObject().put("request_key", UUID.randomUUID().toString())
            .put("text", text).put("client_version", clientVersion)
            .put("platform", "android").put("os_version", Build.VERSION.RELEASE)
            .put("device_model", listOf(Build.MANUFACTURER, Build.MODEL).distinct().joinToString(" "))

        val file = withContext(Dispatchers.IO) {
            val directory = File(ctx.filesDir, "new-service/reports")
            directory.mkdirs()
            File(directory, "report-${System.currentTimeMillis()}.json").apply {
                writeText(JSONObject().put("text", text).put("report", report).toString())
            }
        }

        // Deletes the file just written, so no report is left behind for a replaced account.
        if (session != token) {
            file.delete()
            throw CancellationException("账号已变化")
        }
        reportFile = file
        pendingReport = report
        return text
    }

    fun localReportText(): String = reportText

    fun isUploading(): Boolean = uploading

    fun uploadReport() {
        exportLogs()
    }

    private fun exportLogs() {
        if (!loggedIn) {
            showMessage("请先登录后上报诊断日志"); return
        }
        // Prevents overlapping uploads. The finally block always resets the flag and notifies the
        // Host.
        if (uploading) return
        uploading = true
        val session = token
        scope.launch {
            try {
                prepareReport()
                // If preparation left no pending report, the coroutine ends quietly and finally
                // still runs.
                val report = pendingReport ?: return@launch
                showMessage("正在上报诊断日志…")
                val result = withContext(Dispatchers.IO) {
                    NewServiceApi.uploadClientReport(ctx, session, report)
                }
                if (token != session) return@launch
                showMessage("诊断日志已上报，编号：${result.getJSONObject("report").getString("id")}。相同报告已保存在本机。")
                NewServiceLog.event(ctx, "diagnostics.upload.success")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors are reported only if the same account is still signed in.
                if (session == token) {
                    error(e)
                    showMessage("上报未确认，本地报告仍可查看；重试复用同一报告。")
                }
            } finally {
                uploading = false
                host.diagnosticsChanged()
            }
        }
    }

    fun newReport() {
        // Ignored during an upload so the report being sent is not cleared midway.
        if (!uploading) {
            pendingReport = null
            reportText = ""
            reportFile = null
            forceNewReport = true
        }
    }

    fun diagnosticStatus(): String? = message

    fun userDisconnect() {
        // While a repair is running, the repair is cancelled and the Host is disconnected directly
        // instead of going through disconnect().
        if (repairing) {
            cancelRepair()
            host.disconnect()
        } else {
            disconnect()
        }
    }

    fun permissionDenied() {
        // Stops automatic work and the running operation before the Host disconnects, then shows
        // the reason.
        cancelAuto()
        op?.cancel()
        host.disconnect()
        message = "未获得VPN权限，已取消连接"
        render()
    }

    fun showDiagnostics() {
        host.showPage("diagnostics")
    }

    /**
     * False when data is null or environment is anything other than "production".
     */
    fun isFormalAccount(): Boolean = data?.optString("environment") == "production"

    /**
     * Returns an empty array when data is null or has no ledger.
     */
    fun billingRows(): JSONArray = data?.optJSONArray("ledger") ?: JSONArray()
}
