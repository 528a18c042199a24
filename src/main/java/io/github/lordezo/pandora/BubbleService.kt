/*
 * Draws a draggable progress bubble and an expandable download control panel over other apps,
 * inside a foreground service. onCreate posts the ongoing notification, then collects Store.state
 * combined with two BubbleRuntime flags and also ticks once a second. Both paths call render,
 * which decides whether the bubble may be shown, refreshes artwork and pushes lastState into the
 * bubble and the panel. Tapping the bubble toggles the panel, whose widgets live in nullable
 * fields that hidePanel clears, so panel updates do nothing while it is closed. Panel buttons send
 * action strings to DownloadService or change preferences through Store, and every window failure
 * goes to failed, which reports the error and stops the service.
 */
package io.github.lordezo.pandora

import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Scale

import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine

/**
 * onStartCommand returns START_NOT_STICKY, so the system does not recreate the service after
 * killing it. All window work happens from main-thread callbacks or from coroutines in scope.
 */
class BubbleService : Service() {
    /**
     * Dispatchers.Main.immediate keeps all view changes on the main thread. SupervisorJob lets one
     * failed child, such as an artwork load, fail without cancelling the state collector or the
     * ticker.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var windows: WindowManager
    private var bubble: ProgressBubble? = null
    private var panel: ScrollView? = null
    private var bubbleParams: WindowManager.LayoutParams? = null
    private var panelParams: WindowManager.LayoutParams? = null
    private var title: TextView? = null
    private var phase: TextView? = null
    private var progress: ProgressBar? = null
    private var metrics: TextView? = null
    private var queue: TextView? = null
    private var pause: Button? = null
    private var cancel: Button? = null
    private var start: Button? = null
    private var queueRows: LinearLayout? = null
    /**
     * queueSnapshot, renderedPage, savedSnapshot and savedFormat are the cache keys updateQueue
     * checks before rebuilding rows. renderedPage starts at -1, so the first call always builds.
     */
    private var queueSnapshot: List<Video>? = null
    private var renderedPage = -1
    private var queuePage = 0
    private var savedSnapshot: List<SavedDownload> = emptyList()
    private var savedFormat = ""
    /**
     * Delete buttons are created with registerTint = false, so they are kept here instead of in
     * panelButtons. updatePanel tints both lists, and updateQueue enables or disables these on
     * each pass.
     */
    private val queueDeletes = mutableListOf<Button>()
    private val panelButtons = mutableListOf<Button>()
    /**
     * palette, artwork, panelArtwork and panelColor all come from the image at artworkUrl. They
     * are reset together when the URL changes and filled in together once a load finishes.
     */
    private var palette = bubblePalette()
    private var artwork: Bitmap? = null
    private var panelArtwork: Bitmap? = null
    private var panelColor: Color? = null
    private var artworkJob: Job? = null
    private var artworkUrl = ""
    private var mp4: Button? = null
    private var mp3: Button? = null
    private var formatHint: TextView? = null
    private var artworkSettings: Button? = null
    private var rangeSettings: Button? = null
    private var previousPage: Button? = null
    private var nextPage: Button? = null
    /**
     * This is the latest value from the combined flow. The one-second ticker re-renders from it
     * without reading Store again.
     */
    private var lastState = ScreenState()
    private var clipboardStatus: TextView? = null
    /**
     * Holds the bubble's last dropped x/y so the bubble reopens at the same spot. The preferences
     * are private to the app.
     */
    private val positions by lazy { getSharedPreferences("bubble-window", MODE_PRIVATE) }
    /**
     * Converts dp to pixels and rounds to the nearest pixel. For example, at density 2.75, dp(68)
     * is 187.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).roundToInt()

    /**
     * Created lazily on first use. The first lambda allows clipboard checks only when both bubble
     * preferences are on, the panel exists and has window focus, and the keyguard is unlocked. The
     * second lambda shows status text, which is dropped while the panel is closed because
     * clipboardStatus is then null.
     */
    private val clipboard by lazy {
        BubbleClipboard(
            this,
            {
                val state = Store.state.value
                val current = panel
                state.preferences.bubble &&
                    state.preferences.bubbleClipboard &&
                    current != null &&
                    current.hasWindowFocus() &&
                    !getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
            },
            { message -> clipboardStatus?.text = message }
        )
    }

    override fun onCreate() {
        super.onCreate()
        windows = getSystemService(WindowManager::class.java)!!
        // Creating a channel that already exists with the same id does not add a second one, so
        // calling this on every onCreate is harmless.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel("bubble", "バブル管理パネル", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(this, 20, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val close = PendingIntent.getService(this, 21, Intent(this, BubbleService::class.java).setAction("CLOSE"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(this, "bubble")
            .setSmallIcon(R.drawable.ic_pandora).setContentTitle("Pandora バブル")
            .setContentText("他のアプリ上でダウンロードを管理できます").setContentIntent(open).setOngoing(true)
            .setOnlyAlertOnce(true).addAction(0, "バブルを終了", close).build()
        // On SDK 34 and above the special-use type is passed explicitly. If going foreground
        // throws, failed stops the service, and the return skips launching the collectors.
        try {
            if (Build.VERSION.SDK_INT >= 34) startForeground(202, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            else startForeground(202, notification)
        } catch (error: Exception) {
            failed(error)
            return
        }
        scope.launch {
            // The lambda keeps only the state, but a change to either BubbleRuntime flow still
            // triggers a render, because render reads those flags directly.
            combine(Store.state, BubbleRuntime.foreground, BubbleRuntime.hideForUpdate) { state, _, _ -> state }
                .collect { value ->
                    lastState = value
                    render()
                }
        }
        // Re-renders every second even when no flow emits. This picks up keyguard lock changes and
        // overlay permission changes, which render checks but no flow here reports.
        scope.launch {
            while (isActive) {
                delay(1_000)
                render()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The action comes from the notification's close button. Turning the preference off first
        // keeps render from reopening the bubble before the service stops.
        if (intent?.action == "CLOSE") {
            Store.preferences(Store.state.value.preferences.copy(bubble = false))
            stopSelf()
        } else render()
        return START_NOT_STICKY
    }

    /**
     * Order matters. A turned-off preference or a revoked overlay permission ends the service.
     * Artwork is refreshed even while the bubble is hidden. The app being in the foreground,
     * hideForUpdate, or a locked keyguard only removes the windows, so a later render can add them
     * back.
     */
    private fun render() {
        if (!Store.state.value.preferences.bubble || !Settings.canDrawOverlays(this)) {
            hide()
            stopSelf()
            return
        }
        updateArtwork()
        if (BubbleRuntime.foreground.value || BubbleRuntime.hideForUpdate.value ||
            getSystemService(KeyguardManager::class.java)!!.isKeyguardLocked
        ) {
            hide()
            return
        }
        if (bubble == null) showBubble()
        bubble?.update(lastState, palette, artwork)
        updatePanel()
    }

    /**
     * Starts a new artwork load only when the URL changes, so repeated renders never restart a
     * load in progress. The URL is the video's thumbnail, falling back to youtubeThumbnail, and is
     * empty when bubbleVideo returns null.
     */
    private fun updateArtwork() {
        val url = bubbleVideo(lastState)?.let { it.thumbnail.ifBlank { youtubeThumbnail(it.url) } }.orEmpty()
        if (url == artworkUrl) return
        artworkUrl = url
        // Drops any earlier load and clears the old colours and bitmaps at once, so an old video's
        // art never shows next to a new title.
        artworkJob?.cancel()
        palette = bubblePalette()
        artwork = null
        panelArtwork = null
        panelColor = null
        refreshPanelBackground()
        if (url.isBlank()) return
        artworkJob = scope.launch {
            // Up to three attempts, waiting a little longer after each failure.
            var loaded: Bitmap? = null
            // The waits grow with each failure: after attempt 0 it waits 1.5 s, after attempt 1 it
            // waits 3 s, and after attempt 2 it does not wait. At most 4.5 s of waiting happens
            // before giving up with null.
            for (attempt in 0 until 3) {
                loaded = try {
                    // allowHardware(false) requests a software bitmap, so its pixels can be read
                    // later for the blur and the colour sampling.
                    val request = ImageRequest.Builder(this@BubbleService).data(url).size(dp(96), dp(96))
                        .scale(Scale.FILL).allowHardware(false).build()
                    (Coil.imageLoader(this@BubbleService).execute(request) as? SuccessResult)?.drawable?.toBitmap()
                } catch (error: CancellationException) {
                    // Rethrown so that cancelling artworkJob ends the loop, instead of being
                    // counted as a failed attempt and retried.
                    throw error
                } catch (error: Exception) {
                    null
                }
                if (loaded != null) break
                if (attempt < 2) delay((attempt + 1) * 1_500L)
            }
            // The blur and the colour extraction run on Dispatchers.Default, off the main thread.
            // Both stay null when every attempt failed.
            val adapted = withContext(Dispatchers.Default) { loaded?.let { blurThumbnail(it, 96, 6) to libraryThumbnailColor(it) } }
            // If the URL changed during the load, this result is discarded so it cannot overwrite
            // the newer video's artwork.
            if (artworkUrl != url) return@launch
            artwork = loaded
            panelArtwork = adapted?.first
            panelColor = adapted?.second
            refreshPanelBackground()
            palette = loaded?.let { bubblePalette(accentColor(it, true)) } ?: bubblePalette()
            bubble?.update(lastState, palette, artwork)
            updatePanel()
        }
    }

    /**
     * Gives the current window size in pixels: window metrics on SDK 30 and above, display metrics
     * below that.
     */
    private fun bounds(): Pair<Int, Int> =
        if (Build.VERSION.SDK_INT >= 30) windows.currentWindowMetrics.bounds.let { it.width() to it.height() }
        else resources.displayMetrics.let { it.widthPixels to it.heightPixels }

    /**
     * The flags make the overlay unfocusable and let touches outside it reach the app underneath.
     * Top-start gravity makes x and y offsets from the top-left corner.
     */
    private fun params(width: Int, height: Int) = WindowManager.LayoutParams(
        width, height, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
        android.graphics.PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    /**
     * Keeps a window on screen, with a 48dp gap at the bottom. coerceAtLeast(0) keeps the upper
     * bound from dropping below zero, since coerceIn throws when max is less than min. Example:
     * with a screen width of 1080 and a width of 187, x is limited to 0..893.
     */
    private fun clamp(value: WindowManager.LayoutParams) {
        val (width, height) = bounds()
        value.x = value.x.coerceIn(0, (width - value.width).coerceAtLeast(0))
        value.y = value.y.coerceIn(0, (height - value.height - dp(48)).coerceAtLeast(0))
    }

    private fun showBubble() {
        // The click toggles the panel. ACTION_UP triggers it only for a tap, not at the end of a
        // drag.
        val view = ProgressBubble(this) {
            if (panel == null) showPanel() else hidePanel()
        }
        val value = params(dp(68), dp(68)).apply {
            // By default the bubble sits 76dp from the right edge. The bubble is 68dp wide, which
            // leaves an 8dp margin.
            x = positions.getInt("x", bounds().first - dp(76))
            y = positions.getInt("y", dp(180))
        }
        clamp(value)
        // These locals hold each gesture's state. They are reset on every ACTION_DOWN.
        var rawX = 0f
        var rawY = 0f
        var startX = 0
        var startY = 0
        var dragged = false
        view.setOnTouchListener { touched, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    rawX = event.rawX
                    rawY = event.rawY
                    startX = value.x
                    startY = value.y
                    dragged = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Sums the horizontal and vertical distance and compares it to the touch slop.
                    // Once past the slop, the gesture stays a drag until the next ACTION_DOWN.
                    val distance = abs(event.rawX - rawX) + abs(event.rawY - rawY)
                    if (distance > ViewConfiguration.get(this).scaledTouchSlop) dragged = true
                    if (dragged) {
                        // Starting a drag closes the panel, because the panel was placed relative
                        // to the bubble's old position.
                        hidePanel()
                        value.x = startX + (event.rawX - rawX).roundToInt()
                        value.y = startY + (event.rawY - rawY).roundToInt()
                        clamp(value)
                        runCatching { windows.updateViewLayout(touched, value) }.onFailure(::failed)
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    if (!dragged) touched.performClick()
                    // The position is saved on every release, including a plain tap, where it
                    // stays unchanged. ACTION_CANCEL saves nothing.
                    positions.edit().putInt("x", value.x).putInt("y", value.y).apply()
                    true
                }
                MotionEvent.ACTION_CANCEL -> true
                else -> false
            }
        }
        try {
            windows.addView(view, value)
            // The fields are set only after addView succeeds. A failure therefore leaves bubble
            // null, and failed stops the service.
            bubble = view
            bubbleParams = value
        } catch (error: Throwable) {
            failed(error)
        }
    }

    private fun text(size: Float = 14f) = TextView(this).apply {
        setTextColor(android.graphics.Color.WHITE)
        textSize = size
        setPadding(0, dp(4), 0, dp(4))
    }

    /**
     * Buttons registered here get the palette tint in updatePanel. This list is cleared in
     * hidePanel along with the panel.
     */
    private fun button(label: String, registerTint: Boolean = true, click: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        textSize = 13f
        setOnClickListener { click() }
        if (registerTint) panelButtons += this
    }

    private fun showPanel() {
        // Showing an already open panel does nothing.
        if (panel != null) return
        val (screenWidth, screenHeight) = bounds()
        // This value only labels the paging buttons. updateQueue slices pages with its own value
        // of 8.
        val pageSize = 8
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            val header = LinearLayout(this@BubbleService)
            header.addView(text(18f).apply { this.text = "DL管理パネル" }, LinearLayout.LayoutParams(0, -2, 1f))
            header.addView(button("閉じる") { hidePanel() })
            addView(header)
            title = text(16f).also { addView(it) }
            phase = text().also { addView(it) }
            progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
                .also { addView(it, LinearLayout.LayoutParams(-1, dp(12))) }
            metrics = text().also { addView(it) }
            addView(text(14f).apply { text = "保存形式" })
            val formats = LinearLayout(this@BubbleService)
            mp4 = button("MP4 動画") { Store.downloadFormat("MP4") }
            mp3 = button("MP3 音声") { Store.downloadFormat("MP3") }
            formats.addView(mp4, LinearLayout.LayoutParams(0, -2, 1f))
            formats.addView(mp3, LinearLayout.LayoutParams(0, -2, 1f))
            addView(formats)
            formatHint = text(12f).also { addView(it) }
            addView(button("保存範囲") {
                runCatching {
                    startActivity(Intent(this@BubbleService, MainActivity::class.java).setAction(OPEN_SAVE_RANGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }.onFailure(::failed)
            }.also { rangeSettings = it })
            addView(button("アルバムアート設定") {
                runCatching {
                    startActivity(Intent(this@BubbleService, MainActivity::class.java).setAction(OPEN_ARTWORK).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
                }.onFailure(::failed)
            }.also { artworkSettings = it })
            val controls = LinearLayout(this@BubbleService)
            // Reads the paused flag at click time, so one button sends PAUSE or RESUME to match
            // the current state.
            pause = button("一時停止") { command(if (Store.state.value.paused) "RESUME" else "PAUSE") }
            cancel = button("キャンセル") { command("CANCEL") }
            controls.addView(pause, LinearLayout.LayoutParams(0, -2, 1f))
            controls.addView(cancel, LinearLayout.LayoutParams(0, -2, 1f))
            addView(controls)
            start = button("待機キューをダウンロード") { command("DOWNLOAD") }.also { addView(it) }
            queue = text().also { addView(it) }
            queueRows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }.also { addView(it) }
            val paging = LinearLayout(this@BubbleService)
            // Changes the page, then redraws. updateQueue clamps queuePage into range and rebuilds
            // the rows because renderedPage no longer matches.
            previousPage = button("前の${pageSize}件") { queuePage -= 1; updatePanel() }
            nextPage = button("次の${pageSize}件") { queuePage += 1; updatePanel() }
            paging.addView(previousPage, LinearLayout.LayoutParams(0, -2, 1f))
            paging.addView(nextPage, LinearLayout.LayoutParams(0, -2, 1f))
            addView(paging)
            addView(text(12f).apply {
                text = if (lastState.preferences.bubbleClipboard) "コピーしたYouTube URLを確認します…" else "クリップボードの自動追加はオフです。"
            }.also { clipboardStatus = it })
            addView(text(12f).apply { text = "YouTubeの「共有」→「Youtube Pandora!」でキューに追加できます。ゲージは現在の処理の進捗です。" })
            addView(button("アプリを開く") {
                runCatching { startActivity(Intent(this@BubbleService, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)) }.onFailure(::failed)
            })
            addView(button("バブルを終了") {
                Store.preferences(Store.state.value.preferences.copy(bubble = false))
                stopSelf()
            })
        }
        // This ScrollView subclass closes the panel on Back. On SDK 33 and above it registers an
        // overlay-priority back callback while attached and unregisters it on detach. Focus
        // changes are forwarded to the clipboard helper, whose gate also requires window focus.
        val view = object : ScrollView(this) {
            private var backDispatcher: OnBackInvokedDispatcher? = null
            private var backCallback: OnBackInvokedCallback? = null

            override fun onAttachedToWindow() {
                super.onAttachedToWindow()
                if (Build.VERSION.SDK_INT >= 33) {
                    backDispatcher = findOnBackInvokedDispatcher()
                    val callback = OnBackInvokedCallback { hidePanel() }
                    backDispatcher?.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_OVERLAY, callback)
                    backCallback = callback
                }
            }

            override fun onDetachedFromWindow() {
                if (Build.VERSION.SDK_INT >= 33) backCallback?.let { backDispatcher?.unregisterOnBackInvokedCallback(it) }
                backCallback = null
                backDispatcher = null
                super.onDetachedFromWindow()
            }

            override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
                super.onWindowFocusChanged(hasWindowFocus)
                clipboard.focusChanged(hasWindowFocus)
            }

            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // Both key events are consumed, but the panel closes only on ACTION_UP. Closing on
                // ACTION_DOWN would let the matching key-up reach whatever window lies underneath.
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) hidePanel()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
        }.apply {
            addView(content)
            isFillViewport = true
            isFocusableInTouchMode = true
            background = panelGlassBackground()
            clipToOutline = true
            // ACTION_OUTSIDE arrives because of FLAG_WATCH_OUTSIDE_TOUCH. A touch on the bubble is
            // excluded; otherwise the outside touch would close the panel and the bubble's click
            // would reopen it.
            setOnTouchListener { _, event ->
                if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    if (!touchesBubble(event)) hidePanel()
                    true
                } else false
            }
        }
        // The size is the smaller of 340dp and the screen width minus 16dp, by the smaller of
        // 500dp and 70% of the screen height. These flags drop FLAG_NOT_FOCUSABLE so the panel can
        // receive Back key events, while FLAG_ALT_FOCUSABLE_IM keeps the keyboard from showing.
        val value = params(min(dp(340), screenWidth - dp(16)).coerceAtLeast(1), min(dp(500), (screenHeight * 0.70f).roundToInt()).coerceAtLeast(1)).apply {
            flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH or
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            // Example: with the bubble at x 893 on a 1080-wide screen, x becomes 893 - 540 = 353.
            // The panel starts 72dp below the bubble's top, just under the 68dp bubble, and clamp
            // may then move it.
            x = ((bubbleParams?.x ?: 0) - screenWidth / 2).coerceAtLeast(0)
            y = (bubbleParams?.y ?: 0) + dp(72)
        }
        clamp(value)
        try {
            windows.addView(view, value)
            panel = view
            panelParams = value
            // Removes and re-adds the bubble so its window is added after the panel and so stays
            // layered above it.
            bubble?.let { current ->
                bubbleParams?.let {
                    windows.removeViewImmediate(current)
                    windows.addView(current, it)
                    current.setPanelExpanded(true)
                }
            }
            // Takes focus so that dispatchKeyEvent receives the Back key.
            view.requestFocus()
            updatePanel()
        }
        catch (error: Throwable) { failed(error) }
    }

    private fun updatePanel() {
        // Returns while the panel is closed, so render and artwork loads can call this at any
        // time.
        if (panel == null) return
        val state = lastState
        updateQueue(state)
        // With no current video, the title counts selected videos whose status is not the done
        // string.
        title?.text = bubbleVideo(state)?.title ?: "待機キュー ${state.videos.count { it.selected && it.status != "完了" }} 件"
        val enabledState = intArrayOf(android.R.attr.state_enabled)
        // Enabled buttons use the accent colour. Disabled ones use the track colour with grey
        // text.
        val buttonTint = ColorStateList(arrayOf(enabledState, intArrayOf()), intArrayOf(palette.accent.toArgb(), palette.track.toArgb()))
        (panelButtons + queueDeletes).forEach { button ->
            button.backgroundTintList = buttonTint
            button.setTextColor(ColorStateList(arrayOf(enabledState, intArrayOf()), intArrayOf(android.graphics.Color.WHITE, 0xFFBBBBBB.toInt())))
        }
        mp4?.text = if (state.preferences.format == "MP4") "✓ MP4 動画" else "MP4 動画"
        mp3?.text = if (state.preferences.format == "MP3") "✓ MP3 音声" else "MP3 音声"
        // While busy, the format, range and artwork buttons are disabled, so settings cannot
        // change during a download or a pause.
        mp4?.isEnabled = !state.busy
        mp3?.isEnabled = !state.busy
        mp4?.isSelected = state.preferences.format == "MP4"
        mp3?.isSelected = state.preferences.format == "MP3"
        artworkSettings?.visibility = if (state.preferences.format == "MP3") View.VISIBLE else View.GONE
        artworkSettings?.text = "アルバムアート: ${state.preferences.artworkMode} · 変更"
        artworkSettings?.isEnabled = !state.busy
        rangeSettings?.text = getString(R.string.bubble_save_range, state.preferences.saveRange.summary())
        rangeSettings?.isEnabled = !state.busy
        formatHint?.text = if (state.busy) "DL中・一時停止中は形式変更とキュー削除をロックします。変更する場合はキャンセルしてください。" else "選んだ形式で待機キューを保存します。削除は一覧のみで、保存済みファイルは残ります。"
        val accent = artworkGlassAccent(panelColor).toArgb()
        progress?.progressTintList = ColorStateList.valueOf(accent)
        progress?.indeterminateTintList = ColorStateList.valueOf(accent)
        progress?.progressBackgroundTintList = ColorStateList.valueOf(palette.track.toArgb())
        val active = state.videos.firstOrNull { it.key == state.current }
        phase?.text = (if (state.paused) "一時停止中" else state.message) +
            "\n処理済み ${state.done} / ${state.total} 件" +
            active?.audioInfo.orEmpty().takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()
        // A NaN or infinite progress counts as unknown. Otherwise it is limited to 0..1, so 0.427
        // shows as 43. The bar spins only when busy, not paused and the ratio is unknown.
        val ratio = state.progress?.takeIf { it.isFinite() }?.coerceIn(0f, 1f)
        progress?.isIndeterminate = state.busy && ratio == null && !state.paused
        progress?.progress = ((ratio ?: 0f) * 100).roundToInt()
        metrics?.text = "進捗 ${ratio?.let { "${(it * 100).roundToInt()}%" } ?: "不明"}\n速度 ${state.speed.ifBlank { "—" }} · 残り ${state.eta?.let(::durationText) ?: "不明"}"
        pause?.text = if (state.paused) "再開" else "一時停止"
        // Pause is offered only during a DOWNLOAD operation that is not stopping. Cancel works for
        // any busy operation that is not stopping.
        pause?.isEnabled = state.busy && state.operation == "DOWNLOAD" && !state.stopping
        cancel?.isEnabled = state.busy && !state.stopping
        start?.text = "待機キューを${state.preferences.format}でダウンロード"
        start?.isEnabled = !state.busy && state.videos.any { it.selected && it.status != "完了" }
    }

    private fun updateQueue(state: ScreenState) {
        val rows = queueRows ?: return
        val pageSize = 8
        // Pages are rounded up, with at least one. Example: 17 videos give 3 pages, and page index
        // 2 shows only the 17th video. An empty queue still has one page.
        val pageCount = ((state.videos.size + pageSize - 1) / pageSize).coerceAtLeast(1)
        queuePage = queuePage.coerceIn(0, pageCount - 1)
        queue?.text = if (state.videos.isEmpty()) "キューは空です。" else "キュー ${state.videos.size} 件 · ${queuePage + 1} / $pageCount ページ"
        val saved = SavedDownloads.state.value
        // Rows are rebuilt only when the video list, page, saved downloads or format changed,
        // compared by equality. The per-second ticker therefore does not recreate views.
        if (queueSnapshot != state.videos || renderedPage != queuePage || savedSnapshot != saved || savedFormat != state.preferences.format) {
            queueSnapshot = state.videos
            renderedPage = queuePage
            savedSnapshot = saved
            savedFormat = state.preferences.format
            rows.removeAllViews()
            queueDeletes.clear()
            state.videos.drop(queuePage * pageSize).take(pageSize).forEach { video ->
                val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
                row.addView(text(13f).apply {
                    text = "${video.status}${if (video.selected) "" else "（対象外）"}\n${video.title}${video.audioInfo.takeIf { it.isNotBlank() }?.let { "\n$it" }.orEmpty()}${if (saved.containsDownload(video, state.preferences.format)) "\n保存済み（${state.preferences.format}）" else ""}"
                    maxLines = 4
                    ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Deletes by the video's key, not its position, so the captured row stays correct
                // if the list changes before the click.
                val deleteButton = button("削除", false) { Store.removeQueueVideo(video.key) }
                deleteButton.contentDescription = "キューから削除: ${video.title}"
                queueDeletes += deleteButton
                row.addView(deleteButton)
                rows.addView(row)
            }
        }
        // Runs on every call, even without a rebuild, so the delete buttons follow the busy state.
        queueDeletes.forEach { it.isEnabled = !state.busy }
        previousPage?.visibility = if (pageCount > 1) View.VISIBLE else View.GONE
        nextPage?.visibility = if (pageCount > 1) View.VISIBLE else View.GONE
        previousPage?.isEnabled = queuePage > 0
        nextPage?.isEnabled = queuePage < pageCount - 1
    }

    /**
     * DOWNLOAD goes through startForegroundService. The other actions use startService. Any
     * failure is logged, and a toast asks the user to retry from the app.
     */
    private fun command(action: String) {
        runCatching {
            val intent = Intent(this, DownloadService::class.java).setAction(action)
            if (action == "DOWNLOAD") ContextCompat.startForegroundService(this, intent) else startService(intent)
        }.onFailure { error ->
            AppLog.error("バブル操作", error)
            Toast.makeText(this, "アプリを開いて再度操作してください。", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Compares the raw screen coordinates against the bubble's screen rectangle, including the
     * left and top edges but excluding the right and bottom. A detached or missing bubble never
     * matches.
     */
    private fun touchesBubble(event: MotionEvent): Boolean {
        val view = bubble?.takeIf { it.isAttachedToWindow } ?: return false
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        return event.rawX >= location[0] && event.rawX < location[0] + view.width &&
            event.rawY >= location[1] && event.rawY < location[1] + view.height
    }

    /**
     * Can be called when no panel is open. Clearing every widget field makes updatePanel return
     * early, and setting renderedPage to -1 with queuePage 0 makes the next panel rebuild its rows
     * from the first page.
     */
    fun hidePanel() {
        clipboard.close()
        panel?.let { runCatching { windows.removeView(it) } }
        panel = null
        panelParams = null
        bubble?.setPanelExpanded(false)
        title = null
        phase = null
        progress = null
        metrics = null
        queue = null
        pause = null
        cancel = null
        start = null
        clipboardStatus = null
        panelButtons.clear()
        queueRows = null
        queueSnapshot = null
        renderedPage = -1
        queuePage = 0
        queueDeletes.clear()
        previousPage = null
        nextPage = null
        mp4 = null
        mp3 = null
        formatHint = null
        artworkSettings = null
        rangeSettings = null
    }

    /**
     * Built from the current panelArtwork and panelColor, so it must be rebuilt whenever those
     * change.
     */
    private fun panelGlassBackground() =
        ArtworkGlassDrawable(panelArtwork, artworkGlassTint(panelColor), resources.displayMetrics.density, true)

    private fun refreshPanelBackground() {
        panel?.background = panelGlassBackground()
    }

    /**
     * Removes both windows but does not stop the service, so a later render can show them again.
     */
    private fun hide() {
        hidePanel()
        bubble?.let { runCatching { windows.removeView(it) } }
        bubble = null
        bubbleParams = null
    }

    /**
     * Publishes a user-facing error through BubbleRuntime.error, logs the cause, removes both
     * windows and stops the service.
     */
    private fun failed(error: Throwable) {
        BubbleRuntime.error.value = "バブルを表示できませんでした。「他のアプリの上に表示」の許可を確認してください。"
        AppLog.error("バブル表示", error)
        hide()
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Removes the windows and re-adds them, so sizes and clamped positions use the new screen
     * bounds.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        hide()
        render()
    }

    override fun onDestroy() {
        // Cancelling first stops the collector, the ticker and any artwork load, so none of them
        // can re-add windows after hide.
        scope.cancel()
        hide()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
