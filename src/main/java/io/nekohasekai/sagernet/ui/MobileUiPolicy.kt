/*
 * Pure helpers for the mobile screens: they choose an action for a manual selection, size the home
 * circle and its gaps, order repair options and format transfer rates.
 */
package io.nekohasekai.sagernet.ui

import java.util.Locale

object MobileUiPolicy {

    enum class Selection { UNAVAILABLE, KEEP, CONNECT, SAVE }

    /**
     * Cases are checked in order, so an ineligible request is UNAVAILABLE even when it equals
     * current.
     */
    fun manualSelection(
        current: String,
        requested: String,
        eligible: Boolean,
        active: Boolean,
    ) = when {
        !eligible -> Selection.UNAVAILABLE
        current == requested -> Selection.KEEP
        active -> Selection.CONNECT
        else -> Selection.SAVE
    }

    data class HomeSpace(val circle: Int, val gap: Int, val remainder: Int)

    /**
     * At density 2, with available 1000, fixed 200 and width 600, the circle bounds are 288..432
     * and spare is 800. That gives circle 432 and gap space 368, so gap 73 and remainder 3.
     */
    fun homeSpace(
        available: Int,
        fixed: Int,
        width: Int,
        density: Float,
        spaces: Int = 5,
    ): HomeSpace {
        fun dp(value: Int) = (value * density).toInt()
        val minimum = dp(144)
        val maximum = maxOf(minimum, minOf(dp(260), (width * 0.72f).toInt()))
        val gaps = maxOf(1, spaces)
        val spare = available - fixed
        val circle = (spare - dp(6) * gaps).coerceIn(minimum, maximum)
        val gapSpace = maxOf(dp(6) * gaps, spare - circle)
        return HomeSpace(circle, gapSpace / gaps, gapSpace % gaps)
    }

    fun repairProtocols(current: String, currentChecked: Boolean = false): List<String> {
        val ordered =
            if (current == "hysteria2") listOf("hysteria2", "reality")
            else listOf("reality", "hysteria2")
        // drop(1) removes whichever protocol heads the list.
        return if (currentChecked) ordered.drop(1) else ordered
    }

    fun repairSnis(current: String, options: List<String>): List<String> =
        options.map { it.trim() }
            .filter { it.isNotEmpty() && it != current }
            .distinct()
            .take(3)

    fun totalRate(proxy: Long, direct: Long) = maxOf(0L, proxy) + maxOf(0L, direct)

    /**
     * Negative input prints 0.0 KB/s; 1048576 bytes and above switch to MB/s.
     */
    fun rate(bytes: Long): String = if (bytes >= 1_048_576) {
        String.format(Locale.US, "%.1f MB/s", bytes / 1_048_576.0)
    } else {
        String.format(Locale.US, "%.1f KB/s", maxOf(0L, bytes) / 1_024.0)
    }
}
