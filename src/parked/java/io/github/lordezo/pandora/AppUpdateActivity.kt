package io.github.lordezo.pandora

import android.content.Context
import android.content.Intent

fun openAppUpdate(context: Context, release: AppRelease? = null) {
    context.startActivity(
        Intent(context, AppUpdateActivity::class.java).apply {
            // The release travels as updateJson text, and the extra is left out when release is
            // null.
            release?.let { putExtra("release", updateJson(it)) }
        }
    )
}
