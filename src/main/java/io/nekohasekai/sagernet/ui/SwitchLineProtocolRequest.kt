/*
 * Asks the API for the line's hysteria2 backup details.
 */
package io.nekohasekai.sagernet.ui

import org.json.JSONObject

internal suspend fun FunmegoActivity.switchLineProtocolRequest(line: FunmegoLine): JSONObject =
    api.hysteria2Backup(line.id)
