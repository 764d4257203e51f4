// The CDN stand-in. The CDN is an outside server and is not rebuilt: this serves the files under
// stubs/cdn over loopback with the JDK's HTTP server, as the CDN serves the app's configuration
// files, and points the app's cdnBaseUrl setting at it.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object CdnStandIn {
    private val root = File("stubs/cdn")

    /**
     * Starts the server once and returns its base url.
     */
    fun start(): String = baseUrl

    private val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path.removePrefix("/"))
            val body = if (file.isFile) file.readBytes() else null
            // A missing file is a 404; an empty one a 200 with no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (body == null || body.isEmpty()) -1 else body.size.toLong())
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
        "http://localhost:${server.address.port}".also { System.setProperty("cdnBaseUrl", it) }
    }
}
