/*
 * Checks a remote JSON version description, offers an update dialog, downloads the APK through the
 * system DownloadManager, verifies its SHA-256 and opens the package installer. checkForUpdates
 * fetches on an IO coroutine and shows the dialog on the main thread; startDownload validates the
 * URL, registers a completion receiver and then enqueues the download. The receiver passes a
 * finished download to handleDownloadedApk, which checks the hash and either installs or parks the
 * file in pendingApkFile while the user grants install permission. resumePendingInstall retries
 * that parked install. The three mutable fields live in this singleton and are shared across all
 * of these calls.
 */
package io.nekohasekai.sagernet.ui

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.gson.annotations.SerializedName
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.onMainDispatcher
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moe.matsuri.nb4a.utils.JavaUtil
import okhttp3.OkHttpClient
import okhttp3.Request

object AppUpdateManager {

    private const val UPDATE_HOST = "updates.example"
    private const val VERSION_URL = "https://$UPDATE_HOST/download/android-version.json"
    private const val APK_MIME_TYPE = "application/vnd.android.package-archive"

    /**
     * Verified APK waiting for install permission; set only by handleDownloadedApk and cleared by
     * openInstaller or when the file has vanished.
     */
    private var pendingApkFile: File? = null
    /**
     * Id of the most recently enqueued download, or -1 before any; the receiver ignores
     * completions for any other id.
     */
    private var downloadId: Long = -1L
    /**
     * At most one receiver is kept; each new download replaces the previous one.
     */
    private var downloadReceiver: BroadcastReceiver? = null

    private val client by lazy { OkHttpClient.Builder().build() }

    /**
     * Below API 26 there is no per-app install permission to ask for, so this returns true.
     */
    private fun canRequestPackageInstalls(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    /**
     * Yields null on a non-2xx response, an exception inside runCatching, unparsable JSON or
     * content that fails isValid; an empty body parses to null.
     */
    private suspend fun fetchRemoteVersion(): RemoteVersion? {
        return runCatching {
            val request = Request.Builder().url(VERSION_URL).get().build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body?.string() ?: ""
                JavaUtil.gson.fromJson(body, RemoteVersion::class.java)?.takeIf { it.isValid() }
            }
        }.getOrNull()
    }

    private fun handleDownloadedApk(
        activity: ThemedActivity,
        apkFile: File,
        version: RemoteVersion,
    ) {
        if (!apkFile.exists()) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            return
        }

        // A missing or mismatching checksum rejects the downloaded file
        val expectedSha256 = version.sha256.trim()
        // Compared ignoring case because sha256() produces lowercase hex while the JSON may use
        // uppercase.
        if (expectedSha256.isEmpty() || !expectedSha256.equals(sha256(apkFile), ignoreCase = true)) {
            apkFile.delete()
            Toast.makeText(activity, R.string.update_file_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        if (canRequestPackageInstalls(activity)) {
            openInstaller(activity, apkFile)
        } else {
            pendingApkFile = apkFile
            Toast.makeText(activity, R.string.update_install_permission_hint, Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    "package:${activity.packageName}".toUri(),
                ),
            )
        }
    }

    private fun isAllowedApkUrl(uri: Uri): Boolean {
        return uri.scheme.equals("https", ignoreCase = true) &&
            uri.host.equals(UPDATE_HOST, ignoreCase = true) &&
            uri.path?.lowercase(Locale.US)?.endsWith(".apk") == true
    }

    /**
     * A null cursor or a missing row, for example a download removed by the user, counts as
     * failure.
     */
    private fun isDownloadSuccessful(downloadManager: DownloadManager, id: Long): Boolean {
        downloadManager.query(DownloadManager.Query().setFilterById(id))?.use { cursor ->
            if (!cursor.moveToFirst()) return false
            val statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
            return statusIndex >= 0 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL
        }
        return false
    }

    private fun openInstaller(context: Context, apkFile: File) {
        // Once the installer opens, nothing is pending any more.
        pendingApkFile = null
        // The content URI uses the authority packageName + ".fileprovider"; the read grant lets
        // the installer open it, and NEW_TASK allows starting from the plain Context this method
        // takes.
        val apkUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        context.startActivity(
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, APK_MIME_TYPE)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            },
        )
    }

    private fun registerDownloadReceiver(
        activity: ThemedActivity,
        downloadManager: DownloadManager,
        apkFile: File,
        version: RemoteVersion,
    ) {
        // Drops any earlier receiver; runCatching swallows the exception thrown if it was already
        // unregistered.
        downloadReceiver?.let { receiver ->
            runCatching { activity.unregisterReceiver(receiver) }
        }

        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val finishedDownloadId =
                    intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Completions of older or unrelated downloads are ignored, so only the latest
                // enqueued id is handled.
                if (finishedDownloadId != downloadId) return
                // Unregisters itself so each receiver handles exactly one completion.
                runCatching { activity.unregisterReceiver(this) }
                downloadReceiver = null

                if (isDownloadSuccessful(downloadManager, finishedDownloadId)) {
                    handleDownloadedApk(activity, apkFile, version)
                } else {
                    apkFile.delete()
                    Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
                }
            }
        }
        downloadReceiver = receiver

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 an export flag is mandatory, and the broadcast comes from the system
            // download service rather than this app.
            activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            activity.registerReceiver(receiver, filter)
        }
    }

    /**
     * Example: "1.2 beta/3" becomes "1.2_beta_3"; since every other character maps to something,
     * only an empty name falls back to "latest".
     */
    private fun sanitizeFilePart(value: String): String {
        return value.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "latest" }
    }

    /**
     * Streams the file in buffer-sized chunks until read returns -1, then formats each byte as two
     * lowercase hex digits, 64 characters in all.
     */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun showUpdateDialog(activity: ThemedActivity, version: RemoteVersion) {
        // A blank title and a blank size fall back to a resource string and "--".
        val title = version.title.ifBlank { activity.getString(R.string.update_dialog_title) }

        val message = buildString {
            append(activity.getString(R.string.update_version_name, version.versionName))
            append("\n")
            append(activity.getString(R.string.update_apk_size, version.apkSize.ifBlank { "--" }))

            if (version.changelog.isNotEmpty()) {
                append("\n\n")
                append(activity.getString(R.string.update_changelog_title))
                for (item in version.changelog) {
                    append("\n- ")
                    append(item)
                }
            }
        }

        MaterialAlertDialogBuilder(activity).apply {
            setTitle(title)
            setMessage(message)
            // With forceUpdate the dialog can't be cancelled and has no Later button, so Update
            // now is its only button.
            setCancelable(!version.forceUpdate)
            setPositiveButton(R.string.update_now) { _, _ ->
                startDownload(activity, version)
            }
            if (!version.forceUpdate) {
                setNegativeButton(R.string.update_later, null)
            }
        }.show()
    }

    private fun startDownload(activity: ThemedActivity, version: RemoteVersion) {
        val apkUri = version.apkUrl.toUri()
        if (!isAllowedApkUrl(apkUri)) {
            Toast.makeText(activity, R.string.update_file_invalid, Toast.LENGTH_SHORT).show()
            return
        }

        // Example: versionName "1.0 rc" gives app-update-1.0_rc.apk.
        val fileName = "app-update-${sanitizeFilePart(version.versionName)}.apk"
        val downloadDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        if (downloadDir == null) {
            Toast.makeText(activity, R.string.update_download_failed, Toast.LENGTH_SHORT).show()
            return
        }

        val apkFile = File(downloadDir, fileName)
        // Removes a leftover from an earlier attempt so the checksum is computed on the file this
        // download writes.
        if (apkFile.exists()) apkFile.delete()

        val request = DownloadManager.Request(apkUri)
            .setTitle(activity.getString(R.string.update_download_title))
            .setDescription(
                activity.getString(
                    R.string.update_download_description,
                    version.versionName,
                ),
            )
            .setMimeType(APK_MIME_TYPE)
            .setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED,
            )
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                fileName,
            )

        val downloadManager =
            activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Registered before enqueue so a fast completion is not missed; downloadId is set right
        // after, and the completion broadcast is delivered on the main thread, where this click
        // handler also runs.
        registerDownloadReceiver(activity, downloadManager, apkFile, version)
        downloadId = downloadManager.enqueue(request)
        Toast.makeText(activity, R.string.update_download_started, Toast.LENGTH_SHORT).show()
    }

    fun checkForUpdates(activity: ThemedActivity, manual: Boolean) {
        // Network work runs on IO; every UI call is switched back through onMainDispatcher.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val version = fetchRemoteVersion() ?: return@launch
            // The remote versionCode must exceed the fixed value 245; for example 246 shows the
            // dialog, while 245 falls through to the no-update path.
            if (version.versionCode > 245) {
                onMainDispatcher {
                    // Skips the dialog if the activity is finishing by the time the fetch returns.
                    if (!activity.isFinishing) {
                        showUpdateDialog(activity, version)
                    }
                }
                return@launch
            }

            // Automatic checks stay silent; a failed fetch has already returned above, so even a
            // manual check shows no toast then.
            if (manual) {
                onMainDispatcher {
                    Toast.makeText(activity, R.string.check_update_no, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * If permission is still missing, pendingApkFile is kept for the next call.
     */
    fun resumePendingInstall(activity: ThemedActivity) {
        val apkFile = pendingApkFile ?: return
        if (!apkFile.exists()) {
            pendingApkFile = null
            return
        }
        if (canRequestPackageInstalls(activity)) {
            openInstaller(activity, apkFile)
        }
    }

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor and fields absent
     * from the JSON keep these values when Gson parses it.
     */
    data class RemoteVersion(
        val versionCode: Int = 0,
        val versionName: String = "",
        val apkUrl: String = "",
        val apkSize: String = "",
        val sha256: String = "",
        val forceUpdate: Boolean = false,
        val title: String = "",
        @SerializedName("changelog")
        val changelog: List<String> = emptyList(),
    ) {
        /**
         * The sha256 field is not checked here; an empty hash is rejected only after download, in
         * handleDownloadedApk.
         */
        fun isValid(): Boolean {
            return versionCode > 0 &&
                versionName.isNotBlank() &&
                isAllowedApkUrl(apkUrl.toUri())
        }
    }
}
