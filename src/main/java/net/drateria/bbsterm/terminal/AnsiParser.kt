/*
 * Turns a raw byte stream from a remote host into cell writes, cursor moves and scrolls on a
 * Screen, and sends device replies, bells, music, DCS and APC payloads out through the constructor
 * callbacks. Every byte passes through step, which routes it by the current St state to ground for
 * text and C0 controls, escape for the byte after ESC, csi for parameter collection, or the string
 * and music collectors. A finished CSI sequence goes to dispatch, which reads the shared params,
 * nParams, privateMark and intermediate fields, so ESC [ must reset them before any parameter byte
 * arrives. Printed glyphs take their colors from the SGR fields through currentAttr, and erase and
 * scroll operations fill with eraseAttr. All state persists across feed calls, so a sequence may
 * be split over any number of chunks.
 */
package net.drateria.bbsterm.terminal

/**
 * Byte-oriented VT100/ANSI/CTerm parser that drives a [Screen].
 * Handles GROUND/ESC/CSI states, multibyte UTF-8 → CP437 when [utf8] is set, SGR color, cursor
 * motion, scrolling regions, insert/delete cells, DEC private modes (7/25/33), device reports
 * (via [respond]), and the CSI |, CSI M and CSI N music sequences.
 */
class AnsiParser(
    private val screen: Screen,
    var utf8: Boolean = false,
    private val respond: (ByteArray) -> Unit = {},
    private val onBell: () -> Unit = {},
    /** Receives completed music payloads verbatim. */
    private val onMusic: (String) -> Unit = {},
    /**
     * Receives completed DCS payloads (ESC P … ST) verbatim. Default drops them.
     */
    private val onDcs: (String) -> Unit = {},
    /** Receives completed APC payloads (ESC _ … ST) with length.
     * Default drops them. */
    private val onApc: (ByteArray, Int) -> Unit = { _, _ -> },
) {
    // STRING_ESC exists only to check whether an ESC inside a string payload is followed by a
    // backslash terminator.
    private enum class St { GROUND, ESC, CSI, STRING, STRING_ESC, MUSIC }

    private var st = St.GROUND

    // SGR state. Default = light grey on black.
    private var fg = Screen.DEFAULT_FG
    private var bg = Screen.DEFAULT_BG
    private var bold = false
    private var blink = false
    private var reverse = false
    private var conceal = false

    // CSI parameter accumulation into a fixed array with an explicit count.
    private val params = IntArray(16)
    // An empty parameter is stored as -1, so p() substitutes the command's default for it.
    private var nParams = 0
    // -1 means no digit has been seen yet for the parameter being built.
    private var curParam = -1
    // Holds one of < = > ? only when it appears before the first parameter; dispatch handles ? and
    // = M itself and ignores every other marked sequence.
    private var privateMark = 0
    private var intermediate = 0

    // Multibyte UTF-8 sequence assembly
    private var u8need = 0
    // u8need counts continuation bytes still expected; u8cp gains six payload bits from each one.
    private var u8cp = 0

    private var savedX = 0
    private var savedY = 0
    private var savedAttrState = intArrayOf(Screen.DEFAULT_FG, Screen.DEFAULT_BG, 0)

    // Music payload collection
    private val musicBuf = StringBuilder()
    /** 0=off, 1=CSI N accepted, 2=CSI N and parameterless CSI M accepted. CSI | is always accepted. */
    private var musicMode = 1

    /** True after ESC [ =2 M — accept CSI M music sequences. */
    var musicOnCsiM: Boolean
        get() = musicMode == 2
        set(v) { musicMode = if (v) 2 else 1 }

    // DCS (ESC P …) / APC (ESC _ …) and other string capture
    private var stringKind = 0
    // Starts at 4 KiB, doubles in strAdd up to MAX_STRING, and endString swaps it back to 4 KiB
    // once it has grown past 64 KiB.
    private var stringBuf = ByteArray(4096)
    private var stringLen = 0

    /** Feed raw bytes from the wire. */
    fun feed(data: ByteArray, off: Int = 0, len: Int = data.size) {
        // Each byte is masked to 0..255, so negative Kotlin bytes never reach the state machine.
        for (i in off until off + len) step(data[i].toInt() and 0xFF)
    }

    /** Convenience: feed an ISO-8859-1 string (0x80–0xFF map back to byte values). */
    fun feed(s: String) = feed(s.toByteArray(Charsets.ISO_8859_1))

    /** RIS reset. */
    fun reset() {
        st = St.GROUND
        fg = Screen.DEFAULT_FG; bg = Screen.DEFAULT_BG
        bold = false; blink = false; reverse = false; conceal = false
        // The scrolling region returns to the full screen, so lineFeed scrolls the whole display
        // again.
        screen.scrollTop = 0; screen.scrollBottom = screen.rows - 1
        screen.autoWrap = true; screen.cursorVisible = true; screen.iceColors = false
        screen.clearAll(Screen.DEFAULT_ATTR); screen.cursorX = 0; screen.cursorY = 0
        screen.wrapPending = false
    }

    /** Current attribute word using the BBS convention: bg<<4 | fg (+0x100 blink). */
    fun currentAttr(): Int {
        // Bold brightens only the eight normal colors, e.g. fg 3 becomes 11, while colors 8–15
        // from 90–97 stay as they are; with bg 4 the word is (4 shl 4) or 11 = 0x4B.
        var f = fg; if (bold && f < 8) f += 8
        var b = bg
        // The swap happens after bolding, so a brightened foreground becomes the background.
        if (reverse) { val t = f; f = b; b = t }
        // Conceal makes the foreground equal to the final background, hiding the glyph.
        if (conceal) f = b
        return (b shl 4) or f or (if (blink) Screen.BLINK else 0)
    }

    /** Attribute used by erase ops (background color preserved). */
    private fun eraseAttr(): Int {
        // BCE: use the current background.
        val b = if (reverse) (if (bold && fg < 8) fg + 8 else fg) else bg
        // Erased cells get a light grey foreground and no blink, e.g. bg 1 gives 0x17; under
        // reverse the foreground color, brightened when bold, becomes the fill background.
        return (b shl 4) or Screen.DEFAULT_FG
    }

    // ---- byte state machine -------------------------------------------------------

    private fun step(b: Int) {
        when (st) {
            St.GROUND -> ground(b)
            St.ESC -> escape(b)
            St.CSI -> csi(b)
            // String payload: harvest bytes until ESC \ (or BEL for OSC). Control bytes
            // are stored as-is; the backslash of an ESC \ terminator is never stored.
            St.STRING -> when (b) {
                // BEL ends only an OSC payload; inside DCS, APC, SOS or PM it is kept as data.
                7 -> if (stringKind == ']'.code) endString() else strAdd(b)
                27 -> st = St.STRING_ESC
                else -> strAdd(b)
            }
            St.STRING_ESC -> {
                // An ESC that is not followed by a backslash is stored together with the next
                // byte, and capture resumes.
                if (b == '\\'.code) endString() else { strAdd(27); strAdd(b); st = St.STRING }
            }
            // Music: harvest payload bytes until the SO byte 0x0E or ESC.
            St.MUSIC -> when (b) {
                // Only the 0x0E byte delivers the collected music payload to onMusic.
                14 -> { st = St.GROUND; onMusic(musicBuf.toString()); musicBuf.clear() }
                // ESC abandons the music payload, and the byte after it is parsed as a new escape
                // sequence.
                27 -> { st = St.ESC; musicBuf.clear() }
                else -> if (musicBuf.length < 4096) musicBuf.append(b.toChar())
            }
        }
    }

    private fun strAdd(b: Int) {
        // Growth runs 4096, 8192 and so on up to MAX_STRING; once the buffer is full at the cap,
        // further bytes are dropped and endString still delivers the truncated payload.
        if (stringLen == stringBuf.size) {
            // Double up to a cap, then stop accumulating.
            if (stringLen >= MAX_STRING) return
            stringBuf = stringBuf.copyOf(minOf(stringBuf.size * 2, MAX_STRING))
        }
        stringBuf[stringLen++] = b.toByte()
    }

    private fun endString() {
        st = St.GROUND
        // stringKind is the byte that followed ESC, so 'P' selects DCS and '_' selects APC.
        when (stringKind) {
            'P'.code -> onDcs(String(stringBuf, 0, stringLen, Charsets.ISO_8859_1))
            '_'.code -> onApc(stringBuf, stringLen)
            else -> Unit // OSC / PM / SOS payload ended — dropped.
        }
        // onApc receives this buffer itself, so its bytes stay valid only until the next string
        // capture overwrites them.
        stringLen = 0
        // Release a grown buffer instead of keeping its peak size.
        if (stringBuf.size > 65536) stringBuf = ByteArray(4096)
    }

    private fun ground(b: Int) {
        if (utf8) {
            // Multibyte UTF-8 continuation/assembly.
            if (u8need > 0) {
                // Example: E2 94 80 sets u8cp to 2 with two bytes needed, then 0x94, then 0x2500,
                // which is passed to Cp437.fromUnicode.
                if ((b and 0xC0) == 0x80) {
                    u8cp = (u8cp shl 6) or (b and 0x3F)
                    if (--u8need == 0) print(Cp437.fromUnicode(u8cp))
                    return
                }
                // Invalid continuation — emit '?' and re-handle the byte.
                u8need = 0
                // After the '?' the same byte falls through and is decoded afresh as a lead byte
                // or ASCII.
                print('?'.code)
            }
            // Lead bytes keep 3, 4 or 5 payload bits for four-, three- and two-byte sequences.
            if (b < 0x80) { /* fallthrough to control handling below */ }
            else if (b >= 0xF0) { u8need = 3; u8cp = b and 0x07; return }
            else if (b >= 0xE0) { u8need = 2; u8cp = b and 0x0F; return }
            else if (b >= 0xC0) { u8need = 1; u8cp = b and 0x1F; return }
            else { print('?'.code); return } // stray continuation byte
        }
        when (b) {
            0x1B -> st = St.ESC
            0x07 -> onBell()
            // Backspace stops at column 0 and cancels any deferred wrap.
            0x08 -> { screen.wrapPending = false; if (screen.cursorX > 0) screen.cursorX -= 1 }
            // Tab moves to the next multiple of 8: column 5 goes to 8, and column 78 on an
            // 80-column screen reaches 80 and is clamped to 79.
            0x09 -> { screen.wrapPending = false; screen.cursorX = ((screen.cursorX / 8) + 1) * 8
                      if (screen.cursorX >= screen.cols) screen.cursorX = screen.cols - 1 }
            0x0A -> lineFeed()
            // Form feed clears the screen with the erase attribute and homes the cursor.
            0x0C -> { screen.clearAll(eraseAttr()); screen.cursorX = 0; screen.cursorY = 0; screen.wrapPending = false }
            0x0D -> { screen.cursorX = 0; screen.wrapPending = false }
            0x00 -> { /* NUL ignored */ }
            else -> if (!utf8 || b >= 0x20) print(b)  // in UTF-8 mode C0 controls are dropped
        }
        // Bumped after every byte that reaches the control handling; the UTF-8 branches that
        // return early do not bump it.
        screen.version++
    }

    private fun print(glyph: Int) {
        // Writing into the last column only sets wrapPending, and the line advance waits for the
        // next glyph, so text that ends exactly at the right edge does not scroll the screen by
        // itself.
        if (screen.wrapPending) {
            screen.wrapPending = false
            // With autoWrap off the pending flag is just cleared and the new glyph overwrites the
            // last column.
            if (screen.autoWrap) { screen.cursorX = 0; lineFeed() }
        }
        screen.put(screen.cursorX, screen.cursorY, glyph, currentAttr())
        // After a glyph in the last column the cursor stays there with wrapPending set, instead of
        // moving past the edge.
        if (screen.cursorX >= screen.cols - 1) { screen.cursorX = screen.cols - 1; screen.wrapPending = true }
        else screen.cursorX += 1
    }

    private fun lineFeed() {
        screen.wrapPending = false
        // Only a line feed on the bottom margin scrolls the region; a cursor below the region
        // moves down to the last row and then stays without scrolling.
        if (screen.cursorY == screen.scrollBottom) {
            screen.scrollUp(screen.scrollTop, screen.scrollBottom, 1, eraseAttr())
        } else if (screen.cursorY < screen.rows - 1) screen.cursorY += 1
    }

    private fun reverseIndex() {
        screen.wrapPending = false
        // Mirror of lineFeed: the region scrolls down only when the cursor sits on the top margin.
        if (screen.cursorY == screen.scrollTop) screen.scrollDown(screen.scrollTop, screen.scrollBottom, 1, eraseAttr())
        else if (screen.cursorY > 0) screen.cursorY -= 1
    }

    private fun escape(b: Int) {
        // Any final byte not listed below returns to GROUND and drops the escape.
        st = St.GROUND
        when (b.toChar()) {
            '[' -> { st = St.CSI; nParams = 0; curParam = -1; privateMark = 0; intermediate = 0 }
            'P', '_', ']', 'X', '^' -> {
                // DCS (P), APC (_), OSC (]), SOS (X), PM (^): accumulate the payload until
                // ESC \ (or BEL for OSC). Only DCS and APC payloads are dispatched; the rest
                // are dropped at the end.
                st = St.STRING; stringKind = b; stringLen = 0
            }
            'c' -> reset()                                    // RIS
            '7' -> saveCursor()
            '8' -> restoreCursor()
            'D' -> lineFeed()
            'E' -> { screen.cursorX = 0; lineFeed() }
            'M' -> reverseIndex()
        }
    }

    private fun csi(b: Int) {
        // Bytes matching no branch, such as other C0 controls, are ignored without leaving CSI.
        when {
            // Digits accumulate in decimal and are capped at 99999, so long digit runs cannot
            // overflow.
            b in 0x30..0x39 -> curParam = if (curParam < 0) b - 0x30 else (curParam * 10 + (b - 0x30)).coerceAtMost(99999)
            // Parameters past the sixteenth are discarded, but parsing continues.
            b == ';'.code -> { if (nParams < params.size) params[nParams++] = curParam; curParam = -1 }
            b == '<'.code || b == '='.code || b == '>'.code || b == '?'.code -> { if (nParams == 0 && curParam < 0) privateMark = b }
            b in 0x20..0x2F -> intermediate = b
            b in 0x40..0x7E -> {
                // Example: "12;34H" stores 12 at ';' and 34 here, giving nParams 2; a bare final
                // such as "m" stores nothing and leaves nParams 0, which sgr and the music checks
                // depend on.
                if (curParam >= 0 || nParams > 0) { if (nParams < params.size) params[nParams++] = curParam }
                st = St.GROUND
                dispatch(b.toChar())
            }
            // ESC restarts escape parsing mid-sequence, while CAN and SUB cancel the sequence
            // outright.
            b == 0x1B -> st = St.ESC
            b == 0x18 || b == 0x1A -> st = St.GROUND
        }
    }

    // p returns def for a missing or empty parameter; p1 also turns an explicit 0 into 1, as the
    // cursor and count commands require.
    private fun p(i: Int, def: Int): Int = if (i < nParams && params[i] >= 0) params[i] else def
    private fun p1(i: Int): Int = p(i, 1).coerceAtLeast(1)

    private fun dispatch(c: Char) {
        val s = screen
        // DEC private modes
        if (privateMark == '?'.code) {
            when (c) {
                'h', 'l' -> {
                    val on = c == 'h'
                    // With no parameters the loop still runs once and reads mode 0, which matches
                    // nothing.
                    for (i in 0 until nParams.coerceAtLeast(1)) when (p(i, 0)) {
                        7 -> s.autoWrap = on
                        25 -> s.cursorVisible = on
                        33 -> s.iceColors = on
                    }
                }
            }
            s.version++; return
        }
        // CTerm music mode select: ESC [ = n M.
        if (privateMark == '='.code && c == 'M') {
            // Values above 2 are clamped, so ESC [ = 5 M acts like ESC [ = 2 M.
            musicMode = p(0, 0).coerceIn(0, 2)
            return
        }
        // All other marked or intermediate sequences are consumed without effect.
        if (privateMark != 0) return
        if (intermediate != 0) return

        // Cursor up stops at scrollTop when starting at or below the top margin, otherwise at row
        // 0; cursor down mirrors this with scrollBottom.
        when (c) {
            'A' -> { s.wrapPending = false; s.cursorY = (s.cursorY - p1(0)).coerceAtLeast(if (s.cursorY >= s.scrollTop) s.scrollTop else 0) }
            'B' -> { s.wrapPending = false; s.cursorY = (s.cursorY + p1(0)).coerceAtMost(if (s.cursorY <= s.scrollBottom) s.scrollBottom else s.rows - 1) }
            'C' -> { s.wrapPending = false; s.cursorX = (s.cursorX + p1(0)).coerceAtMost(s.cols - 1) }
            'D' -> { s.wrapPending = false; s.cursorX = (s.cursorX - p1(0)).coerceAtLeast(0) }
            'E' -> { s.wrapPending = false; s.cursorX = 0; s.cursorY = (s.cursorY + p1(0)).coerceAtMost(s.rows - 1) }
            'F' -> { s.wrapPending = false; s.cursorX = 0; s.cursorY = (s.cursorY - p1(0)).coerceAtLeast(0) }
            'G', '`' -> { s.wrapPending = false; s.cursorX = (p1(0) - 1).coerceIn(0, s.cols - 1) }
            'd' -> { s.wrapPending = false; s.cursorY = (p1(0) - 1).coerceIn(0, s.rows - 1) }
            'H', 'f' -> { s.wrapPending = false; s.cursorY = (p1(0) - 1).coerceIn(0, s.rows - 1); s.cursorX = (p1(1) - 1).coerceIn(0, s.cols - 1) }
            'J' -> when (p(0, 0)) {
                // Erases the rest of the cursor row from the cursor, then every row below it.
                0 -> { s.eraseCells(s.cursorY, s.cursorX, s.cols, eraseAttr()); s.eraseRows(s.cursorY + 1, s.rows, eraseAttr()) }
                // Erases every row above the cursor, then the cursor row up to and including the
                // cursor cell.
                1 -> { s.eraseRows(0, s.cursorY, eraseAttr()); s.eraseCells(s.cursorY, 0, s.cursorX + 1, eraseAttr()) }
                else -> { s.clearAll(eraseAttr()); s.cursorX = 0; s.cursorY = 0; s.wrapPending = false }
            }
            'K' -> when (p(0, 0)) {
                0 -> s.eraseCells(s.cursorY, s.cursorX, s.cols, eraseAttr())
                1 -> s.eraseCells(s.cursorY, 0, s.cursorX + 1, eraseAttr())
                else -> s.eraseCells(s.cursorY, 0, s.cols, eraseAttr())
            }
            '@' -> s.insertCells(s.cursorX, s.cursorY, p1(0), eraseAttr())
            'P' -> s.deleteCells(s.cursorX, s.cursorY, p1(0), eraseAttr())
            'X' -> s.eraseCells(s.cursorY, s.cursorX, s.cursorX + p1(0), eraseAttr())
            'S' -> s.scrollUp(s.scrollTop, s.scrollBottom, p1(0), eraseAttr())
            'T' -> s.scrollDown(s.scrollTop, s.scrollBottom, p1(0), eraseAttr())
            'L' -> if (s.scrollTop <= s.cursorY && s.cursorY <= s.scrollBottom) s.scrollDown(s.cursorY, s.scrollBottom, p1(0), eraseAttr())
            'M' -> {
                // A parameterless CSI M starts music when musicMode is 2; otherwise it deletes lines.
                if (musicMode == 2 && nParams == 0) { st = St.MUSIC; musicBuf.clear() }
                else if (s.scrollTop <= s.cursorY && s.cursorY <= s.scrollBottom)
                    // Line insert and delete act only with the cursor inside the scrolling region,
                    // shifting the lines from the cursor to scrollBottom.
                    s.scrollUp(s.cursorY, s.scrollBottom, p1(0), eraseAttr())
            }
            'N' -> if (musicMode >= 1 && nParams == 0) { st = St.MUSIC; musicBuf.clear() }
            'm' -> sgr()
            's' -> saveCursor()
            'u' -> restoreCursor()
            'r' -> { // DECSTBM
                // Example: "5;3r" gives top 4 and bottom 2, which fails top < bot and resets the
                // region to the full screen; a one-line region is rejected the same way.
                val top = (p(0, 1) - 1).coerceIn(0, s.rows - 1)
                val bot = (p(1, s.rows) - 1).coerceIn(0, s.rows - 1)
                if (top < bot) { s.scrollTop = top; s.scrollBottom = bot } else { s.scrollTop = 0; s.scrollBottom = s.rows - 1 }
                s.cursorX = 0; s.cursorY = 0; s.wrapPending = false
            }
            'n' -> when (p(0, 0)) {
                // The report is 1-based: a cursor at column 0, row 0 replies ESC [ 1;1R.
                6 -> respond("\u001B[${s.cursorY + 1};${s.cursorX + 1}R".toByteArray())
                5 -> respond("\u001B[0n".toByteArray())
            }
            'c' -> if (p(0, 0) == 0) respond(CTERM_DA.toByteArray(Charsets.UTF_8))
            '|' -> { st = St.MUSIC; musicBuf.clear() }   // ESC [ | music
        }
        s.version++
    }

    // ---- SGR ----------------------------------------------------------------------

    private fun sgr() {
        // A bare CSI m resets attributes the same as CSI 0 m.
        if (nParams == 0) { resetSgr(); return }
        var i = 0
        while (i < nParams) {
            val v = p(i, 0)
            when {
                v == 0 -> resetSgr()
                v == 1 -> bold = true
                v == 22 || v == 2 -> bold = false
                v == 7 -> reverse = true
                v == 27 -> reverse = false
                v == 5 || v == 6 -> blink = true
                v == 25 -> blink = false
                v == 8 -> conceal = true
                v == 28 -> conceal = false
                v in 30..37 -> fg = v - 30
                v == 39 -> fg = Screen.DEFAULT_FG
                v in 40..47 -> bg = v - 40
                v == 49 -> bg = Screen.DEFAULT_BG
                v in 90..97 -> fg = v - 90 + 8
                v in 100..107 -> bg = v - 100 + 8
                v == 38 || v == 48 -> { // 38;5;n | 38;2;r;g;b
                    // Example: 38;5;196 reads mode 5, quantizes index 196 and skips two extra
                    // entries; 48;2;r;g;b skips four; any other mode skips only the mode entry and
                    // leaves the colors unchanged.
                    val mode = p(i + 1, -1)
                    val col: Int
                    if (mode == 5) { col = xterm256To16(p(i + 2, 0)); i += 2 }
                    else if (mode == 2) { col = nearest16(p(i + 2, 0), p(i + 3, 0), p(i + 4, 0)); i += 4 }
                    else { i += 2; continue }
                    if (v == 38) fg = col else bg = col
                }
            }
            i++
        }
    }

    private fun resetSgr() {
        fg = Screen.DEFAULT_FG; bg = Screen.DEFAULT_BG
        bold = false; blink = false; reverse = false; conceal = false
    }

    private fun saveCursor() {
        savedX = screen.cursorX; savedY = screen.cursorY
        // Bold, blink and reverse are packed into bits 1, 2 and 4 of the third entry.
        savedAttrState = intArrayOf(fg, bg, (if (bold) 1 else 0) or (if (blink) 2 else 0) or (if (reverse) 4 else 0))
    }

    private fun restoreCursor() {
        // The saved position is clamped to the current screen size before use.
        screen.cursorX = savedX.coerceIn(0, screen.cols - 1)
        screen.cursorY = savedY.coerceIn(0, screen.rows - 1)
        screen.wrapPending = false
        fg = savedAttrState[0]; bg = savedAttrState[1]
        bold = (savedAttrState[2] and 1) != 0; blink = (savedAttrState[2] and 2) != 0; reverse = (savedAttrState[2] and 4) != 0
    }

    companion object {
        /** CTerm Device Attributes reply: "CTerm" as decimal codes plus version. */
        const val CTERM_DA = "\u001B[=67;84;101;114;109;1;316c"

        private const val MAX_STRING = 1 shl 25  // 32 MiB cap for a captured string payload

        // Nearest-16 quantization for 38;5 / 38;2 SGR colors collapsed to 16 colors.
        // PALETTE is the 16-color view; MATCH holds the reference RGB used for quantization.
        val PALETTE = intArrayOf(
            0x000000, 0xAA0000, 0x00AA00, 0xAAAA00, 0x0000AA, 0xAA00AA, 0x00AAAA, 0xAAAAAA,
            0x555555, 0xFF5555, 0x55FF55, 0xFFFF55, 0x5555FF, 0xFF55FF, 0x55FFFF, 0xFFFFFF
        )
        private val MATCH = intArrayOf(
            0x000000, 0xCD0000, 0x00CD00, 0xCDCD00, 0x0000EE, 0xCD00CD, 0x00CDCD, 0xE5E5E5,
            0x7F7F7F, 0xFF0000, 0x00FF00, 0xFFFF00, 0x5C5CFF, 0xFF00FF, 0x00FFFF, 0xFFFFFF
        )

        /**
         * Returns the MATCH index with the smallest weighted squared distance; only a strictly
         * smaller distance replaces best, so ties keep the lower index.
         */
        fun nearest16(r: Int, g: Int, b: Int): Int {
            var best = 0; var bestD = Int.MAX_VALUE
            for (k in 0 until 16) {
                val c = MATCH[k]
                val dr = ((c shr 16) and 0xFF) - r
                val dg = ((c shr 8) and 0xFF) - g
                val db = (c and 0xFF) - b
                // weighted distance so greys/saturated colors map sensibly
                val d = dr * dr * 3 + dg * dg * 4 + db * db * 2
                if (d < bestD) { bestD = d; best = k }
            }
            return best
        }

        /**
         * Example: 196 gives v 180 and channels 255, 0, 0, which exactly match MATCH index 9;
         * values of 256 and above fall back to 7.
         */
        fun xterm256To16(n: Int): Int = when {
            n < 16 -> n
            n < 232 -> {
                val v = n - 16
                val r = intArrayOf(0, 95, 135, 175, 215, 255)[v / 36]
                val g = intArrayOf(0, 95, 135, 175, 215, 255)[(v / 6) % 6]
                val b = intArrayOf(0, 95, 135, 175, 215, 255)[v % 6]
                nearest16(r, g, b)
            }
            // The grey ramp steps by 10 from 8: index 244 gives 128, whose nearest entry is index
            // 8 at distance 9 (one per channel, weighted 3+4+2).
            n < 256 -> { val gl = 8 + (n - 232) * 10; nearest16(gl, gl, gl) }
            else -> 7
        }
    }
}
