/*
 * Models one shared or monthly proxy line for display, built from a server JSON record whose field
 * names vary between responses. fromJson tries a list of fallback keys for each value through
 * pick. It then turns the raw cost and traffic strings into short text with formatMoney and
 * formatTraffic, and adds a region label to the title. Keys that are missing fall back to
 * defaults, so even a sparse record still yields a usable line.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONObject

internal data class FunmegoLine(
    val id: Int,
    val sharedServerId: Int = 0,
    val serverRevision: Long? = null,
    val titleText: String,
    val ip: String,
    val status: String,
    val region: String = "",
    val capacityLeft: Int,
    val usedTrafficText: String,
    val totalCostText: String,
    val hourlyUsd: Double,
    val trafficGbText: String,
    val probeLink: String,
    val serviceType: String = "shared",
    val billingMode: String = "hourly",
    val daysLeft: Double = 0.0,
    val canReplace: Boolean = false,
    val monthlyUsedGb: Double = 0.0,
    val monthlyLimitGb: Int = 0,
    val throttled: Boolean = false,
    val monthlyPrice: Double = 0.0,
    val monthlyLeft: Int = 0,
    val monthlyTrafficGb: Int = 0,
) {
    /**
     * True only when billing_mode was exactly "monthly"; any other text, or a missing key, counts
     * as hourly.
     */
    val isMonthly: Boolean get() = billingMode == "monthly"
    /**
     * Both a positive price and remaining slots are needed, so a zero in either one closes monthly
     * purchase.
     */
    val monthlyOpen: Boolean get() = monthlyPrice > 0 && monthlyLeft > 0

    companion object {
        fun fromJson(json: JSONObject, mine: Boolean): FunmegoLine {
            // The id falls back to shared_server_id and then to 0. The serverId below defaults the
            // other way, to this resolved id, so a record carrying only shared_server_id gets the
            // same value in both.
            val id = json.optInt("id", json.optInt("shared_server_id", 0))
            // The mine flag only changes the placeholder title, used when no name key holds text.
            val name = json.pick("shared_server_name", "name", "title").ifBlank {
                if (mine) "共享线路 #$id" else "共享服务器 #$id"
            }
            val region = json.pick("shared_server_region", "region")
            val status = json.pick("status")
            val ip = json.pick("public_ip", "probe_host", "server_ip", "ip").ifBlank { "-" }
            val totalCost = json.pick("total_cost", "cost").ifBlank { "0" }
            val hourly = json.pick(
                "ip_price_per_hour_effective",
                "ip_price_per_hour_override",
                "default_ip_price_per_hour"
            ).ifBlank { "0" }
            val traffic = json.pick(
                "traffic_price_per_gb_effective",
                "traffic_price_per_gb_override",
                "default_traffic_price_per_gb"
            ).ifBlank { "0" }
            val usedMb = json.pick("used_traffic_mb", "traffic_used_mb", "used_mb", "total_traffic_mb").toDoubleOrNull()
            // A missing capacity_left counts as 1, not 0.
            val left = json.optInt("capacity_left", 1)
            // The suffix is skipped when the name already contains the raw region code. For
            // example, name "Line ap-east-1" with region "ap-east-1" stays as it is.
            val title = if (region.isNotBlank() && region !in name) "$name · ${region.regionName()}" else name
            val link = json.optString("probe_link", "").trim()
            val monthlyTraffic = json.optJSONObject("monthly_traffic")
            val serverId = json.optInt("shared_server_id", id)
            // A revision is kept only for the user's own lines and only when it is a non-negative
            // number; JSON null or a negative value becomes null.
            val revision = if (
                !mine ||
                !json.has("server_revision") ||
                json.isNull("server_revision") ||
                json.optLong("server_revision", -1L) < 0L
            ) {
                null
            } else {
                json.optLong("server_revision", -1L)
            }
            return FunmegoLine(
                id = id,
                sharedServerId = serverId,
                serverRevision = revision,
                titleText = title,
                ip = ip,
                status = status,
                region = region,
                capacityLeft = left,
                usedTrafficText = usedMb?.formatTraffic() ?: "-",
                totalCostText = totalCost.formatMoney(),
                hourlyUsd = hourly.toDoubleOrNull() ?: 0.0,
                trafficGbText = traffic.formatMoney(),
                probeLink = link,
                serviceType = json.optString("service_type", "shared").ifBlank { "shared" },
                billingMode = json.optString("billing_mode", "hourly").ifBlank { "hourly" },
                daysLeft = json.optDouble("days_left", 0.0),
                canReplace = json.optBoolean("can_replace", false),
                monthlyUsedGb = monthlyTraffic?.optDouble("used_gb", 0.0) ?: 0.0,
                monthlyLimitGb = monthlyTraffic?.optInt("limit_gb", 0) ?: 0,
                throttled = monthlyTraffic?.optBoolean("throttled", false) ?: false,
                monthlyPrice = json.optDouble("monthly_price", 0.0),
                monthlyLeft = json.optInt("monthly_left", 0),
                monthlyTrafficGb = json.optInt("monthly_traffic_gb", 0),
            )
        }

        /**
         * Returns the first key whose trimmed value is non-blank and not the literal text "null",
         * or an empty string when none match.
         */
        private fun JSONObject.pick(
            vararg keys: String,
        ): String = keys.firstNotNullOfOrNull { key ->
            optString(key, "").trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
        }.orEmpty()

        private fun String.formatMoney(): String {
            // Non-numeric text is returned unchanged, and blank text becomes "0".
            val value = toDoubleOrNull() ?: return ifBlank { "0" }
            if (value == 0.0) return "0"
            // Rounds to four decimals, then drops trailing zeros and the locale's dot or comma:
            // 0.125 gives "0.1250" and then "0.125", while 2.0 gives "2.0000" and then "2".
            return String.format("%.4f", value).trimEnd('0').trimEnd('.', ',')
        }

        /**
         * The input is in MB: 1536.0 gives "1.50 GB", while 512.0 gives "512.0 MB".
         */
        private fun Double.formatTraffic(): String = if (this >= 1024) {
            String.format("%.2f GB", this / 1024.0)
        } else {
            String.format("%.1f MB", this)
        }

        /**
         * Known region codes map to display names; unknown codes pass through unchanged.
         */
        private fun String.regionName(): String = when (this) {
            "ap-east-1" -> "香港"
            "ap-northeast-1" -> "日本东京"
            "ap-southeast-1" -> "新加坡"
            "us-west-1" -> "美国加州"
            "us-west-2" -> "美国俄勒冈"
            "us-east-1" -> "美国弗吉尼亚"
            "eu-west-1" -> "爱尔兰"
            "eu-central-1" -> "德国法兰克福"
            else -> this
        }
    }
}
