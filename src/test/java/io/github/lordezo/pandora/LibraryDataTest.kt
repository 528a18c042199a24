/*
 * Tests the library layer below the screen under Robolectric: importing picked files and folders,
 * loading entries from the media store and imports, persisted favourites and collections, deletion
 * with and without consent, batch deletion, covers, tags and filtering. Before each test, start
 * begins TestHost, registers the media consent and documents hosts and clears any batch, and close
 * ends TestHost after it. Suspend library calls go through run, which launches them on the main
 * scope and waits until they finish, so a thrown exception reaches the test. The saved helper puts
 * a finished download into the media store so that load has files to find.
 */
package io.github.lordezo.pandora

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import io.github.lordezo.pandora.host.DocumentsStandIn
import io.github.lordezo.pandora.host.MediaConsentStandIn
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource.toDataSource

@RunWith(RobolectricTestRunner::class)
class LibraryDataTest {
    /**
     * The Robolectric application, shared by the tests and by saved.
     */
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Registered again in start for each test, so no foreign marks or consent answers carry over
     * between tests.
     */
    private lateinit var media: MediaConsentStandIn
    private lateinit var documents: DocumentsStandIn

    @After fun close() = TestHost.end()

    @Before fun start() {
        TestHost.begin()
        media = MediaConsentStandIn.register()
        documents = DocumentsStandIn.register()
        // The batch is held on an object, so a batch left by an earlier test would carry over, and
        // start throws IllegalStateException while one is still active.
        LibraryBatchDeletion.state.value = null
    }

    /** Runs library work on the main thread as the screen does, idling the looper meanwhile. */
    private fun <T> run(block: suspend () -> T): T {
        // Stays null until the block ends, so the wait below also ends on failure because
        // runCatching stores the exception instead of losing it in the coroutine.
        var result: Result<T>? = null
        MainScope().launch { result = runCatching { block() } }
        // The block runs on the main dispatcher, so it only moves on while the looper is driven
        // here.
        ScreenNodes.waitFor("library work") { result != null }
        // Rethrows the block's exception, so that assertThrows around run sees what the library
        // threw.
        return result!!.getOrThrow()
    }

    private fun load() = run { LibraryRepository.load(context) }

    @Test fun filesAndAFolderAreImportedAndAnImportIsRemovedKeepingItsFile() {
        // One saved download, so the loaded library mixes saved entries with imported ones.
        saved("Talk.mp4", "MP4", 61_000)
        val song = documents.file("Music/song.mp3", "audio/mpeg")
        val clip = documents.file("Movies/clip.mp4", "video/mp4")
        val text = documents.file("notes.txt", "text/plain")
        val importing = mutableStateOf(false)
        val found = mutableIntStateOf(0)
        val notice = mutableStateOf("")
        val error = mutableStateOf("")
        val refresh = mutableIntStateOf(0)
        // With the MUSIC category only song is kept: the later load lists song but neither clip
        // nor notes, and the error counts those two.
        run { filePickerImport(context, listOf(song, clip, text), importing, found, notice, error, mutableStateOf("MUSIC"), refresh) }
        assertEquals("2件を追加できませんでした。端末に保存した動画・音楽を選んでください。", error.value)
        // The importing flag is reset once the import ends, and refresh is bumped once so the
        // screen reloads.
        assertEquals(listOf(false, 1), listOf(importing.value, refresh.intValue))

        // No MIME type is given, yet the file is still imported, and its name prefix becomes track
        // 1 with the title "One".
        documents.file("Album/a/01 - One.mp3", null)
        documents.file("Album/a/b/two.m4a", "audio/mp4")
        // The image is skipped: the notice counts only the two songs, and one of those is two
        // folders deep, so the walk reaches nested folders.
        documents.file("Album/cover.jpg", "image/jpeg")
        val tree = documents.folder("Album")
        run { folderPickerImport(context, tree, importing, found, notice, error, refresh) }
        assertEquals("2曲を追加 · 0曲は取り込み済み", notice.value)
        assertEquals(2, found.intValue)
        // Importing the same tree again adds nothing and counts both files as already imported.
        run { folderPickerImport(context, tree, importing, found, notice, error, refresh) }
        assertEquals("0曲を追加 · 2曲は取り込み済み", notice.value)
        run { folderPickerImport(context, documents.folder("Empty"), importing, found, notice, error, refresh) }
        assertEquals("音楽ファイルが見つかりませんでした。", notice.value)

        val entries = load()
        // Titles drop the extension, and the track prefix is dropped as well.
        assertEquals(listOf("One", "Talk", "song", "two"), entries.map { it.title }.sorted())
        val talk = entries.first { it.title == "Talk" }
        // A saved download is not an import, takes its length from the DURATION column and falls
        // into the video category as an mp4.
        assertEquals(listOf(false, 61_000L, "動画"), listOf(talk.imported, talk.durationMs, talk.category))
        assertEquals(1, entries.first { it.title == "One" }.track)

        run { LibraryDeletion.removeImport(context, entries.first { it.title == "song" }) }
        assertEquals(listOf("One", "Talk", "two"), load().map { it.title }.sorted())
        // Removing an import keeps the picked document: it still reads the 64 bytes it was given.
        assertEquals(64, context.contentResolver.openInputStream(song)!!.use { it.readBytes().size })
        // Only imports can be removed this way, so a saved download is refused.
        assertThrows(IllegalArgumentException::class.java) { run { LibraryDeletion.removeImport(context, talk) } }
    }

    @Test fun favouritesPlaylistsFoldersAndAlbumsPersistAcrossARestart() {
        val (a, b, c) = listOf("content://media/external_primary/downloads/1", "content://x/2", "content://x/3")
        LibraryExtras.favorite(a)
        LibraryExtras.favorite(b)
        // Favouriting b a second time toggles it off, leaving only a.
        LibraryExtras.favorite(b)
        val list = LibraryExtras.create(" 通勤 ", listOf(a))
        LibraryExtras.rename(list, "夜")
        LibraryExtras.add(list, listOf(b, a))
        // The list started with a, then got b added and a added again, so removing a leaves only
        // b.
        LibraryExtras.removeFrom(list, setOf(a))
        LibraryExtras.deletePlaylist(LibraryExtras.create("消す"))
        val trip = LibraryExtras.createFolder("旅", listOf(a))
        LibraryExtras.renameFolder(trip, "旅行")
        val work = LibraryExtras.createFolder("仕事")
        // Moving a and b into work takes a out of trip, so deleting trip afterwards loses nothing.
        LibraryExtras.moveToFolder(work, listOf(a, b))
        LibraryExtras.deleteFolder(trip)
        val live = LibraryExtras.createAlbum("ライブ", listOf(a, b))
        // Saving replaces the album's tracks, keeping the order given: c, then a.
        LibraryExtras.saveAlbum(live, "ライブ", listOf(c, a))
        LibraryExtras.deleteAlbum(LibraryExtras.createAlbum("旧", listOf(b)))
        val before = LibraryExtras.state.value

        // Clearing the memory state and calling init again reads everything back from storage, so
        // the equality below shows that every change was persisted.
        LibraryExtras.state.value = LibraryCollections()
        LibraryExtras.init(context)
        assertEquals(before, LibraryExtras.state.value)
        assertEquals(setOf(a), before.favorites)
        assertEquals(listOf(UserPlaylist(list, "夜", listOf(b))), before.playlists)
        assertEquals(listOf(UserPlaylist(work, "仕事", listOf(a, b))), before.folders)
        assertEquals(listOf(UserPlaylist(live, "ライブ", listOf(c, a))), before.albums)
        assertEquals(before.albums, before.collections())
    }

    @Test fun collectionRulesKeepNamesAndTracksInOnePlace() {
        val saved = LibraryExtras.state.value
        // A blank name is refused with the message shown to the user.
        assertEquals("名前を入力してください。", assertThrows(IllegalArgumentException::class.java) { LibraryExtras.create("  ") }.message)
        assertThrows(IllegalArgumentException::class.java) { LibraryExtras.moveToFolder("folder:none", listOf("u")) }
        // The failed move to an unknown folder leaves the state untouched.
        assertEquals(saved, LibraryExtras.state.value)
        val long = LibraryExtras.create("x".repeat(70))
        // Names are cut to 60 characters, so 70 x's become 60.
        assertEquals("x".repeat(60), LibraryExtras.state.value.playlists.first { it.id == long }.name)
        val first = LibraryExtras.createAlbum("A", listOf("x", "y"))
        val second = LibraryExtras.createAlbum("B", listOf("y", "z"))
        // A track sits in at most one album: creating B with y takes y out of A.
        assertEquals(mapOf(first to listOf("x"), second to listOf("y", "z")), LibraryExtras.state.value.albums.associate { it.id to it.uris })
        val one = LibraryExtras.createFolder("1", listOf("x"))
        val two = LibraryExtras.createFolder("2")
        LibraryExtras.moveToFolder(two, listOf("x"))
        LibraryExtras.moveToFolder("", listOf("y"))
        // Moving x to two empties one, and the empty id places y in no folder instead of throwing
        // the way an unknown id does.
        assertEquals(mapOf(one to emptyList(), two to listOf("x")), LibraryExtras.state.value.folders.associate { it.id to it.uris })
        LibraryExtras.forget("x")
        // forget removes the URI from every album and folder.
        assertTrue(LibraryExtras.state.value.let { it.albums + it.folders }.none { "x" in it.uris })
        // Storage text that cannot be parsed gives empty collections instead of an exception.
        assertEquals(LibraryCollections(), LibraryCollections.parse("{not json"))
    }

    @Test fun deletingAFileTheAppDoesNotOwnAsksForConsentAndDecliningKeepsIt() {
        val own = saved("mine.mp3")
        val theirs = saved("old.mp4", "MP4")
        // Marks the second file as not owned by the app, so deleting it needs the user's consent.
        media.foreign(theirs)
        LibraryExtras.favorite(own.toString())
        LibraryExtras.favorite(theirs.toString())
        val entries = load()
        assertEquals(LibraryDeleteResult.Deleted, run { LibraryDeletion.delete(context, entries.first { it.uri == own.toString() }) })
        val entry = entries.first { it.uri == theirs.toString() }
        // The first request for a foreign file asks for consent and is not marked as a retry.
        val consent = run { LibraryDeletion.delete(context, entry) } as LibraryDeleteResult.Consent
        assertFalse(consent.retry)
        // Declining keeps both the file and its favourite.
        media.answer(false)
        assertEquals(listOf(theirs.toString()), load().map { it.uri })
        assertEquals(setOf(theirs.toString()), LibraryExtras.state.value.favorites)

        assertTrue(run { LibraryDeletion.delete(context, entry) } is LibraryDeleteResult.Consent)
        media.answer(true)
        // After approval, finish completes the deletion, and the file's favourite goes with it.
        run { LibraryDeletion.finish(context, entry) }
        assertEquals(emptyList<LibraryEntry>(), load())
        assertEquals(emptySet<String>(), LibraryExtras.state.value.favorites)
    }

    @Test fun aBatchDeletesInTurnWithAConsentPerForeignFile() {
        val uris = listOf(saved("a.mp3"), saved("b.mp3"), saved("c.mp3")).map(Uri::toString)
        media.foreign(Uri.parse(uris[1]))
        media.foreign(Uri.parse(uris[2]))
        val entries = load()
        val state = LibraryBatchDeletion.state
        // The first entry is passed twice, but the batch holds 3 entries, so duplicates are
        // dropped. The owned file goes at once, which leaves index 1 waiting on the first foreign
        // file.
        LibraryBatchDeletion.start(context, entries + entries[0])
        ScreenNodes.waitFor("first consent") { state.value?.consent != null }
        assertEquals(listOf(3, 1, 1), state.value!!.let { listOf(it.entries.size, it.index, it.deleted.size) })
        // A second batch cannot start while one is active.
        assertThrows(IllegalStateException::class.java) { LibraryBatchDeletion.start(context, entries) }
        LibraryBatchDeletion.dismiss()
        // Dismissing while a consent is pending keeps the batch.
        assertNotNull(state.value)

        media.answer(true)
        LibraryBatchDeletion.consentResult(true)
        // The repeated answer does not approve the next file, which still waits for its own
        // consent at index 2.
        LibraryBatchDeletion.consentResult(true)
        ScreenNodes.waitFor("second consent") { state.value?.let { it.index == 2 && it.consent != null } == true }
        media.answer(false)
        // Declining the last file counts it as failed, and the batch then finishes with 2 deleted.
        LibraryBatchDeletion.consentResult(false)
        ScreenNodes.waitFor("batch end") { state.value?.finished == true }
        assertEquals(setOf(uris[0], uris[1]), state.value!!.deleted)
        assertEquals(1, state.value!!.failed)
        assertEquals(listOf(uris[2]), load().map { it.uri })
        LibraryBatchDeletion.dismiss()
        // Once the batch has finished, dismiss clears it.
        assertNull(state.value)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun coversAreSetAndClearedForAnEntryAndAnAlbum() {
        saved("song.mp3")
        val entry = load().single()
        val album = LibraryExtras.createAlbum("盤", listOf(entry.uri))
        val image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Canonical paths let the files be compared with what LibraryArtwork returns.
        val trackCover = saveCroppedArtwork(context, image, ArtworkCrop()).canonicalFile
        val albumCover = saveCroppedArtwork(context, image, ArtworkCrop(zoom = 2f)).canonicalFile
        LibraryArtwork.set(trackArtworkKey(entry.uri), trackCover)
        LibraryArtwork.set(albumArtworkKey(album), albumCover)
        // The entry's own cover is chosen first.
        assertEquals(trackCover, LibraryArtwork.file(entry))
        assertNotNull(run { LibraryRepository.artwork(context, entry, album) })

        LibraryArtwork.state.value = emptyMap()
        // The cover map is read back from storage after the memory map is cleared.
        LibraryArtwork.init(context)
        assertEquals(trackCover, LibraryArtwork.file(entry))
        LibraryArtwork.set(trackArtworkKey(entry.uri), null)
        // Clearing a cover also deletes its file.
        assertFalse(trackCover.exists())
        // Without a track cover, the cover of the album holding the entry is used.
        assertEquals(albumCover, LibraryArtwork.file(entry))
        LibraryArtwork.set(albumArtworkKey(album), null)
        assertNull(LibraryArtwork.file(entry))
        // Keys that do not come from trackArtworkKey or albumArtworkKey are refused.
        assertThrows(IllegalArgumentException::class.java) { LibraryArtwork.set("other", null) }
    }

    @Test fun tagsAndTheDubbingRecordReachTheEntriesUntilTheFileChanges() {
        val song = saved("03 x.mp3")
        val clip = saved("clip.mp4", "MP4")
        // Robolectric's metadata retriever answers with tags registered for that data source.
        fun tag(uri: Uri, key: Int, value: String) = ShadowMediaMetadataRetriever.addMetadata(toDataSource(context, uri), key, value)
        tag(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song")
        tag(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Disc")
        // "3/12" yields track 3, ignoring the total.
        tag(song, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "3/12")
        tag(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080")
        // A portrait video, 1080 by 1920, falls into the ショート category.
        tag(clip, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920")
        SavedAudioMetadata.recordAutoDubbed(context, clip.toString())
        val (music, video) = load().partition { !it.video }
        assertEquals(listOf("Song", "Disc", 3), music.single().let { listOf(it.title, it.album, it.track) })
        assertEquals(listOf("ショート", "オートダビング版"), video.single().let { listOf(it.category, it.dubbingLabel) })

        tag(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Retitled")
        // New tags alone do not change the entry, because the earlier read is kept.
        assertEquals("Song", load().first { !it.video }.title)
        context.contentResolver.openOutputStream(song)!!.use { it.write(ByteArray(128)) }
        // Rewriting the bytes and updating the row makes the tags be read again.
        context.contentResolver.update(song, ContentValues(), null, null)
        assertEquals("Retitled", load().first { !it.video }.title)
    }

    @Test fun filterAndSearchNarrowTheEntries() {
        val saved = listOf(LibraryEntry("u1", "Song", "audio/mpeg", artist = "Band"), LibraryEntry("u2", "Clip", "video/mp4", width = 1080, height = 1920))
        val imported = listOf(LibraryEntry("u1", "Again", "audio/mpeg", imported = true), LibraryEntry("u3", "Film", "video/mp4", width = 1920, height = 1080))
        // u1 is in both lists, and the saved "Song" wins over the imported "Again", which is
        // dropped; the other imports follow the saved entries.
        assertEquals(listOf("Song", "Clip", "Film"), libraryEntries(saved, imported).map { it.title })
        // Only the portrait clip is a short; "Film" is landscape.
        assertEquals(listOf("Clip"), libraryEntries(saved, imported, "ショート").map { it.title })
        // Search ignores case and also matches the artist.
        assertEquals(listOf("Song"), libraryEntries(saved, imported, "すべて", "band").map { it.title })
    }
}

/** A finished download in the media store, as DownloadService leaves it. */
internal fun saved(name: String, format: String = "MP3", durationMs: Long = 0, bytes: ByteArray = ByteArray(64)): Uri {
    val resolver = RuntimeEnvironment.getApplication().contentResolver
    // The row is inserted as pending and published only after its bytes are written, as a finished
    // download is.
    val uri = resolver.insert(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, name)
        // Only "MP4" gives a video type; every other format is stored as MP3 audio.
        put(MediaStore.Downloads.MIME_TYPE, if (format == "MP4") "video/mp4" else "audio/mpeg")
        put(MediaStore.Downloads.RELATIVE_PATH, saveRelativePath(format))
        put(MediaStore.Downloads.IS_PENDING, 1)
        put(MediaStore.Downloads.DURATION, durationMs)
    })!!
    resolver.openOutputStream(uri)!!.use { it.write(bytes) }
    resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
    return uri
}
