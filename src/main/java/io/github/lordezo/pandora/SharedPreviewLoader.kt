/*
 * Loads missing preview data in the background for videos with a YouTube id. A video needs loading
 * if it still lacks a title or, when a duration loader is given, a positive duration. update
 * compares the current list with a per-key job map, cancels jobs for videos that no longer need
 * anything, and starts one job per newly missing video. Each job can run a title load and a
 * duration load side by side, and both pass their results to apply.
 */
package io.github.lordezo.pandora

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

class SharedPreviewLoader(
    private val scope: CoroutineScope,
    private val fetch: suspend (Video) -> SharedPreview,
    private val apply: (Video, SharedPreview) -> Unit,
    private val failed: (Throwable) -> Unit = {},
    private val retryDelay: Long = 1500L,
    private val fetchDuration: (suspend (Video) -> Double?)? = null,
) {
    // A key stays here after its job finishes, so a video that still lacks data is not loaded
    // again until it leaves the missing set.
    private val jobs = mutableMapOf<String, Job>()
    // Limits loads to two at a time across all videos and both kinds of load.
    private val slots = Semaphore(2)

    fun update(videos: List<Video>) {
        val missing = videos.filter {
            youtubeVideoId(it.url) != null && (
                (!it.resolved && it.title == it.url) ||
                (fetchDuration != null && positiveDuration(it.duration) == null)
            )
        }
        val missingKeys = missing.map { it.key }.toSet()
        // The keys are copied to a list first so that removing entries does not change the set
        // while it is being iterated.
        jobs.keys.filterNot { it in missingKeys }.toList().forEach { key ->
            jobs.remove(key)?.cancel()
        }
        missing.asReversed().forEach { video ->
            if (!jobs.containsKey(video.key)) {
                // The job is created lazily and stored in jobs before start, so the map holds the
                // entry before any of its code runs.
                val job = scope.launch(start = CoroutineStart.LAZY) job@{
                    coroutineScope {
                        if (!video.resolved && video.title == video.url) {
                            // UNDISPATCHED runs the child at once until its first suspension, such
                            // as waiting for a slot.
                            launch(start = CoroutineStart.UNDISPATCHED) { fetchWithRetry(this@job, video) { fetch(video) } }
                        }
                        if (fetchDuration != null && positiveDuration(video.duration) == null) {
                            launch(start = CoroutineStart.UNDISPATCHED) {
                                fetchWithRetry(this@job, video) {
                                    val duration = positiveDuration(fetchDuration!!(video)) ?: error("再生時間を取得できませんでした。")
                                    // A duration-only result: apply receives empty strings along
                                    // with the fetched duration.
                                    SharedPreview("", "", duration)
                                }
                            }
                        }
                    }
                }
                jobs[video.key] = job
                job.start()
            }
        }
    }

    // Up to three attempts, each holding one of the shared slots while loading; failures back off linearly.
    private suspend fun fetchWithRetry(videoScope: CoroutineScope, video: Video, load: suspend () -> SharedPreview) {
        repeat(3) { attempt ->
            try {
                val preview = slots.withPermit { load() }
                // Drops the result if update cancelled this video's job while the load was
                // running.
                videoScope.ensureActive()
                apply(video, preview)
                return
            } catch (error: CancellationException) {
                // Rethrown so that cancellation ends the job instead of counting as a failed
                // attempt.
                throw error
            } catch (error: Exception) {
                // With the default 1500 ms, this waits 1500 ms after the first failure and 3000 ms
                // after the second; the third failure goes to failed.
                if (attempt == 2) failed(error) else delay(retryDelay * (attempt + 1L))
            }
        }
    }
}
