/*
 * Serves one fixed status and JSON body to every request, on a loopback port the system picks
 * because the port is given as 0. Sign-in code can therefore be run against answers the regular
 * hub never gives. The server starts as soon as the object is built. Callers read baseUrl to learn
 * the port and call close to stop the server.
 */
package com.obranix.ogerfiles.shell

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * A one-answer HTTP server on 127.0.0.1: every request gets [status] and [body]. It stands for a
 * hub that answers sign-in with something the hub stand-in never sends (a 403, a 500 with an
 * error message, a login without a token).
 */
class StatusServer(private val status: Int, private val body: String) : Closeable {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            ex.requestBody.readAllBytes()
            val bytes = body.toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json")
            // An empty body is declared with length -1, which tells HttpServer no body follows.
            // Otherwise the exact byte count is declared before the body is written.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"

    override fun close() = http.stop(0)

    companion object {
        /** An address where nothing listens: a port that was free a moment ago. */
        fun unreachableUrl(): String = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}"
    }
}
