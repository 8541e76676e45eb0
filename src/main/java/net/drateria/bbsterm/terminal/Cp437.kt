/*
 * Maps IBM code page 437 glyph codes to Unicode characters and back: the control range shows as
 * the CP437 pictures, and Unicode text is encoded to CP437 bytes with '?' for anything missing.
 */
package net.drateria.bbsterm.terminal

import java.io.ByteArrayOutputStream

/**
 * Code page 437, the character set of DOS text screens and of most BBS art.
 * Codes 0x01–0x1F and 0x7F are the CP437 pictures (☺ ☻ ♥ … ⌂), 0x80–0xFF the upper half.
 */
object Cp437 {
    private const val LOW = "\u0000☺☻♥♦♣♠•◘○◙♂♀♪♫☼►◄↕‼¶§▬↨↑↓→←∟↔▲▼"
    private const val HIGH =
        "ÇüéâäàåçêëèïîìÄÅÉæÆôöòûùÿÖÜ¢£¥₧ƒ" +
            "áíóúñÑªº¿⌐¬½¼¡«»░▒▓│┤╡╢╖╕╣║╗╝╜╛┐" +
            "└┴┬├─┼╞╟╚╔╩╦╠═╬╧╨╤╥╙╘╒╓╫╪┘┌█▄▌▐▀" +
            "αßΓπΣσµτΦΘΩδ∞φε∩≡±≥≤⌠⌡÷≈°∙·√ⁿ²■\u00A0"

    /** Unicode character for each of the 256 codes. */
    private val toUni = CharArray(256) { g ->
        when {
            g < 0x20 -> LOW[g]
            g == 0x7F -> '⌂'
            g < 0x80 -> g.toChar()
            else -> HIGH[g - 0x80]
        }
    }

    /** The pictures and the upper half, back to their codes. */
    private val fromUni = HashMap<Int, Int>().apply {
        for (g in 0 until 256) if (g !in 0x20..0x7E) put(toUni[g].code, g)
    }

    fun toUnicode(glyph: Int): Char = toUni[glyph and 0xFF]

    /** ASCII and controls stay themselves; anything not in CP437 becomes '?'. */
    fun fromUnicode(codePoint: Int): Int =
        if (codePoint in 0..0x7F) codePoint else fromUni[codePoint] ?: '?'.code

    fun encode(text: String): ByteArray {
        val out = ByteArrayOutputStream(text.length)
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            out.write(fromUnicode(cp))
            i += Character.charCount(cp)
        }
        return out.toByteArray()
    }
}
