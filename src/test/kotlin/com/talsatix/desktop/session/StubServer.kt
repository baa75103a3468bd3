package com.talsatix.desktop.session

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/** Runs the server stand-in stubs/server.py on a free port and points the origins at it. */
class StubServer : AutoCloseable {
    private val process: Process = ProcessBuilder("python3", "stubs/server.py", "--port", "0")
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val port: Int = process.inputStream.bufferedReader().readLine()!!.removePrefix("listening on ").toInt()

    init {
        System.setProperty("oc.origin", "http://127.0.0.1:$port")
    }

    /** Calls the account server as a device holding [token] would; the status. */
    fun status(method: String, path: String, token: String): Int = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI("http://127.0.0.1:$port/api.app.example$path"))
            .header("Authorization", "Bearer $token").method(method, HttpRequest.BodyPublishers.noBody()).build(),
        HttpResponse.BodyHandlers.discarding(),
    ).statusCode()

    /** Stops or resumes the server process, as a server that takes connections but never answers. */
    fun pause(paused: Boolean) {
        ProcessBuilder("sh", "-c", "kill -${if (paused) "STOP" else "CONT"} ${process.pid()}").start().waitFor()
    }

    override fun close() {
        System.clearProperty("oc.origin")
        process.destroy()
    }
}
