/*
 * Table-driven reflected 32-bit CRC: callers begin with INIT and feed bytes through update, which
 * never inverts the result.
 */
package net.drateria.bbsterm.transfer

object Crc32 {
    private val table = IntArray(256) { n ->
        var c = n
        repeat(8) { c = if (c and 1 != 0) (0xEDB88320L.toInt()) xor (c ushr 1) else c ushr 1 }
        c
    }

    /** Pre-conditioning value. */
    const val INIT = 0xFFFFFFFF.toInt()

    /** Feed one byte. */
    fun update(crc: Int, b: Int): Int = table[(crc xor b) and 0xFF] xor (crc ushr 8)
}
