/*
 * Runs download, metadata-fetch and extractor-update operations in a foreground Android service,
 * driven by intent actions from the app and from its own notification buttons. onStartCommand
 * turns each action into a launchOperation call, which shows the foreground notification, marks
 * the shared Store state busy, takes a wake lock and starts one coroutine job on the IO
 * dispatcher. The job field and the busy flag together keep to a single operation at a time.
 * Engine progress callbacks pass through report into Store state and the notification. Each job
 * ends in a finally block that either keeps a paused download batch for a later RESUME or calls
 * finish, which clears state and stops the service.
 */
package io.github.lordezo.pandora

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : Service() {

    /**
     * The three action strings here are the ones the notification buttons send back through
     * notificationAction, and NOTIFICATION_ID is shared by startForeground and every notify call,
     * so each update replaces the same notification.
     */
    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 101
        private const val ACTION_PAUSE = "PAUSE"
        private const val ACTION_RESUME = "RESUME"
        private const val ACTION_CANCEL = "CANCEL"
    }

    /**
     * SupervisorJob stops one failed child from cancelling the whole scope; the scope itself is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Replaced at each launch and not cleared when a job ends; Volatile makes a write on one
     * thread visible to reads on another.
     */
    @Volatile private var engine: Engine? = null
    /**
     * Non-null while an operation or a paused-batch cleanup coroutine is in flight; start and
     * resume actions are ignored while it is set.
     */
    internal var job: Job? = null
    /**
     * Set in onDestroy so the job's finally block neither keeps a paused batch nor calls
     * stopForeground or stopSelf on a dying service.
     */
    internal var destroyed = false
    /**
     * Becomes true only after update() returns, and finish passes it to ExtractorUpdates.finished
     * as the success flag.
     */
    internal var extractorUpdated = false
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Ensures the media-processing foreground type is added at most once per operation;
     * launchOperation resets it.
     */
    private var conversion = false
    /**
     * Time of the last accepted progress report, used by report for its 200 ms throttle.
     */
    private var lastUpdate = 0L
    /**
     * Kept after a pause so RESUME and CANCEL can act on it without a running job; only finish
     * sets it back to null.
     */
    private var batch: DownloadBatch? = null

    override fun onCreate() {
        super.onCreate()
        // Creating a channel whose ID already exists does not reset the user's settings for it, so
        // doing this on every onCreate is harmless.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "ダウンロード",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // A null intent or one without an action does nothing.
        val action = intent?.action ?: return START_NOT_STICKY
        val state = Store.state.value
        // An UPDATE that cannot run is reported back through ExtractorUpdates instead of being
        // dropped silently by the branch below.
        if (action == "UPDATE" && (job != null || state.busy)) {

            ExtractorUpdates.finished(
                this,
                false,
                "実行中の処理が終わってから再試行してください。"
            )
            return START_NOT_STICKY
        }
        when (action) {
            "DOWNLOAD",
            "UPDATE",
            "FETCH",
            "REFRESH" -> {
                // A paused batch leaves busy set, so new start actions are ignored until that
                // batch is resumed or cancelled.
                if (job == null && !state.busy) {
                    // Only DOWNLOAD builds a batch, capturing the current preferences and videos;
                    // the retry extra defaults to false.
                    batch = if (action == "DOWNLOAD")
                        DownloadBatch(
                            state.preferences,
                            state.videos,
                            intent.getBooleanExtra("retry", false)
                        )
                    else
                        null
                    // A missing urls extra becomes an empty string, which makes FETCH and REFRESH
                    // fail at their require check.
                    launchOperation(
                        action,
                        intent.getStringExtra("urls").orEmpty()
                    )
                }
            }

            ACTION_RESUME -> {
                // Resuming reuses the kept batch, so its attempted keys and the stored done and
                // total counts carry over.
                if (state.paused && job == null && batch != null) {
                    launchOperation("DOWNLOAD", resuming = true)
                }
            }

            "STOP", ACTION_CANCEL -> {
                // With a running job, stopping is set first so report stops overwriting the
                // message, then the engine is cancelled and the job's handlers settle the state.
                if (job != null) {
                    Store.state.update {
                        it.copy(
                            message = "キャンセルしています…",
                            paused = false,
                            stopping = true
                        )
                    }
                    engine?.cancel()
                } else {
                    // Without a job, a kept batch means a paused download whose leftovers still
                    // need cleanup.
                    val active = batch
                    if (active != null) {
                        // A paused batch has no running job, so its leftovers are cleaned up here.
                        Store.state.update { it.copy(paused = false, stopping = true) }
                        // Assigning job here makes RESUME and new start actions wait until this
                        // cleanup has called finish.
                        job = scope.launch {
                            // The workspace holds the partial files kept by the pause, so deleting
                            // it gives up any later resume.
                            active.workspace?.deleteRecursively()
                            // The current video is marked cancelled unless it had already
                            // completed.
                            Store.edit(Store.state.value.current) {
                                if (it.status == "完了") {
                                    it
                                } else {
                                    it.copy(status = "キャンセル")
                                }
                            }
                            // NonCancellable lets finish run even if onDestroy cancels the scope
                            // during cleanup.
                            withContext(NonCancellable + Dispatchers.Main) {
                                finish("キャンセルしました。待機中の動画は残っています。")
                            }
                        }
                    } else stopSelf()
                }
            }

            ACTION_PAUSE -> {
                // Pause applies only to a running DOWNLOAD that is not already stopping or paused,
                // so repeated taps are ignored.
                if (state.operation == "DOWNLOAD" && job != null &&
                    !state.stopping && !state.paused
                ) {
                    Store.state.update {
                        it.copy(
                            message = "一時停止しています…",
                            stopping = true
                        )
                    }
                    // The job's finally block later reads currentEngine.paused to decide whether
                    // to keep the batch.
                    engine?.pause()
                }
            }
            else -> {
                // An unknown action stops the service only when nothing is running or paused.
                if (job == null && batch == null) stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    /**
     * FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
     * code; cancel uses 1, while pause and resume share 2 because only one of them is shown at a
     * time.
     */
    private fun notificationAction(
        action: String,
        requestCode: Int
    ): PendingIntent = PendingIntent.getService(
        this,
        requestCode,
        Intent(this, DownloadService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    private fun launchOperation(
        operation: String,
        urlText: String = "",
        resuming: Boolean = false
    ) {
        // Per-operation flags are reset so the previous run's conversion or update result cannot
        // leak into this one.
        conversion = false
        lastUpdate = 0L
        extractorUpdated = false
        try {
            // If the platform refuses the foreground start, the operation is abandoned before
            // state is marked busy or a wake lock is taken.
            startForeground(
                NOTIFICATION_ID,
                notification(
                    if (resuming) "再開しています…" else "準備中",
                    null
                ),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } catch (exception: Exception) {
            AppLog.error("処理開始", exception)
            // UPDATE callers get an explicit failure result as well as the common finish message.
            if (operation == "UPDATE") {
                ExtractorUpdates.finished(
                    this,
                    false,
                    "更新処理を開始できませんでした。"
                )
            }
            finish("処理を開始できませんでした。アプリを開いて再度お試しください。")
            return
        }
        // Resuming keeps done and total so the counts continue from the pause; a fresh start
        // resets both to 0.
        Store.state.update {
            it.copy(
                busy = true,
                message = if (resuming) "再開しています…" else "準備中…",
                progress = null,
                detail = "",
                done = if (resuming) it.done else 0,
                total = if (resuming) it.total else 0,
                paused = false,
                stopping = false,
                operation = operation,
                speed = "",
                eta = null
            )
        }
        // The timeout is 6 × 60 × 60 × 1000 = 21,600,000 ms, six hours, so the lock lapses on its
        // own if releaseWakeLock is never reached.
        wakeLock = (getSystemService(POWER_SERVICE)
                as PowerManager).newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "Pandora:Download"
        ).apply { acquire(6 * 60 * 60 * 1000L) }
        val currentEngine = Engine(this) { phase, value, detail ->
            report(phase, value, detail)
        }
        engine = currentEngine
        // Captured locally so the coroutine keeps this run's batch even after finish clears the
        // field.
        val currentBatch = batch
        job = scope.launch {
            // Overwritten by the branches and handlers below, then handed to finish.
            var finalMessage = "完了しました。"
            try {
                AppLog.info("処理開始", "$operation / 再開=$resuming")
                // The init argument is false only for UPDATE.
                currentEngine.init(operation != "UPDATE")
                when (operation) {
                    "FETCH", "REFRESH" -> {
                        // An empty target list throws IllegalArgumentException, and the generic
                        // catch turns its message into the final message.
                        val targets =
                            validUrls(urlText)
                        require(targets.isNotEmpty()) {
                            "URLを入力してください。"
                        }
                        // Failures are counted per target without stopping the loop, and
                        // finalMessage holds the last error: with three URLs where only the second
                        // fails, the result reads as one failed URL followed by that error's
                        // message.
                        var failureCount = 0
                        targets.forEach { target ->
                            currentEngine.check()
                            try {
                                // Playlist expansion is requested only for FETCH with the
                                // playlists preference on; REFRESH never asks for it.
                                val discovered =
                                    currentEngine.discover(
                                        target,
                                        operation !=
                                                "REFRESH" &&
                                                Store.state.value
                                                    .preferences
                                                    .playlists
                                    )
                                // Results are merged and saved after each target, so earlier
                                // targets survive a later failure.
                                Store.state.update {
                                    it.copy(
                                        videos =
                                            mergeDiscoveredVideos(
                                                it.videos,
                                                discovered
                                            )
                                    )
                                }
                                Store.save()
                            } catch (error: Exception) {
                                // If check throws here, that exception leaves the loop through the
                                // outer handlers instead of being counted as a URL failure.
                                currentEngine.check()
                                failureCount += 1
                                AppLog.error(
                                    "情報取得",
                                    error
                                )
                                finalMessage =
                                    error.message.orEmpty()
                            }
                        }
                        finalMessage = if (failureCount == 0) {
                            "情報を取得しました。保存する動画を選んでください。"
                        } else {
                            "$failureCount 件のURLで失敗: $finalMessage"
                        }
                    }
                    "UPDATE" -> {
                        currentEngine.update()
                        extractorUpdated = true
                        finalMessage = "yt-dlpを更新しました。"
                    }
                    "DOWNLOAD" -> {
                        // Every DOWNLOAD launch has a batch: a new DOWNLOAD builds one first, and
                        // RESUME requires batch != null.
                        val active = requireNotNull(currentBatch)
                        finalMessage =
                            downloadBatch(
                                currentEngine,
                                active
                            )
                    }
                }
            } catch (cancellation: CancellationException) {
                // The engine's paused flag tells a pause from a cancel, and the current video gets
                // the matching status unless it had already completed.
                val paused = currentEngine.paused
                finalMessage = if (paused) {
                    "一時停止中"
                } else {
                    "キャンセルしました。待機中の動画は残っています。"
                }
                Store.edit(Store.state.value.current) {
                    if (it.status == "完了") {
                        it
                    } else {
                        it.copy(
                            status = if (paused)
                                "一時停止"
                            else
                                "キャンセル"
                        )
                    }
                }
            } catch (error: Exception) {
                AppLog.error("処理エラー", error)
                // Only the last 2000 characters of a long error message are kept.
                finalMessage = (error.message
                    ?: "処理に失敗しました。").takeLast(2000)
            } finally {
                // The wake lock is released before switching to the main thread.
                releaseWakeLock()
                // Settles the state on the main thread even when the job was cancelled.
                withContext(NonCancellable + Dispatchers.Main) {
                    // Cleared first so later STOP and RESUME actions see no running job.
                    job = null
                    // The batch is kept only when the service is alive, the engine paused, and
                    // videos remain; a pause that lands after the last video ends in finish
                    // instead.
                    if (!destroyed && currentEngine.paused &&
                        currentBatch != null &&
                        currentBatch.remaining(
                            Store.state.value.videos
                        ).isNotEmpty()
                    ) {
                        // Partial files are kept so the batch can be resumed.
                        Store.state.update {
                            // busy is left true, so the paused batch keeps blocking new
                            // operations.
                            it.copy(
                                message = "一時停止中",
                                detail =
                                    "取得途中のデータを保持しています。再開すると続きから取得します。変換は最初から再実行します。",
                                paused = true,
                                stopping = false,
                                speed = "",
                                eta = null
                            )
                        }
                        Store.save()
                        // The state update above must come first, because notification reads
                        // paused from it to show the resume button.
                        getSystemService(
                            NotificationManager::class.java
                        )!!.notify(
                            NOTIFICATION_ID,
                            notification(
                                "一時停止中",
                                Store.state.value.progress
                            )
                        )
                        AppLog.info(
                            "一時停止",
                            "部分ファイルを保持しました。"
                        )
                    } else {
                        finish(finalMessage)
                    }
                }
            }
        }
    }

    /**
     * Each pass takes the first remaining video and adds its key to attempted whether it succeeds
     * or fails, and the loop ends when remaining returns nothing.
     */
    internal fun downloadBatch(
        engine: Engine,
        batch: DownloadBatch
    ): String {
        // An empty selection at the start throws, and that message becomes the operation's final
        // message.
        require(
            batch.remaining(
                Store.state.value.videos
            ).isNotEmpty()
        ) { "保存する動画を選択してください。" }
        while (true) {
            engine.check()
            val remaining = batch.remaining(
                Store.state.value.videos
            )
            var video = remaining.firstOrNull() ?: break
            // With 2 videos attempted and 3 remaining, this shows 2 done out of 5 total.
            Store.state.update {
                it.copy(
                    progress = null,
                    current = video.key,
                    done = batch.attempted.size,
                    total = batch.attempted.size +
                            remaining.size,
                    speed = "",
                    eta = null
                )
            }
            // Audio info is cleared both locally and in the store so stale data from an earlier
            // attempt does not show.
            video = video.copy(audioInfo = "")
            Store.edit(video.key) {
                it.copy(
                    status = "ダウンロード中",
                    error = "",
                    audioInfo = ""
                )
            }
            Store.save()
            try {
                // Unresolved videos are looked up first without playlist expansion, taking the
                // first result; no result throws and counts as a failure.
                if (!video.resolved) {
                    val resolved = engine.discover(
                        video.url,
                        false
                    ).firstOrNull()
                        ?: error("動画情報を取得できませんでした。")
                    video = video.withMetadata(resolved)
                    // Copied to a val so the edit lambda stores exactly this resolved snapshot.
                    val updated = video
                    Store.edit(video.key) {
                        updated.copy(status = "ダウンロード中")
                    }
                    Store.save()
                }
                // Stored on the batch so a pause keeps the workspace and a later cancel can delete
                // it.
                batch.workspace = transferWorkspace(
                    cacheDir,
                    video,
                    batch.preferences
                )
                val savedName = engine.download(
                        video,
                        batch.preferences,
                        batch.workspace
                    )
                // A failure to record history is only logged and does not mark the download as
                // failed.
                runCatching {
                    SavedDownloads.record(
                        video,
                        batch.preferences.format,
                        savedName,
                        batch.preferences
                            .saveRange
                            .identity()
                    )
                }.onFailure {
                    AppLog.error("保存済み履歴", it)
                }
                Store.state.update {
                    it.copy(
                            videos =
                                it.videos.map { item ->
                                    if (item.key == video.key)
                                        item.copy(
                                            status = "完了",
                                            error = "",
                                            savedUri = savedName
                                        )
                                    else
                                        item
                                }
                        ).withoutSavedDownloads()
                }
                Store.save()
                // The workspace is deleted only after a successful save; after a failure it stays
                // until the next video replaces it.
                batch.workspace?.deleteRecursively()
                batch.workspace = null
                AppLog.info(
                    "動画完了",
                    "${video.key} / $savedName"
                )
            } catch (error: Exception) {
                // If check throws, the video is neither marked failed nor added to attempted, so a
                // resumed batch tries it again.
                engine.check()
                batch.failed += 1
                AppLog.error("動画保存", error)
                Store.edit(video.key) {
                    it.copy(
                        status = "失敗",
                        error =
                            downloadFailureMessage(
                                video.url,
                                error
                            )
                    )
                }
            }
            batch.attempted.add(video.key)
            Store.state.update {
                it.copy(done = batch.attempted.size)
            }
            Store.save()
        }
        // For example, 5 attempted with 1 failure reports 4 completed and 1 failed.
        return "完了 ${batch.attempted.size - batch.failed} 件 / " +
                "失敗 ${batch.failed} 件"
    }

    private fun report(
        phase: String,
        value: Float?,
        detail: String
    ) {
        // Reports are dropped while stopping or paused so they cannot overwrite the pause or
        // cancel message.
        if (Store.state.value.stopping ||
            Store.state.value.paused
        ) return
        val now = System.currentTimeMillis()
        // Throttles updates unless the phase changed.
        if (now - lastUpdate < 200 &&
            phase == Store.state.value.message
        ) return
        lastUpdate = now
        // When transferProgress parses the detail, its fraction takes priority over the engine's
        // value.
        val transfer = transferProgress(detail)
        val displayDetail = transfer?.detail ?: detail
        AppLog.progress(phase, displayDetail)
        Store.state.update {
            it.copy(
                message = phase,
                progress = transfer?.fraction ?: value,
                detail = displayDetail,
                speed = transfer?.speed.orEmpty(),
                eta = transfer?.eta
            )
        }
        // The phase is mirrored into the current video's status.
        if (Store.state.value.current.isNotEmpty()) {
            Store.edit(Store.state.value.current) {
                it.copy(status = phase)
            }
        }
        val manager =
            getSystemService(NotificationManager::class.java)!!
        val alert = notification(
            phase,
            Store.state.value.progress
        )
        // On API 35 and later, the first conversion phase calls startForeground again to add the
        // media-processing type; later reports only re-post the notification.
        if (Build.VERSION.SDK_INT >=
            Build.VERSION_CODES.VANILLA_ICE_CREAM &&
            phase == "変換中" && !conversion
        ) {
            conversion = true
            startForeground(
                NOTIFICATION_ID,
                alert,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC or
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
            )
        } else {
            manager.notify(NOTIFICATION_ID, alert)
        }
    }

    /**
     * The bar runs from 0 to 100, so 0.42 shows as 42, and a null value shows an indeterminate
     * bar.
     */
    internal fun notification(
        text: String,
        value: Float?
    ): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(
                this,
                MainActivity::class.java
            ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val builder = NotificationCompat.Builder(
            this,
            CHANNEL_ID
        )
            .setSmallIcon(R.drawable.ic_pandora)
            .setContentTitle("Youtube Pandora!")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .setProgress(
                100,
                ((value ?: 0f) * 100).toInt(),
                value == null
            )
        // Only downloads get a pause or resume button, labelled from the current paused flag.
        if (Store.state.value.operation == "DOWNLOAD") {
            val paused = Store.state.value.paused
            builder.addAction(
                0,
                if (paused)
                    "再開"
                else
                    "一時停止",
                notificationAction(
                    if (paused)
                        ACTION_RESUME
                    else
                        ACTION_PAUSE,
                    2
                )
            )
        }
        return builder.addAction(
            0,
            "キャンセル",
            notificationAction(ACTION_CANCEL, 1)
        ).build()
    }

    /**
     * The isHeld check avoids releasing a lock that has already timed out, which would throw.
     */
    internal fun releaseWakeLock() {
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    /**
     * Runs on the main thread; it clears batch and job, resets the shared state and saves it, then
     * stops the service unless it is already being destroyed.
     */
    internal fun finish(message: String) {
        // operation is read here, before the state update below resets it to an empty string.
        if (Store.state.value.operation == "UPDATE") {
            ExtractorUpdates.finished(
                this,
                extractorUpdated,
                message
            )
        }
        batch = null
        job = null
        AppLog.info("処理終了", message)
        Store.state.update {
            it.copy(
                busy = false,
                message = message,
                progress = null,
                detail = "",
                current = "",
                paused = false,
                stopping = false,
                operation = "",
                speed = "",
                eta = null
            )
        }
        Store.save()
        releaseWakeLock()
        if (!destroyed) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The platform calls this when a foreground service type reaches its time limit; cancelling
     * the engine lets the job's handlers run finish, and stopSelf ends the service.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        AppLog.errorMessage(
            "OSの実行時間制限",
            "Androidのバックグラウンド処理時間上限に達しました。アプリから再開してください。"
        )
        engine?.cancel()
        stopSelf()
    }

    override fun onDestroy() {
        // Set first so the job's finally block skips keeping a paused batch and finish skips
        // stopping the service.
        destroyed = true
        if (job != null) {
            engine?.cancel()
        }
        releaseWakeLock()
        scope.cancel()
        // With no job, finish will not run, so the busy flags, including those of a paused batch,
        // are cleared here.
        if (job == null) {
            Store.state.update {
                it.copy(
                    busy = false,
                    paused = false,
                    stopping = false,
                    operation = ""
                )
            }
            Store.save()
        }
        super.onDestroy()
    }

    /**
     * Binding is not supported; the service is driven only by start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
