/*
 * Draws the app's title logo image centred in a box at most 420 dp wide.
 */
package io.github.lordezo.pandora

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/** アプリのタイトルロゴ。 */
@Composable
fun TitleLogo(modifier: Modifier = Modifier) {
    // widthIn comes before fillMaxWidth, so the box fills its parent but stops at 420 dp.
    Box(
        modifier = modifier.widthIn(max = 420.dp).fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The logo takes half the box width, and the fixed aspect ratio derives its height from
        // that width; for example, a 420 dp box gives a 210 dp wide logo about 78 dp tall.
        Image(
            painter = painterResource(R.drawable.pandora_title_logo),
            contentDescription = "Youtube Pandora!",
            modifier = Modifier.fillMaxWidth(0.5F).aspectRatio(2.6875818F),
            contentScale = ContentScale.Fit,
        )
    }
}
