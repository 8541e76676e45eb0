/*
 * Runs one BBS connection on two threads: connect() starts a reader thread that opens the socket,
 * adds a telnet layer when the entry asks for it, then loops reading and hands each chunk to
 * deliver. Outgoing bytes pass through send or sendWire into a single-thread writer executor.
 * deliver decides each chunk's route under xferLock: it goes to the running transfer, is dropped
 * while an upload request is pending, or is parsed onto the screen, and a detected Zmodem header
 * can start a receiver or raise an upload request. Transfers are created by startLocked and
 * cleared by finishTransfer, which hands any unread bytes back to the parser. A Session is
 * single-use: run's finally shuts the writer down, and later sends are dropped.
 */
package net.drateria.bbsterm.net

import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import net.drateria.bbsterm.audio.SyncTermApc
import net.drateria.bbsterm.audio.TermCache
import net.drateria.bbsterm.data.Entry
import net.drateria.bbsterm.terminal.AnsiParser
import net.drateria.bbsterm.terminal.Cp437
import net.drateria.bbsterm.terminal.Screen
import net.drateria.bbsterm.transfer.DownloadSink
import net.drateria.bbsterm.transfer.Transfer
import net.drateria.bbsterm.transfer.UploadFile
import net.drateria.bbsterm.transfer.XmodemReceiver
import net.drateria.bbsterm.transfer.XmodemSender
import net.drateria.bbsterm.transfer.ZmodemDetector
import net.drateria.bbsterm.transfer.ZmodemReceiver
import net.drateria.bbsterm.transfer.ZmodemSender

/**
 * One live BBS connection: the socket, its optional telnet layer, the
 * ANSI parser and screen, and — when one is started — a file transfer.
 *
 * Inbound bytes are read on the "bbs-reader" thread. While a transfer
 * is running, they are fed to it and never reach the parser.
 *
 * Outbound bytes are queued to a dedicated writer thread so the UI
 * and reader never block on the network.
 */
class Session(val entry: Entry, private val password: String?) {

    /**
     * State only moves forward: to CONNECTED once the socket and optional telnet layer are ready,
     * and to DISCONNECTED in run's finally, which also happens when connecting fails.
     */
    enum class State { CONNECTING, CONNECTED, DISCONNECTED }
    /**
     * startDownload and startUpload map each value to a receiver or sender; YMODEM and YMODEM_G
     * share the same sender.
     */
    enum class Protocol(val label: String) { ZMODEM("Zmodem"), YMODEM("Ymodem"), YMODEM_G("Ymodem-G"), XMODEM("Xmodem") }

    /**
     * Written only on the reader thread; volatile so threads reading it after a callback see the
     * current value.
     */
    @Volatile var state = State.CONNECTING
        private set

    /**
     * Rewritten by run on every exit path and by disconnect; run's catch block reads closing to
     * choose between "Disconnected" and "Connection lost".
     */
    @Volatile var statusMessage = "Connecting to ${entry.host}:${entry.port}…"
        private set

    val screen = Screen(entry.cols, entry.rows)

    /** Called after the screen changes. */
    @Volatile var onChange: () -> Unit = {}

    /** Called (from the reader thread) on BEL. */
    @Volatile var onBell: () -> Unit = {}

    /** Called when [state] changes, before the state listeners. */
    @Volatile var onStateChange: () -> Unit = {}

    /**
     * Copy-on-write, so listeners can be added or removed while fireState iterates on the reader
     * thread.
     */
    private val stateListeners = CopyOnWriteArrayList<() -> Unit>()

    fun addStateListener(l: () -> Unit) {
        stateListeners.add(l)
    }

    fun removeStateListener(l: () -> Unit) {
        stateListeners.remove(l)
    }

    /**
     * Runs on the reader thread, both after connecting and in run's finally.
     */
    private fun fireState() {
        onStateChange()
        for (l in stateListeners) l()
    }

    /** True when the user ended the session on purpose. */
    val hungUpByUser get() = closing

    /**
     * Set only by disconnect, before the socket is closed, so the exception the reader then gets
     * is reported as a plain disconnect.
     */
    @Volatile private var closing = false

    /** Serialises outbound writes. */
    private val writer = Executors.newSingleThreadExecutor { r -> Thread(r, "bbs-writer").apply { isDaemon = true } }

    /** Whether APC music may play. */
    @Volatile var soundEnabled = true

    /** Root directory for the per-host [TermCache]; null disables it. */
    @Volatile var cacheRoot: File? = null

    /** Temporary directory handed to the APC handler. */
    @Volatile var tempDir: File? = null

    /** Handles SyncTERM APC sequences and music; created on first use. */
    private val apc: SyncTermApc by lazy {
        // cacheRoot is read once, when the lazy value is first created; setting it afterwards has
        // no effect on this handler.
        val cache = cacheRoot?.let {
            TermCache.forHost(it, entry.host, entry.port)
        }
        // Handler replies go through sendRaw, so they are dropped while a transfer runs;
        // soundEnabled is read through a lambda, so later changes take effect.
        SyncTermApc(cache, { sendRaw(it) }, { soundEnabled }, tempDir)
    }

    /**
     * The music and APC callbacks touch apc, so the first such sequence creates the handler; the
     * second argument turns on UTF-8 decoding.
     */
    val parser = AnsiParser(
        screen, entry.encoding == Entry.Encoding.UTF8,
        { bytes -> sendRaw(bytes) },
        { onBell() },
        { spec -> apc.music(spec) },
        onApc = { bytes, n -> apc.handle(bytes, n) },
    )

    /** Sink for files a host sends us; null disables the downloader. */
    @Volatile var downloadSink: (() -> DownloadSink?)? = null

    /** Called on the reader thread when the host asks for an upload. */
    @Volatile var onUploadRequest: (() -> Unit)? = null

    /** When true, Zmodem headers from the host start a transfer
     *  automatically. */
    @Volatile var zmodemAutoStart = true

    /** The running file transfer, if any. */
    @Volatile var transfer: Transfer? = null
        /**
         * Set only by startLocked and cleared only by finishTransfer, both under xferLock; send
         * reads it without the lock.
         */
        private set

    /** True after an upload was requested but not yet started. */
    @Volatile var uploadPending = false
        private set

    /**
     * socket and out are set on the reader thread before state becomes CONNECTED, and sendWire
     * writes only after that state check.
     */
    private var socket: Socket? = null
    private var out: OutputStream? = null
    private var telnet: Telnet? = null

    /**
     * Guards transfer, uploadPending and the detector, so deliver, the start methods and
     * finishTransfer make one consistent routing decision.
     */
    private val xferLock = Any()
    /**
     * Keeps scanning state across deliver calls, which is why it is reset when a transfer ends or
     * an upload request is withdrawn.
     */
    private val detector = ZmodemDetector()

    /**
     * Returns at once; progress is reported only through state, statusMessage and the callbacks.
     */
    fun connect() {
        thread(name = "bbs-reader", isDaemon = true) { run() }
    }

    private fun run() {
        try {
            val s = Socket()
            s.tcpNoDelay = true
            s.keepAlive = true
            // socket is set first, so a hang-up while connecting closes it.
            socket = s
            // The connect timeout is 20000 ms; an exception here leaves state CONNECTING, so the
            // catch block reports "Could not connect".
            s.connect(InetSocketAddress(entry.host, entry.port), 20000)
            out = s.getOutputStream()
            val input = s.getInputStream()
            if (entry.protocol == Entry.Protocol.TELNET) {
                // Negotiation replies use writeNow rather than the writer queue, because state is
                // still CONNECTING and sendWire would drop them. A blank terminal type falls back
                // to "ANSI".
                val t = Telnet(entry.terminalType.ifBlank { "ANSI" }, entry.cols, entry.rows) { writeNow(it) }
                t.start()
                telnet = t
            }
            // Set only after telnet is assigned, so every byte sendWire queues is telnet-encoded.
            state = State.CONNECTED
            statusMessage = "Connected"
            onChange()
            fireState()

            val buf = ByteArray(16384)
            // read blocks; the loop ends on end of stream (n < 0), or through an exception when
            // disconnect closes the socket.
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                // Without telnet the bytes are copied because buf is reused by the next read; an
                // empty result, for example a chunk of pure negotiation, is skipped below.
                val data = telnet?.receive(buf, n) ?: buf.copyOf(n)
                if (data.isNotEmpty()) deliver(data)
            }
            statusMessage = "Disconnected by remote host"
        } catch (e: Exception) {
            statusMessage = when {
                state == State.CONNECTING ->
                    "Could not connect: ${e.message ?: e.javaClass.simpleName}"
                // closing tells a user hang-up apart from a dropped link once the session has
                // connected.
                closing -> "Disconnected"
                else -> "Connection lost: ${e.message ?: e.javaClass.simpleName}"
            }
        } finally {
            // Close the transfer's input so a blocked transfer thread
            // finishes.
            transfer?.input?.close()
            // Clears a pending upload request so nothing keeps waiting for a startUpload that can
            // no longer run.
            uploadPending = false
            state = State.DISCONNECTED
            try { socket?.close() } catch (_: Exception) {}
            try { apc.close() } catch (_: Exception) {}
            // Tasks already queued may still run, but new execute calls throw, which sendWire
            // catches.
            writer.shutdown()
            onChange()
            fireState()
        }
    }

    /**
     * Returns without waiting; cleanup and the state change happen in run's finally on the reader
     * thread.
     */
    fun disconnect() {
        closing = true
        statusMessage = "Disconnected"
        // Closing the socket makes the reader's read() fail, which ends
        // the session.
        thread(isDaemon = true) {
            // The close runs on its own daemon thread, so the caller is not blocked by it.
            try {
                socket?.close()
            } catch (_: Exception) {}
        }
    }

    /** Writes to the socket directly, ignoring errors. */
    private fun writeNow(b: ByteArray) {
        // Runs on the writer thread for queued bytes and on the reader thread for telnet
        // negotiation; while out is null the write does nothing.
        try {
            out?.write(b)
            out?.flush()
        } catch (_: Exception) {
            // a dead socket ends the session; the reader reports it
        }
    }

    /** Sends a reply produced by the parser or the APC handler. */
    private fun sendRaw(b: ByteArray) {
        send(b)
    }

    /**
     * Sends [b] as keystrokes. No-op while a transfer runs or when
     * disconnected, so typed bytes do not leak into the protocol
     * conversation.
     */
    fun send(b: ByteArray) {
        // Transfers write through sendWire directly, so only typed bytes and parser or APC replies
        // are stopped here.
        if (transfer != null) return
        sendWire(b)
    }

    /** Queues [b] for the wire, bypassing the transfer guard. */
    private fun sendWire(b: ByteArray) {
        // Nothing is encoded or queued unless connected, and empty arrays are skipped.
        if (state != State.CONNECTED || b.isEmpty()) return
        // Encoding happens on the caller's thread before queueing, so bytes reach the wire in the
        // order of the execute calls.
        val wire = telnet?.encode(b) ?: b
        try {
            writer.execute { writeNow(wire) }
        } catch (_: Exception) { /* executor already shut down */ }
    }

    /**
     * Types text, translating line breaks to the carriage return BBSs
     * expect and encoding per the session's charset.
     */
    fun sendText(text: CharSequence) {
        // Example: "a\r\nb\nc" becomes "a\rb\rc"; replacing CRLF first keeps it from turning into
        // two carriage returns.
        val unified = text.toString().replace("\r\n", "\r").replace('\n', '\r')
        val bytes = if (entry.encoding == Entry.Encoding.UTF8) unified.toByteArray(Charsets.UTF_8)
        else Cp437.encode(unified)
        send(bytes)
    }

    // ---- file transfers ----

    /**
     * Routes inbound bytes to the running [transfer] or to the parser,
     * starting a transfer when a Zmodem header is detected.
     */
    private fun deliver(data: ByteArray) {
        // Callbacks are collected inside the lock and invoked after it is released, so listener
        // code never runs while xferLock is held.
        var promptUpload: (() -> Unit)? = null
        var autoDownload: Transfer? = null
        synchronized(xferLock) {
            // The non-local return leaves deliver, so bytes meant for a transfer never trigger
            // onChange.
            transfer?.let { it.input.feed(data); return }

            // While an upload request is pending, inbound bytes are dropped.
            if (uploadPending) {
                // Bytes are dropped only while an upload handler is set; if the handler was
                // removed, the flag is cleared and normal processing resumes.
                if (onUploadRequest != null) return
                uploadPending = false
            }
            // With auto-start off, offset is -1, so start is false and all bytes go to the parser.
            val offset = if (zmodemAutoStart) detector.scan(data) else -1
            val kind = detector.kind
            // A match starts something only when that side is wired: a download sink for DOWNLOAD,
            // an upload handler for UPLOAD; otherwise the bytes are shown as text.
            val start = offset >= 0 && when (kind) {
                ZmodemDetector.Kind.DOWNLOAD -> downloadSink != null
                ZmodemDetector.Kind.UPLOAD -> onUploadRequest != null
            }
            if (!start) {
                // Every parser feed in this class holds the screen monitor.
                synchronized(screen) { parser.feed(data) }
            } else {
                // Show what arrived before the markers, sparing the asterisks.
                var cut = maxOf(0, offset - ZmodemDetector.LENGTH)
                while (cut > 0 && data[cut - 1] == '*'.code.toByte()) cut--
                if (cut > 0) synchronized(screen) { parser.feed(data, 0, cut) }
                if (kind == ZmodemDetector.Kind.DOWNLOAD) {
                    autoDownload = startReceiverLocked { sink, snd ->
                        ZmodemReceiver(sink, snd, zmodemEscapes())
                    }
                    // The receiver is fed from offset, so it also sees the header bytes that
                    // triggered detection.
                    autoDownload?.input?.feed(data.copyOfRange(offset, data.size))
                    // With no sink to receive into, the rest is shown as text instead.
                    if (autoDownload == null) synchronized(screen) { parser.feed(data, cut, data.size - cut) }
                } else {
                    // Later chunks are dropped by the pending check above until startUpload or
                    // cancelUploadRequest clears the flag.
                    uploadPending = true
                    promptUpload = onUploadRequest
                }
            }
        }
        onChange()
        autoDownload?.let { fireTransfer(it) }
        promptUpload?.invoke()
    }

    /**
     * True only when a telnet layer exists and its inbound binary mode is off; without telnet,
     * null == false is false.
     */
    private fun zmodemEscapes(): Boolean = telnet?.binaryIn == false

    /**
     * Starts receiving [protocol] files into the sink until the
     * transfer completes or fails or is cancelled. [xmodemName] names
     * the file Xmodem delivers. Returns false when there is no sink, a
     * transfer already runs or the session is not connected.
     */
    fun startDownload(protocol: Protocol, xmodemName: String = "download.bin"): Boolean {
        val t = synchronized(xferLock) {
            // This return leaves startDownload from inside the lock when no sink supplier is set
            // or it yields null.
            val sink = downloadSink?.invoke() ?: return false
            startLocked { snd ->
                when (protocol) {
                    Protocol.ZMODEM -> ZmodemReceiver(sink, snd, zmodemEscapes())
                    Protocol.YMODEM -> XmodemReceiver(sink, snd, XmodemReceiver.Mode.YMODEM)
                    Protocol.YMODEM_G -> XmodemReceiver(sink, snd, XmodemReceiver.Mode.YMODEM_G)
                    // Only Xmodem gets a file name, passed through Transfer.cleanName.
                    Protocol.XMODEM -> XmodemReceiver(sink, snd, XmodemReceiver.Mode.XMODEM, Transfer.cleanName(xmodemName))
                }
            }
        } ?: return false
        // Listeners are told after the lock is released.
        fireTransfer(t)
        return true
    }

    /**
     * Starts sending [files] with [protocol]. An empty list withdraws a
     * pending upload request instead. Returns false if a transfer is
     * already running or the session is not connected.
     */
    fun startUpload(protocol: Protocol, files: List<UploadFile>): Boolean {
        if (files.isEmpty()) {
            cancelUploadRequest()
            return false
        }
        val t = synchronized(xferLock) {
            // Cleared before startLocked runs, so the pending request ends even if the start is
            // refused.
            uploadPending = false
            startLocked { snd ->
                when (protocol) {
                    // Zmodem escaping is turned on when the telnet outbound binary mode is off.
                    Protocol.ZMODEM -> ZmodemSender(snd, files, telnet?.binaryOut == false)
                    Protocol.YMODEM, Protocol.YMODEM_G -> XmodemSender(snd, files, true)
                    // Xmodem sends only the first file.
                    Protocol.XMODEM -> XmodemSender(snd, files.take(1), false)
                }
            }
        } ?: return false
        fireTransfer(t)
        return true
    }

    /** Dismisses an upload request from the host by sending ten CANs
     *  followed by ten backspaces. */
    fun cancelUploadRequest() {
        // Reading and clearing under the lock means only one caller sends the cancel bytes.
        val was = synchronized(xferLock) {
            val w = uploadPending
            uploadPending = false
            detector.reset()
            w
        }
        // Sent only if a request was pending, through sendWire so the transfer guard in send does
        // not apply.
        if (was) sendWire(ByteArray(10) { 24 } + ByteArray(10) { 8 })
    }

    /**
     * Must be called with xferLock held. It wires the transfer's output to sendWire and publishes
     * transfer before start, so bytes the reader receives next are routed to it.
     */
    private fun startLocked(make: ((ByteArray) -> Unit) -> Transfer): Transfer? {
        if (transfer != null || state != State.CONNECTED) return null
        val t = make { bytes -> sendWire(bytes) }
        // These callbacks run on whichever thread the transfer calls them from.
        t.onProgress = { fireTransfer(t) }
        t.onFinished = { finishTransfer(t) }
        transfer = t
        t.start()
        return t
    }

    /**
     * Makes the same checks as startLocked, but obtains the sink first, so a null sink starts
     * nothing.
     */
    private fun startReceiverLocked(make: (DownloadSink, (ByteArray) -> Unit) -> Transfer): Transfer? {
        if (transfer != null || state != State.CONNECTED) return null
        val sink = downloadSink?.invoke() ?: return null
        return startLocked { snd -> make(sink, snd) }
    }

    private fun finishTransfer(t: Transfer) {
        synchronized(xferLock) {
            // The identity check makes a finish from a transfer that is no longer current leave
            // the current one untouched.
            if (transfer === t) {
                transfer = null
                detector.reset()
                // Bytes fed to the transfer but never consumed go to the parser, so text sent
                // right after a transfer still appears.
                val leftover = t.input.drain()
                if (leftover.isNotEmpty()) synchronized(screen) { parser.feed(leftover) }
            }
        }
        onChange()
        fireTransfer(t)
    }

    fun cancelTransfer() {
        // Completion is reported later through onFinished, which calls finishTransfer.
        transfer?.cancel()
    }

    /**
     * Copy-on-write, like stateListeners, so fireTransfer can iterate while listeners change.
     */
    private val transferListeners = CopyOnWriteArrayList<(Transfer) -> Unit>()

    fun addTransferListener(l: (Transfer) -> Unit) {
        transferListeners.add(l)
    }

    fun removeTransferListener(l: (Transfer) -> Unit) {
        transferListeners.remove(l)
    }

    private fun fireTransfer(t: Transfer) {
        for (l in transferListeners) l(t)
    }

    /** Sends the entry's user name with a trailing CR, if set. */
    fun sendUserName() {
        // Like all typed text, this is dropped while a transfer runs.
        if (entry.username.isNotEmpty()) sendText(entry.username + "\r")
    }

    /** Sends the saved password with a trailing CR. */
    fun sendPassword() {
        // The password stays private; hasPassword lets callers test for one without reading it.
        if (!password.isNullOrEmpty()) sendText(password + "\r")
    }

    val hasPassword get() = !password.isNullOrEmpty()
}
