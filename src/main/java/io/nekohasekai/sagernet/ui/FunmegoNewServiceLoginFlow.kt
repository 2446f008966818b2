/*
 * Logs a user in by calling the login API, saving the session and token, and refreshing state,
 * then fetches a legacy balance in the background.
 */
package io.nekohasekai.sagernet.ui

import android.content.Context

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class FunmegoNewServiceLoginFlow(private val `$incomingEmail`: String, private val `this$0`: FunmegoNewService, private val `$password`: String) : suspend () -> Unit {
    override suspend fun invoke() {
        val email = `$incomingEmail`.trim().lowercase(Locale.ROOT)
        NewServiceLog.event(`this$0`.ctx, "login.begin")
        val request = JSONObject().put("email", email).put("password", `$password`)
        val success = `this$0`.api("login", request)
        // A reply marked admin aborts before anything is saved, so no token is kept.
        if (success.optBoolean("admin")) throw IllegalArgumentException("请使用测试用户账号".toString())
        withContext(Dispatchers.IO) {
            NewServiceSession.save(`this$0`.ctx, success)
        }
        `this$0`.token = success.getString("token")
        `this$0`.prefs.edit().putString("token", `this$0`.token).putString("email", email).apply()
        `this$0`.ctx.getSharedPreferences("funmego", Context.MODE_PRIVATE).edit().putString("account", email).apply()
        `this$0`.refresh()
        `this$0`.resume()
        `this$0`.message = "登录成功"
        NewServiceLog.event(`this$0`.ctx, "login.success")
        // A failed legacy lookup yields a placeholder balance and does not affect the login that
        // already finished.
        `this$0`.scope.launch {
            val balance = try {
                `this$0`.host.legacyLogin(email, `$password`)
            } catch (error: Exception) {
                "暂不可用"
            }
            `this$0`.legacyBalance = balance
            // Skips the account update if the user logged out or switched email while the lookup
            // was running.
            if (`this$0`.loggedIn && `this$0`.prefs.getString("email", "") == email) `this$0`.host.account(email, `this$0`.currentBalance())
        }
    }
}
