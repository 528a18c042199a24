/*
 * Renders a scrollable settings panel as a composable whose invoke operator lays out switches,
 * headings and buttons in one column spaced 12dp apart. Both switches build a copy of the current
 * Preferences and pass it to Store.preferences instead of changing the held object, so a switch
 * shows the new value only once a new Preferences instance reaches this class. Most buttons first
 * set the shared settings flag to false and then start an action. The busy and checking values
 * read from the supplied State objects disable buttons while work is running.
 */
package io.github.lordezo.pandora

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every label and state arrives through the constructor; the MutableState flags settings, logs and
 * backgroundSettings are written by button clicks, so the caller decides which screen or dialog
 * follows.
 */
internal class PandoraSettingsContent(
    private val backgroundButtonLabel: @Composable RowScope.() -> Unit,
    private val backgroundSettings: MutableState<Boolean>,
    private val checkReleaseUpdatesLabel: @Composable RowScope.() -> Unit,
    private val checkBetaUpdatesLabel: @Composable RowScope.() -> Unit,
    private val updateCheckingContent: (State<UpdateState>) -> @Composable RowScope.() -> Unit,
    private val preferences: Preferences,
    private val releaseButtonLabel: @Composable RowScope.() -> Unit,
    private val settings: MutableState<Boolean>,
    private val extractorButtonLabel: @Composable RowScope.() -> Unit,
    private val context: Context,
    private val logs: MutableState<Boolean>,
    private val logsButtonLabel: @Composable RowScope.() -> Unit,
    private val screenState: State<ScreenState>,
    private val apkUpdate: State<ApkUpdateState>,
    private val updateState: State<UpdateState>,
) {
    /**
     * As an operator, an instance is called like a plain composable function.
     */
    @Composable
    operator fun invoke() {
        // The column scrolls because the panel can be taller than its container, and
        // rememberScrollState keeps the position across recompositions.
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("ダークモード", modifier = Modifier.weight(1f))
                Switch(
                    checked = preferences.dark,
                    onCheckedChange = { value ->
                        Store.preferences(preferences.copy(dark = value))
                    },
                )
            }
            // Unlike the dark-mode switch, this one is disabled while screenState reports busy.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("プレイリスト全体を追加", modifier = Modifier.weight(1f))
                Switch(
                    checked = preferences.playlists,
                    onCheckedChange = { value ->
                        Store.preferences(preferences.copy(playlists = value))
                    },
                    enabled = !screenState.value.busy,
                )
            }
            Text(
                text = "背景",
                fontWeight = FontWeight.Bold,
            )
            // This button does not close settings; it only raises backgroundSettings, so the
            // background editor is opened alongside this panel.
            Button(
                onClick = { backgroundSettings.value = true },
                content = backgroundButtonLabel,
            )
            Text(
                text = "画像・透明度・ぼかしを調整します。",
                fontSize = 12.sp,
            )
            Text(
                text = "ライブラリーのパネル",
                fontWeight = FontWeight.Bold,
            )
            // Store::preferences is passed as the update callback, the same sink the switches use.
            LibraryAppearanceControls(
                preferences,
                Store::preferences,
            )
            BubbleSettings(preferences)
            // Settings is closed before check(true) runs, and the button is disabled while the
            // screen is busy.
            OutlinedButton(
                onClick = {
                    settings.value = false
                    ExtractorUpdates.owner(context).check(true)
                },
                enabled = !screenState.value.busy,
                content = extractorButtonLabel,
            )
            OutlinedButton(
                onClick = {
                    settings.value = false
                    logs.value = true
                },
                content = logsButtonLabel,
            )
            Text("アプリの更新 · 現在 0.4.36")
            Text(
                text = "新しいバージョンは起動時にお知らせします。",
                fontSize = 12.sp,
            )
            // The release button appears only when the APK update state holds a non-null release.
            if (apkUpdate.value.release != null) {
                OutlinedButton(
                    onClick = {
                        settings.value = false
                        openAppUpdate(context)
                    },
                    content = releaseButtonLabel,
                )
            }
            // All three update buttons are disabled while updateState reports checking, which
            // blocks another start from here during a check. This button's label is built from
            // updateState, so it can change with the check's progress.
            OutlinedButton(
                onClick = {
                    settings.value = false
                    AppUpdates.check(true)
                },
                enabled = !updateState.value.checking,
                content = updateCheckingContent(updateState),
            )
            // Same entry point as above, with different flags; its label comes from
            // checkBetaUpdatesLabel.
            OutlinedButton(
                onClick = {
                    settings.value = false
                    AppUpdates.check(true, true, true)
                },
                enabled = !updateState.value.checking,
                content = checkBetaUpdatesLabel,
            )
            // This call differs from the beta call only in its second argument, false instead of
            // true.
            OutlinedButton(
                onClick = {
                    settings.value = false
                    AppUpdates.check(true, false, true)
                },
                enabled = !updateState.value.checking,
                content = checkReleaseUpdatesLabel,
            )
            // A small 12sp footnote, styled like the other explanatory texts, ends the column.
            Text(
                text = "ライブ・ログインが必要な動画は非対応です。",
                fontSize = 12.sp,
            )
        }
    }
}
