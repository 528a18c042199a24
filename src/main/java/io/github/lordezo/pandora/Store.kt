/*
 * Keeps the app's screen state in a StateFlow and persists its preferences and video queue as two
 * JSON strings in private shared preferences. init must run first: it rebuilds preferences with
 * defaults and clamped ranges, restores the queue and marks entries left mid-process as failed.
 * Mutators update the flow atomically and then call save; edit leaves saving to its caller.
 */
package io.github.lordezo.pandora

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object Store {
    val state = MutableStateFlow(ScreenState())
    /**
     * Set by init as the application context; calling save before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context
    fun init(context: Context) {
        this.context = context.applicationContext
        val p = context.getSharedPreferences("pandora", Context.MODE_PRIVATE)
        // Missing or malformed stored text falls back to an empty object, so every field takes its
        // default.
        val json = runCatching { JSONObject(p.getString("preferences","{}")!!) }.getOrDefault(JSONObject())
        // Numbers are clamped: a stored glass of 0.9 becomes 0.85, and a libraryBlur of 25 becomes
        // 20. An unknown artworkMode reverts to the first listed one.
        val prefs = Preferences(
            json.optString("format","MP4"), json.optString("quality","1080p以下"), json.optString("audio","192kbps"),
            json.optString("fps","元のまま"), json.optBoolean("dark",true), json.optBoolean("playlists"), json.optString("wallpaper"),
            json.optDouble("opacity",0.35).toFloat().coerceIn(0f,1f),json.optDouble("glass",0.35).toFloat().coerceIn(0f,0.85f),json.optDouble("blur",18.0).toFloat().coerceIn(0f,40f),json.optBoolean("bubble",true), json.optBoolean("bubbleClipboard",true),
            json.optString("artworkMode","サムネイル").takeIf { value -> value in listOf("サムネイル","ギャラリー","なし") } ?: "サムネイル",json.optString("artworkImage"),libraryPanelTransparency(json.optDouble("libraryGlass",0.45).toFloat()),json.optInt("libraryBlur",10).coerceIn(0,20),json.optBoolean("preferJapaneseAudio",false),LibraryLayout.fromId(json.optString("libraryLayout")).id,
            json.optBoolean("libraryPlayerVisible",true), libraryPlayerScale(json.optDouble("libraryPlayerScale",0.7).toFloat()), json.optBoolean("libraryPlayerWave",true),
            PlaybackEffect.fromId(json.optString("libraryPlayerEffect")).id,
            readSaveRange(json.optJSONObject("saveRange")), json.optBoolean("libraryNotificationBass",true)
        )
        // One bad entry, such as one with a missing key, url or title, makes getString throw and
        // discards the whole queue.
        val restoredVideos = runCatching {
            val a = JSONArray(p.getString("queue","[]"))
            List(a.length()) {
                val j = a.getJSONObject(it)
                val interrupted = interruptedStatus(j.optString("status"))
                // Duration is null when absent (NaN) or negative. Interrupted entries get a fixed
                // status and error text, and other unknown statuses get the default one.
                Video(
                j.getString("key"),j.getString("url"),j.getString("title"),j.optString("site"),
                j.optDouble("duration").takeIf { value -> value.isFinite() && value >= 0 },j.optString("thumbnail"),j.optBoolean("selected",true),
                if (interrupted) "失敗" else j.optString("status").takeIf { value -> value in listOf("完了","失敗","一時停止","キャンセル") } ?: "待機中",
                if (interrupted) "前回の処理中にアプリが終了しました。保存完了は確認できません。ログを確認し、再試行してください。" else j.optString("error"),j.optString("savedUri"),j.optBoolean("resolved",true),j.optString("audioInfo")
            )}
        }.getOrDefault(emptyList())
        state.value = ScreenState(videos = restoredVideos, preferences = prefs).withoutSavedDownloads()
        // Matches the error prefix written above. Because it counts restoredVideos before
        // filtering, it still reports entries that filtering removed.
        val interruptedCount = restoredVideos.count { it.error.startsWith("前回の処理中にアプリが終了しました。") }
        if (interruptedCount > 0) state.value = state.value.copy(message = "前回の処理が中断されています。ログを確認し、再試行してください。")
        // Re-read the raw stored queue to detect entries left in an in-progress status.
        val hadInterrupted = runCatching { JSONArray(p.getString("queue","[]")) }.getOrNull()
            ?.let { array -> (0 until array.length()).any { index -> interruptedStatus(array.optJSONObject(index)?.optString("status").orEmpty()) } } == true
        if (hadInterrupted) AppLog.errorMessage("前回の処理中断", "処理中の動画が残ったままアプリが再起動しました。保存完了ではありません。クラッシュ詳細・Androidの終了記録を確認してください。")
        // Rewrites storage when recovery or filtering changed the queue, so the next start sees
        // the corrected list.
        if (hadInterrupted || state.value.videos.size != restoredVideos.size) save()
    }
    /**
     * Does not save, so callers must persist the change themselves. An unknown key changes
     * nothing.
     */
    fun edit(key:String, transform:(Video)->Video) { state.update{s->s.copy(videos=s.videos.map{if(it.key==key)transform(it)else it})} }
    fun preferences(p: Preferences) { state.update { it.copy(preferences = p) }; save() }
    fun removeSelected() { state.update{ it.withoutSelectedVideos() }; save() }
    fun downloadFormat(f:String){state.update{it.withDownloadFormat(f)};save()}
    fun removeQueueVideo(key:String) { state.update { it.withoutQueueVideo(key) }; save() }
    fun receiveShare(text:String):Int{
        var added=0
        state.update{s->
            val updated=appendSharedVideos(s.videos, text)
            // update may rerun this lambda under contention, so added keeps the count from the
            // committed run.
            added=updated.size-s.videos.size
            // total grows only during a running download, and the message changes only when idle.
            s.copy(videos=updated,total=if(s.busy&&s.operation=="DOWNLOAD")s.total+added else s.total,message=if(!s.busy)(if(added>0)"$added 件をキューに追加しました。"else"追加できる新しいURLはありません。")else s.message)
        }
        save(); return added
    }

    /**
     * Synchronized keeps saves from interleaving, and both keys go out in one asynchronous apply.
     */
    @Synchronized fun save() {
        val s = state.value
        val p = s.preferences
        // Layout and effect ids pass through fromId, so only normalized ids are stored.
        val prefs = JSONObject().put("format",p.format).put("quality",p.quality).put("audio",p.audio).put("fps",p.fps).put("dark",p.dark).put("playlists",p.playlists).put("wallpaper",p.wallpaper).put("opacity",p.opacity).put("glass",p.glass).put("blur",p.blur).put("bubble",p.bubble).put("bubbleClipboard",p.bubbleClipboard).put("artworkMode",p.artworkMode).put("artworkImage",p.artworkImage).put("libraryGlass",p.libraryGlass).put("libraryBlur",p.libraryBlur).put("preferJapaneseAudio",p.preferJapaneseAudio).put("libraryLayout",LibraryLayout.fromId(p.libraryLayout).id).put("libraryPlayerVisible",p.libraryPlayerVisible).put("libraryPlayerScale",libraryPlayerScale(p.libraryPlayerScale)).put("libraryPlayerWave",p.libraryPlayerWave).put("libraryPlayerEffect",PlaybackEffect.fromId(p.libraryPlayerEffect).id).put("libraryNotificationBass",p.libraryNotificationBass).put("saveRange",p.saveRange.json())
        // A null duration makes put drop the key, which init reads back as NaN and so as null.
        val queue = JSONArray(); s.videos.forEach { queue.put(JSONObject().put("key",it.key).put("url",it.url).put("title",it.title).put("site",it.site).put("duration",it.duration).put("thumbnail",it.thumbnail).put("selected",it.selected).put("status",it.status).put("error",it.error).put("savedUri",it.savedUri).put("resolved",it.resolved).put("audioInfo",it.audioInfo)) }
        context.getSharedPreferences("pandora",Context.MODE_PRIVATE).edit().putString("preferences",prefs.toString()).putString("queue",queue.toString()).apply()
    }
}
