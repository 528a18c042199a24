/*
 * Downloads an app update through the system DownloadManager, either as a delta patch applied to
 * the installed APK or as the full APK, verifies it and hands it to the installer as a content
 * URI. All progress is published in one state flow. initialize must run first: it binds the
 * application context, restores the download id, delta flag and release from private preferences,
 * and either shows a pending download again or schedules cleanup. Public calls wait for that
 * cleanup and then run under one mutex. Private methods ending in Locked assume that mutex is
 * held.
 */
package io.github.lordezo.pandora

import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object ApkUpdates {
    /**
     * Every stage change assigns or copies this value. ERROR keeps the release, so the UI can
     * offer start again.
     */
    val state = MutableStateFlow(ApkUpdateState())

    /**
     * SupervisorJob keeps one failed launch from cancelling the other jobs of this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Serializes start, refresh, installerUri and clear, so id, usingDelta, preferences and the
     * update files are never changed by two coroutines at once.
     */
    private val lock = Mutex()
    /**
     * Set once by initialize; prefs, manager and file() throw if used before that.
     */
    private lateinit var context: Context
    /**
     * Cleanup launched by initialize. It stays null when a pending download was restored, so
     * joining it then returns at once.
     */
    private var initialization: Job? = null
    /**
     * DownloadManager id of the queued download, persisted as "id". A value of 0 means nothing is
     * queued.
     */
    private var id = 0L
    /**
     * True while the queued download is the gzip patch. Decides which file is checked on success
     * and whether failures fall back to the full APK.
     */
    private var usingDelta = false

    private val prefs get() = context.getSharedPreferences("apk_update", Context.MODE_PRIVATE)
    private val manager: DownloadManager get() = context.getSystemService(DownloadManager::class.java)!!

    /**
     * Destination of the full download and also the output of patching. Throws when external
     * storage is unavailable.
     */
    private fun file(): File =
        File(requireNotNull(context.getExternalFilesDir(null)) { "更新用の保存領域を利用できません。" }, "updates/update.apk")

    /**
     * Lives beside file() and matches the delta destination used in enqueue.
     */
    private fun patchFile(): File = File(file().parentFile, "update.pdelta.gz")

    fun initialize(app: Context) {
        // Later calls are ignored, even with another context.
        if (::context.isInitialized) return
        context = app.applicationContext
        id = prefs.getLong("id", 0L)
        usingDelta = prefs.getBoolean("delta", false)
        val saved = parseApkRelease(prefs.getString("release", null))
        // 保存済みの更新がまだ導入されていなければ、進行中のダウンロードとして復元する。
        val installed = saved != null && installedApkUpdate(
            saved.version,
            prefs.getInt("fromCode", 0),
            BuildConfig.VERSION_NAME,
            BuildConfig.VERSION_CODE,
        )
        // For example, a saved release with id 42 that is not yet installed shows DOWNLOADING
        // again and skips cleanup entirely.
        if (saved != null && id > 0L && !installed) {
            state.value = ApkUpdateState(saved, ApkStage.DOWNLOADING)
            return
        }
        // 古い保存状態はバックグラウンドで整理する。
        initialization = scope.launch {
            // runCatching keeps a cleanup failure to a log entry, so initialization never throws.
            lock.withLock { runCatching { clearLocked() }.onFailure { AppLog.error("APK整理", it) } }
        }
    }

    /**
     * Any exception thrown in the body ends in failure with the requested release, so ERROR shows
     * that release even after clearLocked reset the state.
     */
    fun start(release: AppRelease): Job = scope.launch {
        // Waiting keeps the background cleanup from deleting the files of the download started
        // here.
        initialization?.join()
        lock.withLock {
            try {
                require(validApkRelease(release)) { "更新先の情報が不正です。更新を確認し直してください。" }
                require(apkVersionCanUpdate(release.version, BuildConfig.VERSION_NAME)) {
                    "現在より古い版へは上書きできません。新しいリリースをお待ちください。"
                }
                // The existing download is reused only for the same URL, a live id and a non-ERROR
                // stage. If it is a delta, the release must still carry delta data, because
                // refreshLocked requires it. A retry after ERROR therefore always clears and
                // queues again.
                if (
                    state.value.release?.downloadUrl == release.downloadUrl &&
                    id > 0L &&
                    state.value.stage != ApkStage.ERROR &&
                    (!usingDelta || release.delta != null)
                ) {
                    updateStep { refreshLocked() }
                } else {
                    clearLocked()
                    updateStep {
                        // 差分は現在の版を基準とし、分割APKで導入されていない場合だけ使う。
                        val useDelta = release.delta?.baseVersion == BuildConfig.VERSION_NAME &&
                            context.applicationInfo.splitSourceDirs.isNullOrEmpty()
                        // Running inside updateStep means that if queuing the patch fails after
                        // usingDelta is set, the fallback queues the full APK instead.
                        enqueue(release, useDelta)
                        refreshLocked()
                    }
                }
            } catch (error: Exception) {
                failure(error, release)
            }
        }
    }

    /**
     * Sets usingDelta and the DOWNLOADING state before anything that can throw, so a later error
     * is already routed by the delta flag.
     */
    private fun enqueue(release: AppRelease, delta: Boolean) {
        usingDelta = delta
        state.value = ApkUpdateState(
            release,
            ApkStage.DOWNLOADING,
            message = if (delta) "変更部分をダウンロードしています…" else "APKをダウンロードしています…",
        )
        val baseDir = file().parentFile!!
        // mkdirs returns false for an existing directory, so isDirectory accepts that case.
        require(baseDir.mkdirs() || baseDir.isDirectory)
        val url = if (delta) requireNotNull(release.delta).url else release.downloadUrl
        // The destination names must match file() and patchFile(), which are read after
        // completion.
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("Youtube Pandora! ${release.version}")
            .setDescription(if (delta) "変更部分をダウンロード中" else "アプリの更新をダウンロード中")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setMimeType(if (delta) "application/gzip" else "application/vnd.android.package-archive")
            .setDestinationInExternalFilesDir(
                context,
                null,
                if (delta) "updates/update.pdelta.gz" else "updates/update.apk",
            )
        id = manager.enqueue(request)
        // commit writes synchronously so a restart can restore the download. fromCode records the
        // version code at queue time for the installed check in initialize.
        val saved = prefs.edit()
            .putLong("id", id)
            .putString("release", release.updateJson())
            .putBoolean("delta", delta)
            .putInt("fromCode", BuildConfig.VERSION_CODE)
            .commit()
        require(saved) { "更新情報を保存できませんでした。" }
    }

    private fun fallbackToFull(release: AppRelease, error: Exception) {
        // Cancellation is rethrown, so it is not mistaken for an unusable patch.
        if (error is CancellationException) throw error
        // 差分が使えない場合は、差分情報を外したリリースでAPK全体を取得し直す。
        AppLog.info("アプリ更新", "差分を利用できないためAPK全体へ切り替えます: ${error.message}")
        clearLocked()
        // Dropping delta from the release also drops it from the saved preferences. A restart or a
        // later start with the same URL then continues the full download.
        enqueue(release.copy(delta = null), delta = false)
        state.value = state.value.copy(message = "差分を利用できないため、APK全体をダウンロードしています…", recovered = true)
    }

    suspend fun refresh(): Unit = withContext(Dispatchers.IO) {
        initialization?.join()
        lock.withLock { updateStep { refreshLocked() } }
    }

    // 差分利用中の失敗はAPK全体への切り替えに、それ以外は失敗表示に回す。
    private fun updateStep(operation: () -> Unit) = runApkUpdateStep(
        operation,
        { usingDelta && state.value.release != null },
        { fallbackToFull(requireNotNull(state.value.release), it) },
        { failure(it) },
    )

    private fun refreshLocked() {
        // Returns quietly when nothing is being worked on or no download id exists.
        if (!state.value.working || id <= 0L) return
        val release = state.value.release ?: return
        checkNotNull(manager.query(DownloadManager.Query().setFilterById(id))) {
            "ダウンロードの状態を取得できません。"
        }.use { cursor ->
            require(cursor.moveToFirst()) { "ダウンロードが見つかりません。再試行してください。" }
            // DownloadManager reports -1 for unknown sizes. These values are clamped to 0.
            val current = columnLong(cursor, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR).coerceAtLeast(0)
            val total = columnLong(cursor, DownloadManager.COLUMN_TOTAL_SIZE_BYTES).coerceAtLeast(0)
            when (columnLong(cursor, DownloadManager.COLUMN_STATUS).toInt()) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    if (usingDelta) {
                        val delta = requireNotNull(release.delta)
                        // If the app changed version since queuing, this throws and updateStep
                        // switches to the full APK.
                        require(delta.baseVersion == BuildConfig.VERSION_NAME)
                        // The patch itself is checked by passing a release copy that carries the
                        // delta size and digest.
                        verifyApkBytes(patchFile(), release.copy(
                            size = delta.size,
                            digest = delta.digest,
                            delta = null,
                        ))
                        // Progress restarts at 0 and is measured against the full APK size while
                        // patching.
                        state.value = ApkUpdateState(
                            release,
                            ApkStage.PATCHING,
                            bytesSoFar = 0,
                            totalBytes = release.size,
                            message = "差分を適用しています…",
                        )
                        // Rebuilds the update from the installed base APK and the patch into
                        // file(). Each progress callback updates bytesSoFar.
                        applyApkDelta(
                            File(context.applicationInfo.sourceDir),
                            patchFile(),
                            file(),
                            release.size,
                            release.digest,
                        ) { bytes -> state.value = state.value.copy(bytesSoFar = bytes) }
                        // The patched result must pass the same checks as a full download.
                        verify(file(), release)
                        state.value = ApkUpdateState(
                            release,
                            ApkStage.READY,
                            current,
                            total,
                        )
                    } else {
                        // VERIFYING is shown while hashing. recovered is carried over so the
                        // fallback notice stays visible.
                        state.value = ApkUpdateState(
                            release,
                            ApkStage.VERIFYING,
                            current,
                            total,
                            message = "APKを確認しています…",
                            recovered = state.value.recovered,
                        )
                        verify(file(), release)
                        state.value = ApkUpdateState(
                            release,
                            ApkStage.READY,
                            current,
                            total,
                            recovered = state.value.recovered,
                        )
                    }
                }
                // error throws. During a delta this leads to the fallback; otherwise it leads to
                // failure, with the DownloadManager reason code in the message.
                DownloadManager.STATUS_FAILED -> error(
                    "APKのダウンロードに失敗しました（${columnLong(cursor, DownloadManager.COLUMN_REASON)}）。" +
                        "通信状態と空き容量を確認して再試行してください。",
                )
                else -> {
                    // Pending, running and paused all map to DOWNLOADING. Only paused gets the
                    // waiting message.
                    val message = if (columnLong(cursor, DownloadManager.COLUMN_STATUS).toInt() ==
                        DownloadManager.STATUS_PAUSED
                    ) {
                        "通信を待っています…"
                    } else if (usingDelta) {
                        "変更部分をダウンロード中…"
                    } else {
                        "APKをダウンロード中…"
                    }
                    state.value = ApkUpdateState(
                        release,
                        ApkStage.DOWNLOADING,
                        current,
                        total,
                        message,
                        state.value.recovered,
                    )
                }
            }
        }
    }

    private fun columnLong(cursor: Cursor, column: String) =
        cursor.getLong(cursor.getColumnIndexOrThrow(column))

    /**
     * Checks size and digest first, then parses the archive and compares its package, version and
     * signer set with the installed app through compatibleUpdate.
     */
    private fun verify(file: File, release: AppRelease) {
        verifyApkBytes(file, release)
        val packageManager = context.packageManager
        val info = requireNotNull(packageManager.getPackageArchiveInfo(
            file.absolutePath,
            PackageManager.GET_SIGNING_CERTIFICATES,
        )) { "APKを読み取れません。再ダウンロードしてください。" }
        val current = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        // Signers are compared as sets of hex strings. Missing signing info gives an empty set,
        // which is left to compatibleUpdate.
        val candidateSigners = info.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        val installedSigners = current.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.toSet().orEmpty()
        require(compatibleUpdate(
            info.packageName,
            context.packageName,
            info.versionName,
            release.version,
            info.longVersionCode,
            current.longVersionCode,
            candidateSigners,
            installedSigners,
        )) { "このAPKは現在のアプリに上書き更新できません。署名またはバージョンが一致しません。" }
    }

    /**
     * Re-verifies at install time, since the file can change after READY. A failure sets ERROR and
     * is rethrown to the caller.
     */
    suspend fun installerUri(): Uri = withContext(Dispatchers.IO) {
        initialization?.join()
        lock.withLock {
            val release = requireNotNull(state.value.release)
            require(state.value.stage == ApkStage.READY) { "ダウンロード完了後に更新してください。" }
            try {
                verify(file(), release)
            } catch (error: Exception) {
                failure(error)
                throw error
            }
            // The authority is the package name plus ".updates". getUriForFile throws if no
            // FileProvider covers that path.
            FileProvider.getUriForFile(context, "${context.packageName}.updates", file())
        }
    }

    suspend fun clear(): Unit = withContext(Dispatchers.IO) {
        initialization?.join()
        lock.withLock { clearLocked() }
    }

    private fun clearLocked() {
        if (id > 0) manager.remove(id)
        val target = file()
        // Files are deleted before id is reset, so a failed delete leaves id and preferences
        // intact for a retry.
        require(!target.exists() || target.delete()) { "前回の更新ファイルを削除できません。" }
        val patch = patchFile()
        require(!patch.exists() || patch.delete()) { "前回の差分ファイルを削除できません。" }
        id = 0L
        usingDelta = false
        prefs.edit().clear().commit()
        state.value = ApkUpdateState()
    }

    /**
     * release defaults to the current one. start passes the requested release instead.
     */
    private fun failure(error: Exception, release: AppRelease? = state.value.release) {
        if (error is CancellationException) throw error
        AppLog.error("アプリ更新", error)
        state.value = state.value.copy(
            release = release,
            stage = ApkStage.ERROR,
            message = error.message ?: "更新ファイルを取得できませんでした。",
        )
    }
}
