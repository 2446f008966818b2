/*
 * Sorts proxy profiles into node categories and chooses which ones the home screen lists or
 * recommends, and formats traffic and expiry values for display. visibleProfiles drops non-node
 * types and sorts the rest by category weight, then by display name; filterProfiles builds each
 * category view on top of it. selectProfile writes the chosen id to DataStore, then posts
 * refreshes for both the old and new profiles on a background dispatcher.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.database.DataStore
import io.nekohasekai.sagernet.database.ProfileManager
import io.nekohasekai.sagernet.database.ProxyEntity
import io.nekohasekai.sagernet.ktx.runOnDefaultDispatcher
import java.util.Locale
import java.util.concurrent.TimeUnit

object LiteUi {

    const val PANEL_URL = "https://panel.example/"
    const val TELEGRAM_URL = "https://panel.example/"

    // Profile type ids: 15 hysteria, 4 vmess/vless, 6 trojan
    fun categoryOf(profile: ProxyEntity): LiteNodeCategory {
        // The first matching branch wins, so type 15 with any protocol version other than 2, or
        // type 4 that is not VLESS, falls through to OTHER.
        return when {
            profile.type == 15 &&
                profile.hysteriaBean?.protocolVersion == 2 -> LiteNodeCategory.GAME
            profile.type == 4 &&
                profile.vmessBean?.isVLESS() == true -> LiteNodeCategory.SAFE
            profile.type == 6 -> LiteNodeCategory.STABLE
            else -> LiteNodeCategory.OTHER
        }
    }

    // Hides profile types 8, 998 and 999, which are not plain nodes
    fun visibleProfiles(profiles: List<ProxyEntity>): List<ProxyEntity> {
        return profiles
            .filterNot {
                it.type == 8 ||
                    it.type == 998 ||
                    it.type == 999
            }
            .sortedWith(compareBy({ nodeSortWeight(it) }, { it.displayName() }))
    }

    fun filterProfiles(category: LiteNodeCategory, profiles: List<ProxyEntity>): List<ProxyEntity> {
        val visible = visibleProfiles(profiles)
        return when (category) {
            // Yields one profile when a recommendation exists, otherwise the first five visible
            // profiles, which keep the order visibleProfiles already gives.
            LiteNodeCategory.SMART -> recommendedProfile(visible)
                ?.let { listOf(it) }
                ?: visible.sortedWith(compareBy({ nodeSortWeight(it) }, { it.displayName() })).take(5)
            LiteNodeCategory.GAME -> visible.filter { categoryOf(it) == LiteNodeCategory.GAME }
            LiteNodeCategory.SAFE -> visible.filter { categoryOf(it) == LiteNodeCategory.SAFE }
            LiteNodeCategory.STABLE -> visible.filter { categoryOf(it) == LiteNodeCategory.STABLE }
            LiteNodeCategory.OTHER -> visible.filter { categoryOf(it) == LiteNodeCategory.OTHER }
            LiteNodeCategory.ALL -> visible
        }
    }

    fun recommendedProfile(profiles: List<ProxyEntity>): ProxyEntity? {
        // Only profiles with status 1 and a positive ping qualify. minByOrNull returns the first
        // of equal pings, and null for an empty or all-failed list.
        return profiles
            .asSequence()
            .filter { it.status == 1 && it.ping > 0 }
            .minByOrNull { it.ping }
    }

    fun isRecommended(profile: ProxyEntity, profiles: List<ProxyEntity>): Boolean {
        // When nothing qualifies, the null id never equals profile.id, so this returns false.
        return recommendedProfile(profiles)?.id == profile.id
    }

    fun selectProfile(profile: ProxyEntity): Boolean {
        val previous = DataStore.selectedProxy
        // Reselecting the current profile posts no updates and returns false.
        if (previous == profile.id) return false
        DataStore.selectedProxy = profile.id
        runOnDefaultDispatcher {
            ProfileManager.postUpdate(previous, true)
            ProfileManager.postUpdate(profile.id, true)
        }
        return true
    }

    fun formatTraffic(bytes: Long): String {
        // Negative counts clamp to zero. For example, 536870912 bytes shows as 512.0 MB and
        // 1610612736 bytes as 1.5 GB.
        val safe = bytes.coerceAtLeast(0L)
        return if (safe >= BYTES_IN_GB) {
            String.format(Locale.US, "%.1f GB", safe / BYTES_IN_GB.toDouble())
        } else {
            String.format(Locale.US, "%.1f MB", safe / BYTES_IN_MB.toDouble())
        }
    }

    fun formatExpire(context: Context, expireAt: Long?): String {
        if (expireAt == null || expireAt <= 0L) {
            return context.getString(R.string.home_status_expire_unknown)
        }
        val remaining = expireAt - System.currentTimeMillis()
        if (remaining <= 0L) {
            return context.getString(R.string.home_status_expired)
        }
        // toDays truncates, so 36 hours left shows as 1 day and 20 hours left uses the "today"
        // text.
        val days = TimeUnit.MILLISECONDS.toDays(remaining)
        return if (days > 0) {
            context.getString(R.string.home_status_expire_days, days)
        } else {
            context.getString(R.string.home_status_expire_today)
        }
    }

    private fun nodeSortWeight(profile: ProxyEntity): Int {
        return when (categoryOf(profile)) {
            LiteNodeCategory.GAME -> 0
            LiteNodeCategory.SAFE -> 1
            LiteNodeCategory.STABLE -> 2
            LiteNodeCategory.OTHER -> 3
            // categoryOf never returns these two values; this branch only keeps the when
            // exhaustive.
            LiteNodeCategory.SMART, LiteNodeCategory.ALL -> 4
        }
    }

    private const val BYTES_IN_GB = 1024L * 1024L * 1024L
    private const val BYTES_IN_MB = 1024L * 1024L
}
