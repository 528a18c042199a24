/*
 * Walks a folder tree breadth-first from root, listing each folder through children and passing
 * each distinct audio entry to add, while tallying found, added, duplicate and failure counts in
 * an AudioFolderResult. Cancellation is checked before each folder and each entry and is rethrown
 * rather than counted.
 */
package io.github.lordezo.pandora

import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

@Suppress("ReturnCount")
suspend fun scanAudioFolder(
    root: String,
    children: suspend (String) -> List<FolderDocument>,
    add: suspend (FolderDocument, String) -> Boolean,
    progress: suspend (Int) -> Unit = {},
): AudioFolderResult {
    val queue = ArrayDeque<String>()
    queue.add(root)
    val visitedDirs = linkedSetOf<String>()
    val seenFiles = linkedSetOf<String>()
    var result = AudioFolderResult()
    while (queue.isNotEmpty()) {
        coroutineContext.ensureActive()
        val dir = queue.removeFirst()
        // A folder can be queued twice before it is visited, so this second check is needed, and
        // cycles cannot loop forever.
        if (!visitedDirs.add(dir)) continue
        val docs = try {
            children(dir)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // A folder that fails to list counts one failure, and nothing below it is scanned.
            result = result.copy(failures = result.failures + 1)
            continue
        }
        for (doc in docs) {
            coroutineContext.ensureActive()
            if (doc.directory) {
                if (doc.id !in visitedDirs) queue.add(doc.id)
                continue
            }
            if (!seenFiles.add(doc.id)) continue
            // Entries whose type cannot be resolved are skipped without being counted.
            val mime = libraryMime(doc.mime, doc.name) ?: continue
            if (!mime.startsWith("audio/")) continue
            result = result.copy(found = result.found + 1)
            result = try {
                // When add returns false, the entry is counted as a duplicate rather than a
                // failure.
                if (add(doc, mime)) {
                    result.copy(added = result.added + 1)
                } else {
                    result.copy(duplicate = result.duplicate + 1)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                result.copy(failures = result.failures + 1)
            }
            // Because found is counted before add runs, the 25th audio entry reports progress(25)
            // even if add throws.
            if (result.found % 25 == 0) progress(result.found)
        }
    }
    // This final report repeats the last value when found is a multiple of 25.
    progress(result.found)
    return result
}
