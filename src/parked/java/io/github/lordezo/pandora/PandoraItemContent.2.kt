package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.ClipboardManager

/**
 * URL入力パネルを表示するリストアイテム
 */
class PandoraItemContent(
    private val p: Preferences,
    private val bitmap: State<Bitmap?>,
    private val text: MutableState<String>,
    private val colors: ColorScheme,
    private val s: State<ScreenState>,
    private val clipboard: ClipboardManager,
    private val error: MutableState<String>,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<String, Boolean>,
    private val pending: MutableState<Intent?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The panel is shown only once bitmap.value is non-null.
        Panel(
            glass = p.glass,
            content = content@{
                // A new instance is built on each composition. invoke() resolves only because the
                // content lambda has a ColumnScope receiver.
                PandoraPanelContent(
                    text, p = p, colors = colors, s = s, clipboard = clipboard, error = error, context = context, permission = permission, pending = pending
                ).apply {
                    invoke()
                }
            },
            visible = bitmap.value != null
        )
    }
}
