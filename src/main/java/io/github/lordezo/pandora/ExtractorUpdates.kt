/*
 * Runs and tracks updates of the bundled extractor. One ExtractorUpdateChecker is built lazily and
 * shared. It gets a main-thread scope, an elapsed-time clock and a lookup that, on IO, pairs the
 * current version with the latest stable release fetched as JSON. start launches DownloadService
 * with the UPDATE action and marks the checker started. finished rereads the installed version and
 * reports the outcome to the same checker.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets

object ExtractorUpdates {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var checker: ExtractorUpdateChecker? = null

    /**
     * Only the first call builds the checker; it keeps the application context, never an activity.
     */
    fun owner(context: Context): ExtractorUpdateChecker {
        val app = context.applicationContext
        return checker ?: ExtractorUpdateChecker(
            scope,
            SystemClock::elapsedRealtime,
            {
                withContext(Dispatchers.IO) {
                    val installed = BundledExtractor.version(app)
                    // If shouldInstallExtractor approves replacing the installed copy, the bundled
                    // version counts as current; otherwise a null installed version makes
                    // requireNotNull throw.
                    val current = if (shouldInstallExtractor(installed)) BUNDLED_EXTRACTOR_VERSION else requireNotNull(installed)
                    val connection = (URL("https://api.github.com/repos/yt-dlp/yt-dlp/releases/latest")
                        .openConnection() as HttpURLConnection)
                    try {
                        connection.connectTimeout = 10_000
                        connection.readTimeout = 10_000
                        connection.useCaches = false
                        connection.setRequestProperty("Accept", "application/vnd.github+json")
                        connection.setRequestProperty(
                            "User-Agent",
                            "YoutubePandora-Android/${BuildConfig.VERSION_NAME}",
                        )
                        // A non-200 status, a body over 1 MiB or a release that
                        // stableExtractorRelease returns null for all throw out of the lookup.
                        require(connection.responseCode == HttpURLConnection.HTTP_OK)
                        val body = connection.inputStream.use { input ->
                            input.readBytesLimited(1024 * 1024)
                        }
                        val release = JSONObject(body.toString(Charsets.UTF_8))
                        current to requireNotNull(stableExtractorRelease(release))
                    } finally {
                        connection.disconnect()
                    }
                }
            },
        ).also { checker = it }
    }

    fun start(context: Context) {
        // Nothing starts while the store is busy or an update runs; a service that fails to start
        // completes the checker as failed.
        if (Store.state.value.busy) return
        val owner = owner(context)
        if (owner.state.value.updating) return
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, DownloadService::class.java).setAction("UPDATE"),
            )
            owner.started()
        } catch (failure: Throwable) {
            owner.completed(null, false, failure.message.orEmpty())
        }
    }

    fun finished(context: Context, successful: Boolean, message: String) {
        val app = context.applicationContext
        val owner = owner(app)
        scope.launch {
            val version = withContext(Dispatchers.IO) { BundledExtractor.version(app) }
            owner.completed(version, successful, message)
        }
    }
}

/**
 * Reads to end of stream and throws once the total would pass limit: 1,048,000 bytes held plus an
 * 8,192-byte read fails at 1 MiB.
 */
private fun InputStream.readBytesLimited(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = read(buffer)
        if (read < 0) return output.toByteArray()
        require(output.size() + read <= limit)
        output.write(buffer, 0, read)
    }
}
