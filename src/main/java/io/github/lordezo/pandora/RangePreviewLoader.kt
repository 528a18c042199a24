package io.github.lordezo.pandora

import android.graphics.Bitmap

/** 保存範囲プレビュー（ストーリーボードとタイル画像）を取得する。 */
interface RangePreviewLoader {
    /** 動画のストーリーボードを取得する。 */
    suspend fun storyboard(video: Video): SaveRangeStoryboard?

    /** タイル1枚ぶんの画像を返す。 */
    suspend fun frame(tile: StoryboardTile): Bitmap?

    /** 動画について保持しているプレビューを破棄する。既定では何もしない。 */
    fun invalidate(video: Video) {}
}
