/*
 * Stores a manual service domain root in the background, then logs out and opens the home panel so
 * the user signs in again.
 */
package io.nekohasekai.sagernet.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun FunmegoActivity.saveManualDomainRoot(target: String) {
    try {
        withContext(Dispatchers.IO) {
            NewServiceDomains.setManualRoot(this@saveManualDomainRoot, target)
        }
        logout()
        openToolPanel("home")
        toast("域名已保存，请重新登录")
    } catch (e: Exception) {
        toast(e.message ?: "保存失败")
    }
}
