/*
 * Implements the byte-level Zmodem framing shared by the transfer engines: finding and checking
 * headers, reading data subpackets and writing hex headers. readHeader hunts for a ZDLE and hands
 * off to hexHeader or binHeader, which leave the flag bytes in hdr. binHeader also records the CRC
 * width in crc32, which readData then uses while pulling one subpacket into buf and len through
 * readZ. All readers share one int space: bytes are 0..255, frame ends are 256 and up, and
 * statuses are negative.
 */
package net.drateria.bbsterm.transfer

import java.io.ByteArrayOutputStream

/**
 * Shared machinery for the Zmodem engines: CRC-16 and CRC-32 checks, the
 * header reader and the ZDLE-escaped data reader.
 */
internal abstract class ZmodemBase(sink: DownloadSink?, send: (ByteArray) -> Unit, upload: Boolean) :
    Transfer("Zmodem", sink, send, upload) {

    /**
     * Written only by binHeader, never by hexHeader; readData checks each subpacket with CRC-32
     * when true and CRC-16 otherwise.
     */
    protected var crc32 = false          // the last binary header used CRC-32
    /**
     * When true, readZ drops raw control characters (bits 0x60 clear) as noise, whether or not
     * they follow a ZDLE.
     */
    protected var escapeControl = false
    protected val hdr = IntArray(4)      // ZF0..ZF3 of the last header
    protected val buf = ByteArray(MAX_SUBPACKET)
    protected var len = 0

    /**
     * Little-endian: hdr 0x00, 0x10, 0x00, 0x00 gives 4096.
     */
    protected fun hdrPos(): Long =
        hdr[0].toLong() or (hdr[1].toLong() shl 8) or (hdr[2].toLong() shl 16) or (hdr[3].toLong() shl 24)

    // ---- headers ----------------------------------------------------------

    /**
     * Reads a header and returns its frame type, or TIMEOUT / BAD / CANCELLED.
     * Five ZDLEs in a row count as a cancel.
     */
    protected fun readHeader(timeoutMs: Long): Int {
        // One deadline covers the whole hunt, so endless noise still ends in TIMEOUT.
        val deadline = System.currentTimeMillis() + timeoutMs
        var cancel = 0
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0L) return TIMEOUT
            val c = read(left)
            if (c < 0) return TIMEOUT
            // Bytes before the ZDLE, ZPAD included, are skipped, and any non-ZDLE byte breaks a
            // run of cancels.
            if (c != ZDLE) {
                cancel = 0
                continue
            }
            if (++cancel >= 5) return CANCELLED
            val f = read(2000)
            if (f < 0) return TIMEOUT
            // The format byte gets its own two-second wait, and masking with 0x7f ignores a parity
            // bit.
            when (f and 0x7f) {
                ZDLE -> if (++cancel >= 5) return CANCELLED  // keep counting cancels
                ZBIN -> return binHeader(false)
                ZHEX -> return hexHeader()
                ZBIN32 -> return binHeader(true)
                else -> cancel = 0
            }
        }
    }

    /**
     * Reads seven hex-digit pairs: type, four flags, then the CRC-16 high byte and low byte.
     * hexDigit maps a timeout or a non-hex byte to -1, so both yield BAD.
     */
    protected fun hexHeader(): Int {
        val b = IntArray(7)
        for (i in b.indices) {
            val hi = hexDigit(read(2000))
            val lo = hexDigit(read(2000))
            if (hi < 0 || lo < 0) return BAD
            b[i] = (hi shl 4) or lo
        }
        // Type plus the four flag bytes, then the CRC over all of them.
        var crc = 0
        for (i in 0..4) crc = Crc16.update(crc, b[i])
        if (crc != (b[5] shl 8) or b[6]) return BAD
        for (i in 0..3) hdr[i] = b[i + 1]
        // A hex header is terminated by CR LF and, except for ZACK and ZFIN, XON.
        if (peek(50) and 0x7f == 13) {
            // Each terminator is consumed only if it is the byte actually waiting, so a missing
            // one costs nothing.
            read(0)
            if (peek(50) and 0x7f == 10) {
                read(0)
                if (b[0] != ZACK && b[0] != ZFIN && peek(50) and 0x7f == XON) read(0)
            }
        }
        return b[0]
    }

    protected fun binHeader(use32: Boolean): Int {
        // Seven bytes with CRC-16, or nine with CRC-32 (four CRC bytes); every byte is unescaped
        // by readZ first.
        val b = IntArray(if (use32) 9 else 7)
        for (i in b.indices) {
            val c = readZ()
            if (c == CANCELLED) return CANCELLED
            if (c !in 0..255) return BAD
            b[i] = c
        }
        if (use32) {
            // The CRC-32 register starts at all ones; the received value is little-endian and must
            // match the inverted register.
            var crc = Crc32.INIT
            for (i in 0..4) crc = Crc32.update(crc, b[i])
            val got = b[5] or (b[6] shl 8) or (b[7] shl 16) or (b[8] shl 24)
            if (got != crc.inv()) return BAD
        } else {
            var crc = 0
            // Running the two received CRC bytes, high first, through the register leaves zero for
            // an intact header.
            for (i in 0..6) crc = Crc16.update(crc, b[i])
            if (crc != 0) return BAD
        }
        crc32 = use32
        for (i in 0..3) hdr[i] = b[i + 1]
        return b[0]
    }

    // ---- data subpackets --------------------------------------------------

    /**
     * Reads one data subpacket into [buf]. Returns the frame end (ZCRCE, ZCRCG,
     * ZCRCQ or ZCRCW) or a negative status. [len] holds the payload length.
     */
    protected fun readData(): Int {
        len = 0
        var crc16 = 0
        var crc32 = Crc32.INIT
        while (true) {
            val c = readZ()
            if (c == CANCELLED || c == TIMEOUT || c == BAD) return c
            // The frame-end byte is covered by the CRC, so it is added before the trailing CRC
            // bytes are checked.
            if (c and FRAME_END != 0) {
                val end = c and 0xff
                if (this.crc32) {
                    crc32 = Crc32.update(crc32, end)
                    var got = 0
                    for (i in 0..3) {
                        val x = readZ()
                        if (x !in 0..255) return BAD
                        got = got or (x shl (8 * i))
                    }
                    if (got != crc32.inv()) return BAD
                } else {
                    crc16 = Crc16.update(crc16, end)
                    for (i in 0..1) {
                        val x = readZ()
                        if (x !in 0..255) return BAD
                        crc16 = Crc16.update(crc16, x)
                    }
                    if (crc16 != 0) return BAD
                }
                return end
            }
            // Checked before storing, so buf is never overrun; a payload of more than 65536 bytes
            // is BAD.
            if (len >= buf.size) return BAD
            buf[len++] = c.toByte()
            if (this.crc32) crc32 = Crc32.update(crc32, c) else crc16 = Crc16.update(crc16, c)
        }
    }

    /**
     * Reads one byte, unescaped. Returns it (0..255), TIMEOUT, BAD, CANCELLED,
     * or a frame-end marker (256 | ZCRCx) when the byte after a ZDLE isn't a
     * plain escape. Bytes overlapped with XON/XOFF never reach the callers --
     * they aren't stored or checksummed.
     */
    protected fun readZ(): Int {
        while (true) {
            val c = read(10000L)
            if (c < 0) return TIMEOUT
            when (c) {
                // XON and XOFF, with or without the high bit, are flow-control bytes and are
                // skipped.
                XON, XOFF, XON or ESC8, XOFF or ESC8 -> continue
                ZDLE -> Unit
                else -> {
                    // With control-character escaping on, a raw control character is noise.
                    if (escapeControl && c and 0x60 == 0) continue
                    return c
                }
            }
            // After a ZDLE, up to three more ZDLEs are swallowed. A fifth in a row returns
            // CANCELLED, while a shorter run just escapes the byte that follows it; for example,
            // four ZDLEs then 0x58 give one 0x18.
            while (true) {
                var n = read(10000L)
                if (n < 0) return TIMEOUT
                // Five ZDLEs in a row mean cancel.
                var guard = 0
                while (guard < 3 && n == ZDLE) {
                    n = read(10000L)
                    if (n < 0) return TIMEOUT
                    guard++
                }
                return when (n) {
                    // This continue restarts the inner loop, so the byte after the noise is taken
                    // as the escaped one.
                    XON, XOFF, XON or ESC8, XOFF or ESC8 -> continue // line noise; next byte
                    ZDLE -> CANCELLED
                    // Tagged so callers can tell them from data: ZDLE 0x6b returns 0x16b.
                    ZCRCE, ZCRCG, ZCRCQ, ZCRCW -> n or FRAME_END
                    ZRUB0 -> 0x7f
                    ZRUB1 -> 0xff
                    else -> when {
                        escapeControl && n and 0x60 == 0 -> continue
                        // Escaped bytes have 0x40 set and 0x20 clear; flipping 0x40 turns 0x4d
                        // into 0x0d.
                        n and 0x60 == 0x40 -> n xor 0x40
                        else -> BAD
                    }
                }
            }
        }
    }

    // ---- writing ----------------------------------------------------------

    protected fun sendPos(type: Int, pos: Long) = sendHex(
        type,
        (pos and 0xff).toInt(), ((pos shr 8) and 0xff).toInt(),
        ((pos shr 16) and 0xff).toInt(), ((pos shr 24) and 0xff).toInt()
    )

    /**
     * Builds the whole header before a single send call: ZPAD ZPAD ZDLE 'B', ten hex digits of
     * type and flags, four of CRC-16 high byte first, then the line ending, at most 21 bytes.
     */
    protected fun sendHex(type: Int, p0: Int = 0, p1: Int = 0, p2: Int = 0, p3: Int = 0) {
        val o = ByteArrayOutputStream(24)
        o.write(ZPAD); o.write(ZPAD); o.write(ZDLE); o.write(ZHEX)
        var crc = 0
        for (x in intArrayOf(type, p0, p1, p2, p3)) {
            hex(o, x); crc = Crc16.update(crc, x)
        }
        hex(o, crc shr 8); hex(o, crc and 0xff)
        // CR LF, plus XON except after ZACK and ZFIN.
        o.write(13); o.write(138)
        if (type != ZFIN && type != ZACK) o.write(XON)
        send(o.toByteArray())
    }

    protected fun hex(o: ByteArrayOutputStream, b: Int) {
        o.write(HEX[(b shr 4) and 15].code); o.write(HEX[b and 15].code)
    }

    /**
     * Ignores the parity bit and accepts either case; anything else, including a -1 read result,
     * gives -1.
     */
    protected fun hexDigit(c: Int): Int {
        val x = c and 0x7f
        return when (x) {
            in '0'.code..'9'.code -> x - '0'.code
            in 'a'.code..'f'.code -> x - 'a'.code + 10
            in 'A'.code..'F'.code -> x - 'A'.code + 10
            else -> -1
        }
    }

    companion object {
        /**
         * Negative, so they never clash with bytes 0..255 or tagged frame ends.
         */
        const val TIMEOUT = -1
        const val BAD = -2
        const val CANCELLED = -3

        const val ZPAD = 0x2a
        const val ZDLE = 0x18
        const val XON = 0x11
        const val XOFF = 0x13

        const val ZRQINIT = 0
        const val ZRINIT = 1
        const val ZSINIT = 2
        const val ZACK = 3
        const val ZFILE = 4
        const val ZSKIP = 5
        const val ZNAK = 6
        const val ZABORT = 7
        const val ZFIN = 8
        const val ZRPOS = 9
        const val ZDATA = 10
        const val ZEOF = 11
        const val ZFERR = 12
        const val ZCRC = 13
        const val ZCHALLENGE = 14
        const val ZCOMPL = 15
        const val ZCAN = 16
        const val ZFREECNT = 17
        const val ZCOMMAND = 18

        const val ZBIN = 0x41
        const val ZHEX = 0x42
        const val ZBIN32 = 0x43

        const val ZCRCE = 0x68   // end of frame, no ack
        const val ZCRCG = 0x69   // frame continues, no ack
        const val ZCRCQ = 0x6a   // frame continues, ack please
        const val ZCRCW = 0x6b   // end of frame, ack please
        const val ZRUB0 = 0x6c
        const val ZRUB1 = 0x6d

        const val FRAME_END = 0x100

        // Escape flags.
        const val ESCCTL = 0x40
        const val ESC8 = 0x80

        // ZRINIT capability bits.
        const val CANFDX = 0x01
        const val CANOVIO = 0x02
        const val CANFC32 = 0x20

        const val MAX_SUBPACKET = 65536
        const val HEX = "0123456789abcdef"
    }
}
