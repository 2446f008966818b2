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

internal class FunmegoNewServiceLoginFlow(private val incomingEmail: String, private val service: FunmegoNewService, private val password: String) : suspend () -> Unit {
    override suspend fun invoke() {
        val email = incomingEmail.trim().lowercase(Locale.ROOT)
        NewServiceLog.event(service.ctx, "login.begin")
        val request = JSONObject().put("email", email).put("password", password)
        val success = service.api("login", request)
        // A reply marked admin aborts before anything is saved, so no token is kept.
        if (success.optBoolean("admin")) throw IllegalArgumentException("请使用测试用户账号")
        withContext(Dispatchers.IO) {
            NewServiceSession.save(service.ctx, success)
        }
        service.token = success.getString("token")
        service.prefs.edit().putString("token", service.token).putString("email", email).apply()
        service.ctx.getSharedPreferences("funmego", Context.MODE_PRIVATE).edit().putString("account", email).apply()
        service.refresh()
        service.resume()
        service.message = "登录成功"
        NewServiceLog.event(service.ctx, "login.success")
        // A failed legacy lookup yields a placeholder balance and does not affect the login that
        // already finished.
        service.scope.launch {
            val balance = try {
                service.host.legacyLogin(email, password)
            } catch (error: Exception) {
                "暂不可用"
            }
            service.legacyBalance = balance
            // Skips the account update if the user logged out or switched email while the lookup
            // was running.
            if (service.loggedIn && service.prefs.getString("email", "") == email) service.host.account(email, service.currentBalance())
        }
    }
}
