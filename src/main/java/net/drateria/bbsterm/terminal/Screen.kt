/*
 * Models a DOS-style text screen as two parallel row-major int arrays, glyph codes and packed
 * attributes. Every write ends in touch() or markAllDirty(), which flag rows for redraw and bump
 * version. Scrolls shift row ranges with System.arraycopy and blank the vacated rows. Only
 * full-screen scroll-ups feed the bounded scrollback. Cursor, margins and wrap fields are only
 * stored here, and resize resets them.
 */
package net.drateria.bbsterm.terminal

/**
 * A character grid of glyphs and attributes, modelled on a DOS text screen.
 *
 * Colors are stored as packed ints (see matching `fgOf`/`bgOf`) so the renderer only ever deals with ints.
 *
 * An attribute packs `bit 8 = blink`, `bits 4-7 = bg`, `bits 0-3 = fg (0-15)`.
 */
class Screen(cols: Int, rows: Int) {

    var cols = cols
        private set
    var rows = rows
        private set

    /**
     * Cell (x, y) lives at index cols * y + x, so on 80 columns (3, 2) is index 163.
     */
    var glyphs = IntArray(cols * rows)
        private set
    var attrs = IntArray(cols * rows)
        private set

    var cursorX = 0
    var cursorY = 0
    var wrapPending = false

    var scrollTop = 0
    var scrollBottom = rows - 1

    /** True while the remote's cursor should be drawn. */
    var cursorVisible = true

    var autoWrap = true

    /** iCE colors mode; changing it marks every row dirty. */
    var iceColors = false
        set(value) {
            if (field != value) { field = value; markAllDirty() }
        }

    /** Rows that scrolled off the top (full-screen scrolls only). */
    val scrollback = ArrayDeque<Pair<IntArray, IntArray>>()
    /**
     * Lowering the cap takes effect only at the next full-screen scrollUp, which drops oldest
     * entries until size is within it.
     */
    var scrollbackLimit = 2_000

    /** Per-row dirty flags. */
    var dirty = BooleanArray(rows)
        private set

    /** Bumped on every mutation. */
    @Volatile
    var version = 0L

    init { clearAll(DEFAULT_ATTR) }

    /**
     * Discards all content and scrollback instead of reflowing it. The new grid starts blank, with
     * the cursor at the top-left and margins spanning every row.
     */
    fun resize(newCols: Int, newRows: Int) {
        cols = newCols
        rows = newRows
        glyphs = IntArray(cols * rows)
        attrs = IntArray(cols * rows)
        dirty = BooleanArray(rows)
        scrollTop = 0
        scrollBottom = rows - 1
        cursorX = 0
        cursorY = 0
        wrapPending = false
        scrollback.clear()
        clearAll(DEFAULT_ATTR)
    }

    fun clearAll(attr: Int) {
        glyphs.fill(SPACE)
        attrs.fill(attr)
        markAllDirty()
    }

    fun markAllDirty() {
        dirty.fill(true)
        version++
    }

    private fun touch(row: Int) {
        dirty[row] = true
        version++
    }

    // --- cell access -------------------------------------------------------------

    fun put(x: Int, y: Int, glyph: Int, attr: Int) {
        if (x !in 0 until cols || y !in 0 until rows) return
        val i = cols * y + x
        glyphs[i] = glyph
        attrs[i] = attr
        touch(y)
    }

    /**
     * These reads do no range check, so callers must pass coordinates inside the grid.
     */
    fun glyphAt(x: Int, y: Int): Int = glyphs[cols * y + x]
    fun attrAt(x: Int, y: Int): Int = attrs[cols * y + x]

    // --- bulk operations ---------------------------------------------------------

    fun eraseCells(y: Int, x0: Int, x1: Int, attr: Int) {
        if (y !in 0 until rows) return
        // [x0, x1) is clamped to the row, so on 80 columns (-5, 3) blanks x 0..2. An empty or
        // reversed range returns without marking the row dirty.
        val a = x0.coerceIn(0, cols)
        val b = x1.coerceIn(0, cols)
        if (a >= b) return
        glyphs.fill(SPACE, cols * y + a, cols * y + b)
        attrs.fill(attr, cols * y + a, cols * y + b)
        touch(y)
    }

    /** Erases rows [y0] (inclusive) to [y1] (exclusive). */
    fun eraseRows(y0: Int, y1: Int, attr: Int) {
        for (y in y0.coerceAtLeast(0) until y1.coerceAtMost(rows)) eraseCells(y, 0, cols, attr)
    }

    /** Scroll rows [top]..[bottom] up by [n]; new rows at the bottom get [attr] blanks. */
    fun scrollUp(top: Int, bottom: Int, n: Int, attr: Int) {
        if (top !in 0 until rows || bottom >= rows || top > bottom) return
        // Capped at the region height: n = 30 on a 25-row region gives 25, a zero-length copy, and
        // a fully blanked region.
        val lines = n.coerceAtMost(bottom - top + 1)
        if (lines <= 0) return
        // Only lines scrolling off the very top of the full screen enter the scrollback.
        if (top == 0 && bottom == rows - 1) {
            // Rows 0 until lines are the ones leaving the screen. They are copied out before
            // arraycopy overwrites them.
            for (k in 0 until lines) {
                val s = k * cols
                scrollback.addLast(
                    glyphs.copyOfRange(s, s + cols) to attrs.copyOfRange(s, s + cols),
                )
                while (scrollback.size > scrollbackLimit) scrollback.removeFirst()
            }
        }
        System.arraycopy(glyphs, (top + lines) * cols, glyphs, top * cols, (bottom - top + 1 - lines) * cols)
        System.arraycopy(attrs, (top + lines) * cols, attrs, top * cols, (bottom - top + 1 - lines) * cols)
        eraseRows(bottom - lines + 1, bottom + 1, attr)
        // Every row in the region moved, not only the ones eraseRows already flagged.
        for (y in top..bottom) dirty[y] = true
        version++
    }

    /** Scroll rows [top]..[bottom] down by [n]; new rows at the top get [attr] blanks. */
    fun scrollDown(top: Int, bottom: Int, n: Int, attr: Int) {
        if (top !in 0 until rows || bottom >= rows || top > bottom) return
        val lines = n.coerceAtMost(bottom - top + 1)
        if (lines <= 0) return
        // Same shift downward. Nothing enters scrollback here.
        System.arraycopy(glyphs, top * cols, glyphs, (top + lines) * cols, (bottom - top + 1 - lines) * cols)
        System.arraycopy(attrs, top * cols, attrs, (top + lines) * cols, (bottom - top + 1 - lines) * cols)
        eraseRows(top, top + lines, attr)
        for (y in top..bottom) dirty[y] = true
        version++
    }

    fun insertCells(x: Int, y: Int, n: Int, attr: Int) {
        if (y !in 0 until rows || x !in 0 until cols) return
        // k limits the insert to the cells left in the row. Inserting 5 at x = 78 on 80 columns
        // gives k = 2, so nothing shifts and two cells are blanked.
        val k = n.coerceAtMost(cols - x)
        val base = cols * y
        System.arraycopy(glyphs, base + x, glyphs, base + x + k, cols - x - k)
        System.arraycopy(attrs, base + x, attrs, base + x + k, cols - x - k)
        eraseCells(y, x, x + k, attr)
    }

    fun deleteCells(x: Int, y: Int, n: Int, attr: Int) {
        if (y !in 0 until rows || x !in 0 until cols) return
        val k = n.coerceAtMost(cols - x)
        val base = cols * y
        // Pulls the cells after the deleted span left to x. The k cells freed at the row end are
        // then blanked.
        System.arraycopy(glyphs, base + x + k, glyphs, base + x, cols - x - k)
        System.arraycopy(attrs, base + x + k, attrs, base + x, cols - x - k)
        eraseCells(y, cols - k, cols, attr)
    }

    // --- text extraction ---------------------------------------------------------

    /** Row [y] as Unicode text with trailing blanks trimmed. */
    fun rowText(y: Int): String {
        val sb = StringBuilder(cols)
        for (x in 0 until cols) {
            val g = glyphs[cols * y + x]
            // Treating glyph 0 as a space lets trimEnd strip it at the row end too.
            sb.append(if (g == 0) ' ' else Cp437.toUnicode(g))
        }
        return sb.toString().trimEnd()
    }

    fun text(): String = (0 until rows).joinToString("\n") { rowText(it) }

    companion object {
        const val SPACE = 0x20
        /**
         * Blink sits above both color nibbles, so attr 0x1F4 means blink, bg 15, fg 4.
         */
        const val BLINK = 0x100
        const val DEFAULT_ATTR = 0x07 // white on black, no blink
        const val DEFAULT_FG = 7
        const val DEFAULT_BG = 0

        fun fgOf(attr: Int) = attr and 0x0F
        fun bgOf(attr: Int) = (attr shr 4) and 0x0F
        fun blinkOf(attr: Int) = (attr and BLINK) != 0
    }
}
