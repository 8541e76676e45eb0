/*
 * Holds one 8-pixel-wide font as a flat byte table and answers per-scanline pixel-row lookups.
 * BUILT_IN lists the bundled font assets with their glyph heights.
 */
package net.drateria.bbsterm.terminal

/**
 * A bitmap-font pack: [width] × [height] pixel glyphs for 256 character codes.
 *
 * [data] holds [height] bytes per glyph, glyph `g` occupies
 * `data[g * height .. g * height + height - 1]`.
 */
class BitmapFont(val name: String, val height: Int, private val data: ByteArray) {
    val width = 8

    init {
        // Rejects a table too short for 256 glyphs, so any glyph code lands inside data for
        // scanlines 0 until height.
        require(data.size >= height * 256) { "font $name is too short" }
    }

    /** The pixel-row byte for glyph [glyph] at scanline [y]. */
    fun row(glyph: Int, y: Int): Int = data[(glyph and 0xFF) * height + y].toInt() and 0xFF

    companion object {
        /** The fonts that ship in the app's assets: name → (asset path, glyph height). */
        val BUILT_IN = linkedMapOf(
            "IBM VGA 8x16" to ("fonts/vga8x16.bin" to 16),
            "IBM EGA 8x8" to ("fonts/ega8x8.bin" to 8),
        )
    }
}
