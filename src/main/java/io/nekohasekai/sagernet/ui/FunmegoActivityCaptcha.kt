/*
 * Fetches captcha image bytes from api off the main thread and shows them decoded in the given
 * ImageView, or toasts on a failed request or undecodable bytes.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.BitmapFactory
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun FunmegoActivity.loadCaptcha(codeImage: ImageView) {
    lifecycleScope.launch(Dispatchers.IO) {
        runCatching { api.captchaImage() }.also {
            // Views and toasts are touched only here, after switching back to Main.
            withContext(Dispatchers.Main) {
                it.onSuccess { bytes ->
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    if (bitmap != null) codeImage.setImageBitmap(bitmap) else toast("验证码图片解析失败")
                }
                it.onFailure { toast(it.message ?: "验证码加载失败") }
            }
        }
    }
}
