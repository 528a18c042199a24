/*
 * Renders the save-settings controls into a column: a format choice, then options that depend on
 * the format, a save-range button, a dubbing switch, the save path and a hint. Each control stores
 * a modified copy of the current preferences through Store.preferences rather than changing them
 * in place. Every input is disabled while screenState.value.busy is true. The range button only
 * sets rangeDialogOpen to true.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.sp

/**
 * The save settings, drawn into the column of the panel that holds them.
 */
internal class PandoraScreenColumnContent(
    private val preferences: Preferences,
    private val colors: ColorScheme,
    private val screenState: State<ScreenState>,
    private val rangeDialogOpen: MutableState<Boolean>,
) {
    /**
     * As a member extension on ColumnScope, this can only be called where both this object and a
     * ColumnScope are receivers, which is what lets children use Modifier.weight.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        TintBadge("保存設定", compact = true)
        // Picking a format stores a copy with only format replaced; the next composition with the
        // new preferences takes the other branch below.
        Choice("形式", preferences.format, listOf("MP4", "MP3"), !screenState.value.busy) {
            Store.preferences(preferences.copy(format = it))
        }
        // An exact string match: any format other than "MP4", such as "MP3", gets the audio branch
        // with artwork settings.
        if (preferences.format == "MP4") {
            Choice("画質", preferences.quality, listOf("1080p以下", "720p以下", "最高"), !screenState.value.busy) {
                Store.preferences(preferences.copy(quality = it))
            }
            Choice(
                "フレームレート",
                preferences.fps,
                listOf("元のまま", "24fps", "30fps", "60fps", "60fps（フレーム補間）"),
                !screenState.value.busy,
            ) { Store.preferences(preferences.copy(fps = it)) }
        } else {
            Choice("音質", preferences.audio, listOf("192kbps", "320kbps", "128kbps"), !screenState.value.busy) {
                Store.preferences(preferences.copy(audio = it))
            }
            ArtworkSettings(preferences, screenState.value.busy)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the label all leftover width, which pushes the button to the right
            // edge.
            Text("保存範囲", Modifier.weight(1f))
            OutlinedButton(
                onClick = { rangeDialogOpen.value = true },
                Modifier.semantics { contentDescription = "保存範囲を変更" },
                enabled = !screenState.value.busy,
            ) { Text(rangeLabel(preferences.saveRange)) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("オートダビング版を優先")
                Text("吹き替えを自動判別。なければ元音声を優先。", color = colors.onSurfaceVariant, fontSize = 11.sp)
            }
            Switch(
                checked = preferences.preferJapaneseAudio,
                onCheckedChange = { Store.preferences(preferences.copy(preferJapaneseAudio = it)) },
                Modifier.semantics { contentDescription = "オートダビング版を優先" },
                enabled = !screenState.value.busy,
            )
        }
        // The folder shown follows the current format, so it changes as soon as the format
        // changes.
        Text("保存先: 内部ストレージ/${saveRelativePath(preferences.format)}", fontSize = 12.sp)
        // The hint is chosen by saveRange.enabled, not by the format.
        Text(
            if (preferences.saveRange.enabled) {
                "範囲保存では取得後に映像・音声を変換します。ダウンロード量は減りません。"
            } else {
                "互換性のある映像は再圧縮せず保存します。フレーム補間はCPUで中間の動きを生成するため時間がかかります。"
            },
            color = colors.onSurfaceVariant,
            fontSize = 11.sp,
        )
    }
}
