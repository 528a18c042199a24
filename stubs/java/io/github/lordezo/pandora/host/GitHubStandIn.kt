// Stand-in for GitHub, for the host without internet: its REST API's release lists and latest
// release (api.github.com/repos/OWNER/REPO/releases[/latest]) and its release downloads
// (github.com/OWNER/REPO/releases/download/TAG/NAME), served on 127.0.0.1 and reached through
// HostRoutes. Tests publish the releases and their files; the JSON is built from them as GitHub
// builds it (tag, draft and prerelease flags, body, uploaded assets with size and sha256 digest).
package io.github.lordezo.pandora.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object GitHubStandIn {
    class Release(val tag: String, val assets: Map<String, ByteArray>, val prerelease: Boolean = false, val draft: Boolean = false, val body: String = "")

    private class Published(val repo: String, val release: Release)

    private val releases = CopyOnWriteArrayList<Published>()

    /** While set, every request is answered 503, as when GitHub is unreachable. */
    @Volatile var unavailable = false

    private val server by lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> runCatching { serve(exchange) }; exchange.close() }
            executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
            start()
        }
    }

    /** Publishes [release] in [repo] ("owner/name") as its newest one. */
    fun publish(repo: String, release: Release) {
        val port = server.address.port
        HostRoutes.route("api.github.com", port)
        HostRoutes.route("github.com", port)
        releases.add(0, Published(repo, release))
    }

    fun clear() { releases.clear(); unavailable = false }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val list = Regex("/api\\.github\\.com/repos/([^/]+/[^/]+)/releases(/latest)?").matchEntire(path)
        val file = Regex("/github\\.com/([^/]+/[^/]+)/releases/download/([^/]+)/([^/]+)").matchEntire(path)
        val body: ByteArray? = when {
            unavailable -> return exchange.sendResponseHeaders(503, -1)
            list != null -> {
                val found = releases.filter { it.repo == list.groupValues[1] }
                if (list.groupValues[2].isEmpty()) {
                    val count = Regex("per_page=(\\d+)").find(exchange.requestURI.query.orEmpty())?.groupValues?.get(1)?.toInt() ?: 30
                    JSONArray(found.take(count).map(::json)).toString().toByteArray()
                } else found.firstOrNull { !it.release.draft && !it.release.prerelease }?.let { json(it).toString().toByteArray() }
            }
            file != null -> releases.firstOrNull {
                it.repo == file.groupValues[1] && it.release.tag == file.groupValues[2] && !it.release.draft
            }?.release?.assets?.get(file.groupValues[3])
            else -> null
        }
        if (body == null) return exchange.sendResponseHeaders(404, -1)
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }

    private fun json(published: Published) = with(published.release) {
        JSONObject().put("tag_name", tag).put("name", tag).put("draft", draft).put("prerelease", prerelease).put("body", body)
            .put("html_url", "https://github.com/${published.repo}/releases/tag/$tag")
            .put("assets", JSONArray(assets.map { (name, bytes) ->
                JSONObject().put("name", name).put("state", "uploaded").put("size", bytes.size)
                    .put("digest", "sha256:" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
                    .put("browser_download_url", "https://github.com/${published.repo}/releases/download/$tag/$name")
            }))
    }
}
