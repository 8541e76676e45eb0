/*
 * Uploads a list of files over a Zmodem link, one after another, then closes the session. execute
 * gets the receiver's ZRINIT flags first, and these set the CRC width, the control-character
 * escaping and the streaming mode used by every later header and subpacket. Each file goes through
 * sendFile, which offers it with ZFILE and hands off to sendData at the position the receiver asks
 * for. sendData reopens the file whenever the receiver reports an error position. All output bytes
 * pass through zput, which keeps lastSent so the CR-@ rule can look one byte back.
 */
package net.drateria.bbsterm.transfer

/** Zmodem "sz": sends each chosen file as binary frames of 1K subpackets,
 *  with CRC-32 when the receiver offers it and CRC-16 otherwise. The
 *  receiver's ZRINIT tells us whether control characters must be escaped
 *  (ESCCTL) and whether it can take streamed data without waiting for acks.
 *  On an error we back up to the position the receiver reports and resend
 *  from there, up to a limit of errors. */
internal class ZmodemSender(
    send: (ByteArray) -> Unit,
    private val files: List<UploadFile>,
    private val escapeAll: Boolean = false
) : ZmodemBase(null, send, true) {

    /**
     * Reused for every 1K read in sendData, so only the first n bytes returned by readFully are
     * valid.
     */
    private val block = ByteArray(BLOCK)
    private var escCtl = false
    /**
     * Last byte written through zput; raw ZDLE and end bytes in sendSubpacket do not update it.
     */
    private var lastSent = 0
    private var rxBuf = 0            // receiver's buffer limit (0 = none)
    private var useCrc32 = false     // use CRC-32 frames once the receiver shows it can
    private var canFullDuplex = true // receiver can read acks while we send

    /** Upload the files, streaming progress, then finish the session. */
    override fun execute() {
        getReceiverInit()
        for ((i, f) in files.withIndex()) {
            val filesLeft = files.size - i
            // Sizes below zero count as zero here; for sizes 100, -1, 50 at i = 0 this gives 150.
            val bytesLeft = files.drop(i).sumOf { it.size.coerceAtLeast(0L) }
            sendFile(f, filesLeft, bytesLeft)
        }
        // Runs only after every file was sent or skipped; an exception from sendFile skips the
        // ZFIN exchange.
        finish()
    }

    // --- setup ---------------------------------------------------------

    private fun getReceiverInit() {
        // Typed as a plain command line before any Zmodem frame, so the remote side can start its
        // receiver.
        send("rz\r".toByteArray()) // start the receiver on the remote side
        sendHex(ZRQINIT)
        var tries = 0
        while (true) {
            when (readHeader(10_000)) {
                ZRINIT -> {
                    // The flag bits are read from hdr[3]; CANFDX and CANOVIO must both be set for
                    // streaming.
                    useCrc32 = (hdr[3] and CANFC32) != 0
                    escCtl = escapeAll || (hdr[3] and ESCCTL) != 0
                    canFullDuplex = (hdr[3] and CANFDX) != 0 && (hdr[3] and CANOVIO) != 0
                    // Buffer size in two bytes, least significant first; 0x00 and 0x04 give 1024,
                    // and 0 means no limit.
                    rxBuf = hdr[0] or (hdr[1] shl 8)
                    return
                }
                CANCELLED, ZABORT, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
                // Echoes the four challenge bytes back in a ZACK.
                ZCHALLENGE -> sendHex(ZACK, hdr[0], hdr[1], hdr[2], hdr[3])
                ZCOMMAND -> { readData(); sendHex(ZCOMPL, 1) }
                else -> if (++tries > 6) throw TransferFailed("The BBS isn't ready to receive (no Zmodem reply)")
                         else sendHex(ZRQINIT)
            }
        }
    }

    // --- per-file ------------------------------------------------------

    private fun sendFile(f: UploadFile, filesLeft: Int, bytesLeft: Long) {
        beginSending(f)
        // File info subpacket: name \0 "<size> <mtime octal> 100644 0 <left> <bytesLeft>" \0
        val info = java.io.ByteArrayOutputStream()
        info.write(f.name.toByteArray(Charsets.ISO_8859_1)); info.write(0)
        // Seconds since the epoch, with the current time used when no modification time is known;
        // it goes into the header in octal.
        val mtime = (if (f.modified > 0) f.modified else System.currentTimeMillis()) / 1000
        // Fields are size, octal mtime, octal mode 100644, serial 0, files left including this
        // one, and bytes left.
        val meta = "${f.size} ${mtime.toString(8)} 100644 0 $filesLeft $bytesLeft".toByteArray(Charsets.UTF_8)
        info.write(meta); info.write(0)
        val zfile = info.toByteArray()

        var tries = 0
        fun retry() {
            // Six resends of ZFILE are allowed before giving up on this file.
            if (++tries > 6) throw TransferFailed("The BBS didn't accept ${f.name}")
            sendZfile(zfile)
        }
        // ZFILE, then wait for ZRPOS or ZSKIP
        sendZfile(zfile)
        while (true) {
            when (readHeader(10_000)) {
                // A ZRINIT is answered with a resend only when peek returns below zero within 1.5
                // s, so input that follows at once is left for the next readHeader.
                ZRINIT -> { if (peek(1500) < 0) retry() }
                BAD, TIMEOUT, ZNAK -> retry()
                CANCELLED, ZABORT, ZFERR, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
                ZSKIP -> { fileSent(f, true); return }
                ZFIN -> throw TransferFailed("The BBS ended the transfer")
                // Data begins where the receiver asks, which can be past zero when it already
                // holds part of the file.
                ZRPOS -> { fileSent(f, sendData(f, hdrPos())); return }
                // Answers with the CRC-32 of the first hdrPos() bytes; fileCrc covers the whole
                // file when that is 0.
                ZCRC -> { val c = crcBytes(fileCrc(f, hdrPos())); sendHex(ZCRC, c[0], c[1], c[2], c[3]) }
            }
        }
    }

    private fun sendZfile(zfile: ByteArray) {
        // ZFILE header with the binary conversion flag, then the file info
        sendBinHeader(ZFILE, 0, 0, 0, ZCBIN)
        // ZCRCW ends the info subpacket and makes the receiver reply before any data is sent.
        sendSubpacket(zfile, 0, zfile.size, ZCRCW)
    }

    /** Returns true when the receiver skipped the file. */
    private fun sendData(f: UploadFile, startPos: Long): Boolean {
        var pos = startPos
        var fin = openAt(f, pos)
        var errors = 0
        try {
        // Each pass opens a new ZDATA frame at pos. Every backup, and every ZCRCW ack, comes back
        // here with the counters reset.
        restart@ while (true) {
            // ZDATA header at the current position
            sendBinHeader(ZDATA, *posBytes(pos))
            var acked = pos
            var inFrame = 0L
            var count = 0
            while (true) {
                val n = readFully(fin, block)
                // readFully returns less than BLOCK only at end of stream, so an empty file sends
                // one empty ZCRCE subpacket.
                val eof = n < BLOCK
                count++; inFrame += n
                // With rxBuf 2048, the second block brings inFrame to 2048, and 2048 + 1024 > 2048
                // ends that subpacket with ZCRCW.
                val needAck = rxBuf != 0 && inFrame + BLOCK > rxBuf
                val end = when {
                    eof -> ZCRCE
                    needAck || !canFullDuplex -> ZCRCW   // wait for the ack
                    count % 16 == 0 -> ZCRCQ             // quick ack check
                    else -> ZCRCG                        // keep streaming
                }
                sendSubpacket(block, 0, n, end)
                pos += n
                bytesReceived(pos)
                if (end == ZCRCW) {
                    val r = waitAck(pos)
                    if (r == ACKED) { errors = 0; continue@restart } // every byte confirmed
                    // A ZRPOS from waitAck backs the file up to that position and counts an error.
                    pos = r; fin.close(); fin = openAt(f, pos); errors = bump(errors); continue@restart
                }
                if (eof) break
                // read headers that arrived mid-stream, or wait while too far ahead of the last ack
                while (incoming() || pos - acked > WINDOW) {
                    // Waits up to 10 s while past the window, and only 300 ms when just polling.
                    when (readHeader(if (pos - acked > WINDOW) 10_000L else 300L)) {
                        ZACK -> acked = hdrPos()
                        // purge(200) is called before the file is reopened at the receiver's
                        // position and a new frame is started.
                        ZRPOS -> { pos = hdrPos(); errors = bump(errors); purge(200); fin.close()
                                   fin = openAt(f, pos); continue@restart }
                        TIMEOUT -> if (pos - acked > WINDOW) {
                            errors = bump(errors); pos = acked; fin.close()
                            fin = openAt(f, pos); continue@restart
                        }
                        CANCELLED, ZABORT, ZFERR, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
                        ZSKIP -> return true
                        else -> Unit
                    }
                }
            }
            // end of file: ZEOF and wait for the go-ahead (ZRPOS on mismatch)
            var eofTries = 0
            // Carries the final position so the receiver can compare it with what it holds; on a
            // mismatch it answers with ZRPOS.
            sendBinHeader(ZEOF, *posBytes(pos))
            while (true) {
                when (readHeader(10_000)) {
                    ZRINIT -> break
                    ZSKIP -> return true
                    ZACK -> continue
                    ZRPOS -> { pos = hdrPos(); errors = bump(errors); purge(200); fin.close()
                               fin = openAt(f, pos); continue@restart }
                    CANCELLED, ZABORT, ZFERR, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
                    else -> if (++eofTries > 6) throw TransferFailed("The BBS didn't confirm the end of ${f.name}")
                            else sendBinHeader(ZEOF, *posBytes(pos))
                }
            }
            return false
        }
        } finally {
            // Runs on every exit, including return, continue@restart paths that already closed and
            // reopened it, and thrown errors.
            try { fin.close() } catch (_: Exception) {}
        }
    }

    // --- helpers -------------------------------------------------------

    private fun incoming(): Boolean = input.available()

    private fun bump(errors: Int): Int {
        // Called on every resend before the count is checked.
        error("Resending after a line error")
        // Fifteen errors in a row are tolerated and the sixteenth throws; a ZCRCW ack resets the
        // count to 0.
        if (errors + 1 > 15) throw TransferFailed("Too many errors")
        return errors + 1
    }

    /** Wait for the receiver to confirm how far it got; a ZRPOS gives the
     *  position to back up to, a ZACK at [pos] confirms everything sent. */
    private fun waitAck(pos: Long): Long {
        // Reads at most six headers. A ZACK at any other position is ignored, and if none of the
        // six settles it, the transfer fails.
        for (i in 0..5) when (readHeader(10_000)) {
            // ACKED is -100, which no real position can equal, so callers can tell it from a ZRPOS
            // position.
            ZACK -> if (hdrPos() == pos) return ACKED
            ZRPOS -> { purge(200); return hdrPos() }
            CANCELLED, ZABORT, ZFERR, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
        }
        throw TransferFailed("The BBS stopped responding")
    }

    private fun finish() {
        try {
            sendHex(ZFIN)
            var tries = 0
            while (tries < 6) {
                when (readHeader(10_000)) {
                    // Answers the receiver's ZFIN with "OO", Zmodem's over-and-out, and stops.
                    ZFIN -> { send("OO".toByteArray()); return }
                    CANCELLED, ZABORT, ZCAN -> return
                    // Does not use up a try.
                    ZACK, ZRINIT -> continue
                    else -> { tries++; sendHex(ZFIN) }
                }
            }
        } catch (_: TransferFailed) { /* best effort at farewell */ }
    }

    private fun openAt(f: UploadFile, pos: Long): java.io.InputStream {
        val s = try { f.open() }
        catch (e: Exception) { throw TransferFailed("Could not read ${f.name}: ${e.message}") }
        // skip() may skip less than asked, or nothing; fall back to reading a byte
        var left = pos
        while (left > 0) {
            val k = s.skip(left)
            // If the stream ends before pos, the loop stops with the stream at its end, and the
            // next read returns nothing.
            if (k > 0) { left -= k } else if (s.read() >= 0) { left-- } else break
        }
        return s
    }

    private fun readFully(s: java.io.InputStream, b: ByteArray): Int {
        var n = 0
        // Loops because read may return fewer bytes than asked; it returns a short count only when
        // read reports end of stream.
        while (n < b.size) {
            val k = try { s.read(b, n, b.size - n) }
            catch (e: Exception) { throw TransferFailed("Could not read the file: ${e.message}") }
            if (k < 0) break
            n += k
        }
        return n
    }

    private fun fileCrc(f: UploadFile, len: Long): Int {
        var crc = Crc32.INIT
        // A length of 0 or less means the whole file.
        var left = if (len > 0) len else Long.MAX_VALUE
        openAt(f, 0).use { s ->
            val b = ByteArray(8192)
            while (left > 0) {
                val n = s.read(b, 0, minOf(left, b.size.toLong()).toInt())
                if (n < 0) break
                for (i in 0 until n) crc = Crc32.update(crc, b[i].toInt() and 0xFF)
                left -= n
            }
        }
        // Starts from all ones and inverts at the end, as standard CRC-32 does.
        return crc.inv()
    }

    /** The low four bytes of a file position, least significant first. */
    private fun posBytes(p: Long): IntArray =
        intArrayOf((p and 0xFF).toInt(), ((p shr 8) and 0xFF).toInt(),
                   ((p shr 16) and 0xFF).toInt(), ((p shr 24) and 0xFF).toInt())

    /**
     * ushr with the mask keeps the top byte in 0..255 for negative CRCs; the byte order is least
     * significant first, as in posBytes.
     */
    private fun crcBytes(c: Int): IntArray =
        intArrayOf(c and 0xFF, (c shr 8) and 0xFF, (c shr 16) and 0xFF, (c ushr 24) and 0xFF)

    // --- escaped output ---------------------------------------------------

    private fun zput(o: java.io.ByteArrayOutputStream, b: Int) {
        val c = b and 0xFF
        val esc = when (c) {
            // Any byte escaped here is sent as ZDLE then the byte XOR 0x40, so 0x11 becomes ZDLE
            // 0x51.
            0x10, 0x90 -> true
            ZDLE, XON, XOFF, XON or ESC8, XOFF or ESC8 -> true
            0x0D, 0x8D -> escCtl || (lastSent and 0x7F) == 0x40 // avoid CR-@-CR
            else -> escCtl && (c and 0x60) == 0
        }
        if (esc) { o.write(ZDLE); o.write(c xor 0x40) } else o.write(c)
        lastSent = c
    }

    private fun sendBinHeader(type: Int, vararg p: Int) {
        val o = java.io.ByteArrayOutputStream(32)
        o.write(ZPAD); o.write(ZDLE)
        // The frame type byte tells the receiver which CRC width follows.
        o.write(if (useCrc32) ZBIN32 else ZBIN)
        // The type and four parameter bytes are both escaped and covered by the CRC. For ZFILE,
        // ZCBIN lands in the fourth byte, where Zmodem puts ZF0.
        val bytes = intArrayOf(type) + p
        if (useCrc32) {
            var crc = Crc32.INIT
            for (b in bytes) { zput(o, b); crc = Crc32.update(crc, b) }
            crc = crc.inv()
            // The CRC-32 goes out least significant byte first, while the CRC-16 below goes out
            // most significant byte first.
            for (i in 0..3) zput(o, (crc ushr (i * 8)) and 0xFF)
        } else {
            var crc = 0
            for (b in bytes) { zput(o, b); crc = Crc16.update(crc, b) }
            zput(o, crc shr 8); zput(o, crc and 0xFF)
        }
        send(o.toByteArray())
    }

    /** One subpacket: data, ZDLE end, CRC over data+end. */
    private fun sendSubpacket(b: ByteArray, off: Int, n: Int, end: Int) {
        // Room for the data plus about one escape per eight bytes and the trailer.
        val o = java.io.ByteArrayOutputStream(n / 8 + n + 16)
        var crc: Int
        if (useCrc32) {
            crc = Crc32.INIT
            for (i in off until off + n) { val c = b[i].toInt() and 0xFF; zput(o, c); crc = Crc32.update(crc, c) }
            // ZDLE and the end byte are written raw so they are never escaped, yet the end byte is
            // still fed into the CRC.
            o.write(ZDLE); o.write(end)
            crc = Crc32.update(crc, end).inv()
            for (i in 0..3) zput(o, (crc ushr (i * 8)) and 0xFF)
        } else {
            crc = 0
            for (i in off until off + n) { val c = b[i].toInt() and 0xFF; zput(o, c); crc = Crc16.update(crc, c) }
            o.write(ZDLE); o.write(end)
            crc = Crc16.update(crc, end)
            zput(o, crc shr 8); zput(o, crc and 0xFF)
        }
        if (end == ZCRCW) o.write(XON) // sent after a subpacket that waits for an ack
        // Clears the CR-@ tracking, so the next output starts without a previous byte.
        lastSent = 0
        send(o.toByteArray())
    }

    companion object {
        /**
         * Negative, so it can never equal a file position returned by waitAck.
         */
        private const val ACKED = -100L
        private const val BLOCK = 1024
        /**
         * The most bytes sendData streams past the last ZACK before it waits.
         */
        private const val WINDOW = 32768
        private const val ZCBIN = 1
    }
}
