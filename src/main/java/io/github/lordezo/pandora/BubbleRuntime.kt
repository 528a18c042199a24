/*
 * Holds process-wide bubble state: activities call enter and leave so foreground reports whether
 * any is visible, and sync starts or stops the bubble's foreground service from the preference and
 * the overlay permission, reporting start failures through error.
 */
package io.github.lordezo.pandora

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.util.Collections
import java.util.WeakHashMap
import kotlinx.coroutines.flow.MutableStateFlow

internal object BubbleRuntime {
    val foreground = MutableStateFlow(false)
    val hideForUpdate = MutableStateFlow(false)
    /**
     * Weak keys let an activity drop out once garbage-collected, even without a matching leave
     * call.
     */
    private val visible = Collections.newSetFromMap(WeakHashMap<Activity, Boolean>())
    val permission = MutableStateFlow(false)
    val error = MutableStateFlow("")

    fun enter(activity: Activity) {
        visible.add(activity)
        foreground.value = true
    }

    fun leave(activity: Activity) {
        visible.remove(activity)
        // Stays true while another entered activity remains.
        foreground.value = visible.isNotEmpty()
    }

    /**
     * Returns true only when the bubble is enabled, permission is granted and the service start
     * did not throw.
     */
    fun sync(context: Context): Boolean {
        permission.value = Settings.canDrawOverlays(context)
        return if (Store.state.value.preferences.bubble && permission.value) {
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, BubbleService::class.java))
            }.onFailure {
                error.value = "バブルを開始できませんでした。アプリを開いて再度お試しください。"
                AppLog.error("", it)
            }.isSuccess
        } else {
            context.stopService(Intent(context, BubbleService::class.java))
            false
        }
    }
}
