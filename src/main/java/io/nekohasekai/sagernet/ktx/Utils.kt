@file:OptIn(DelicateCoroutinesApi::class)

package io.nekohasekai.sagernet.ktx

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.nekohasekai.sagernet.fmt.Serializable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun runOnDefaultDispatcher(block: suspend CoroutineScope.() -> Unit) =
    GlobalScope.launch(Dispatchers.Default, block = block)

fun LifecycleOwner.runOnLifecycleDispatcher(block: suspend CoroutineScope.() -> Unit) =
    lifecycleScope.launch(Dispatchers.Default, block = block)

suspend fun <T> onMainDispatcher(block: suspend CoroutineScope.() -> T) =
    withContext(Dispatchers.Main.immediate, block = block)

fun Context.launchCustomTab(link: String) {
    CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(link))
}

@JvmName("launchCustomTabIn")
fun launchCustomTab(context: Context, link: String) = context.launchCustomTab(link)

fun Throwable.getReadableMessage(): String = localizedMessage?.takeIf { it.isNotBlank() } ?: javaClass.simpleName

fun <T : Serializable> T.applyDefaultValues(): T {
    initializeDefaultValues()
    return this
}
