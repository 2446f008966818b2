/*
 * Performs three HTTPS calls against a panel API: login, subscription fetch and notice fetch. Each
 * runs a blocking OkHttp call on the IO dispatcher, reads the body as text and parses it with the
 * shared Gson instance. Each then turns the outcome into Success, Failure with an optional
 * message, or NetworkError when an IOException escapes. Login builds an AuthSession from the token
 * and auth string. The other two calls send a caller-supplied auth string as the Authorization
 * header.
 */
package io.nekohasekai.sagernet.auth

import com.google.gson.JsonNull
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import moe.matsuri.nb4a.utils.JavaUtil
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Instances created without a client all share one lazily built OkHttpClient.
 */
class AuthRepository(
    private val client: OkHttpClient = sharedClient,
) {
    /** Runs on IO. */
    suspend fun fetchNotices(authData: String): AuthNoticeResult = withContext(Dispatchers.IO) {
        // A blank auth string yields Failure with no request sent. Otherwise the header is
        // normalized to carry a Bearer prefix.
        val auth = authorizationHeader(authData) ?: return@withContext AuthNoticeResult.Failure()
        try {
            // Adds the current epoch milliseconds as t, so each request URL differs.
            val requestUrl = noticeHttpUrl.newBuilder()
                .addQueryParameter("t", System.currentTimeMillis().toString())
                .build()
            val request = Request.Builder()
                .url(requestUrl)
                .get()
                .header("Authorization", auth)
                .build()
            // use closes the response. Each value returned from the lambda becomes the method's
            // result.
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (text.isBlank()) {
                    return@use AuthNoticeResult.Failure("Empty server response")
                }
                val parsed = runCatching {
                    JavaUtil.gson.fromJson(text, NoticeFetchResponse::class.java)
                }.getOrNull() ?: return@use AuthNoticeResult.Failure()
                // A non-blank message wins; otherwise a non-JsonNull error's toString() is used.
                // For example, message "" and a present error yield the error's text.
                val msg = parsed.message?.takeIf { it.isNotBlank() }
                    ?: parsed.error?.takeIf { it !is JsonNull }?.toString()
                // A non-2xx status fails even when the body carries data.
                if (!response.isSuccessful) {
                    return@use AuthNoticeResult.Failure(msg)
                }
                val data = parsed.data
                if (data != null) AuthNoticeResult.Success(data)
                else AuthNoticeResult.Failure(msg)
            }
        } catch (e: IOException) {
            // IOException is caught before Exception, so network faults stay distinct from parse
            // or other failures, which carry no message.
            AuthNoticeResult.NetworkError
        } catch (e: Exception) {
            AuthNoticeResult.Failure()
        }
    }

    /**
     * Unlike fetchNotices, the auth string is sent verbatim, with no blank check or Bearer
     * normalization.
     */
    suspend fun getSubscribe(authData: String): AuthSubscribeResult = withContext(Dispatchers.IO) {
        try {
            val requestUrl = subscribeHttpUrl.newBuilder()
                .addQueryParameter("t", System.currentTimeMillis().toString())
                .build()
            val request = Request.Builder()
                .url(requestUrl)
                .get()
                .header("Authorization", authData)
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (text.isBlank()) {
                    return@use AuthSubscribeResult.Failure("Empty server response")
                }
                val parsed = runCatching {
                    JavaUtil.gson.fromJson(text, AuthSubscribeResponse::class.java)
                }.getOrNull()
                val msg = parsed?.message?.takeIf { it.isNotBlank() }
                    ?: parsed?.error?.takeIf { it !is JsonNull }?.toString()
                if (!response.isSuccessful) {
                    return@use AuthSubscribeResult.Failure(msg)
                }
                val data = parsed?.data
                // Success requires both status "success" and non-null data. A 2xx response without
                // them is a Failure.
                if (parsed?.status == "success" && data != null) {
                    AuthSubscribeResult.Success(data)
                } else {
                    AuthSubscribeResult.Failure(msg)
                }
            }
        } catch (e: IOException) {
            AuthSubscribeResult.NetworkError
        } catch (e: Exception) {
            AuthSubscribeResult.Failure()
        }
    }

    suspend fun login(email: String, password: String): AuthLoginResult = withContext(Dispatchers.IO) {
        try {
            val body = FormBody.Builder()
                .add("email", email)
                .add("password", password)
                .build()
            val request = Request.Builder()
                .url(loginHttpUrl)
                .post(body)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (text.isBlank()) {
                    return@use AuthLoginResult.Failure("Empty server response")
                }
                val parsed = runCatching {
                    JavaUtil.gson.fromJson(text, AuthLoginResponse::class.java)
                }.getOrNull()
                val msg = parsed?.message?.takeIf { it.isNotBlank() }
                    ?: parsed?.error?.takeIf { it !is JsonNull }?.toString()
                if (!response.isSuccessful) {
                    return@use AuthLoginResult.Failure(msg)
                }
                val data = parsed?.data
                // Prefers the server's authData and falls back to "Bearer " plus the token. For
                // example, token "abc" with blank authData gives "Bearer abc".
                val authData = data?.authData?.takeIf { it.isNotBlank() }
                    ?: data?.token?.takeIf { it.isNotBlank() }?.let { "Bearer $it" }
                // If only authData "Bearer xyz" is present, the token becomes "xyz". The prefix
                // removal is case-sensitive, so "bearer xyz" stays whole.
                val token = data?.token?.takeIf { it.isNotBlank() }
                    ?: authData?.removePrefix("Bearer")?.trim()
                if (parsed?.status == "success" &&
                    !token.isNullOrBlank() &&
                    !authData.isNullOrBlank()
                ) {
                    AuthLoginResult.Success(
                        AuthSession(token, authData, email, data?.isAdmin == true),
                    )
                } else {
                    AuthLoginResult.Failure(msg)
                }
            }
        } catch (e: IOException) {
            AuthLoginResult.NetworkError
        } catch (e: Exception) {
            AuthLoginResult.Failure()
        }
    }

    /**
     * Turns "  abc " into "Bearer abc". "bearer abc" is kept unchanged because the prefix check
     * ignores case.
     */
    private fun authorizationHeader(authData: String): String? {
        val trimmed = authData.trim()
        if (trimmed.isBlank()) return null
        return if (trimmed.startsWith("Bearer ", ignoreCase = true)) trimmed else "Bearer $trimmed"
    }

    companion object {
        private const val LOGIN_URL =
            "https://panel.example/api/v1/passport/auth/login"
        private const val SUBSCRIBE_URL =
            "https://panel.example/api/v1/user/getSubscribe"
        private const val NOTICE_URL =
            "https://panel.example/api/v1/user/notice/fetch"

        /**
         * Built on first access, so it is never created when every instance supplies its own
         * client.
         */
        private val sharedClient: OkHttpClient by lazy { OkHttpClient.Builder().build() }

        /**
         * require throws IllegalArgumentException during companion initialization if a URL is not
         * HTTPS, so the first use of the class would fail.
         */
        internal val loginHttpUrl = LOGIN_URL.toHttpUrl().also {
            require(it.isHttps) { "Auth login must use HTTPS" }
        }
        internal val subscribeHttpUrl = SUBSCRIBE_URL.toHttpUrl().also {
            require(it.isHttps) { "Auth subscribe must use HTTPS" }
        }
        private val noticeHttpUrl = NOTICE_URL.toHttpUrl().also {
            require(it.isHttps) { "Auth notice fetch must use HTTPS" }
        }
    }
}
