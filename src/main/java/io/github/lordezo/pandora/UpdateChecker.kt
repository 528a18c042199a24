/*
 * Runs update checks on a coroutine scope and publishes each outcome as an UpdateState in a state
 * flow. check marks the state as checking, launches the injected fetch, then replaces the state
 * with the release found or a message and sets when the next automatic check may run. Automatic
 * checks are held back by that time and skipped while a release or message is still shown, so
 * calling dismiss is what lets them resume.
 */
package io.github.lordezo.pandora

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class UpdateChecker(
    private val scope: CoroutineScope,
    private val currentVersion: String,
    private val now: () -> Long,
    private val fetch: suspend (beta: Boolean, offer: Boolean) -> AppRelease?,
    private val log: (String) -> Unit = {},
) {
    val state: MutableStateFlow<UpdateState> = MutableStateFlow(UpdateState())
    // Time from now() before which automatic checks are skipped; the initial 0 lets the first
    // automatic check run at once.
    private var nextAutomaticCheck = 0L

    fun check(
        manual: Boolean = false,
        beta: Boolean = false,
        offer: Boolean = false,
    ) {
        val current = state.value
        if (current.checking) return
        // Example: a successful check at now() = 1_000 sets the gate to 301_000, so an automatic
        // call at 200_000 returns here while a manual call goes ahead.
        if (!manual && (now() < nextAutomaticCheck || current.release != null || current.message.isNotEmpty())) {
            return
        }
        // Set before launching so a second call made before the coroutine runs is rejected by the
        // checking test above.
        state.update { it.copy(checking = true, failed = false) }
        scope.launch {
            try {
                val release = fetch(beta, offer)
                nextAutomaticCheck = now() + AUTOMATIC_CHECK_INTERVAL_MS
                // Only a manual check that found nothing gets a message; its wording depends on
                // offer, beta and whether the running version parses with a beta part.
                val message = if (manual && release == null) {
                    if (offer && !beta && ReleaseVersion.parse(currentVersion)?.beta != null) {
                        "現在のベータ版から上書きできるリリース版はまだありません。新しいリリース版をお待ちください。"
                    } else if (offer) {
                        "ダウンロード可能な" + (if (beta) "ベータ版" else "リリース版") + "が見つかりませんでした。"
                    } else "利用可能な新しいバージョンはありません。現在 $currentVersion"
                } else ""
                // A new UpdateState replaces the whole value, so every field not passed takes
                // UpdateState's defaults.
                state.value = UpdateState(release = release, message = message)
                log(if (release == null) "利用可能な更新はありません。" else "ダウンロード可能なバージョン ${release.version}")
            } catch (error: CancellationException) {
                state.update { it.copy(checking = false) }
                throw error
            } catch (error: Exception) {
                // A failure schedules the next automatic try after 30 seconds instead of five
                // minutes.
                nextAutomaticCheck = now() + AUTOMATIC_RETRY_INTERVAL_MS
                // Automatic checks fail quietly; only manual checks show a status message.
                state.value = UpdateState(
                    message = if (manual) "更新を確認できませんでした。通信状態を確認して再度お試しください。" else "",
                    failed = true,
                )
                log("確認できません: ${error.message}")
            }
        }
    }

    fun dismiss() {
        // Clearing both release and message lets the automatic-check test in check pass again once
        // the interval has passed.
        state.update { it.copy(release = null, message = "") }
    }

    private companion object {
        const val AUTOMATIC_CHECK_INTERVAL_MS = 5 * 60 * 1000L
        const val AUTOMATIC_RETRY_INTERVAL_MS = 30 * 1000L
    }
}
