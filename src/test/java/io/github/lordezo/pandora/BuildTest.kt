/*
 * Checks that resource ids and the log FileProvider resolve as the app expects: a formatted
 * string, the theme's entry name, and the content URI for a file under the cache's logs folder.
 */
package io.github.lordezo.pandora

import androidx.core.content.FileProvider
import org.robolectric.RuntimeEnvironment
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before fun start() = TestHost.begin()

    @Test fun resourcesKeepTheGivenIdsAndTheLogProviderServesItsFolder() {
        assertEquals("保存範囲: 全体", context.getString(R.string.bubble_save_range, "全体"))
        assertEquals("Theme.Pandora", context.resources.getResourceEntryName(R.style.Theme_Pandora))
        // The authority is the package name plus .logs. A file at cacheDir/logs/a.txt maps to the
        // path logs/a.txt under that authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.logs", File(context.cacheDir, "logs/a.txt"))
        assertEquals("content://io.github.lordezo.pandora.logs/logs/a.txt", uri.toString())
    }
}
