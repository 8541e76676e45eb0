/*
 * The client side of the telnet protocol for one connection: strips commands from the host's
 * bytes (keeping state across reads), answers option negotiation at once through send, and
 * encodes outgoing data (IAC doubling, CR NUL outside BINARY).
 */
package net.drateria.bbsterm.net

import java.io.ByteArrayOutputStream

/**
 * Telnet layer between the socket and the terminal. Accepted options: BINARY and SGA both ways,
 * ECHO from the host, TTYPE (answered with [termType]) and NAWS ([cols] x [rows]) from us; every
 * other option is refused. A request that only confirms the state in force gets no answer, so two
 * sides can never loop.
 */
class Telnet(
    private val termType: String,
    private val cols: Int,
    private val rows: Int,
    private val send: (ByteArray) -> Unit,
) {
    /** Options in force on our side (we WILL) and on the host's side (it WILL). */
    private val us = BooleanArray(256)
    private val him = BooleanArray(256)
    /** Our own offers not yet answered; the host's reply to one needs no answer. */
    private val offered = BooleanArray(256)

    /** True while BINARY is in force from the host. */
    @Volatile var binaryIn = false
        private set

    /** True while BINARY is in force to the host; read by encode on the sending threads. */
    @Volatile var binaryOut = false
        private set

    private enum class St { DATA, IAC, OPT, SB, SB_IAC }

    private var st = St.DATA
    private var verb = 0
    private val sb = ByteArrayOutputStream()
    /** Set after a CR data byte, so a NUL after it can be dropped even in the next read. */
    private var afterCr = false

    /** Offers the terminal type and window size; the host asks for them with DO. */
    fun start() {
        offered[TTYPE] = true
        offered[NAWS] = true
        send(byteArrayOf(IAC.toByte(), WILL.toByte(), TTYPE.toByte(), IAC.toByte(), WILL.toByte(), NAWS.toByte()))
    }

    /** Returns the data bytes among the first [n] of [buf], handling the commands in between. */
    fun receive(buf: ByteArray, n: Int): ByteArray {
        val out = ByteArrayOutputStream(n)
        for (i in 0 until n) step(out, buf[i].toInt() and 0xFF)
        return out.toByteArray()
    }

    /** The parse state persists between calls, so a command may be split over any reads. */
    private fun step(out: ByteArrayOutputStream, b: Int) {
        when (st) {
            St.DATA -> if (b == IAC) st = St.IAC else data(out, b)
            St.IAC -> when (b) {
                IAC -> { st = St.DATA; data(out, b) }
                SB -> { st = St.SB; sb.reset() }
                in WILL..DONT -> { st = St.OPT; verb = b }
                // NOP, GA, AYT and the other one-byte commands are dropped.
                else -> st = St.DATA
            }
            St.OPT -> { st = St.DATA; option(verb, b) }
            St.SB -> if (b == IAC) st = St.SB_IAC else if (sb.size() < 256) sb.write(b)
            St.SB_IAC -> when (b) {
                IAC -> { st = St.SB; if (sb.size() < 256) sb.write(b) }
                SE -> { st = St.DATA; subnegotiation(sb.toByteArray()) }
                // Any other command ends the subnegotiation unfinished and is read as a command.
                else -> { st = St.IAC; step(out, b) }
            }
        }
    }

    private fun data(out: ByteArrayOutputStream, b: Int) {
        val drop = afterCr && b == 0 && !binaryIn
        afterCr = b == CR
        if (!drop) out.write(b)
    }

    private fun option(verb: Int, o: Int) {
        when (verb) {
            WILL -> if (!him[o]) {
                if (o == BINARY || o == SGA || o == ECHO) { him[o] = true; reply(DO, o) } else reply(DONT, o)
            }
            WONT -> if (him[o]) { him[o] = false; reply(DONT, o) }
            DO -> if (offered[o]) {
                offered[o] = false
                us[o] = true
                if (o == NAWS) sendSize()
            } else if (!us[o]) {
                if (o == BINARY || o == SGA || o == TTYPE || o == NAWS) {
                    us[o] = true
                    reply(WILL, o)
                    if (o == NAWS) sendSize()
                } else reply(WONT, o)
            }
            DONT -> if (offered[o]) {
                offered[o] = false
            } else if (us[o]) { us[o] = false; reply(WONT, o) }
        }
        binaryIn = him[BINARY]
        binaryOut = us[BINARY]
    }

    private fun subnegotiation(s: ByteArray) {
        // TTYPE SEND is answered with IS and the terminal type once TTYPE is offered or agreed.
        if (s.size >= 2 && s[0].toInt() == TTYPE && s[1].toInt() == 1 && (us[TTYPE] || offered[TTYPE])) {
            send(byteArrayOf(IAC.toByte(), SB.toByte(), TTYPE.toByte(), 0) + termType.toByteArray(Charsets.US_ASCII) +
                byteArrayOf(IAC.toByte(), SE.toByte()))
        }
    }

    private fun sendSize() {
        val out = ByteArrayOutputStream(13)
        out.write(byteArrayOf(IAC.toByte(), SB.toByte(), NAWS.toByte()))
        // A size byte of 255 is doubled like any IAC inside a subnegotiation.
        for (v in intArrayOf(cols shr 8, cols, rows shr 8, rows)) {
            out.write(v and 0xFF)
            if (v and 0xFF == IAC) out.write(IAC)
        }
        out.write(byteArrayOf(IAC.toByte(), SE.toByte()))
        send(out.toByteArray())
    }

    private fun reply(verb: Int, o: Int) = send(byteArrayOf(IAC.toByte(), verb.toByte(), o.toByte()))

    /** Doubles 0xFF; while BINARY is off to the host, a CR goes out as CR NUL. */
    fun encode(b: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(b.size + 8)
        val crNul = !binaryOut
        for (x in b) {
            val v = x.toInt() and 0xFF
            out.write(v)
            if (v == IAC) out.write(IAC)
            else if (v == CR && crNul) out.write(0)
        }
        return out.toByteArray()
    }

    companion object {
        private const val IAC = 255
        private const val DONT = 254
        private const val DO = 253
        private const val WONT = 252
        private const val WILL = 251
        private const val SB = 250
        private const val SE = 240
        private const val CR = 13
        private const val BINARY = 0
        private const val ECHO = 1
        private const val SGA = 3
        private const val TTYPE = 24
        private const val NAWS = 31
    }
}
