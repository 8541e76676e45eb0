/*
 * Rule tests of the telnet layer: negotiation answers, refusals, no reply loops, commands split
 * over reads, IAC IAC, CR NUL and encode.
 */
package net.drateria.bbsterm

import java.io.ByteArrayOutputStream
import net.drateria.bbsterm.net.Telnet
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TelnetTest {
    private val sent = ByteArrayOutputStream()
    private val t = Telnet("ANSI-BBS", 255, 37) { sent.write(it) }

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** Feeds [v] to receive; returns the data and what was sent in reply. */
    private fun host(vararg v: Int): Pair<List<Int>, List<Int>> {
        sent.reset()
        val data = t.receive(b(*v) + b(0x55), v.size)
        return data.map { it.toInt() and 0xFF } to sent.toByteArray().map { it.toInt() and 0xFF }
    }

    private fun answer(vararg v: Int) = host(*v).second

    @Test fun answersEachRequestOnceAndRefusesTheRest() {
        t.start()
        assertEquals(listOf(255, 251, 24, 255, 251, 31), sent.toByteArray().map { it.toInt() and 0xFF })
        // DO for an offered option needs no WILL; NAWS then sends the size, 255 doubled.
        assertEquals(listOf<Int>(), answer(255, 253, 24))
        assertEquals(listOf(255, 250, 31, 0, 255, 255, 0, 37, 255, 240), answer(255, 253, 31))
        assertEquals(listOf(255, 253, 1), answer(255, 251, 1))
        assertEquals(listOf(255, 253, 3), answer(255, 251, 3))
        assertEquals(listOf(255, 251, 3), answer(255, 253, 3))
        assertFalse(t.binaryIn || t.binaryOut)
        assertEquals(listOf(255, 253, 0, 255, 251, 0), answer(255, 251, 0, 255, 253, 0))
        assertTrue(t.binaryIn && t.binaryOut)
        // Unknown options are refused; we never echo for the host.
        assertEquals(listOf(255, 252, 5, 255, 254, 42, 255, 252, 1), answer(255, 253, 5, 255, 251, 42, 255, 253, 1))
        // Confirmations of the state in force get no answer, so nothing can loop.
        assertEquals(listOf<Int>(), answer(255, 251, 1, 255, 253, 3, 255, 253, 31, 255, 254, 42, 255, 252, 5))
        assertEquals(listOf(255, 254, 0), answer(255, 252, 0))
        assertFalse(t.binaryIn)
        assertEquals(listOf<Int>(), answer(255, 252, 0))
        // TTYPE SEND split over two reads.
        assertEquals(listOf<Int>(), answer(255, 250, 24))
        assertEquals(listOf(255, 250, 24, 0) + "ANSI-BBS".map { it.code } + listOf(255, 240), answer(1, 255, 240))
    }

    @Test fun stripsCommandsAcrossReadsAndKeepsData() {
        assertEquals(listOf(65, 255, 66), host(65, 255, 255, 66, 255).first)
        // The rest of that command arrives in two more reads; only data is returned.
        assertEquals(listOf<Int>(), host(251).first)
        assertEquals(listOf(67) to listOf(255, 253, 3), host(3, 67))
        // Outside BINARY the NUL after CR goes, also when it comes in the next read.
        assertEquals(listOf(13, 10, 13), host(13, 0, 10, 255, 241, 13).first)
        assertEquals(listOf(0x44), host(0, 0x44).first)
        host(255, 251, 0)
        assertEquals(listOf(13, 0), host(13, 0).first)
    }

    @Test fun encodeDoublesIacAndSendsCrNulOutsideBinary() {
        assertArrayEquals(b(255, 255, 65, 13, 0, 10), t.encode(b(255, 65, 13, 10)))
        t.receive(b(255, 253, 0), 3)
        assertArrayEquals(b(255, 255, 13, 66), t.encode(b(255, 13, 66)))
    }
}
