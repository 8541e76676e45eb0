/*
 * Table-driven 16-bit CRC, most significant bit first, over byte values 0..255.
 */
package net.drateria.bbsterm.transfer

object Crc16 {
    private val table = IntArray(256) { i ->
        var c = i shl 8
        repeat(8) { c = if (c and 0x8000 != 0) (c shl 1) xor 0x1021 else c shl 1 }
        c and 0xFFFF
    }

    fun update(crc: Int, b: Int): Int {
        val i = ((crc shr 8) xor b) and 0xFF
        return ((crc shl 8) xor table[i]) and 0xFFFF
    }

    fun of(data: ByteArray, off: Int = 0, len: Int = data.size): Int {
        // Starts from 0 and masks each byte, so negative Kotlin bytes enter as 0..255.
        var c = 0
        for (i in off until off + len) c = update(c, data[i].toInt() and 0xFF)
        return c
    }
}
