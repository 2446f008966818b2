/*
 * Appends app events as JSON lines to separate UI and background files, rotating them by size and
 * keeping only allow-listed detail fields with simple values.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import java.io.File
import org.json.JSONObject

object NewServiceLog {

    private val allowed = setOf(
        "stage", "result", "path", "node_id", "protocol", "status",
        "duration_ms", "count", "hours", "reason", "tx_bps", "rx_bps", "source"
    )

    @Synchronized
    fun event(ctx: Context, event: String, detail: Map<String, Any?> = emptyMap(), bg: Boolean = false) {
        // Any failure is swallowed, so logging never throws into the caller.
        runCatching {
            val dir = File(ctx.filesDir, "new-service/logs").also { it.mkdirs() }
            val file = File(dir, if (bg) "events-bg.jsonl" else "events-ui.jsonl")
            // Rotate: keep at most three old files of about 1 MiB each
            if (file.length() > 1024 * 1024) {
                File("${file.path}.3").delete()
                for (i in 2 downTo 1) File("${file.path}.$i").renameTo(File("${file.path}.${i + 1}"))
                file.renameTo(File("${file.path}.1"))
            }
            val safe = JSONObject()
            detail.filterKeys { it in allowed }.forEach { (key, value) ->
                if (value is Number || value is Boolean || value is String && value.matches(Regex("[A-Za-z0-9_.:/-]{1,100}"))) {
                    safe.put(key, value)
                }
            }
            file.appendText(JSONObject()
                .put("version", ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
                .put("time", System.currentTimeMillis())
                .put("event", event).put("detail", safe).toString() + "\n")
        }
    }
}
