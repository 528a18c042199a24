// Stand-in for the video sites, for the host without internet: an HTTP server on 127.0.0.1 serving
// video pages and media that the tests make from ffmpeg's test sources. A page names its media in
// schema.org VideoObject JSON-LD (title, duration, size, thumbnail), as many sites do, and yt-dlp's
// generic extractor reads it; a video with several audio languages is a DASH manifest. Byte ranges
// are honoured (yt-dlp's --continue resumes with them), media under /slow/ is sent slowly so that
// a download can be paused midway, and a missing file answers 404.
package io.github.lordezo.pandora.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class VideoSite(private val root: File) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> runCatching { serve(exchange) }; exchange.close() }
        executor = Executors.newCachedThreadPool()
        start()
    }
    val base = "http://127.0.0.1:${server.address.port}"

    /**
     * Makes the page root/[name].html, its media [name].mp4 (ffmpeg's test picture and tone,
     * [seconds] long, [options] passed to the encoder) and thumbnail [name].jpg; gives the page's URL.
     */
    fun make(name: String, title: String = name, seconds: Int = 2, slow: Boolean = false, vararg options: String): String {
        root.mkdirs()
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=30:duration=$seconds", "-f", "lavfi", "-i", "sine=frequency=440:duration=$seconds",
            "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest", *options, "$name.mp4")
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x180", "-frames:v", "1", "$name.jpg")
        File(root, "$name.html").writeText("""<html><head><title>$title</title><script type="application/ld+json">
            {"@context": "https://schema.org", "@type": "VideoObject", "name": "$title", "duration": "PT${seconds}S",
             "contentUrl": "$base${if (slow) "/slow" else ""}/$name.mp4", "encodingFormat": "video/mp4",
             "width": 160, "height": 120, "thumbnailUrl": "$base/$name.jpg"}</script></head><body></body></html>""")
        return "$base/$name.html"
    }

    /**
     * Makes a page whose media is a DASH manifest with one video and two audio tracks, English
     * (the original) and Japanese (dubbed automatically), the tracks' roles given in their URLs'
     * xtags as a large video site gives them; gives the page's URL.
     */
    fun makeDubbed(name: String, title: String): String {
        root.mkdirs()
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=30:duration=2", "-f", "lavfi", "-i", "sine=frequency=440:duration=2",
            "-f", "lavfi", "-i", "sine=frequency=880:duration=2", "-map", "0:v", "-c:v", "libx264", "-pix_fmt", "yuv420p", "$name-v.mp4",
            "-map", "1:a", "-c:a", "aac", "$name-en.m4a", "-map", "2:a", "-c:a", "aac", "$name-ja.m4a")
        fun audio(language: String, role: String) = """<AdaptationSet contentType="audio" lang="$language"><Representation id="$language" mimeType="audio/mp4"
            codecs="mp4a.40.2" bandwidth="70000"><BaseURL>$name-$language.m4a?xtags=acont%3D$role</BaseURL></Representation></AdaptationSet>"""
        File(root, "$name.mpd").writeText("""<?xml version="1.0" encoding="utf-8"?>
            <MPD xmlns="urn:mpeg:dash:schema:mpd:2011" profiles="urn:mpeg:dash:profile:isoff-on-demand:2011" type="static" mediaPresentationDuration="PT2S"><Period>
            <AdaptationSet contentType="video"><Representation id="v" mimeType="video/mp4" codecs="avc1.64000b" bandwidth="50000" width="160"
            height="120" frameRate="30"><BaseURL>$name-v.mp4</BaseURL></Representation></AdaptationSet>${audio("en", "original")}${audio("ja", "dubbed-auto")}
            </Period></MPD>""")
        File(root, "$name.html").writeText("""<html><head><title>$title</title><script type="application/ld+json">
            {"@context": "https://schema.org", "@type": "VideoObject", "name": "$title", "duration": "PT2S",
             "contentUrl": "$base/$name.mpd", "encodingFormat": "application/dash+xml"}</script></head><body></body></html>""")
        return "$base/$name.html"
    }

    private fun ffmpeg(vararg arguments: String) {
        val process = ProcessBuilder("/usr/bin/ffmpeg", "-v", "error", "-y", *arguments).directory(root).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val slow = path.startsWith("/slow/")
        val file = File(root, path.removePrefix(if (slow) "/slow/" else "/"))
        if (!file.isFile) return exchange.sendResponseHeaders(404, -1)
        exchange.responseHeaders.set("Content-Type", when (file.extension) {
            "html" -> "text/html; charset=utf-8"; "mp4" -> "video/mp4"; "jpg" -> "image/jpeg"; "m4a" -> "audio/mp4"; "mpd" -> "application/dash+xml"; else -> "application/octet-stream"
        })
        exchange.responseHeaders.set("Accept-Ranges", "bytes")
        val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range").orEmpty())
        val start = range?.groupValues?.get(1)?.toLong() ?: 0L
        val end = range?.groupValues?.get(2)?.toLongOrNull() ?: (file.length() - 1)
        if (range != null) exchange.responseHeaders.set("Content-Range", "bytes $start-$end/${file.length()}")
        val length = end - start + 1
        val head = exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(if (range != null) 206 else 200, if (head) -1 else length)
        if (head) return
        file.inputStream().use { input ->
            input.skip(start)
            val buffer = ByteArray(if (slow) 2048 else 65536)
            var left = length
            while (left > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                if (read < 0) break
                exchange.responseBody.write(buffer, 0, read)
                exchange.responseBody.flush()
                left -= read
                if (slow) Thread.sleep(100)
            }
        }
    }

    override fun close() = server.stop(0)
}
