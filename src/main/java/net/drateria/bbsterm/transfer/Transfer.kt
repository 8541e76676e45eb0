/*
 * Runs one upload or download protocol on a background thread and turns its outcome into progress
 * snapshots for listeners. A subclass's execute reads BBS bytes through read/peek, which turn
 * queue codes and the cancel flag into exceptions, and writes through send. On receive it pairs
 * openFile and closeFile per file; on upload it pairs beginSending and fileSent. run maps normal
 * return, local cancel, remote cancel and other failures to a final forced report, discards any
 * half-written file, and always calls onFinished last.
 */
package net.drateria.bbsterm.transfer

import java.io.IOException
import java.io.OutputStream
import kotlin.concurrent.thread

/**
 * One binary transfer (download or upload).
 *
 * The protocol runs on its own thread. It reads BBS traffic from [input] and writes
 * results through [sink] and [send].
 *
 * Subclasses implement the actual protocol in [execute]; they use the helper methods
 * here for input, output, file handling and progress.
 */
abstract class Transfer(
    val protocol: String,
    protected val sink: DownloadSink?,
    private val send: (ByteArray) -> Unit,
    val upload: Boolean = false,
) {
    /** Bytes received from the BBS, waiting to be consumed by the protocol. */
    val input = ByteQueue()

    /**
     * Volatile because cancel sets it from another thread while the transfer thread polls it in
     * check.
     */
    @Volatile private var cancelled = false
    /**
     * Non-null only between openFile and a successful commit in closeFile; run's finally aborts
     * whatever is still here.
     */
    private var current: SinkFile? = null
    private var fileStarted = 0L
    private var lastReport = 0L

    /**
     * Replaced as a whole with copy() on every report, so other threads reading this volatile
     * field see one consistent snapshot.
     */
    @Volatile var progress: Progress = Progress(protocol, upload = upload,
        message = if (upload) "Waiting for the BBS to be ready…" else "Waiting for the BBS to start sending…")
        private set

    /** Listeners. Both are called from the transfer thread. */
    @Volatile var onProgress: (Progress) -> Unit = {}
    @Volatile var onFinished: (Transfer) -> Unit = {}

    /**
     * Reports pass toList() copies, so listeners never hold this growing list.
     */
    private val saved = mutableListOf<SavedFile>()

    /** Run the protocol on a background thread. */
    fun start() {
        thread(name = "bbs-transfer", isDaemon = true) { run() }
    }

    /** The protocol itself. Returns when done; throws on cancellation or failure. */
    @Throws(IOException::class, RemoteCancelled::class, TransferFailed::class)
    protected abstract fun execute()

    /**
     * Exception order matters: TransferCancelled is caught before the general case, and
     * RemoteCancelled skips sendCancel because the remote end already asked to stop. openFile and
     * closeFile failures arrive as TransferFailed and do send the cancel sequence.
     */
    fun run() {
        try {
            execute()
            val n = saved.size
            report(progress.copy(
                status = Progress.Status.DONE,
                message = if (n == 0) {
                    if (upload) "Nothing was sent" else "No files were sent"
                } else {
                    if (upload) "Sent $n file${if (n != 1) "s" else ""}"
                    else "Received $n file${if (n != 1) "s" else ""}"
                },
            ), force = true)
        } catch (e: TransferCancelled) {
            sendCancel()
            report(progress.copy(status = Progress.Status.CANCELLED, message = "Cancelled"), force = true)
        } catch (e: Exception) {
            if (e !is RemoteCancelled) sendCancel()
            report(progress.copy(status = Progress.Status.FAILED,
                message = e.message ?: e.javaClass.simpleName), force = true)
        } finally {
            // Close and discard anything half-written (aborts the sink's pending file).
            current?.let {
                try { it.out.close() } catch (_: Exception) {}
                it.abort()
            }
            current = null
            // Called on every path, including after failures, and after the pending file is
            // discarded.
            onFinished(this)
        }
    }

    /** Asks the transfer to stop; the running protocol then sends the cancel sequence. */
    fun cancel() {
        // The flag is set before the interrupt, so check sees it whatever the woken read returns.
        cancelled = true
        input.interrupt()
    }

    // ---- helpers for protocols -----------------------------------------------

    /** Read one input byte, honouring cancellation. -1 means timeout. */
    protected fun read(timeoutMs: Long): Int = check(input.read(timeoutMs))

    /**
     * Same cancel and closed-connection handling as read.
     */
    protected fun peek(timeoutMs: Long): Int = check(input.peek(timeoutMs))

    /**
     * Maps INTERRUPTED to TransferCancelled and CLOSED to TransferFailed, and TIMEOUT passes
     * through; the flag test also stops a protocol that keeps getting data after cancel.
     */
    private fun check(b: Int): Int {
        when (b) {
            ByteQueue.INTERRUPTED -> throw TransferCancelled()
            ByteQueue.CLOSED -> throw TransferFailed("Connection closed during the transfer")
        }
        if (cancelled) throw TransferCancelled()
        return b
    }

    /** Discards input until [quietMs] pass without any. */
    protected fun purge(quietMs: Long = 1000) {
        // Only a timeout ends the loop, because cancel and close throw from check.
        while (true) if (read(quietMs) < 0) return
    }

    protected fun send(b: ByteArray) = send.invoke(b)
    /**
     * Each Int keeps its low 8 bits, so 0x118 is sent as 0x18.
     */
    protected fun send(vararg b: Int) = send(ByteArray(b.size) { b[it].toByte() })

    /** Ten CANs followed by ten backspaces: the cancel sequence. */
    protected fun sendCancel() {
        // Both runs go out in one send call.
        send(ByteArray(10) { 0x18.toByte() } + ByteArray(10) { 0x08.toByte() })
    }

    /** Opens the output for the next file and points the progress display at it. */
    protected fun openFile(rawName: String, size: Long): OutputStream {
        // The sink only ever sees the cleaned name.
        val name = cleanName(rawName)
        val f = try {
            sink!!.create(name, size)
        } catch (e: Exception) {
            throw TransferFailed("Could not create $name: ${e.message ?: e.javaClass.simpleName}")
        }
        current = f
        fileStarted = System.currentTimeMillis()
        // fileNumber counts files opened, so the first file shows as 1.
        report(progress.copy(status = Progress.Status.RECEIVING, fileName = name, fileSize = size,
            fileNumber = progress.fileNumber + 1, bytes = 0, bytesPerSecond = 0, message = "Receiving"),
            force = true)
        return f.out
    }

    /** Commits the current file and records it as saved. */
    @Throws(IOException::class, TransferFailed::class)
    protected fun closeFile() {
        // Does nothing when no file is open.
        val f = current ?: return
        try {
            f.out.close()
        } catch (e: Exception) {
            throw TransferFailed("Could not save ${progress.fileName}: ${e.message}")
        }
        // The stream is closed before commit. If commit throws, current stays set and run's
        // finally aborts it.
        val sf = f.commit()
        current = null
        saved.add(sf)
        report(progress.copy(message = "Saved ${sf.name}", saved = saved.toList()), force = true)
    }

    /** Points the progress display at a file we are about to send (upload side). */
    protected fun beginSending(f: UploadFile) {
        fileStarted = System.currentTimeMillis()
        report(progress.copy(status = Progress.Status.RECEIVING, fileName = f.name, fileSize = f.size,
            fileNumber = progress.fileNumber + 1, bytes = 0, bytesPerSecond = 0, message = "Sending"),
            force = true)
    }

    /** Records a file we finished sending (or that the BBS skipped). */
    protected fun fileSent(f: UploadFile, skipped: Boolean = false) {
        // Skipped files are reported but not counted in the final "Sent n files".
        if (!skipped) saved.add(SavedFile(f.name, f.size, "", null))
        report(progress.copy(
            message = if (skipped) "The BBS skipped ${f.name}" else "Sent ${f.name}",
            saved = saved.toList(),
        ), force = true)
    }

    /** Records bytes received; call regularly while receiving data. */
    protected fun bytesReceived(total: Long) {
        val elapsed = (System.currentTimeMillis() - fileStarted) / 1000.0
        // Speed is held at zero for the first half second. Example: 2048 bytes after 2.0 s gives
        // 1024 bytes/s.
        val speed = if (elapsed > 0.5) (total / elapsed).toLong() else 0L
        report(progress.copy(bytes = total, bytesPerSecond = speed))
    }

    /**
     * Errors are counted, and the message is forced through at once.
     */
    protected fun error(msg: String) =
        report(progress.copy(errors = progress.errors + 1, message = msg), force = true)

    protected fun status(msg: String) = report(progress.copy(message = msg), force = true)

    /** Throttled progress reporting — at most a few times a second unless [force]d. */
    private fun report(p: Progress, force: Boolean = false) {
        progress = p
        val now = System.currentTimeMillis()
        // lastReport starts at 0, so the first unforced report always goes out. After that,
        // updates every 100 ms pass only about every third one.
        if (force || now - lastReport >= 250) {
            lastReport = now
            onProgress(p)
        }
    }

    companion object {
        /**
         * Reduces a BBS-supplied name to a safe bare filename: no directory parts
         * (so no path traversal), no control characters, and a sane length.
         */
        fun cleanName(raw: String): String {
            // Example: "..\dir/..evil.txt" becomes "..evil.txt" here and then "evil.txt" after
            // trimStart.
            var n = raw.replace('\\', '/').substringAfterLast('/')
            n = n.filter { it.code >= 0x20 && it.code != 0x7f && it !in "/\\:*?\"<>|" }.trim().trimStart('.')
            if (n.length > 120) {
                val ext = n.substringAfterLast('.', "").take(10)
                // A 130-character name ending ".zip" keeps 116 characters plus ".zip", which makes
                // 120. With no dot it keeps 119 characters.
                n = n.take(120 - ext.length - 1) + if (ext.isEmpty()) "" else ".$ext"
            }
            // Used when filtering leaves nothing, for example a name made only of dots.
            return n.ifEmpty { "download.bin" }
        }
    }

    /** The remote end asked to stop; no cancel sequence is sent back. */
    protected class RemoteCancelled(msg: String) : Exception(msg)
}
