/*
 * Checks update manifests, opens the package download and vets the downloaded file before it is
 * offered for install. metadata keeps a version and url pair only when urlVersion finds that same
 * version in the address. downloadConnection reopens that address, and isValidApk then matches the
 * archive against the installed package. Every network call bypasses any configured proxy and
 * handles redirects itself.
 */
package io.nekohasekai.sagernet.ui

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URI
import java.net.URL

object FunmegoUpdate {

    private const val SUFFIX = "-universal.apk"

    val sources = listOf(
        "https://raw.giteeusercontent.com/example-user/example-repo/raw/master/update.json",
        "https://storage.example/funmego/update.json",
        "https://app.example/api/client/check-update"
    )

    /**
     * Gives null for a non-200 reply, malformed JSON, a missing field or any thrown exception; the
     * return null inside the inlined runCatching block exits metadata directly. Version 1.2.3 is
     * kept only if the url names funmego-1.2.3-universal.apk on an accepted path.
     */
    fun metadata(source: String): Pair<String, String>? = runCatching {
        val connection = (URL(source).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 4000
            instanceFollowRedirects = false
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            val android = JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }).getJSONObject("android")
            val version = android.getString("version").trim()
            val url = android.getString("url").trim()
            if (validVersion(version) && urlVersion(url) == version) version to url else null
        } finally {
            // Runs on every exit, including the early null return, so the connection is always
            // released.
            connection.disconnect()
        }
    }.getOrNull()

    @Throws(IOException::class)
    fun downloadConnection(address: String): HttpURLConnection {
        require(urlVersion(address).isNotEmpty()) { "安装包地址无效" }
        var url = URL(address)
        // At most five requests are made. Each non-200 reply must be a redirect with a Location,
        // which is resolved against the current URL and tried next, so five redirects in a row end
        // in the error below.
        repeat(5) {
            val connection = (url.openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 30000
                instanceFollowRedirects = false
            }
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) return connection
                val location = connection.getHeaderField("Location")
                require(connection.responseCode in listOf(301, 302, 303, 307, 308) && location != null) {
                    "安装包暂不可用"
                }
                url = URL(url, location)
                // Redirects are only followed for gitee downloads, and only to gitee hosts over plain https.
                val allowed = URL(address).host == "gitee.com" &&
                    url.protocol == "https" &&
                    url.userInfo == null &&
                    url.port == -1 &&
                    url.host in listOf("gitee.com", "foruda.gitee.com")
                require(allowed) { "安装包跳转地址无效" }
            } catch (error: Exception) {
                // The caller only receives a connection on success, so a failed one is closed here
                // before rethrowing.
                connection.disconnect()
                throw error
            }
            // The redirect's own response is not used, so it is closed before the next hop.
            connection.disconnect()
        }
        error("安装包跳转次数过多")
    }

    /**
     * Needs exactly three dot-separated parts, each a plain decimal in 0..65535 with no sign or
     * leading zero: 1.10.0 passes, while 1.01.0 and 1.2 give null.
     */
    private fun versionParts(version: String): List<Int>? {
        val parts = version.trim().split('.')
        if (parts.size != 3) return null
        return parts.map { part ->
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..0xffff || value.toString() != part) return null
            value
        }
    }

    fun validVersion(version: String) = versionParts(version) != null

    /**
     * Compares from the left, so 1.10.0 beats 1.9.9; equal or unparsable versions give false.
     */
    fun isNewer(candidate: String, installed: String): Boolean {
        val new = versionParts(candidate) ?: return false
        val old = versionParts(installed) ?: return false
        for (index in new.indices) {
            if (new[index] != old[index]) return new[index] > old[index]
        }
        return false
    }

    // Returns the version encoded in an official package address, or an empty string if the address is not one.
    fun urlVersion(url: String): String = runCatching {
        val uri = URI(url)
        require(uri.scheme == "https" && uri.port == -1 && uri.userInfo == null &&
            uri.query == null && uri.fragment == null)
        val name = uri.path.substringAfterLast('/')
        val version = name.removePrefix("funmego-").removeSuffix(SUFFIX)
        // Comparing the rebuilt name rejects files where the prefix or the suffix was absent and
        // nothing was removed.
        require(validVersion(version) && name == "funmego-$version$SUFFIX")
        val prefix = when (uri.host) {
            "app.example" -> "/apps/"
            "storage.example" -> "/funmego/"
            "gitee.com" -> "/example-user/example-repo/releases/download/v1.0/"
            else -> error("安装包来源无效")
        }
        // rawPath keeps percent-escapes, so an encoded path that decodes to the right name still
        // fails this exact match.
        require(uri.rawPath == prefix + name)
        version
    }.getOrDefault("")

    /**
     * True only when the address carries a version newer than installed; an empty urlVersion makes
     * isNewer false.
     */
    fun isOfficialApk(url: String, installed: String) = isNewer(urlVersion(url), installed)

    private fun PackageInfo.signerBytes() = if (Build.VERSION.SDK_INT >= 28) {
        signingInfo?.apkContentsSigners.orEmpty()
    } else {
        @Suppress("DEPRECATION") signatures.orEmpty()
    }.map { it.toByteArray().toList() }

    @Suppress("DEPRECATION")
    private fun PackageInfo.version() = if (Build.VERSION.SDK_INT >= 28) longVersionCode else versionCode.toLong()

    /**
     * Any exception, such as an unknown installed package, gives false. Otherwise the archive
     * needs the same package name, the url's version as its name, a higher version code and
     * exactly the installed app's nonempty set of signers.
     */
    fun isValidApk(manager: PackageManager, packageName: String, apk: File, url: String): Boolean =
        runCatching {
            val flag = if (Build.VERSION.SDK_INT >= 28) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
            }
            val installed = manager.getPackageInfo(packageName, flag)
            val archive = manager.getPackageArchiveInfo(apk.absolutePath, flag)
                ?: return false
            val oldSigners = installed.signerBytes()
            archive.packageName == packageName && archive.versionName == urlVersion(url) &&
                isOfficialApk(url, installed.versionName.orEmpty()) &&
                archive.version() > installed.version() &&
                oldSigners.isNotEmpty() &&
                archive.signerBytes().toSet() == oldSigners.toSet()
        }.getOrDefault(false)
}
