package com.talsatix.desktop

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * A dbus-daemon of the test's own on a path socket (dbus-java's unix transport needs one), with the
 * stand-ins from stubs/ and the Debian clients run against it. [socket] defaults to a fresh one;
 * [system] is the path the build names in DBUS_SYSTEM_BUS_ADDRESS.
 */
class PrivateBus(private val socket: Path = Files.createTempDirectory("bus").resolve("bus")) : AutoCloseable {
    val address = "unix:path=$socket"
    private val procs = mutableListOf<Process>()

    init {
        Files.deleteIfExists(socket)
        procs += ProcessBuilder("dbus-daemon", "--session", "--nofork", "--address=$address")
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        awaitTrue { Files.exists(socket) }
    }

    /** Starts [cmd] with both bus variables on this bus; waits for the "ready" line of a stand-in. */
    fun start(vararg cmd: String, env: Map<String, String> = emptyMap(), ready: Boolean = false): Process {
        val p = builder(*cmd).apply { environment().putAll(env) }.start().also { procs += it }
        if (ready) check(p.inputReader().readLine() == "ready") { "${cmd[0]} did not start" }
        return p
    }

    /** The environment of a client on this bus, as the code reads it. */
    val env = { k: String -> if (k == "DBUS_SESSION_BUS_ADDRESS") address else null }

    /** Calls a method on this bus with gdbus; its output. */
    fun call(vararg args: String) = run("gdbus", "call", "--address", address, *args)

    /** Runs [cmd] to its end and returns its output. */
    fun run(vararg cmd: String): String {
        val p = builder(*cmd).start()
        val out = p.inputReader().readText()
        check(p.waitFor(10, TimeUnit.SECONDS)) { "${cmd[0]} hung" }
        return out
    }

    private fun builder(vararg cmd: String) = ProcessBuilder(*cmd).redirectErrorStream(true).apply {
        environment()["DBUS_SESSION_BUS_ADDRESS"] = address
        environment()["DBUS_SYSTEM_BUS_ADDRESS"] = address
    }

    override fun close() {
        for (p in procs.reversed()) {
            p.descendants().forEach { it.destroy() }
            p.destroy()
            p.waitFor(5, TimeUnit.SECONDS)
        }
        Files.deleteIfExists(socket)
    }

    companion object {
        /** The private stand-in for the system bus, at the address the build sets. */
        fun system() = PrivateBus(Path.of(System.getenv("DBUS_SYSTEM_BUS_ADDRESS").removePrefix("unix:path=")))
    }
}

/** Waits up to [ms] for [cond]. */
fun awaitTrue(ms: Long = 20_000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}
