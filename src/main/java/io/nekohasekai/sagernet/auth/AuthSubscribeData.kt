/*
 * Subscription payload with plan, traffic quota, used upload and download counters, expiry, and
 * subscribe URL.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * The u and d keys map to the byte counters, while expiredAt and plan stay raw JSON for callers.
 */
data class AuthSubscribeData(
    @SerializedName("plan_id")
    val planId: Long? = null,
    val token: String? = null,
    @SerializedName("transfer_enable")
    val transferEnable: Long? = null,
    @SerializedName("u")
    val uploadBytes: Long? = null,
    @SerializedName("d")
    val downloadBytes: Long? = null,
    @SerializedName("expired_at")
    val expiredAt: JsonElement? = null,
    val plan: JsonElement? = null,
    val email: String? = null,
    val uuid: String? = null,
    @SerializedName("subscribe_url")
    val subscribeUrl: String? = null,
)
