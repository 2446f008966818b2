/*
 * Allows an automatic server switch only for a complete, active target whose revision is neither
 * applied nor older than one already recorded. It allows this at most twice, 60 seconds apart, and
 * keeps the applied, attempted and retry markers per account and line through the injected read
 * and write. Revision 0 with nothing applied is instead recorded as the baseline, and connected
 * marks a revision as applied.
 */
package io.nekohasekai.sagernet.ui

/** 持久化换机同步状态，限制自动尝试次数。 */
class ServerMigrationState(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val now: () -> Long = System::currentTimeMillis
) {
    /** 最近一次判定原因。 */
    var lastDecision = ""
        private set

    private fun skip(reason: String): Boolean {
        lastDecision = reason
        return false
    }

    /**
     * Trimming and lowercasing let different spellings of one account share the same keys.
     */
    private fun key(target: ServerMigrationTarget) =
        "${target.account.trim().lowercase()}:${target.lineId}"

    private fun version(target: ServerMigrationTarget): String? =
        target.revision?.takeIf {
            // Server 7 at revision 3 gives 7:3; the result is null if the account is blank, an id
            // is not positive, or the revision is absent or negative.
            target.account.isNotBlank() && target.lineId > 0 && target.serverId > 0 && it >= 0
        }?.let { "${target.serverId}:$it" }

    /** 决定是否允许这次自动尝试。 */
    @Synchronized
    fun begin(target: ServerMigrationTarget): Boolean {
        val marker = version(target) ?: return skip("换机编号缺失或自动换机已关闭")
        if (!target.active) return skip("线路未就绪")
        val id = key(target)
        val applied = read("server_sync_applied:$id")
        val attempted = read("server_sync_attempted:$id")
        if (applied == marker) return skip("此版本已经确认使用")
        // 旧列表版本不能覆盖已记录的较新版本。
        if (listOfNotNull(applied, attempted).any {
                // Applied 7:5 rejects a target for server 7 at revision 4; markers of other
                // servers are not compared.
                it.substringBefore(':') == target.serverId.toString() &&
                    (it.substringAfter(':').toLongOrNull() ?: -1) > (target.revision ?: -1)
            }) return skip("忽略过期列表版本")
        if (applied == null && target.revision == 0L) {
            connected(target)
            return skip("未换过机，建立初始版本")
        }
        val retry = read("server_sync_retry:$id").orEmpty().split('|')
        val sameRetry = retry.getOrNull(0) == marker
        val usedAttempts = when {
            sameRetry -> retry.getOrNull(1)?.toIntOrNull() ?: 0
            // An attempt recorded without a retry entry counts as one used.
            attempted == marker -> 1
            else -> 0
        }
        val previous = if (sameRetry) retry.getOrNull(2)?.toLongOrNull() ?: 0L else 0L
        val ts = now()
        if (usedAttempts >= 2) return skip("已达两次自动尝试上限，请手动连接")
        // 距上次尝试不足 60 秒时不再消耗额度。
        if (usedAttempts > 0 && ts >= previous && ts - previous < 60_000) {
            return skip("等待恢复检查间隔")
        }
        val next = usedAttempts + 1
        write("server_sync_retry:$id", "$marker|$next|$ts")
        write("server_sync_attempted:$id", marker)
        lastDecision = "开始第${next}次尝试"
        return true
    }

    /** 记录该版本已确认使用。 */
    @Synchronized
    fun connected(target: ServerMigrationTarget) {
        val marker = version(target) ?: return
        val id = key(target)
        write("server_sync_applied:$id", marker)
        write("server_sync_attempted:$id", marker)
    }
}
