/*
 * Turns subscription data into a usage snapshot and derives ratios, percents and a label from it.
 * from adds upload and download bytes to get used bytes, takes transferEnable as the total, and
 * clamps remaining bytes at zero. The properties guard against a zero or negative total and cap
 * their results at full.
 */
package io.nekohasekai.sagernet.auth

import java.util.Locale
import kotlin.math.roundToInt

data class AuthUserStatus(
    val planName: String?,
    val usedBytes: Long,
    val totalBytes: Long,
    val remainingBytes: Long,
    val expiredAtMillis: Long?
) {
    /**
     * A plan counts only when it has a non-blank name and a positive total.
     */
    val hasAvailablePlan: Boolean
        get() = !planName.isNullOrBlank() && totalBytes > 0

    /**
     * Returns null when the total is not positive. Negative remaining bytes count as 0, and the
     * ratio is capped at 1.0.
     */
    val remainingRatio: Double?
        get() {
            if (totalBytes <= 0) return null
            return (remainingBytes.coerceAtLeast(0L).toDouble() / totalBytes.toDouble())
                .coerceAtMost(1.0)
        }

    /**
     * Unlike remainingRatio, a non-positive total gives 0.0 here, not null.
     */
    val usedRatio: Double
        get() {
            if (totalBytes <= 0) return 0.0
            return (usedBytes.coerceAtLeast(0L).toDouble() / totalBytes.toDouble())
                .coerceAtMost(1.0)
        }

    /**
     * Truncates, so a ratio of 0.999 gives 99.
     */
    val usedPercent: Int
        get() = (usedRatio * 100.0).toInt().coerceAtMost(100)

    /**
     * Rounds, so a ratio of 0.12345 gives 123.
     */
    val usedProgressPermille: Int
        get() = (usedRatio * 1000.0).roundToInt().coerceAtMost(1000)

    fun remainingPercentLabel(): String {
        if (totalBytes <= 0) return "--"
        if (usedBytes <= 0) return "100%"
        val remainingPercent = ((remainingRatio ?: 0.0) * 100.0).coerceAtMost(100.0)
        // Once anything is used, a value that would round to 100.0 shows as 99.9; for example,
        // 99.97 remaining gives "99.9%". Locale.US keeps the decimal point a dot.
        val displayPercent = if (remainingPercent >= 99.95) 99.9 else remainingPercent
        return String.format(Locale.US, "%.1f%%", displayPercent)
    }

    companion object {
        /**
         * Missing byte fields count as zero. The expiry comes from expiredAt first and falls back
         * to the plan's expired_at, expiredAt or expire keys.
         */
        fun from(data: AuthSubscribeData): AuthUserStatus {
            val used = AuthUserStatusKt.orZero(data.uploadBytes) + AuthUserStatusKt.orZero(data.downloadBytes)
            val total = AuthUserStatusKt.orZero(data.transferEnable)
            return AuthUserStatus(
                planName = AuthUserStatusKt.planName(data),
                usedBytes = used,
                totalBytes = total,
                remainingBytes = (total - used).coerceAtLeast(0L),
                expiredAtMillis = AuthUserStatusKt.toMillisTimestampOrNull(data.expiredAt)
                    ?: AuthUserStatusKt.extractTimestamp(data.plan, "expired_at", "expiredAt", "expire")
            )
        }
    }
}
