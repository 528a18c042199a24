/*
 * Builds the album-cover JPEG for MP3 output and the encoder arguments that embed it.
 * artworkSource picks either a saved gallery file or a video thumbnail URL. prepareMp3Artwork
 * turns that choice into work/cover.jpg, either by copying the file or by downloading the
 * thumbnail with Coil. Gallery images must first go through loadArtworkBitmap and
 * saveCroppedArtwork, which save them under filesDir/artwork, the only directory prepareMp3Artwork
 * accepts. writeCover is shared by both paths: it shrinks the longer side to at most 1024 pixels
 * and writes a JPEG at quality 90.
 */
package io.github.lordezo.pandora

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

const val OPEN_ARTWORK = "io.github.lordezo.pandora.OPEN_ARTWORK"

/**
 * Returns null when no cover should be embedded, and throws IllegalStateException in gallery mode
 * when no path is stored; a blank thumbnail falls back to youtubeThumbnail, and null if that is
 * blank too.
 */
fun artworkSource(video: Video, p: Preferences): String? {
    if (p.format != "MP3" || p.artworkMode == "なし") return null
    if (p.artworkMode == "ギャラリー") {
        val path = p.artworkImage
        if (path.isBlank()) error("アルバムアートの画像をギャラリーから選び直してください。")
        return path
    }
    return video.thumbnail.ifBlank { youtubeThumbnail(video.url) }.ifBlank { null }
}
/**
 * A bitrate such as "192kbps" becomes "192k". The cover is mapped as input 1, so the caller must
 * place the source's -i before these arguments.
 */
fun mp3EncodingArgs(audio: String, cover: String?): List<String> {
    val args = ArrayList<String>()
    if (cover != null) args.addAll(listOf("-i", cover))
    args.addAll(listOf("-map", "0:a:0", "-c:a", "libmp3lame", "-b:a", audio.removeSuffix("bps"), "-id3v2_version", "3"))
    args.addAll(if (cover == null) listOf("-vn") else listOf("-map", "1:v:0", "-c:v", "copy", "-disposition:v:0", "attached_pic", "-metadata:s:v:0", "title=Album cover", "-metadata:s:v:0", "comment=Cover (front)"))
    return args
}

private fun writeCover(bitmap: Bitmap, target: File) {
    // For example, 2048x1536 gives scale 2 and 1024x768, while 500x300 gives scale 1, so small
    // images are never enlarged.
    val scale = (max(bitmap.width, bitmap.height) / 1024f).coerceAtLeast(1f)
    val width = (bitmap.width / scale).toInt().coerceAtLeast(1)
    val height = (bitmap.height / scale).toInt().coerceAtLeast(1)
    val resized = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    try {
        Canvas(resized).apply {
            // JPEG has no alpha channel, so transparent pixels are painted over a white
            // background.
            drawColor(Color.WHITE)
            drawBitmap(bitmap, null, Rect(0, 0, width, height), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        target.outputStream().use { output -> if (!resized.compress(Bitmap.CompressFormat.JPEG, 90, output)) error("画像を保存できませんでした。") }
    } finally {
        // Runs even when compress fails, so the temporary bitmap is always freed.
        resized.recycle()
    }
}

fun loadArtworkBitmap(context: Context, uri: Uri, maxSize: Int = 2048): Bitmap =
    // maxSizeに収まるよう縮小し、ソフトウェアメモリ上のビットマップとして読み込む
    ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, info, _ ->
        val scale = (max(info.size.width, info.size.height).toFloat() / maxSize).coerceAtLeast(1f)
        decoder.setTargetSize((info.size.width / scale).toInt().coerceAtLeast(1), (info.size.height / scale).toInt().coerceAtLeast(1))
        // Hardware bitmaps cannot be cropped or drawn on a software Canvas, which
        // saveCroppedArtwork and writeCover need.
        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
    }

fun saveCroppedArtwork(context: Context, bitmap: Bitmap, crop: ArtworkCrop): File {
    val bounds = artworkCropBounds(crop, bitmap.width, bitmap.height)
    val cropped = Bitmap.createBitmap(bitmap, bounds.left, bounds.top, bounds.size, bounds.size)
    val directory = File(context.filesDir, "artwork").apply { mkdirs() }
    val output = File(directory, "cover-${UUID.randomUUID()}.jpg")
    try {
        writeCover(cropped, output)
    } catch (failure: Exception) {
        // Removes a partially written file before rethrowing.
        output.delete()
        throw failure
    } finally {
        // createBitmap can return the source itself when the crop covers it entirely, and
        // recycling it would free the caller's bitmap.
        if (cropped !== bitmap) cropped.recycle()
    }
    return output
}

@Throws(IOException::class, InterruptedException::class)
fun prepareMp3Artwork(context: Context, video: Video, p: Preferences, work: File): File? {
    val reference = artworkSource(video, p) ?: return null
    val output = File(work, "cover.jpg")
    if (p.artworkMode == "ギャラリー") {
        val saved = File(reference)
        // Comparing canonical paths rejects any stored path that resolves outside
        // filesDir/artwork.
        if (!saved.isFile || saved.parentFile?.canonicalFile != File(context.filesDir, "artwork").canonicalFile) {
            throw IllegalArgumentException("アルバムアートの画像がありません。ギャラリーから選び直してください。")
        }
        saved.copyTo(output, overwrite = true)
        return output
    }
    // サムネイルはタイムアウト付きで取得する
    val bitmap = runBlocking {
        withTimeoutOrNull(20_000L) {
            // allowHardware(false) keeps the result drawable by writeCover's Canvas.
            val request = ImageRequest.Builder(context).data(reference).size(1024).allowHardware(false).build()
            val result = Coil.imageLoader(context).execute(request) as? SuccessResult
            result?.drawable?.toBitmap() ?: error("サムネイルを取得できません。再試行するか、アルバムアートを「なし」に変更してください。")
        }
    } ?: error("サムネイル取得がタイムアウトしました。再試行するか、アルバムアートを「なし」に変更してください。")
    writeCover(bitmap, output)
    return output
}
