/*
 * Runs the node server of stubs/server as a child process. Its state is kept in the JVM's system
 * properties rather than in fields, so every Robolectric sandbox sees the same process, port and
 * request log. start launches the server, streams its output into requests and waits for the port
 * to accept connections; stop ends it. The port is chosen once and kept under KEY, so every
 * restart reuses it and the URL the app read stays valid.
 */
package com.melvenia.app

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The stand-in server of stubs/server, one per test JVM, on a port chosen once and handed to the app
 * through -Dmelvenia.server (ServerConfig reads it once). Its state lives in the system properties,
 * which every Robolectric sandbox shares.
 */
object StandIn {
    private const val KEY = "melvenia.server"
    private val props = System.getProperties()

    val port: Int
        get() {
            System.getProperty(KEY)?.let { return it.substringAfterLast(':').toInt() }
            // Port 0 lets the operating system pick a free port. The socket is closed at once and
            // only its number is kept.
            val free = ServerSocket(0).use { it.localPort }
            System.setProperty(KEY, "http://127.0.0.1:$free")
            return free
        }

    val url: String get() = "http://127.0.0.1:$port"

    /** Lines the server printed: "METHOD PATH?QUERY" for each request. */
    @Suppress("UNCHECKED_CAST")
    val requests: MutableList<String>
        get() = props.getOrPut("$KEY.log") { CopyOnWriteArrayList<String>() } as MutableList<String>

    /**
     * Starts the server with [data] (a path, or a file of stubs/server), unless it already runs with it. [host] is
     * the address it listens on, one that 127.0.0.1 reaches too (when not given, that of the last start, at first
     * 127.0.0.1); a server that listens on another address is restarted on this one.
     */
    fun start(data: String = "sample-data.json", host: String? = null) {
        val file = File(data).takeIf { it.isAbsolute } ?: File("stubs/server", data)
        val running = props["$KEY.process"] as Process?
        val listen = host ?: props["$KEY.host"] as String? ?: "127.0.0.1"
        // The host defaults to that of the last start, and at first to 127.0.0.1. A live process
        // with the same file and host is left running, and requests keeps its lines.
        if (running?.isAlive == true && props["$KEY.data"] == file.absolutePath && props["$KEY.host"] == listen) return
        stop()
        props["$KEY.data"] = file.absolutePath
        props["$KEY.host"] = listen
        val dir = File("stubs/server")
        val process = ProcessBuilder("node", "server.js", file.absolutePath, port.toString(), listen)
            .directory(dir).redirectErrorStream(true).start()
        props["$KEY.process"] = process
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // requests stores one CopyOnWriteArrayList in the properties on first use. This thread
        // appends to it while tests in any sandbox read it.
        val log = requests
        // A daemon thread copies each output line, errors included, into requests, so it does not
        // keep the JVM alive.
        Thread { process.inputStream.bufferedReader().forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        // Tries up to 100 times, 100 ms apart, about ten seconds in all, for the port to accept a
        // connection.
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
        error("stand-in server did not start: ${log.joinToString("\n")}")
    }

    /**
     * Waits for the process to exit, so a following start does not compete with the old process
     * for the port. Does nothing when no process is stored.
     */
    fun stop() {
        (props["$KEY.process"] as Process?)?.let { it.destroy(); it.waitFor() }
    }
}
