/*
 * Pure ordering checks: a price preview interpolated between hour anchors, matching an order
 * against a pending one, a retry limit for repair, and whether a saved lease still holds.
 */
package io.nekohasekai.sagernet.ui

internal object NewServiceRules {
    // Interpolates linearly between anchors, rounding the result to the nearest hundred.
    fun preview(anchors: List<Pair<Long, Long>>, hours: Int): Long {
        // Anchors must start at exactly 12 hours and end at exactly 750.
        require(hours in 12..750 && anchors.firstOrNull()?.first == 12L && anchors.lastOrNull()?.first == 750L)
        var previousHours = 0L; var previousPrice = 0L
        for (current in anchors) {
            val currentHours = current.first; val currentPrice = current.second
            // Hours and prices must both rise strictly, so every segment is non-zero and no
            // division by zero can occur.
            require(currentHours > previousHours && currentPrice > previousPrice)
            if (hours <= currentHours) {
                val segment = currentHours - previousHours
                // For anchors (12,1000),(24,1800) and 18 hours: segment 12, numerator
                // 1000*12+6*800=16800, then (16800+600)/1200*100 gives 1400.
                val numerator = previousPrice * segment + (hours - previousHours) * (currentPrice - previousPrice)
                return (numerator + 50 * segment) / (segment * 100) * 100
            }
            previousHours = currentHours; previousPrice = currentPrice
        }
        error("报价范围未覆盖所选时长")
    }

    fun sameOrder(
        mode: String,
        hours: Int,
        pendingMode: String,
        pendingHours: Int
    ) = mode == pendingMode && (if (mode == "reserved") hours else 0) == pendingHours

    /**
     * Allows at most 12 attempts and under 180 seconds in total.
     */
    fun canRepair(attempts: Int, elapsedMs: Long) = attempts < 12 && elapsedMs < 180_000

    fun leaseValid(
        deadlineElapsed: Long,
        acquiredElapsed: Long,
        elapsedNow: Long,
        savedBoot: Int,
        bootNow: Int,
        untilWall: Long,
        wallNow: Long
    ): Boolean {
        // A known boot count must match, and an elapsed clock lower than at acquisition means the
        // lease no longer holds.
        if (bootNow >= 0 && savedBoot != bootNow || elapsedNow < acquiredElapsed) return false
        // A negative boot count means it is unknown, so wall-clock expiry is checked too.
        if (bootNow < 0 && untilWall <= wallNow) return false
        return deadlineElapsed > elapsedNow
    }
}
