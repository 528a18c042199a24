/*
 * Hosts the APK update screen: it starts or resumes a download through ApkUpdates, renders
 * ApkUpdates and Store state with Compose, and hands the ready APK to the system installer.
 * requestInstall first obtains the unknown-sources permission when missing, then launchInstaller
 * resolves the installer Uri and launches ACTION_INSTALL_PACKAGE only while resumed. externalStep
 * and preparingInstall together form installBusy, which blocks a second install while a system
 * screen is open or the Uri is being prepared. autoInstall and externalStep survive recreation
 * through the saved bundle, and UpdateRelaunch is armed just before the installer opens and
 * cancelled when it returns or the launch fails.
 */
package io.github.lordezo.pandora

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The release travels as JSON under the "release" extra, which onCreate reads back with
 * parseApkRelease; without it the screen only shows the current ApkUpdates state.
 */
fun openAppUpdate(context: Context, release: AppRelease? = null) {
    context.startActivity(
        Intent(context, AppUpdateActivity::class.java).apply {
            release?.let { putExtra("release", it.updateJson()) }
        }
    )
}

class AppUpdateActivity : ComponentActivity() {
    /**
     * True while a system settings or installer screen opened from here is showing.
     */
    private var externalStep by mutableStateOf(false)
    private var preparingInstall by mutableStateOf(false)
    internal var expectedVersion: String? = null
    /**
     * One-shot flag, consumed by the RESUMED collector the first time a matching READY state
     * arrives.
     */
    internal var autoInstall = false
    internal var message by mutableStateOf("")
    internal val installBusy get() = externalStep || preparingInstall

    /**
     * Use this rather than assigning externalStep, so BubbleRuntime's hide flag stays in step.
     */
    internal fun external(value: Boolean) {
        externalStep = value
        BubbleRuntime.hideForUpdate.value = value
    }

    /**
     * Back from the unknown-sources settings screen, the installer opens only if permission was
     * actually granted.
     */
    private val permission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        external(false)
        if (packageManager.canRequestPackageInstalls()) launchInstaller() else message =
            "インストールは許可されていません。「更新する」からもう一度設定できます。"
    }
    internal val installer: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        external(false)
        // The relaunch armed before the launch is cancelled for every result; success reopens the
        // app directly instead.
        UpdateRelaunch.cancel(this)
        // RESULT_OK is reported because EXTRA_RETURN_RESULT was set; a failed clear is only logged
        // so the app still reopens, and other results keep the APK for a retry.
        if (result.resultCode == RESULT_OK) lifecycleScope.launch {
            runCatching { ApkUpdates.clear() }.onFailure { AppLog.error("APK整理", it) }
            UpdateRelaunch.openApp(this@AppUpdateActivity)
            finish()
        } else message = "更新を完了していません。「更新する」から再度開けます。"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val release = parseApkRelease(intent.getStringExtra("release"))
        // 要求されたバージョンが既にこのアプリのバージョンなら、アプリを開き直して終了する。
        if (release?.version == BuildConfig.VERSION_NAME) { UpdateRelaunch.openApp(this); finish(); return }
        expectedVersion = release?.version
        // A restored bundle wins, so a recreated screen does not auto-install again once the flag
        // was consumed; a fresh start auto-installs only when a release was passed.
        autoInstall = savedInstanceState?.getBoolean("autoInstall") ?: (release != null)
        // Restoring this keeps installBusy true if the screen is recreated while the installer is
        // still open.
        external(savedInstanceState?.getBoolean("externalStep") ?: false)
        // Starts the download on first creation, or on recreation when ApkUpdates no longer holds
        // a release; otherwise the running update is reused.
        if (release != null && (savedInstanceState == null || ApkUpdates.state.value.release == null)) ApkUpdates.start(release)
        setContent {
            val update = ApkUpdates.state.collectAsStateWithLifecycle().value
            val screen = Store.state.collectAsStateWithLifecycle().value
            val colors = if (screen.preferences.dark) darkColorScheme() else lightColorScheme()
            MaterialTheme(colorScheme = colors) { Surface(Modifier.fillMaxSize()) {
                // Every stage other than READY and ERROR shows as working.
                val stage = when (update.stage) {
                    ApkStage.READY -> ActivityUiState.UpdateStage.READY
                    ApkStage.ERROR -> ActivityUiState.UpdateStage.FAILED
                    else -> ActivityUiState.UpdateStage.WORKING
                }
                ActivityScreens.Update(
                    ActivityUiState.Update(
                        version = update.release?.version,
                        size = update.release?.size ?: 0,
                        stage = stage,
                        progress = update.progress,
                        recovered = update.recovered,
                        detail = update.detail,
                        actionDetail = message.takeIf { it.isNotEmpty() },
                        installBusy = installBusy,
                        busy = screen.busy,
                        remoteActionBusy = screen.remoteActionBusy,
                    ),
                    ActivityUpdateCallbacks(
                        onInstall = ::requestInstall,
                        onRetry = { update.release?.let(ApkUpdates::start) },
                        onSettings = {
                            startActivity(
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:$packageName"))
                            )
                        },
                        onClose = ::finish,
                        // 保留中のAPKを削除し、成功したら画面を閉じる。失敗時はメッセージを表示する。
                        onDiscard = {
                            lifecycleScope.launch {
                                runCatching { ApkUpdates.clear() }
                                    .onSuccess { finish() }
                                    .onFailure { message = it.message.orEmpty() }
                            }
                        },
                    ),
                )
            } }
        }
        // While started, refreshes ApkUpdates every 750 ms but only during downloading, patching
        // or verifying; repeatOnLifecycle cancels the loop when the screen stops.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) { if (ApkUpdates.state.value.working) ApkUpdates.refresh(); delay(750) }
            }
        }
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                ApkUpdates.state.collect { update ->
                    // APKの準備完了を検知したら、自動インストールを一度だけ開始する。処理中は開始しない。
                    if (update.stage != ApkStage.READY || !autoInstall || installBusy || Store.state.value.busy) return@collect
                    // With no expected version any ready release qualifies; the flag is cleared
                    // before requestInstall, so later emissions cannot start a second attempt even
                    // if this one returns early.
                    val ready = expectedVersion?.let { update.release?.version == it } ?: true
                    if (ready) { autoInstall = false; requestInstall() }
                }
            }
        }
    }
    internal fun requestInstall() {
        // The same guards as the automatic path, so repeated taps cannot stack installs.
        if (installBusy || Store.state.value.busy) return
        // 要求バージョンがある場合は、取得済みAPKのバージョンと一致した場合だけ続ける。
        if (expectedVersion != null && ApkUpdates.state.value.release?.version != expectedVersion) return
        message = ""
        // Without permission, the settings screen continues through the permission callback; if it
        // cannot open, the external flag is reset and the error is shown.
        if (packageManager.canRequestPackageInstalls()) launchInstaller()
        else try { external(true); permission.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) }
            catch (exception: Exception) { external(false); message = "インストール許可の画面を開けませんでした。${exception.message.orEmpty()}" }
    }

    // インストーラ用のUriを取得し、RESUMED状態でシステムのインストール画面を起動する。
    private fun launchInstaller() {
        if (installBusy || Store.state.value.busy) return
        // Set before the coroutine starts, so a quick second call hits the busy guard.
        preparingInstall = true
        lifecycleScope.launch { try {
            // Fetched outside withResumed because that block cannot suspend.
            val uri = ApkUpdates.installerUri()
            withResumed {
                // Re-checked after waiting for the Uri, since Store may have become busy
                // meanwhile; returning here leaves nothing armed.
                if (Store.state.value.busy) return@withResumed
                // Throws when the state has lost its release, and the catch below turns that into
                // the on-screen message.
                val detectedVersion = requireNotNull(ApkUpdates.state.value.release).version
                UpdateRelaunch.arm(this@AppUpdateActivity, detectedVersion)
                external(true)
                // 読み取り権限を付けて、結果を返すシステムのインストール画面を開く。
                val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .putExtra(Intent.EXTRA_RETURN_RESULT, true)
                // The Uri is also attached as ClipData, which the read-grant flag covers along
                // with the data Uri.
                intent.clipData = ClipData.newRawUri("APK", uri)
                installer.launch(intent)
            }
        } catch (exception: Exception) {
            external(false)
            UpdateRelaunch.cancel(this@AppUpdateActivity)
            // Cleanup runs before cancellation is rethrown, so a cancelled launch still leaves no
            // busy flag or armed relaunch behind.
            if (exception is CancellationException) throw exception
            message = "更新画面を開けませんでした。${exception.message.orEmpty()}"
        } finally { preparingInstall = false }
        }
    }
    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so recreation neither repeats a consumed auto-install nor forgets an open system
        // screen.
        outState.putBoolean("autoInstall", autoInstall)
        outState.putBoolean("externalStep", externalStep)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() { super.onStart(); BubbleRuntime.enter(this) }
    override fun onStop() { super.onStop(); BubbleRuntime.leave(this) }
    /**
     * Resets the hide flag only on real destruction; across a configuration change the recreated
     * screen restores it through external().
     */
    override fun onDestroy() { if (!isChangingConfigurations) BubbleRuntime.hideForUpdate.value = false; super.onDestroy() }
}
