/*
 * Sends the old and new password to the API on the IO dispatcher; on success it logs out and opens
 * the home panel to force a new login.
 */
package io.nekohasekai.sagernet.ui

import android.widget.EditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FunmegoActivity.changeAccountPassword(oldInput: EditText, newPassword: String) {
    try {
        withContext(Dispatchers.IO) {
            api.changePassword(oldInput.text.toString(), newPassword)
        }
        logout()
        openToolPanel("home")
        toast("密码已修改，请重新登录")
    } catch (e: Exception) {
        toast(e.message ?: "修改失败")
    }
}
