/*
 * Checks for and installs a newer app build in three steps. latest fetches and decodes the release
 * manifest, download streams that release's APK into the cache directory and compares its SHA-256
 * with the manifest's, and install passes the file to the system package installer through a
 * FileProvider URI. Each step takes the previous one's result, so they run in that order. latest
 * and download use blocking OkHttp calls and hold the calling thread for the whole transfer.
 */
package id.lorvevan.inbody.data.api

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-update from a release manifest. The app updates by downloading the new
 * APK and handing it to the Android package installer.
 *
 * Flow: GET [MANIFEST_URL] → download the APK to cache → verify SHA-256 →
 * launch the system installer (FileProvider content:// URI).
 */
class AppUpdater(private val context: Context) {

    /**
     * Lenient decoding that ignores unknown keys, so extra manifest fields do not make latest
     * return null.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * The long read timeout limits the wait between received bytes, not the whole APK download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /** The published release, or null if the manifest is missing or unreadable. */
    fun latest(): TabletRelease? {
        // A "lorvevan.manifestUrl" system property replaces the default URL. The millisecond
        // timestamp makes every request URL different.
        val req = Request.Builder()
            .url("${System.getProperty("lorvevan.manifestUrl") ?: MANIFEST_URL}?t=${System.currentTimeMillis()}") // bust CDN cache
            .get().build()
        // execute() throws IOException on a network failure rather than returning null; only HTTP
        // errors and unreadable bodies give null.
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val text = resp.body?.string()
            // An empty or malformed body fails to decode and yields null instead of an exception.
            return runCatching { json.decodeFromString<TabletRelease>(text.orEmpty()) }.getOrNull()
        }
    }

    /** Download the release APK into app cache, verify its hash, return the file. */
    fun download(release: TabletRelease): File {
        // mkdirs does nothing if the directory already exists.
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Clear stale APKs so we never install an old download.
        dir.listFiles()?.forEach { it.delete() }
        // The file name carries the release's versionCode, and the directory was just emptied, so
        // it holds at most this one APK.
        val apk = File(dir, "clinic-inbody-${release.versionCode}.apk")

        val req = Request.Builder().url(release.apkUrl).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw ApiException("Update download failed (HTTP ${resp.code})")
            val body = resp.body ?: throw ApiException("Update download was empty")
            // Stream to disk rather than holding the APK in memory.
            apk.outputStream().use { out -> body.byteStream().copyTo(out) }
        }

        // Integrity: reject the file if its hash doesn't match the manifest.
        val expected = release.sha256?.trim()?.lowercase().orEmpty()
        // A manifest without a sha256 value skips the comparison, and the downloaded file is
        // returned as is.
        if (expected.isNotBlank()) {
            val actual = sha256(apk)
            // Both sides are lowercase hex, because the manifest value was trimmed and lowercased
            // and sha256 writes lowercase.
            if (actual != expected) {
                apk.delete()
                throw ApiException("Update file is corrupted. Try again.")
            }
        }
        return apk
    }

    /** Open the system package installer for the downloaded APK. */
    fun install(apk: File) {
        // The authority is built from the package name. FileProvider throws if the file is not
        // under a path configured for that provider.
        val uri = FileProvider.getUriForFile(
            context, "${context.packageName}.fileprovider", apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)        // installer reads our content:// URI
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)                 // launched from a non-activity context
        }
        // The installer runs in its own task, and this call returns without waiting for the
        // install to finish.
        context.startActivity(intent)
    }

    /**
     * Hashes the file in 64 KiB chunks, so the APK is never held in memory all at once.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, which ends the loop.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each digest byte becomes two hex digits, with negative bytes written unsigned: 0x0A
        // gives "0a" and -1 gives "ff". The 32 bytes give 64 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        /**
         * Used only when the lorvevan.manifestUrl system property is not set.
         */
        const val MANIFEST_URL = "https://dl.updates.example/latest.json"
    }
}
