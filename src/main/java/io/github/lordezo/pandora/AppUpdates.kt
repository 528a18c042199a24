/*
 * Runs app update checks against the GitHub Releases API from a single app-wide object. It builds
 * an UpdateChecker and gives it a main-thread scope, the installed version name, a monotonic
 * clock, a fetch step moved onto the IO dispatcher, and a logger. When fetchRelease is called, it
 * requests up to 30 releases, reads a response of at most 2 MiB, and turns each release and its
 * assets into candidates. It then leaves the choice to newestRelease. Callers observe state, and
 * check, retryFailedCheck and dismiss only forward to the checker.
 */
package io.github.lordezo.pandora

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray

/** GitHub Releasesを取得し、UpdateStateで新バージョンを通知する更新チェック器。 */
object AppUpdates {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope. Main.immediate skips
     * a re-dispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val checker = UpdateChecker(
        scope = scope,
        currentVersion = BuildConfig.VERSION_NAME,
        now = { SystemClock.elapsedRealtime() },
        fetch = { beta, offer -> withContext(Dispatchers.IO) { fetchRelease(beta, offer) } },
        log = { message -> AppLog.info("バージョンチェック", message) },
    )

    /**
     * This is the same flow instance as checker.state, so observers see every update the checker
     * publishes.
     */
    val state: MutableStateFlow<UpdateState> = checker.state

    fun check(manual: Boolean = false, beta: Boolean = false, offer: Boolean = false) =
        checker.check(manual, beta, offer)

    fun retryFailedCheck() {
        // A retry passes the default arguments, so manual, beta and offer are all false, whatever
        // flags the failed check used.
        if (state.value.failed) check()
    }

    fun dismiss() = checker.dismiss()

    /** GitHub APIからReleasesを取得し、条件に合う最新リリースを選ぶ。 */
    private fun fetchRelease(beta: Boolean, offer: Boolean): AppRelease? {
        val connection = URL(RELEASES_URL.replace("https://github.com/", "https://api.github.com/repos/") + "?per_page=30")
            .openConnection() as HttpURLConnection
        try {
            // With caching off, a stored response cannot hide a newly published release.
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Accept", "application/vnd.github+json")
            connection.setRequestProperty("User-Agent", "YoutubePandora-Android/${BuildConfig.VERSION_NAME}")
            connection.setRequestProperty("X-GitHub-Api-Version", "2022-11-28")

            // Reading responseCode sends the request. Any status other than 200 throws
            // IllegalArgumentException out of fetchRelease, after the finally block disconnects.
            val code = connection.responseCode
            require(code == HttpURLConnection.HTTP_OK) { "GitHub HTTP $code" }
            // 応答は最大2MiBまで読み込む
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The limit is checked before writing. With 2,090,000 bytes held and 8,192
                    // more read, the total passes 2,097,152 and the read throws, so the buffer
                    // never goes over the cap.
                    require(output.size() + read <= 2 * 1024 * 1024) { "バージョン情報が大きすぎます。" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // JSONArray throws JSONException when the top-level value is not an array.
            val releases = JSONArray(String(body, Charsets.UTF_8))
            val candidates = buildList {
                for (releaseIndex in 0 until releases.length()) {
                    // Entries that are not objects are skipped. Missing fields fall back to the
                    // opt defaults: an empty string, false or 0.
                    val release = releases.optJSONObject(releaseIndex) ?: continue
                    val assets = release.optJSONArray("assets") ?: JSONArray()
                    add(
                        ReleaseCandidate(
                            tag = release.optString("tag_name"),
                            draft = release.optBoolean("draft"),
                            preview = release.optBoolean("prerelease"),
                            notes = release.optString("body"),
                            assets = buildList(assets.length()) {
                                for (assetIndex in 0 until assets.length()) {
                                    val asset = assets.optJSONObject(assetIndex) ?: continue
                                    add(
                                        ReleaseAsset(
                                            name = asset.optString("name"),
                                            url = asset.optString("browser_download_url"),
                                            uploaded = asset.optString("state") == "uploaded",
                                            size = asset.optLong("size"),
                                            digest = asset.optString("digest", ""),
                                        ),
                                    )
                                }
                            },
                        ),
                    )
                }
            }
            // The installed version and the caller's beta and offer flags are passed on to
            // newestRelease, and the result may be null.
            return newestRelease(candidates, BuildConfig.VERSION_NAME, beta, offer, true)
        } finally {
            // Because this is in finally, it runs after success, an HTTP error, the size limit or
            // a parse failure.
            connection.disconnect()
        }
    }

}
