// A stand-in for the city server, for this machine only: it listens on 127.0.0.1 with the key that
// stubs/tls.sh made, and the tests' JVM reaches it because target/stub/hosts sends the city host to
// loopback and target/stub/truststore.p12 trusts that key (see pom.xml, surefire's argLine). It has
// no data of its own: the app-params path answers the params file as it is on disk at each request,
// and every other path serves a file of the web-root folder.
package com.beltanex.mobile.stubs

import com.beltanex.mobile.config.AppConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class CityServerStub(
    /** Served, byte for byte and whatever it holds, as the app-params answer. */
    private val paramsFile: File,
    /** Folder whose files answer every other path. */
    private val webRoot: File = File("stubs/www"),
    private val keyStore: File = File("target/stub/city.p12"),
    private val port: Int = 443,
    /** Path of the app-params endpoint: the app config's healthCheckUrl resolved against baseUrl. */
    val appParamsPath: String = configuredAppParamsPath(),
) {
    private var server: HttpsServer? = null

    fun start(): CityServerStub {
        check(server == null) { "already started" }
        require(paramsFile.isFile) { "no params file at $paramsFile" }
        val keys = KeyStore.getInstance("PKCS12").apply {
            keyStore.inputStream().use { load(it, PASSWORD) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, PASSWORD) }.keyManagers
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                try {
                    answer(exchange)
                } finally {
                    exchange.close()
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.orEmpty()
        val (status, type, body) = when {
            exchange.requestMethod != "GET" -> Triple(405, TEXT, "405 method not allowed".toByteArray())
            path == appParamsPath -> Triple(200, JSON, paramsFile.readBytes())
            else -> webFile(path)?.let { Triple(200, typeOf(it), it.readBytes()) }
                ?: Triple(404, TEXT, "404 not found".toByteArray())
        }
        println("city: ${exchange.requestMethod} ${exchange.requestURI} -> $status")
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong().takeIf { it > 0 } ?: -1)
        exchange.responseBody.write(body)
    }

    /** The file of the web root for this path, or null when missing or outside the root. */
    private fun webFile(path: String): File? {
        val root = webRoot.canonicalFile
        val file = File(root, path.trimStart('/')).canonicalFile
            .let { if (it.isDirectory) File(it, "index.html") else it }
        return file.takeIf { it.isFile && it.toPath().startsWith(root.toPath()) }
    }

    private fun typeOf(file: File): String = when (file.extension.lowercase()) {
        "html", "htm" -> "text/html; charset=utf-8"
        "js" -> "text/javascript; charset=utf-8"
        "css" -> "text/css; charset=utf-8"
        "json" -> JSON
        "png" -> "image/png"
        "svg" -> "image/svg+xml"
        else -> "application/octet-stream"
    }

    companion object {
        private val PASSWORD = "changeit".toCharArray()
        private const val JSON = "application/json; charset=utf-8"
        private const val TEXT = "text/plain; charset=utf-8"

        /** Read from src/main/assets/app-config.json, relative to the working dir (project root). */
        fun configuredAppParamsPath(config: File = File("src/main/assets/app-config.json")): String {
            val app = AppConfig.fromJson(config.readText())
            return URI(app.resolveAgainstBase(app.healthCheckUrl)).path
        }
    }
}
