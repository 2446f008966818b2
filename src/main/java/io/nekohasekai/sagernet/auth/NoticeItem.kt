/*
 * Models one notice entry in a fetch reply's data list; every field defaults to null, and
 * SerializedName maps the three snake_case JSON keys to camelCase properties.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.annotations.SerializedName

data class NoticeItem(
    val id: Long? = null,
    val sort: Int? = null,
    val title: String? = null,
    val content: String? = null,
    val show: Boolean? = null,
    @SerializedName("img_url") val imgUrl: String? = null,
    val tags: List<String>? = null,
    @SerializedName("created_at") val createdAt: Long? = null,
    @SerializedName("updated_at") val updatedAt: Long? = null
)
