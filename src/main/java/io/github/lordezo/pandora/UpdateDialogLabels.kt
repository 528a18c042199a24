/*
 * Holds fixed text lambdas for the update dialog's buttons. Each takes a `RowScope` receiver so it
 * can serve directly as button content.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object UpdateDialogLabels {
    val laterText: @Composable (RowScope.() -> Unit) = { Text("あとで") }

    val closeText: @Composable (RowScope.() -> Unit) = { Text("閉じる") }

    /**
     * The in-app and APK update labels name separate update paths, and each label goes on its own
     * button.
     */
    val inAppUpdateText: @Composable (RowScope.() -> Unit) = { Text("アプリ内で更新") }

    val viewOnGithubText: @Composable (RowScope.() -> Unit) = { Text("GitHubで更新内容を見る") }

    val apkUpdateText: @Composable (RowScope.() -> Unit) = { Text("通常APKで更新") }
}
