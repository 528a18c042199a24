/*
 * Runs one media job at a time: yt-dlp lists entries or fetches a stream into a cache folder,
 * ffprobe reads the fetched file, ffmpeg converts it to MP3 or MP4, and the result is copied into
 * the shared Downloads collection. A TransferControl is shared by every stage, and check() is
 * called between steps. pause() and cancel() set that control and kill the running yt-dlp or
 * native child processes. Progress is reported through the constructor callback as a stage label,
 * an optional fraction from 0 to 1 and a detail line. init() sets up the YoutubeDL and FFmpeg
 * libraries and should run before discover() or download().
 */
package io.github.lordezo.pandora

import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import android.system.Os
import android.system.OsConstants
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The progress callback receives the stage text, a fraction in 0..1 or null when unknown, and a
 * line of detail such as raw yt-dlp output.
 */
class Engine(
    private val context: Context,
    private val progress: (String, Float?, String) -> Unit,
) {
    /**
     * Holds the ffprobe or ffmpeg child started by runNative while it runs. It is volatile because
     * pause() or cancel() read it from another thread while runNative blocks reading the child's
     * output.
     */
    @Volatile private var native: Process? = null
    /**
     * Makes the yt-dlp update in recoverYoutubeDownload happen at most once for the life of this
     * Engine, however many times recovery is triggered.
     */
    private var recoveryUpdateAttempted = false
    private val control = TransferControl()
    val paused: Boolean get() = control.paused
    /**
     * Tags this engine's yt-dlp run in YoutubeDL.execute so that stopProcesses can kill that run
     * by the same id.
     */
    private val id = UUID.randomUUID().toString()

    /**
     * With installBundled false, BundledExtractor.install is skipped. The version and QuickJS
     * lookups are only logged.
     */
    fun init(installBundled: Boolean = true) {
        AppLog.info("準備", "yt-dlp / FFmpegを初期化")
        YoutubeDL.init(context)
        FFmpeg.init(context)
        // Checked before install so a job that is already stopped does not begin installing;
        // install also receives ::check so it can poll the control itself.
        check()
        if (installBundled) BundledExtractor.install(context, ::check)
        val version = BundledExtractor.version(context)
        val quickJs = File(context.applicationInfo.nativeLibraryDir, "libqjs.so").exists()
        // Whole MiB, truncated by integer division: 1,572,864 usable bytes gives 1.
        val free = context.filesDir.usableSpace / (1024 * 1024)
        AppLog.info("準備", "初期化完了 / yt-dlp ${version ?: "確認できません"} / QuickJS=$quickJs / 空き容量 ${free} MiB")
    }

    fun check() = control.check()

    /**
     * The workspace folder is kept while paused (see the finally in download), so the partial
     * files stay for yt-dlp's --continue on the next run.
     */
    fun pause() {
        control.pause()
        stopProcesses()
    }

    fun cancel() {
        control.cancel()
        stopProcesses()
    }

    /**
     * Synchronized so that pause(), cancel() and a yt-dlp output callback cannot interleave their
     * kills. The order is: the native child, then every descendant found in /proc, then the yt-dlp
     * run by id. Errors from the id lookup are swallowed so a finished run does not stop the rest.
     */
    @Synchronized private fun stopProcesses() {
        native?.destroyForcibly()
        killDescendants()
        try { YoutubeDL.destroyProcessById(id) } catch (_: Throwable) {}
    }

    // Kills every process of this app's user that descends from this process, deepest first.
    private fun killDescendants() {
        // Builds a map of pid to parent pid from /proc. Entries whose names are not numbers, or
        // whose status cannot be read or parsed, are dropped. Only processes with this app's uid
        // are kept.
        val processes = File("/proc").listFiles()
            ?.mapNotNull { entry ->
                entry.name.toIntOrNull()?.let { pid ->
                    try {
                        val status = File(entry, "status").readLines()
                        if (status.numberOf("Uid:") != android.os.Process.myUid()) null
                        else pid to status.numberOf("PPid:")
                    } catch (_: Throwable) { null }
                }
            }?.toMap() ?: emptyMap()
        // Starts from this process and grows by adding any pid whose parent is already in the set.
        val stopped = mutableSetOf(android.os.Process.myPid())
        // Each pass adds at least one more generation; within a pass, a grandchild listed after
        // its parent is caught too. Example: child 200 (parent = own pid), then grandchild 300
        // (parent 200) can both be added in the first pass.
        repeat(12) {
            processes.forEach { (pid, parent) -> if (parent in stopped) stopped += pid }
        }
        // The own pid is excluded so the app never signals itself. The set keeps insertion order,
        // so reversing it signals later-found processes before the ones that led to them. Kill
        // failures, such as a process that has already exited, are ignored.
        stopped.filter { it != android.os.Process.myPid() }.reversed().forEach {
            try { Os.kill(it, OsConstants.SIGKILL) } catch (_: Throwable) {}
        }
    }

    // First number after the given field name in a /proc/<pid>/status file.
    private fun List<String>.numberOf(name: String): Int =
        first { it.startsWith(name) }.substringAfter(':').trim().split(Regex("\\s+"))[0].toInt()

    /**
     * Base options for every yt-dlp call: 20 s socket timeout and 3 retries. --newline puts each
     * progress update on its own line for the callback. The match filter skips live and upcoming
     * streams.
     */
    private fun request(url: String) = YoutubeDLRequest(url).apply {
        addOption("--socket-timeout", "20")
        addOption("--retries", "3")
        addOption("--no-colors")
        addOption("--newline")
        addOption("--no-mtime")
        addOption("--match-filter", "!is_live & !is_upcoming")
    }

    /**
     * Returns yt-dlp's stdout. Lines for audio selection go to onAudio instead of the progress
     * callback.
     */
    private fun execute(request: YoutubeDLRequest, onAudio: ((String) -> Unit)? = null): String {
        check()
        // The callback may keep firing after a stop; this flag makes stopProcesses run once, on
        // the first line seen after the stop.
        val cancelled = AtomicBoolean(false)
        val result = YoutubeDL.execute(request, id) { percent, eta, line ->
            if (control.stopped) {
                if (cancelled.compareAndSet(false, true)) stopProcesses()
                return@execute
            }
            if (line.trimStart().startsWith(AUDIO_SELECTION_PREFIX) || line.startsWith(AUDIO_FILE_PREFIX)) {
                onAudio?.invoke(line); return@execute
            }
            // JSON printed by --dump-single-json arrives through the callback too, and is not
            // shown as progress.
            if (line.trimStart().startsWith("{")) return@execute
            // When transferProgress recognises the line, such as the PANDORA_PROGRESS template
            // from download, its fraction is used. Otherwise the stage is guessed from yt-dlp's
            // tag and the library's percent is used.
            val transfer = transferProgress(line)
            if (transfer != null) progress("ダウンロード中", transfer.fraction, line)
            else {
                val stage = when {
                    line.contains("[download]") -> "ダウンロード中"
                    line.contains("[Merger]") || line.contains("[ExtractAudio]") -> "変換中"
                    else -> "情報を確認中"
                }
                // A negative percent means unknown and becomes null; 42.5 becomes 0.425. A
                // non-negative eta in seconds is appended to the line, which is cut to 300
                // characters.
                progress(stage, percent.takeIf { it >= 0f }?.coerceIn(0f, 100f)?.div(100f),
                    line.take(300) + eta.takeIf { it >= 0 }?.let { " · 残り ${durationText(it.toDouble())}" }.orEmpty())
            }
        }
        check()
        // Audio lines found in the final stdout are replayed after the run, so onAudio can see the
        // same line twice. The handler in download ignores a selection equal to the current one.
        onAudio?.let { callback ->
            result.out.lineSequence().filter {
                it.trimStart().startsWith(AUDIO_SELECTION_PREFIX) || it.startsWith(AUDIO_FILE_PREFIX)
            }.forEach(callback)
        }
        // yt-dlp's stderr is logged as diagnostics; it does not fail the call.
        if (result.err.isNotBlank()) AppLog.info("yt-dlp診断", result.err)
        return result.out
    }

    /**
     * Uses a flat listing capped at 500 entries, without downloading. With playlist false,
     * --no-playlist asks for only the single video.
     */
    fun discover(url: String, playlist: Boolean): List<Video> {
        AppLog.info("情報取得", "開始 / プレイリスト=$playlist / $url")
        val args = request(url).apply {
            addOption("--dump-single-json"); addOption("--skip-download"); addOption("--flat-playlist")
            addOption("--playlist-end", "500"); if (!playlist) addOption("--no-playlist")
        }
        val root = JSONObject(execute(args))
        // Output without an entries array is one video, and an exception from video() propagates.
        // In a playlist, entries that are not objects or that video() rejects are dropped.
        val entries = root.optJSONArray("entries") ?: return listOf(video(root, url))
        return (0 until entries.length()).mapNotNull {
            entries.optJSONObject(it)?.let { entry -> runCatching { video(entry, url) }.getOrNull() }
        }
    }

    /**
     * Turns one yt-dlp JSON entry into a Video. It throws for live or upcoming streams.
     */
    private fun video(entry: JSONObject, fallback: String): Video {
        if (entry.optBoolean("is_live") || entry.optString("live_status") in listOf("is_live", "is_upcoming"))
            throw IllegalArgumentException("配信中・配信予定のライブは対象外です。")
        // Extractor name falls back from extractor_key to ie_key to extractor, then to "video".
        val extractor = entry.optString("extractor_key", entry.optString("ie_key", entry.optString("extractor", "video")))
        val id = entry.optString("id")
        // For a YouTube extractor with an id, the watch URL is rebuilt from the id. Otherwise
        // webpage_url, then url, then the caller's URL is used.
        val rawUrl = if (extractor.startsWith("youtube", true) && id.isNotBlank())
            "https://www.youtube.com/watch?v=$id"
        else entry.optString("webpage_url", entry.optString("url", fallback))
        validUrls(rawUrl)
        val thumbnails = entry.optJSONArray("thumbnails")
        // Without a thumbnail field, the last entry of thumbnails is used. For an empty array the
        // index is coerced to 0, the lookup gives null, and the result is an empty string.
        val thumbnail = entry.optString("thumbnail").ifBlank {
            thumbnails?.optJSONObject((thumbnails.length() - 1).coerceAtLeast(0))?.optString("url").orEmpty()
        }
        // The key is the lowercase extractor plus the id, or the URL when there is no id, such as
        // "youtube:abc123". Entries whose _type is url or url_transparent are marked unresolved.
        return Video("${extractor.lowercase()}:${id.ifBlank { rawUrl }}",
            rawUrl, entry.optString("title", "タイトル不明"), extractor,
            parsedDuration(entry.optString("duration")) ?: parsedDuration(entry.optString("duration_string")),
            thumbnail, resolved = entry.optString("_type") !in listOf("url", "url_transparent"))
    }

    /**
     * Fetches, converts and publishes one video and returns the content URI string. Without a
     * workspace, a fresh cache folder is used.
     */
    fun download(video: Video, preferences: Preferences, workspace: File? = null): String {
        // Evaluated with the catalog duration before any network work; its result is not used here
        // and the range is resolved again once ffprobe gives the real length.
        resolveSaveRange(preferences.saveRange, video.duration)
        val directory = workspace ?: File(context.cacheDir, "download-${UUID.randomUUID()}")
        directory.mkdirs()
        var selectedSource: File? = null
        var selectedAudio: AudioDecision? = null
        try {
            if (preferences.preferJapaneseAudio) {
                progress("情報を確認中", null, "日本語音声の対応を確認しています…")
                Store.edit(video.key) { it.copy(audioInfo = "日本語音声を判別中…") }
            }
            // The block may run more than once through recoverYoutubeDownload, so the source and
            // audio choices from a failed attempt are cleared first.
            withYoutubeRecovery(video.url, ::check, { recoverYoutubeDownload() }) {
                selectedSource = null
                selectedAudio = null
                val args = request(video.url).apply {
                    addOption("--no-playlist")
                    addOption("-f", formatSelector(preferences))
                    // The sort order prefers resolution, then frame rate, then H.264 video and AAC
                    // audio.
                    addOption("-S", "res,fps,vcodec:h264,acodec:aac")
                    // The source lookup below depends on this name: the "source.<ext>" pattern, or
                    // the file reported on an AUDIO_FILE_PREFIX line when Japanese audio is
                    // preferred.
                    addOption("-o", File(directory, if (preferences.preferJapaneseAudio)
                        AUDIO_OUTPUT_NAME
                    else "source.%(ext)s").absolutePath)
                    addOption("--merge-output-format", "mkv")
                    // --continue resumes partial files left in a reused workspace after a pause.
                    addOption("--continue")
                    addAudioSelectionOptions()
                    // A pipe-separated line with a PANDORA_PROGRESS marker carrying status, byte
                    // counts, speed and eta, read by transferProgress in execute.
                    addOption("--progress-template",
                        "download:PANDORA_PROGRESS|%(progress.status)s|%(progress.downloaded_bytes)s|%(progress.total_bytes)s|%(progress.total_bytes_estimate)s|%(progress.speed)s|%(progress.eta)s")
                }
                execute(args) { line ->
                    if (line.startsWith(AUDIO_FILE_PREFIX)) selectedSource = selectedAudioSource(directory, line)
                    else parseAudioSelection(line)?.takeIf { it != selectedAudio }?.let { audio ->
                        selectedAudio = audio
                        // Store is written only when the choice changes, since execute can deliver
                        // the same line twice.
                        Store.edit(video.key) { it.copy(audioInfo = audio.label) }
                        Store.save()
                        AppLog.info("音声の選択", "${audio.label} / ${audio.details}")
                    }
                }
            }
            if (preferences.preferJapaneseAudio && selectedAudio == null) {
                Store.edit(video.key) { it.copy(audioInfo = "音声の言語を判別できず、通常の取得結果を使用") }
                Store.save()
                AppLog.info("音声の選択", "音声の言語を判別できず、通常の取得結果を使用")
            }
            AppLog.info("ダウンロード", "取得完了、動画の解析へ")
            // With Japanese audio, the file named by yt-dlp must exist. Otherwise the first file
            // whose whole name is "source.<letters or digits>" is taken, excluding part, ytdl and
            // json. With neither, the job fails here.
            val source = (if (preferences.preferJapaneseAudio) selectedSource?.takeIf(File::isFile)
            else directory.listFiles()!!.firstOrNull {
                it.name.matches(Regex("source\\.[a-zA-Z0-9]+")) && it.extension !in listOf("part", "ytdl", "json")
            }) ?: error("保存する動画ファイルがありません。")
            check()
            val probeArguments = listOf("-v", "error", "-show_streams", "-show_format",
                "-of", "json", source.absolutePath)
            val probe = JSONObject(runNative("libffprobe.so", probeArguments))
            val streams = probe.getJSONArray("streams")
                .let { array -> (0 until array.length()).map(array::getJSONObject) }
            // Streams marked attached_pic (cover art) are not treated as video, so an audio file
            // with a picture counts as having no video.
            val videoStream = streams.firstOrNull {
                it.optString("codec_type") == "video" &&
                    it.optJSONObject("disposition")?.optInt("attached_pic") != 1
            }
            val audioStream = streams.firstOrNull { it.optString("codec_type") == "audio" }
            // Length falls back from the container, to the audio stream, to the video stream, to
            // the catalog duration; 0 when all are missing.
            val duration = parsedDuration(probe.optJSONObject("format")?.optString("duration"))
                ?: parsedDuration(audioStream?.optString("duration"))
                ?: parsedDuration(videoStream?.optString("duration"))
                ?: positiveDuration(video.duration) ?: 0.0
            if (duration > 0.0) {
                // The stored entry is changed only if its URL still has the same mediaIdentity as
                // the video being fetched.
                Store.edit(video.key) {
                    if (mediaIdentity(it.url) == mediaIdentity(video.url)) it.copy(duration = duration) else it
                }
                Store.save()
            }

            val output = File(directory, "output.${preferences.format.lowercase()}")
            val sourceCodec = videoStream?.optString("codec_name")
            val width = videoStream?.optInt("width")
            val height = videoStream?.optInt("height")
            val averageFrameRate = videoStream?.optString("avg_frame_rate")
            val nominalFrameRate = videoStream?.optString("r_frame_rate")
            val audioCodec = audioStream?.optString("codec_name")
            AppLog.info("動画解析", "映像=$sourceCodec / $width" + "x" + "$height / fps=$averageFrameRate (nominal=$nominalFrameRate) / 音声=$audioCodec / 時間=$duration 秒")
            val resolvedSaveRange = resolveSaveRange(preferences.saveRange, duration)
            // For a range, the range's own length drives progress and interpolation; a range with
            // no known length gives 0.
            val outputDuration =
                if (resolvedSaveRange == null) duration
                else resolvedSaveRange.duration ?: 0.0
            if (resolvedSaveRange != null) {
                AppLog.info("保存範囲", preferences.saveRange.summary())
            }
            // Both vals are assigned exactly once in each branch below; later checks read them to
            // decide which output probes are needed.
            val mp3ArtworkFile: File?
            val interpolation: String?
            val conversion = mutableListOf<String>().apply {
                addAll(conversionInputArgs(source.absolutePath, resolvedSaveRange))
                if (preferences.format == "MP3") {
                    if (audioStream == null) throw IllegalArgumentException("音声がない動画です。")
                    progress("変換中", null, "アルバムアートを準備しています…")
                    // May give null, in which case no artwork is passed and the artwork check
                    // after conversion is skipped.
                    mp3ArtworkFile = prepareMp3Artwork(context, video, preferences, directory)
                    interpolation = null
                    check()
                    addAll(mp3EncodingArgs(preferences.audio, mp3ArtworkFile?.absolutePath))
                } else {
                    if (videoStream == null) throw IllegalArgumentException("映像がありません。MP3を選択してください。")
                    mp3ArtworkFile = null
                    // Interpolation applies only when INTERPOLATED_FPS is chosen and
                    // interpolationFilter returns a filter for the probed rate. The ffmpeg build
                    // must also list minterpolate, or the job fails instead of producing an
                    // unchanged frame rate.
                    interpolation = if (preferences.fps == INTERPOLATED_FPS) {
                        interpolationFilter(
                            frameRate(videoStream.optString("avg_frame_rate"))
                                ?: frameRate(videoStream.optString("r_frame_rate")),
                            outputDuration,
                        )?.also {
                            if (!runNative("libffmpeg.so", listOf("-hide_banner", "-filters"))
                                    .contains("minterpolate")) {
                                throw IllegalArgumentException("この端末のFFmpegはフレーム補間に対応していません。")
                            }
                            AppLog.info("フレーム補間", "中間フレームを生成して60fpsにします（CPU）。")
                        }
                    } else null
                    // Video is stream-copied only with no save range and when canCopyVideo accepts
                    // the codec, pixel format and frame rates; otherwise it is re-encoded.
                    val copyVideo = resolvedSaveRange == null &&
                        canCopyVideo(
                            videoStream.optString("codec_name"),
                            videoStream.optString("pix_fmt"),
                            preferences.fps,
                            videoStream.optString("avg_frame_rate"),
                            videoStream.optString("r_frame_rate"),
                        )
                    AppLog.info("変換方式", if (copyVideo) "映像を再圧縮せずMP4へ保存" else "CPU変換 / 入力1スレッド・フィルター1・映像出力2 / ${preferences.fps}")
                    // Maps the first video stream and the first audio stream; the trailing "?"
                    // lets files without audio still convert.
                    addAll(listOf("-map", "0:v:0", "-map", "0:a:0?"))
                    addAll(videoEncodingArgs(copyVideo, preferences.fps, interpolation))
                    // AAC audio is copied only without a range; otherwise it is encoded to AAC at
                    // 192 kb/s.
                    addAll(if (resolvedSaveRange == null && audioStream?.optString("codec_name") == "aac")
                        listOf("-c:a", "copy") else listOf("-c:a", "aac", "-b:a", "192k"))
                    // Moves the MP4 index to the front so playback can start before the whole file
                    // is read.
                    addAll(listOf("-movflags", "+faststart"))
                    if (selectedAudio?.usesJapanese == true && audioStream != null)
                        addAll(listOf("-metadata:s:a:0", "language=jpn"))
                    addAll(autoDubbedMetadataArgs(selectedAudio, audioStream != null))
                }
                // Range output options go after the codec options; the output path is appended
                // last, at the -progress step.
                addAll(resolvedSaveRange?.outputArgs() ?: emptyList())
            }
            val conversionLabel = if (interpolation != null) {
                "フレーム補間中（CPU・60fps）"
            } else {
                "${preferences.format} 変換中"
            }
            progress("変換中", null, conversionLabel + resolvedSaveRange?.let { " · ${preferences.saveRange.summary()}" }.orEmpty())
            val started = System.nanoTime()
            // ffmpeg writes key=value progress lines to stdout, which runNative reads line by
            // line; -nostats drops the periodic stats line.
            conversion += listOf("-progress", "pipe:1", "-nostats", output.absolutePath)
            runNative("libffmpeg.so", conversion) { line ->
                if (line.startsWith("out_time_us=")) {
                    // out_time_us is in microseconds. With out_time_us=30000000 and outputDuration
                    // 120, the synthesized line is "PANDORA_CONVERT|30.0|120.0|<elapsed seconds>",
                    // which transferProgress turns into a fraction.
                    line.substringAfter('=').toDoubleOrNull()?.let { microseconds ->
                        val converted = "PANDORA_CONVERT|${microseconds / 1_000_000.0}|$outputDuration|${(System.nanoTime() - started) / 1_000_000_000.0}"
                        progress("変換中", transferProgress(converted)?.fraction, converted)
                    }
                }
            }
            if (!output.exists() || output.length() <= 0L) throw IllegalArgumentException("変換後のファイルがありません。")
            // Probed only when a check below needs it. Each requireNotNull below runs under one of
            // these same three conditions.
            val convertedProbe =
                if (mp3ArtworkFile != null || interpolation != null || resolvedSaveRange != null)
                    JSONObject(
                        runNative("libffprobe.so", listOf("-v", "error", "-show_streams", "-show_format",
                            "-of", "json", output.absolutePath))
                    )
                else null
            // A range past the end of the media can yield a file with no positive duration or no
            // stream of the needed type; both are rejected here.
            if (resolvedSaveRange != null) {
                val streamsInSelection = requireNotNull(convertedProbe).getJSONArray("streams")
                val requiredType = if (preferences.format == "MP3") "audio" else "video"
                val selectedDuration = positiveDuration(
                    parsedDuration(convertedProbe.optJSONObject("format")?.optString("duration"))
                )
                val hasRequestedStream = selectedDuration != null &&
                    (0 until streamsInSelection.length()).any { index ->
                        streamsInSelection.getJSONObject(index).optString("codec_type") == requiredType
                    }
                if (!hasRequestedStream) {
                    throw IllegalArgumentException("指定範囲に保存できる映像・音声がありません。開始・終了時刻を確認してください。")
                }
            }
            // The MP3 must really carry the picture as an attached_pic stream.
            if (mp3ArtworkFile != null) {
                val artworkStreams = requireNotNull(convertedProbe).getJSONArray("streams")
                val hasEmbeddedArtwork = (0 until artworkStreams.length()).any { index ->
                    artworkStreams.getJSONObject(index)
                        .optJSONObject("disposition")
                        ?.optInt("attached_pic") == 1
                }
                if (!hasEmbeddedArtwork) {
                    throw IllegalArgumentException("MP3へのアルバムアート埋め込みを確認できませんでした。")
                }
            }
            if (interpolation != null) {
                val outputStreams = requireNotNull(convertedProbe).getJSONArray("streams")
                    .let { array -> (0 until array.length()).map(array::getJSONObject) }
                // first throws if the output has no video stream. The average rate must be within
                // 0.01 of 60.
                val outputVideo = outputStreams.first { it.optString("codec_type") == "video" }
                val outputFps = frameRate(outputVideo.optString("avg_frame_rate")) ?: 0.0
                if (!(kotlin.math.abs(outputFps - 60) < 0.01)) {
                    throw IllegalArgumentException("補間後の60fps検証に失敗しました。")
                }
            }
            check()
            progress("端末へ保存中", null, saveRelativePath(preferences.format))
            // Title plus the part of the key after the first colon, with the range suffix: for
            // example "Clip [abc123].mp4".
            val name = "${safeName(video.title)} [${safeName(video.key.substringAfter(':'))}]${resolvedSaveRange?.fileSuffix().orEmpty()}.${preferences.format.lowercase()}"
            val location = publish(output, name, preferences.format)
            // Done only after publishing. A failure is logged rather than thrown, because the file
            // is already saved.
            if (preferences.format == "MP4" &&
                autoDubbedMetadataArgs(selectedAudio, audioStream != null).isNotEmpty()
            ) {
                runCatching { SavedAudioMetadata.recordAutoDubbed(context, location) }
                    .onSuccess { AppLog.info("音声ラベル", "オートダビング版をライブラリーへ記録 / $location") }
                    .onFailure { AppLog.error("音声ラベルの記録", it) }
            }
            return location
        } finally { if (!control.paused) directory.deleteRecursively() }
    }

    /**
     * Runs a bundled binary and returns its stdout. A non-zero exit code raises an error that
     * includes the last 1,600 characters of output.
     */
    private fun runNative(binary: String, arguments: List<String>, onLine: ((String) -> Unit)? = null): String {
        check()
        val builder = NativeRuntime.command(context, binary, arguments)
        AppLog.info("ネイティブ処理", "$binary 開始 / ライブラリー参照先=python,ffmpeg")
        ProcessDiagnostics.memory(context, "$binary 開始前")
        val process = builder.start()
        // Published so stopProcesses can kill it. A stop that lands between start and this
        // assignment is caught by the stopped test just below.
        native = process
        AppLog.info("ネイティブ処理", "$binary 起動完了")
        if (control.stopped) process.destroyForcibly()
        val output = StringBuilder()
        var diagnosticAt = System.nanoTime()
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                var first = true
                lines.forEach { current ->
                    check()
                    if (first) {
                        AppLog.info("ネイティブ出力", "$binary 最初の出力: ${current.take(500)}")
                        first = false
                    }
                    onLine?.invoke(current)
                    // Memory is sampled at most every 5 s, and only while ffmpeg prints lines.
                    if (binary == "libffmpeg.so" && System.nanoTime() - diagnosticAt > 5_000_000_000) {
                        diagnosticAt = System.nanoTime()
                        ProcessDiagnostics.memory(context, "変換中")
                    }
                    if (binary == "libffmpeg.so" && (current.contains("Error", true) ||
                            current.contains("failed", true) || current.startsWith("Stream mapping:")))
                        AppLog.info("FFmpeg出力", current)
                    // Caps the kept output: past 100,000 characters the oldest 50,000 are dropped,
                    // so long ffmpeg runs keep only recent text.
                    if (output.length > 100_000) output.delete(0, 50_000)
                    output.append(current).append('\n')
                }
            }
            val result = process.waitFor()
            check()
            AppLog.info("ネイティブ処理", "$binary 終了コード=$result")
            if (result != 0) error("${if (binary == "libffprobe.so") "動画の解析" else "変換"}に失敗しました: ${output.takeLast(1_600)}")
            return output.toString()
        } finally {
            // Reached even when reading ends with an exception, so no child outlives the call, and
            // native is cleared for the next run.
            if (process.isAlive) process.destroyForcibly()
            native = null
        }
    }

    /**
     * Copies the file into the Downloads collection and returns the new content URI. Any format
     * other than MP4 is stored as audio/mpeg.
     */
    private fun publish(file: File, name: String, format: String): String {
        val resolver: ContentResolver = context.contentResolver
        val video = format == "MP4"
        val collection = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        AppLog.info("保存", "開始 / ${saveRelativePath(format)} / ${file.length()} bytes")
        val pending = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, if (video) "video/mp4" else "audio/mpeg")
            put(MediaStore.Downloads.RELATIVE_PATH, saveRelativePath(format))
            // IS_PENDING=1 keeps the entry hidden from other apps until it is cleared after the
            // copy.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, pending) ?: error("保存先を作成できません。")
        try {
            resolver.openOutputStream(uri, "w")!!.use { output ->
                file.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    // Copies in 256 KiB chunks, checking the control before each chunk so a pause
                    // or cancel can end a large copy.
                    while (true) {
                        check()
                        val size = input.read(buffer)
                        if (size < 0) break
                        output.write(buffer, 0, size)
                    }
                }
            }
            check()
            val ready = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            // Clearing the pending flag must update exactly one row, or the save counts as failed.
            if (resolver.update(uri, ready, null, null) != 1) error("保存したメディアを公開できませんでした。")
            AppLog.info("保存", "書き込み・公開完了 / $uri")
            return uri.toString()
        } catch (error: Exception) {
            // Removes the half-written entry on any failure, then rethrows the original error.
            resolver.delete(uri, null, null)
            throw error
        }
    }

    /**
     * Used as the recovery step for a YouTube 403 in download. The yt-dlp update is tried once per
     * Engine; later calls only report the retry.
     */
    fun recoverYoutubeDownload() {
        check()
        AppLog.info("YouTube 403", "yt-dlp ${BundledExtractor.version(context)} / 動画情報を取り直して1回だけ再試行します。")
        if (!recoveryUpdateAttempted) {
            recoveryUpdateAttempted = true
            progress("更新を確認中", null, "YouTube 403のためyt-dlpを確認しています…")
            // An update failure is logged and recovery continues. check() runs first so that a
            // stop during the update is handled by the control rather than logged as an update
            // error.
            try { update() } catch (error: Exception) { check(); AppLog.error("yt-dlp更新", error) }
        }
        check()
        progress("再試行中", null, "動画データのURLを取得し直しています…")
    }

    /**
     * Updates yt-dlp from the stable channel, checking the control before and after, then logs the
     * version now installed.
     */
    fun update() {
        check()
        YoutubeDL.updateYoutubeDL(context, YoutubeDL.UpdateChannel.STABLE)
        check()
        val version = BundledExtractor.version(context) ?: "確認できません"
        AppLog.info("yt-dlp更新", "現在のバージョン: $version")
    }
}
