/*
 * End-to-end tests of DownloadService and the engine against a local VideoSite, with
 * MediaStoreStandIn registered and DeviceHost started before each test. Intents reach the service
 * through send(), which reuses the running service or builds a new one once the old one stopped
 * itself. Notification buttons go through press(), which replays the intent saved in notification
 * 101's action. Most tests then wait in settle() until Store is no longer busy. They check queue
 * statuses, the message, the saved MediaStore rows and, through the host's ffprobe, the saved
 * file's streams. The last test calls the audio-selection and format-selector functions directly.
 */
package io.github.lordezo.pandora

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import io.github.lordezo.pandora.host.DeviceHost
import io.github.lordezo.pandora.host.MediaStoreStandIn
import io.github.lordezo.pandora.host.VideoSite
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The queue's jobs through the real DownloadService and Engine, on the host's stand-ins (see README). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the MP3 cover is decoded and encoded for real
class DownloadTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Rebuilt under cacheDir/site in start() and closed in stop().
     */
    private lateinit var site: VideoSite
    /**
     * Null until the first send, and replaced whenever the current service has stopped itself.
     */
    private var service: ServiceController<DownloadService>? = null
    /**
     * Counts startCommand calls so each start gets a fresh start id.
     */
    private var starts = 0
    private val state get() = Store.state.value
    /**
     * Shadow of the notification manager, looked up on each use.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

    /**
     * Store.init runs after the state is emptied, so the queue and preferences come only from
     * storage.
     */
    @Before fun start() {
        TestHost.begin()
        MediaStoreStandIn.register()
        DeviceHost.start()
        site = VideoSite(File(context.cacheDir, "site"))
        Store.state.value = ScreenState()
        Store.init(context)
    }

    /**
     * TestHost.end runs first, then the service is destroyed if one was built, then the site is
     * closed.
     */
    @After fun stop() { TestHost.end(); service?.destroy(); site.close() }

    private fun intent(action: String) = Intent(context, DownloadService::class.java).setAction(action)

    // As on the device, a service that stopped itself is destroyed and the next intent starts a new one.
    private fun send(intent: Intent) {
        // True when no service exists yet (null != false) or when the current one stopped itself;
        // a service still running keeps receiving intents.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } != false) {
            service?.destroy()
            service = Robolectric.buildService(DownloadService::class.java, intent).create()
        }
        // ++starts makes the first start id 1, then 2, and so on.
        service!!.withIntent(intent).startCommand(0, ++starts)
    }

    /**
     * Polls until Store reports not busy, with 90 as the limit passed to ScreenNodes.waitFor.
     */
    private fun settle() = ScreenNodes.waitFor("the service's work", 90) { !state.busy }

    // The notification's button with this title, pressed.
    private fun press(button: String) =
        send(shadowOf(notifications.getNotification(101).actions.single { it.title == button }.actionIntent).savedIntent)

    /**
     * Replaces the whole queue directly, bypassing receiveShare.
     */
    private fun queue(vararg videos: Video) { Store.state.value = state.copy(videos = videos.toList()) }

    /**
     * The key is generic: plus the last path segment, so a URL ending in /failed gets key
     * generic:failed. The video has a 2.0 duration and the waiting status unless a status is
     * given.
     */
    private fun video(url: String, status: String = "待機中") =
        Video("generic:${url.substringAfterLast('/')}", url, "動画", "Generic", 2.0, status = status)

    /**
     * Returns the first row of a content query as strings, one per requested column in the order
     * asked. use closes the cursor.
     */
    private fun row(uri: String, vararg columns: String) =
        context.contentResolver.query(Uri.parse(uri), columns, null, null, null)!!.use { c -> c.moveToFirst(); columns.indices.map(c::getString) }

    // ffprobe's reading of a saved file.
    private fun probe(uri: String): JSONObject {
        // ffprobe needs a file path, so the saved content is first copied to cacheDir/probe.
        val copy = File(context.cacheDir, "probe").apply { outputStream().use { out -> context.contentResolver.openInputStream(Uri.parse(uri))!!.use { it.copyTo(out) } } }
        // Runs the host's ffprobe with JSON output of streams and format; start throws if
        // /usr/bin/ffprobe does not exist.
        val ffprobe = ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-show_streams", "-show_format", "-of", "json", copy.path).start()
        return JSONObject(ffprobe.inputStream.bufferedReader().readText())
    }

    /**
     * Lists the stream objects of ffprobe's output in their order.
     */
    private fun JSONObject.streams() = getJSONArray("streams").let { a -> (0 until a.length()).map(a::getJSONObject) }

    /**
     * Two made pages and one missing page: the two are queued with their titles and durations, and
     * the dead link is counted in a failure message mentioning 404.
     */
    @Test fun fetchAddsEachLinkAndCountsTheDeadOne() {
        val first = site.make("first", "最初の動画")
        val second = site.make("second", "次の動画", seconds = 3)
        send(intent("FETCH").putExtra("urls", "$first\n$second\n${site.base}/gone.html"))
        settle()
        // The first page keeps the default 2 seconds; the second was made with 3.
        assertEquals(listOf("最初の動画" to 2.0, "次の動画" to 3.0), state.videos.map { it.title to it.duration })
        assertTrue(state.message, state.message.startsWith("1 件のURLで失敗: ") && "404" in state.message)
    }

    @Test fun refreshRereadsOneVideo() {
        val first = site.make("first", "最初の動画")
        val second = site.make("second", "次の動画")
        Store.receiveShare("$first $second")
        send(intent("REFRESH").putExtra("urls", first))
        settle()
        // Only the first link was refreshed. It gains title, duration, thumbnail and resolved,
        // while the second keeps its URL as title, no duration and resolved false.
        val (one, two) = state.videos
        assertEquals(listOf("最初の動画", 2.0, "${site.base}/first.jpg", true), listOf(one.title, one.duration, one.thumbnail, one.resolved))
        assertEquals(listOf(second, null, false), listOf(two.title, two.duration, two.resolved))
        assertEquals("情報を取得しました。保存する動画を選んでください。", state.message)
    }

    @Test fun downloadSavesAnMp4AndCountsDoneAndFailed() {
        val link = site.make("clip", "テスト動画")
        Store.receiveShare("$link ${site.base}/gone.html")
        send(intent("DOWNLOAD"))
        // While the job runs, notification 101 carries the app title; after settling it is gone.
        assertEquals("Youtube Pandora!", notifications.getNotification(101).extras.getString("android.title"))
        settle()
        assertEquals("完了 1 件 / 失敗 1 件", state.message)
        assertNull(notifications.getNotification(101))
        val (saved, dead) = state.videos
        assertEquals(listOf("完了", "テスト動画"), listOf(saved.status, saved.title))
        // is_pending 0 means the row was published, under the MP4 relative path with type
        // video/mp4.
        assertEquals(listOf(saveRelativePath("MP4"), "video/mp4", "0"), row(saved.savedUri, "relative_path", "mime_type", "is_pending"))
        // The display name starts with the title followed by an opening bracket.
        assertTrue(row(saved.savedUri, "_display_name")[0].startsWith("テスト動画 ["))
        assertTrue(SavedDownloads.state.value.containsDownload(saved, "MP4"))
        assertEquals("失敗", dead.status)
        assertTrue(dead.error, "404" in dead.error)
    }

    /**
     * With artwork mode サムネイル the MP3 carries the thumbnail. ffprobe reports it as a video stream
     * with attached_pic 1 beside the mp3 audio stream.
     */
    @Test fun downloadSavesAnMp3WithTheThumbnailAsCover() {
        val link = site.make("song", "テスト曲")
        Store.preferences(Preferences(format = "MP3", artworkMode = "サムネイル"))
        Store.receiveShare(link)
        send(intent("DOWNLOAD"))
        settle()
        val saved = state.videos.single()
        assertEquals("完了 1 件 / 失敗 0 件", state.message)
        assertEquals(listOf(saveRelativePath("MP3"), "audio/mpeg"), row(saved.savedUri, "relative_path", "mime_type"))
        val streams = probe(saved.savedUri).streams()
        assertEquals("mp3", streams.single { it.getString("codec_type") == "audio" }.getString("codec_name"))
        assertEquals(1, streams.single { it.getString("codec_type") == "video" }.getJSONObject("disposition").getInt("attached_pic"))
    }

    /**
     * A range from 1 to 3 seconds on a 4-second video keeps 2 seconds, within 0.1. SavedDownloads
     * records the download with the range key clip:1:3.
     */
    @Test fun aSaveRangeKeepsOnlyThatRange() {
        val link = site.make("long", "長い動画", seconds = 4)
        Store.preferences(Preferences(saveRange = SaveRange(true, 1, 3)))
        Store.receiveShare(link)
        send(intent("DOWNLOAD"))
        settle()
        val saved = state.videos.single()
        assertEquals("完了", saved.status)
        assertTrue(row(saved.savedUri, "_display_name")[0], row(saved.savedUri, "_display_name")[0].endsWith(".mp4"))
        assertEquals(2.0, probe(saved.savedUri).getJSONObject("format").getString("duration").toDouble(), 0.1)
        assertTrue(SavedDownloads.state.value.containsDownload(saved, "MP4", "clip:1:3"))
    }

    @Test fun pauseKeepsThePartialFileAndResumeFinishes() {
        val link = site.make("slow", "遅い動画", slow = true)
        Store.receiveShare(link)
        send(intent("DOWNLOAD"))
        val workspace = transferWorkspace(context.cacheDir, state.videos.single(), state.preferences)
        // A lambda so each call lists the workspace again, counting only .part files that already
        // hold data.
        val partial = { workspace.listFiles().orEmpty().filter { it.name.endsWith(".part") && it.length() > 0 } }
        ScreenNodes.waitFor("a partial download", 60) { partial().isNotEmpty() }
        press("一時停止")
        ScreenNodes.waitFor("the pause", 30) { state.paused }
        assertEquals(listOf("一時停止中", "一時停止"), listOf(state.message, state.videos.single().status))
        assertTrue(partial().isNotEmpty())
        // No child process is left, so the pause ended the transfer process while keeping its
        // partial file.
        assertEquals(0L, ProcessHandle.current().children().count())
        press("再開")
        settle()
        assertEquals("完了 1 件 / 失敗 0 件", state.message)
        assertEquals("完了", state.videos.single().status)
    }

    @Test fun cancelMarksTheVideoAndRemovesItsWorkspace() {
        val link = site.make("slow", "遅い動画", slow = true)
        Store.receiveShare(link)
        send(intent("DOWNLOAD"))
        val workspace = transferWorkspace(context.cacheDir, state.videos.single(), state.preferences)
        ScreenNodes.waitFor("a partial download", 60) { workspace.listFiles().orEmpty().any { it.name.endsWith(".part") } }
        press("キャンセル")
        settle()
        assertEquals(listOf("キャンセルしました。待機中の動画は残っています。", "キャンセル"), listOf(state.message, state.videos.single().status))
        // Cancel deletes the whole workspace and leaves no child process.
        assertFalse(workspace.exists())
        assertEquals(0L, ProcessHandle.current().children().count())
    }

    @Test fun retryTakesOnlyTheFailedAndExcludeSavedDeselectsWhatIsSaved() {
        val failed = site.make("failed", "失敗した動画")
        val waiting = site.make("waiting", "待機中の動画")
        queue(video(failed, "失敗"), video(waiting))
        // With retry set, only the failed video is downloaded; the waiting one keeps its status.
        send(intent("DOWNLOAD").putExtra("retry", true))
        settle()
        assertEquals("完了 1 件 / 失敗 0 件", state.message)
        assertEquals(listOf("完了", "待機中"), state.videos.map { it.status })
        // With the same keys queued again, excludeSaved deselects only the video already saved as
        // MP4.
        queue(video(failed), video(waiting))
        SavedDownloads.excludeSaved()
        assertEquals(listOf(false, true), state.videos.map { it.selected })
        // A different format, or a save range, makes the earlier MP4 download not count as saved,
        // so both videos stay selected.
        for (preferences in listOf(Preferences(format = "MP3"), Preferences(saveRange = SaveRange(true, 0, 1)))) {
            Store.preferences(preferences)
            queue(video(failed), video(waiting))
            SavedDownloads.excludeSaved()
            assertEquals(listOf(true, true), state.videos.map { it.selected })
        }
    }

    /**
     * With the preference on, the Japanese auto-dub track is kept. Its language tag is jpn and the
     * format's genre tag is AUTO_DUBBED_MARKER.
     */
    @Test fun preferJapaneseAudioKeepsTheJapaneseTrackAndMarksTheAutoDub() {
        val link = site.makeDubbed("dub", "吹き替え動画")
        Store.preferences(Preferences(preferJapaneseAudio = true))
        Store.receiveShare(link)
        send(intent("DOWNLOAD"))
        settle()
        val saved = state.videos.single()
        assertEquals(listOf("完了", "日本語の自動吹き替えを使用"), listOf(saved.status, saved.audioInfo))
        val file = probe(saved.savedUri)
        assertEquals("jpn", file.streams().single { it.getString("codec_type") == "audio" }.getJSONObject("tags").getString("language"))
        assertEquals(AUTO_DUBBED_MARKER, file.getJSONObject("format").getJSONObject("tags").getString("genre"))
        // The saved file's audio metadata matches the revision read from that same file.
        assertTrue(SavedAudioMetadata.matches(context, saved.savedUri, SavedAudioMetadata.revision(context, saved.savedUri)))
    }

    @Test fun audioLinesDecideWhichTrackIsKeptAndMarked() {
        // Builds a PANDORA_AUDIO line from a role (null or quoted), the selected and available
        // track lists, and an optional single format.
        fun line(role: String?, selected: String, available: String, single: String = "null") =
            "PANDORA_AUDIO|{\"role\":${role?.let { "\"$it\"" }},\"selected\":[$selected],\"single\":$single,\"available\":[$available]}"
        // Builds one track object; a null language becomes JSON null.
        fun track(id: String, codec: String, language: String?, note: String) =
            "{\"format_id\":\"$id\",\"acodec\":\"$codec\",\"language\":${language?.let { "\"$it\"" }},\"format_note\":\"$note\"}"
        val picture = track("137", "none", null, "1080p")
        val ja = track("140-ja", "mp4a.40.2", "ja", "Japanese")
        val en = track("140-en", "mp4a.40.2", "en", "English (original)")
        val de = track("140-de", "mp4a.40.2", "de", "German (dubbed-auto)")
        val marker = listOf("-metadata", "genre=$AUTO_DUBBED_MARKER")
        // Each case gives the line, the expected label and whether the auto-dub marker is added.
        // For example, role dubbed-auto with picture and ja selected gives the auto-dub label and
        // the marker.
        for ((audio, label, marked) in listOf(
            Triple(line(null, "$picture,$ja", "$picture,$ja,$en"), "日本語音声を使用", false),
            Triple(line("dubbed-auto", "$picture,$ja", "$ja,$en"), "日本語の自動吹き替えを使用", true),
            Triple(line("original", "$picture,$en", "$ja,$en"), "日本語音声を選択できず、通常音声を使用", false),
            Triple(line(null, "$picture,$en", "$en,$de"), "日本語音声なし・元音声を使用", false),
            Triple(line(null, "$picture,$de", "$en,$de"), "自動吹き替え音声を使用", true),
            // A role given by the site outranks the note; an original is never marked.
            Triple(line("original", de, de), "日本語音声なし・元音声を使用", false),
            // Fields yt-dlp leaves as NA are read from the same format among those available.
            Triple(line(null, track("140-ja", "NA", "NA", "NA"), ja), "日本語音声を使用", false),
            // A merged "video+audio" format with no requested list is split by the available ones.
            Triple(line(null, "", "$picture,$ja", track("137+140-ja", "NA", "NA", "NA")), "日本語音声を使用", false),
            Triple(line(null, track("18", "mp4a.40.2", "und", ""), ""), "音声の言語を判別できず、通常音声を使用", false),
        )) {
            // autoDubbedMetadataArgs adds the genre marker only for marked decisions with the flag
            // true; with the flag false it returns an empty list in every case.
            val decision = parseAudioSelection(audio)!!
            assertEquals(audio, label, decision.label)
            assertEquals(audio, if (marked) marker else emptyList<String>(), autoDubbedMetadataArgs(decision, true))
            assertEquals(emptyList<String>(), autoDubbedMetadataArgs(decision, false))
        }
        // A line of another kind, or broken JSON after the prefix, gives null.
        assertNull(parseAudioSelection("PANDORA_PROGRESS|downloading|1|2|NA|NA|NA"))
        assertNull(parseAudioSelection("PANDORA_AUDIO|{broken"))
        // With the preference, Japanese audio is tried first, then the original, then any.
        val selector = formatSelector(Preferences(quality = "720p以下", preferJapaneseAudio = true)).split('/')
        assertEquals(listOf("bestvideo[height<=720]+bestaudio[language~='$JAPANESE_AUDIO_PATTERN']", "bestvideo[height<=720]+bestaudio[format_note~='(?i)original']", "bestvideo[height<=720]+bestaudio"),
            selector.filter { it.startsWith("bestvideo") })
        // ja and jpn_x1 count as Japanese; ja-desc and en do not.
        assertEquals(listOf(true, true, false, false), listOf("ja", "jpn_x1", "ja-desc", "en").map(::isJapaneseAudio))
        val work = File(context.cacheDir, "transfer-").apply { mkdirs() }
        // A PANDORA_AUDIO_FILE line naming a finished file inside the work folder resolves to that
        // canonical file.
        assertEquals(File(work, "source.ja.140.mkv").canonicalFile, selectedAudioSource(work, "PANDORA_AUDIO_FILE|$work/source.ja.140.mkv"))
        // A .part file, or a path leading out of the work folder through .., gives null.
        assertEquals(listOf(null, null), listOf("$work/source.ja.140.mkv.part", "$work/../source.mkv").map { selectedAudioSource(work, "PANDORA_AUDIO_FILE|$it") })
    }
}
