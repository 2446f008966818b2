/*
 * Fetches billing records from the API, wrapping any thrown exception in a failed Result.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONArray

fun FunmegoActivity.fetchChargeBills(): Result<JSONArray> =
    runCatching { api.billingRecords() }
