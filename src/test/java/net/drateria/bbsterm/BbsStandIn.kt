/*
 * Test helper: runs the BBS stand-in (stubs/bbs.py) on free loopback ports and keeps its log.
 */
package net.drateria.bbsterm

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Starts `python3 stubs/bbs.py` from the project root, sending the files in [files] and saving
 * uploads in [uploads], and returns once both of its ports listen.
 */
class BbsStandIn(files: File, uploads: File) : Closeable {
    val telnetPort: Int
    val rawPort: Int
    private val out = StringBuffer()
    private val process: Process

    init {
        val loopback = InetAddress.getLoopbackAddress()
        ServerSocket(0, 1, loopback).use { a ->
            ServerSocket(0, 1, loopback).use { b -> telnetPort = a.localPort; rawPort = b.localPort }
        }
        process = ProcessBuilder(
            "python3", "stubs/bbs.py", "--telnet-port", "$telnetPort", "--raw-port", "$rawPort",
            "--files", files.absolutePath, "--uploads", uploads.absolutePath,
        ).directory(File(System.getProperty("user.dir"))).redirectErrorStream(true)
            .apply { environment()["PYTHONIOENCODING"] = "utf-8" }.start()
        thread(isDaemon = true) {
            // The stream closes under the reader when close() ends the process.
            runCatching { process.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { out.append(it).append('\n') } }
        }
        check(waitForLog("listening telnet=$telnetPort raw=$rawPort")) { "stand-in did not start: $out" }
    }

    /** The stand-in's log so far. */
    fun log(): String = out.toString()

    fun waitForLog(text: String, timeoutMs: Long = 15000): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            if (out.contains(text)) return true
            Thread.sleep(20)
        }
        return out.contains(text)
    }

    override fun close() {
        process.destroy()
        if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly()
    }
}
