package io.github.lordezo.pandora

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper

/** Reads and drives a Compose screen through its semantics, as accessibility services do. */
object ScreenNodes {
    private fun roots(view: View): List<RootForTest> = when (view) {
        is RootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Every node on screen: the activity's window first, then its dialogs' and overlays' windows. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        val windows = listOf(activity.window.decorView) + WindowManagerGlobal.getInstance().windowViews.filter { it !== activity.window.decorView }
        val roots = windows.flatMap(::roots)
        settle(roots)
        return roots.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }

    /** Runs the main looper for one frame's time. */
    private fun frame() = ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)

    /** Lets a few frames pass, as a device would, so that Compose recomposes and lays out what changed. */
    private fun settle(roots: List<RootForTest>) {
        repeat(3) {
            frame()
            roots.forEach { it.measureAndLayoutForTest() }
        }
    }

    fun label(node: SemanticsNode): String =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    fun texts(activity: Activity): List<String> = nodes(activity).map(::label).filter(String::isNotBlank)

    /** The node labelled [text] (an exact label first) that offers [action] itself, or the nearest ancestor of one that does. */
    private fun <T> actionable(activity: Activity, text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): SemanticsNode? {
        val matches = nodes(activity).filter { label(it).contains(text) }.sortedBy { label(it) != text }
        matches.firstOrNull { it.config.getOrNull(action) != null }?.let { return it }
        var node: SemanticsNode? = matches.firstOrNull() ?: error("no node with \"$text\" in ${texts(activity)}")
        while (node != null && node.config.getOrNull(action) == null) node = node.parent
        return node
    }

    fun click(activity: Activity, text: String) {
        requireNotNull(actionable(activity, text, SemanticsActions.OnClick)) { "\"$text\" is not clickable" }.config[SemanticsActions.OnClick].action!!.invoke()
        frame()
    }

    fun enabled(activity: Activity, text: String): Boolean {
        val node = actionable(activity, text, SemanticsActions.OnClick)
        return node != null && node.config.getOrNull(SemanticsProperties.Disabled) == null
    }

    /** The node tagged [tag]. */
    fun tagged(activity: Activity, tag: String): SemanticsNode = nodes(activity).first { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    /** Moves the slider tagged [tag] to [value]. */
    fun slide(activity: Activity, tag: String, value: Float) {
        val node = tagged(activity, tag)
        node.config[SemanticsActions.SetProgress].action!!.invoke(value)
        frame()
    }

    fun type(activity: Activity, text: String, value: String) {
        requireNotNull(actionable(activity, text, SemanticsActions.SetText)) { "\"$text\" takes no text" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        frame()
    }

    /** Runs the main looper until [done] holds: work on other threads posts its results there. */
    fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            frame()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out: $what" }
            Thread.sleep(20)
        }
    }
}
