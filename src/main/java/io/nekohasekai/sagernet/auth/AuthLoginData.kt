/*
 * Holds a login response; Gson maps auth_data and is_admin onto camel-case fields.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.annotations.SerializedName

data class AuthLoginData(
    val token: String? = null,
    @SerializedName("auth_data") val authData: String? = null,
    @SerializedName("is_admin") val isAdmin: Boolean? = null
)
