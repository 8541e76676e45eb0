/*
 * Receives Zmodem downloads on top of ZmodemBase's readers and writers. execute opens with ZRINIT
 * and answers session headers, and each good ZFILE passes control to receiveFile. receiveFile
 * opens the file, asks for data from offset zero and writes subpackets while tracking the
 * position. On a matching ZEOF it closes the file and sends a fresh ZRINIT before returning. ZFIN
 * is echoed and ends the session, while cancels and repeated failures are thrown.
 */
package net.drateria.bbsterm.transfer

/**
 * Receives one or more Zmodem files. With [escape] set, the ZRINIT asks the
 * sender to escape control characters.
 */
internal class ZmodemReceiver(
    sink: DownloadSink,
    send: (ByteArray) -> Unit,
    escape: Boolean = false,
) : ZmodemBase(sink, send, upload = false) {

    init {
        this.escapeControl = escape
    }

    override fun execute() {
        // Consecutive timeouts.
        var retries = 0
        sendRinit()
        while (true) {
            when (readHeader(10000)) {
                ZFILE -> {
                    retries = 0
                    // Frame-end codes are positive and statuses negative, so > 0 means the
                    // subpacket passed its CRC.
                    if (readData() > 0) receiveFile() else sendHex(ZNAK)
                }
                ZSINIT -> if (readData() > 0) sendHex(ZACK, 1) else sendHex(ZNAK)
                ZCOMMAND -> {
                    readData() // and ignore it
                    sendHex(ZCOMPL, 1)
                }
                // Outside receiveFile there is no open file for these, so ZRINIT is sent again.
                ZDATA, ZEOF -> sendRinit()
                ZCHALLENGE -> sendHex(ZACK, hdr[0], hdr[1], hdr[2], hdr[3])
                ZFREECNT -> sendHex(ZACK, 0xff, 0xff, 0xff, 0x7f) // plenty
                ZRQINIT -> sendRinit()
                ZFIN -> {
                    sendHex(ZFIN)
                    overAndOut()
                    return
                }
                TIMEOUT -> {
                    // Only ZFILE resets retries, so seven timeouts with no file header between
                    // them fail the transfer; the message depends on whether progress.fileNumber
                    // is still 0.
                    if (++retries > 6) throw TransferFailed(
                        if (progress.fileNumber == 0) "The BBS didn't start a Zmodem transfer"
                        else "The BBS stopped responding"
                    )
                    sendRinit()
                }
                BAD -> {
                    error("Damaged header")
                    sendRinit()
                }
                CANCELLED, ZABORT, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
                else -> {} // ZACK etc.: ignore
            }
        }
    }

    private fun receiveFile() {
        // The ZFILE payload holds a NUL-terminated name, then an info string whose first field is
        // the size: 'a.txt' NUL '1234 0 644' gives size 1234. With no NUL the whole payload is the
        // name, and a missing or non-numeric size becomes -1.
        val nul = (0 until len).firstOrNull { buf[it].toInt() == 0 } ?: len
        val name = String(buf, 0, nul, Charsets.ISO_8859_1)
        val rest = if (nul + 1 < len)
            String(buf, nul + 1, len - nul - 1, Charsets.ISO_8859_1).substringBefore('\u0000')
        else ""
        val size = rest.trim().split(' ').firstOrNull()?.toLongOrNull() ?: -1L
        val out = openFile(name, size)
        var pos = 0L
        var errors = 0

        // errors counts failures since the last good subpacket, and the sixteenth one throws.
        // Before that, each failure sends ZRPOS to resume at pos, the end of the data written so
        // far.
        fun retry(msg: String) {
            error(msg); if (++errors > 15) throw TransferFailed("Too many errors ($msg)")
            sendPos(ZRPOS, pos)
        }
        sendHex(ZRPOS, 0, 0, 0, 0)

        loop@ while (true) {
            when (readHeader(10000)) {
                ZDATA -> {
                    if (hdrPos() != pos) { // stale or out-of-order block: resync
                        sendPos(ZRPOS, pos)
                        continue
                    }
                    // ZCRCG and ZCRCQ keep reading subpackets of this frame, while ZCRCE and ZCRCW
                    // return to header reading. Only data that passed its CRC is written.
                    while (true) {
                        val r = readData()
                        when (r) {
                            ZCRCQ, ZCRCW, ZCRCG, ZCRCE -> {
                                out.write(buf, 0, len)
                                pos += len
                                errors = 0
                                bytesReceived(pos)
                                // The ack carries the new position, so 1024 goes out as 0x00,
                                // 0x04, 0x00, 0x00.
                                if (r == ZCRCQ || r == ZCRCW) sendPos(ZACK, pos)
                                if (r == ZCRCE || r == ZCRCW) continue@loop
                            }
                            CANCELLED -> throw RemoteCancelled("Cancelled by the BBS")
                            TIMEOUT -> { retry("Timed out"); continue@loop }
                            else -> { retry("Bad data block"); continue@loop }
                        }
                    }
                }
                ZEOF -> {
                    // A ZEOF whose offset differs from pos is ignored and the next header is read.
                    // A size mismatch is only reported, and the file is still closed.
                    if (hdrPos() != pos) continue
                    if (size >= 0 && pos != size) status("Size differs: expected $size, got $pos")
                    closeFile()
                    sendRinit() // ready for the next file
                    return
                }
                ZFILE -> { // the sender repeated the file header: ask for the position again
                    readData()
                    sendPos(ZRPOS, pos)
                }
                ZNAK -> sendPos(ZRPOS, pos)
                TIMEOUT -> retry("Timed out")
                BAD -> retry("Damaged header")
                CANCELLED, ZABORT, ZCAN -> throw RemoteCancelled("Cancelled by the BBS")
                ZFIN -> throw TransferFailed("The BBS ended the transfer before the file was complete")
                else -> {} // ZACK etc.: ignore
            }
        }
    }

    // The sender says "OO" after a ZFIN; read it off the line.
    private fun overAndOut() {
        // Reads at most two 'O' bytes. Any other byte is left unread, and a TransferFailed thrown
        // by peek ends the wait quietly.
        var seen = 0
        while (seen < 2) {
            try {
                if (peek(1500) == 'O'.code) {
                    read(0)
                    seen++
                } else return
            } catch (e: TransferFailed) {
                return
            }
        }
    }

    private fun sendRinit() {
        var flags = CANFDX or CANOVIO or CANFC32
        if (escapeControl) flags = flags or ESCCTL
        // Capability flags go in the last header byte: full duplex, overlapped I/O and CRC-32,
        // plus ESCCTL when control characters must be escaped.
        sendHex(ZRINIT, 0, 0, 0, flags)
    }
}
