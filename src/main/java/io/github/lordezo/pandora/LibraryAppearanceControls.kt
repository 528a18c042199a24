/*
 * Builds two settings panels as stateless composables that display the given Preferences and
 * report every edit by calling onChange with a copy that differs in the edited fields only.
 * Nothing is stored locally, so a control shows a new value only after the caller passes the
 * updated Preferences back in. The player panel gates its scale slider on visibility and its
 * effect controls on the wave switch. The library panel shows glass transparency and blur, both
 * read through clamping before display.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** 再生パネルの表示・大きさ・エフェクトを切り替える設定群。 */
@Composable
fun LibraryPlayerAppearanceControls(preferences: Preferences, onChange: (Preferences) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The label takes weight 1f so it fills the free width and pushes the switch to the row's
        // end; the other label rows repeat this layout.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("再生パネルを表示", modifier = Modifier.weight(1f))
            Switch(
                checked = preferences.libraryPlayerVisible,
                onCheckedChange = { onChange(preferences.copy(libraryPlayerVisible = it)) },
                modifier = Modifier.semantics { contentDescription = "再生パネルを表示" },
            )
        }
        // Both the read value and every slider value pass through libraryPlayerScale before being
        // shown or stored.
        val scale = libraryPlayerScale(preferences.libraryPlayerScale)
        Text("大きさ ${(scale * 100).roundToInt()}%", fontSize = 13.sp)
        // With steps = 5 over 0.7..1 the slider stops at seven points, 0.05 apart: 0.70, 0.75 …
        // 1.00, so 0.85 shows as 85%.
        Slider(
            value = scale,
            onValueChange = { onChange(preferences.copy(libraryPlayerScale = libraryPlayerScale(it))) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "再生パネルの大きさ" },
            enabled = preferences.libraryPlayerVisible,
            valueRange = 0.7f..1f,
            steps = 5,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("再生バーのエフェクト", modifier = Modifier.weight(1f))
            Switch(
                checked = preferences.libraryPlayerWave,
                onCheckedChange = { onChange(preferences.copy(libraryPlayerWave = it)) },
                modifier = Modifier.semantics { contentDescription = "再生バーのエフェクト" },
            )
        }
        // One row per PlaybackEffect entry; both the radio button and its text button store the
        // same id, so either one selects the effect, and both are disabled while the wave switch
        // is off.
        PlaybackEffect.entries.forEach { effect ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val normalTextColor = LocalContentColor.current
                // The stored id is mapped back through fromId for the comparison, so the result
                // depends on that mapping, not on the raw string.
                val selected = PlaybackEffect.fromId(preferences.libraryPlayerEffect) == effect
                RadioButton(
                    selected = selected,
                    onClick = { onChange(preferences.copy(libraryPlayerEffect = effect.id)) },
                    modifier = Modifier.semantics { contentDescription = effect.label },
                    enabled = preferences.libraryPlayerWave,
                )
                // The text button takes the surrounding content color so the label looks like
                // plain text.
                TextButton(
                    onClick = { onChange(preferences.copy(libraryPlayerEffect = effect.id)) },
                    enabled = preferences.libraryPlayerWave,
                    colors = ButtonDefaults.textButtonColors(contentColor = normalTextColor),
                ) { Text(effect.label) }
            }
        }
        val effect = PlaybackEffect.fromId(preferences.libraryPlayerEffect)
        // The 80Hz switch appears only for the NOTIFICATION effect, but its stored value stays in
        // Preferences when another effect is chosen.
        if (effect == PlaybackEffect.NOTIFICATION) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("80Hzの低音に連動", modifier = Modifier.weight(1f))
                Switch(
                    checked = preferences.libraryNotificationBass,
                    onCheckedChange = { onChange(preferences.copy(libraryNotificationBass = it)) },
                    modifier = Modifier.semantics {
                        contentDescription = "通知センター風の80Hz低音連動"
                    },
                    enabled = preferences.libraryPlayerWave,
                )
            }
        }
        // BARS always shows its own note; any other effect shows the bass note only when
        // reactsToBass returns true for the current bass flag.
        if (effect == PlaybackEffect.BARS) {
            Text(
                "音域ごとに縦棒が動きます。低音40〜160Hzを1.7倍、立ち上がり20ms・戻り200ms。",
                fontSize = 11.sp,
            )
        } else if (effect.reactsToBass(preferences.libraryNotificationBass)) {
            Text(
                "80Hz付近の低音で、波の大きさ・流れる速さが変わります。",
                fontSize = 11.sp,
            )
        }
        Text("非表示にしても再生は続きます。", fontSize = 11.sp)
        // Resets all five player fields in one copy, writing the effect id as the literal "wave".
        TextButton(
            onClick = {
                onChange(
                    preferences.copy(
                        libraryPlayerVisible = true,
                        libraryPlayerScale = DEFAULT_LIBRARY_PLAYER_SCALE,
                        libraryPlayerWave = true,
                        libraryPlayerEffect = "wave",
                        libraryNotificationBass = true,
                    ),
                )
            },
        ) { Text("再生パネルの設定を初期値に戻す") }
        Spacer(modifier = Modifier.height(8.dp))
    }
}

/** ライブラリーパネルの透過・ぼかしの設定。 */
@Composable
fun LibraryAppearanceControls(preferences: Preferences, onChange: (Preferences) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Read once so the sliders and the reset button share the current content color; the
        // inactive track uses it at 25% alpha.
        val normalTextColor = LocalContentColor.current
        val glassColors = SliderDefaults.colors(
            thumbColor = normalTextColor,
            activeTrackColor = normalTextColor,
            inactiveTrackColor = normalTextColor.copy(alpha = 0.25f),
        )
        // The label and thumb show the value after libraryPanelTransparency, while edits store the
        // raw slider value in libraryGlass.
        val transparency = libraryPanelTransparency(preferences.libraryGlass)
        // Clamped for display only: a stored 25 shows and drags from 20, and the stored value
        // changes only when the slider moves.
        val blur = preferences.libraryBlur.coerceIn(0, 20)
        Text("パネルの透過 ${(transparency * 100).roundToInt()}%", fontSize = 13.sp)
        Slider(
            value = transparency,
            onValueChange = { onChange(preferences.copy(libraryGlass = it)) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "ライブラリーパネルの透過" },
            valueRange = 0f..0.85f,
            colors = glassColors,
        )
        Text("パネルのぼかし $blur", fontSize = 13.sp)
        // With steps = 19 over 0..20 there are 21 stops, one per whole number, and roundToInt
        // turns a float such as 9.6 into 10 before storing.
        Slider(
            value = blur.toFloat(),
            onValueChange = { onChange(preferences.copy(libraryBlur = it.roundToInt())) },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { contentDescription = "ライブラリーパネルのぼかし" },
            valueRange = 0f..20f,
            steps = 19,
            colors = glassColors,
        )
        Text("自動保存。文字が読める濃さを保ちます。", fontSize = 11.sp)
        // Restores glass 0.45 and blur 10 together in one onChange call.
        TextButton(
            onClick = { onChange(preferences.copy(libraryGlass = 0.45f, libraryBlur = 10)) },
            colors = ButtonDefaults.textButtonColors(contentColor = normalTextColor),
        ) { Text("外観を初期値に戻す") }
    }
}
