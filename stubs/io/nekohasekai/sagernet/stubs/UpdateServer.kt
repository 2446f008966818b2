/*
 * Stands for the release hosting the app reads: updates.example (the version file and APK ui/AppUpdateManager.kt
 * fetches), the update files ui/FunmegoUpdate.kt reads on raw.giteeusercontent.com and storage.example with their APK,
 * and the published root lists ui/NewServiceDomains.kt reads on raw.giteeusercontent.com and mirror.example. The
 * release is this build itself: its package (target/resources.ap_) at BuildConfig's version, checksum computed from
 * the served file.
 */
package io.nekohasekai.sagernet.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import io.nekohasekai.sagernet.BuildConfig
import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object UpdateServer : HttpHandler {
    private val apk get() = File(System.getProperty("stubs.apk", "target/resources.ap_"))
    private const val VERSION = BuildConfig.VERSION_NAME
    private const val GITEE = "/example-user/example-repo/raw/master"
    /** The version code published on updates.example; tests may publish an older one. */
    var versionCode = BuildConfig.VERSION_CODE
    /** The version the FunMeGo update files publish; tests may publish a newer one (its APK is still this build). */
    var funmegoVersion = VERSION

    fun register() = listOf("updates.example", "raw.giteeusercontent.com", "storage.example", "mirror.example")
        .forEach { StubServers.site(it, this) }

    override fun handle(exchange: HttpExchange) {
        when (exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':') + exchange.requestURI.path) {
            "updates.example/download/android-version.json" -> {
                val bytes = apk.readBytes()
                exchange.send(200, JSONObject().put("versionCode", versionCode).put("versionName", VERSION)
                    .put("apkUrl", "https://updates.example/download/app-$VERSION.apk").put("apkSize", "%.1f MB".format(bytes.size / 1048576.0))
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                    .put("forceUpdate", false).put("title", VERSION).put("changelog", JSONArray().put("Version $VERSION")))
            }
            "raw.giteeusercontent.com$GITEE/update.json", "storage.example/funmego/update.json" -> exchange.send(200, JSONObject()
                .put("android", JSONObject().put("version", funmegoVersion).put("url", "https://storage.example/funmego/funmego-$funmegoVersion-universal.apk")))
            "updates.example/download/app-$VERSION.apk", "storage.example/funmego/funmego-$funmegoVersion-universal.apk" ->
                exchange.send(200, apk.readBytes(), "application/vnd.android.package-archive")
            "raw.giteeusercontent.com$GITEE/url.txt", "mirror.example/list/url.txt" ->
                exchange.send(200, StubServers.sites(NewServiceServer).joinToString("|"), "text/plain")
            else -> exchange.send(404, "")
        }
    }
}
