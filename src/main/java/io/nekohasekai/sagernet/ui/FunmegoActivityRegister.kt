/*
 * Registers an account through api.register, then on the main thread hides the loading indicator
 * and either stores the credentials and session cookie, fills the login fields and refreshes data,
 * or loads a new captcha and clears its input for another try.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FunmegoActivity.registerAccount(
    email: String,
    pwd: String,
    code: String,
    invite: String,
    dialog: AlertDialog,
    codeInput: EditText,
    codeImage: ImageView,
) {
    runCatching { api.register(email, pwd, code, invite) }.also {
        withContext(Dispatchers.Main) {
            // hideLoading runs before either branch, so the indicator is cleared on success and
            // failure alike.
            hideLoading()
            it.onSuccess {
                dialog.dismiss()
                prefs.edit {
                    putString("account", email)
                    putString("password", pwd)
                    putString("cookie_header", api.cookieHeader())
                }
                accountInput.setText(email)
                passwordInput.setText(pwd)
                toast("注册成功，已自动登录")
                refreshData()
            }
            it.onFailure {
                loadCaptcha(codeImage)
                codeInput.setText("")
                toast(it.message ?: "注册失败")
            }
        }
    }
}
