/*
 * Tracks whether a newer extractor release is available and publishes the result through one state
 * flow. check runs the injected fetch in the given scope, holds the checking flag while it runs
 * and uses nextCheck to space out automatic checks. started and completed bracket an install, and
 * completed compares the installed version with the latest one a check stored.
 */
package io.github.lordezo.pandora

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import org.json.JSONObject

class ExtractorUpdateChecker(
  private val scope: CoroutineScope,
  private val now: () -> Long,
  private val fetch: suspend () -> Pair<String, String?>,
) {
  val state = MutableStateFlow(ExtractorUpdateState())
  private var nextCheck = 0L

  fun check(manual: Boolean = false) {
    val s = state.value
    if (s.checking || s.updating) return
    if (!manual) {
      // Automatic checks also stay quiet while an offer or message is still shown, or until the
      // back-off time set by the last attempt has passed.
      if (now() < nextCheck || s.latest != null || s.message.isNotEmpty()) return
    }
    state.update { it.copy(checking = true) }
    scope.launch {
      try {
        val (current, latest) = fetch()
        // Only report a release that is newer than the installed one.
        val update = latest?.takeIf { shouldInstallExtractor(current, it) }
        // A successful check waits six hours (6 × 3,600,000 = 21,600,000 ms) before the next
        // automatic one.
        nextCheck = now() + 6 * 60 * 60 * 1000L
        state.value = ExtractorUpdateState(current = current, latest = update,
          message = if (manual && update == null) "yt-dlpは最新です。現在 $current" else "")
      } catch (e: CancellationException) {
        state.update { it.copy(checking = false) }
        throw e
      } catch (e: Exception) {
        // A failed check is retried after a short delay.
        nextCheck = now() + 60 * 1000L
        state.update { it.copy(checking = false, message = if (manual)
          "yt-dlpの更新を確認できませんでした。通信状態を確認して再試行してください。" else "") }
      }
    }
  }

  /**
   * Ignored during an install, so completed can still read the offered version.
   */
  fun dismiss() = state.update { if (it.updating) it else it.copy(message = "", latest = null) }
  fun started() = state.update { it.copy(message = "", updating = true) }

  fun completed(installed: String?, successful: Boolean, detail: String) {
    val latest = state.value.latest
    // Counts as upgraded when nothing was offered or when shouldInstallExtractor(installed,
    // latest) returns false.
    val upgraded = successful && installed != null &&
      (latest == null || !shouldInstallExtractor(installed, latest))
    // Replacing the whole state clears updating, checking and latest.
    state.value = ExtractorUpdateState(current = installed.orEmpty(), message = when {
      upgraded -> "yt-dlpを更新しました。現在 $installed"
      successful -> "yt-dlpの更新を完了できませんでした。更新後の版を再確認してください。現在 ${installed ?: "確認できません"}"
      else -> "yt-dlpの更新を完了できませんでした。${detail.take(300)}"
    })
    nextCheck = now() + if (upgraded) 6 * 60 * 60 * 1000L else 60 * 1000L
  }
}

/**
 * Returns the tag only for a release that is neither a draft nor a prerelease and whose tag
 * matches four, two and two digits joined by dots; otherwise it returns null.
 */
fun stableExtractorRelease(json: JSONObject): String? {
  val tag = json.optString("tag_name")
  return tag.takeUnless { json.optBoolean("draft") || json.optBoolean("prerelease") }
    ?.takeIf { Regex("""\d{4}\.\d{2}\.\d{2}""").matches(it) }
}
