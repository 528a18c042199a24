// Stand-in for the network's name resolution, for the host without internet: an http(s) URL whose
// host is routed here opens a plain HTTP connection to a stand-in server on 127.0.0.1, with the
// original host as the first segment of the path; other URLs open as usual. The routes live in
// system properties, so every Robolectric sandbox of the JVM shares them and the one handler
// factory that java.net.URL allows.
package io.github.lordezo.pandora.host

import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object HostRoutes {
    // URLs made before the factory is set keep the JDK's own handlers, which these hand on.
    private val plain = mapOf("http" to URL("http://localhost/"), "https" to URL("https://localhost/"))

    @Synchronized fun route(host: String, port: Int) {
        System.setProperty("pandora.route.$host", port.toString())
        if (System.getProperty("pandora.routes") != null) return
        runCatching { URL.setURLStreamHandlerFactory { protocol -> plain[protocol]?.let(::Handler) } }
        System.setProperty("pandora.routes", "installed")
    }

    private class Handler(private val base: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = openConnection(url, Proxy.NO_PROXY)

        override fun openConnection(url: URL, proxy: Proxy): URLConnection {
            val port = System.getProperty("pandora.route.${url.host}")
                ?: return URL(base, url.toString()).openConnection(proxy)
            return URL(plain.getValue("http"), "http://127.0.0.1:$port/${url.host}${url.file}").openConnection(Proxy.NO_PROXY)
        }
    }
}
