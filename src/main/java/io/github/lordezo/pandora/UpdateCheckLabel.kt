/*
 * Shows one label while updateState reports checking and another otherwise; reading
 * updateState.value during composition makes the label recompose when the state changes.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class UpdateCheckLabel(private val updateState: State<UpdateState>) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            (if (updateState.value.checking) "確認中…" else "新しいバージョンを確認")
        )
    }
}
