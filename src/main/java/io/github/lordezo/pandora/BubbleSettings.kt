/*
 * Shows the bubble settings: two switches that write into Store preferences, a permission hint
 * with a retry button, and any error text held by BubbleRuntime. Enabling the bubble starts a
 * permission chain. On Android 13 and later it asks for notification permission first, then goes
 * on to the overlay step; on older versions it goes straight to the overlay step.
 */
package io.github.lordezo.pandora

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle

@Composable
fun BubbleSettings(p: Preferences) {
    val context = LocalContext.current
    // Both flows are collected with lifecycle awareness, so the hint and error text recompose
    // whenever BubbleRuntime updates them.
    val permission by BubbleRuntime.permission.collectAsStateWithLifecycle()
    val error by BubbleRuntime.error.collectAsStateWithLifecycle()
    // After the notification permission dialog, continue with the overlay permission whatever the result.
    val notificationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { requestOverlay(context) }
    Text("バブル", fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("最小化するとバブルを表示", modifier = Modifier.weight(1f))
        // The old error is cleared on every toggle. The new value is copied from Store's current
        // preferences rather than from p. Turning the bubble off requests nothing and only calls
        // sync.
        Switch(p.bubble, { BubbleRuntime.error.value = ""; Store.preferences(Store.state.value.preferences.copy(bubble = it)); if (it) requestBubblePermissions(context, notificationLauncher) else BubbleRuntime.sync(context) })
    }
    Text("タップで開く・閉じる。ドラッグで移動。", fontSize = 12.sp)

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("コピーしたYouTube URLを追加", modifier = Modifier.weight(1f))
        Switch(
            p.bubbleClipboard,
            { Store.preferences(Store.state.value.preferences.copy(bubbleClipboard = it)) }
        )
    }
    Text("URLをコピー後、バブルを開くと追加します。", fontSize = 12.sp)
    // Shown only while the bubble is on and permission is still false; the button reruns the same
    // chain as the switch.
    if (p.bubble && !permission) {
        Text("「他のアプリの上に表示」を許可してください。", fontSize = 12.sp)
        OutlinedButton({ requestBubblePermissions(context, notificationLauncher) }) { Text("権限を確認") }
    }
    if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
}
private fun requestOverlay(context: Context) {
    // If overlays are already allowed, no settings screen opens and sync applies the current
    // preference.
    if (Settings.canDrawOverlays(context)) { BubbleRuntime.sync(context); return }
    runCatching {
        context.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}")))
    }.onFailure {
        BubbleRuntime.error.value = "Androidの設定から「他のアプリの上に表示」を許可してください。"
    }
}

private fun requestBubblePermissions(
    context: Context,
    notificationLauncher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // Below API 33 (TIRAMISU), POST_NOTIFICATIONS is not a runtime permission, so the request is
    // skipped.
    if (
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
    ) {
        notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    } else {
        requestOverlay(context)
    }
}
