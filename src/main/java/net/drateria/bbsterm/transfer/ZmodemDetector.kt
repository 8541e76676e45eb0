/*
 * Watches terminal output, one batch at a time, for the start of a Zmodem hex header and reports
 * which direction the BBS is offering. scan keeps its match counter between calls, so a header
 * split across batches is still found; reset drops a partial match.
 */
package net.drateria.bbsterm.transfer

/**
 * Recognizes, incrementally, the start of a Zmodem hex header: a ZRQINIT
 * means the BBS wants to send (DOWNLOAD), a ZRINIT that it is ready to
 * receive (UPLOAD).
 */
internal class ZmodemDetector {
    enum class Kind { DOWNLOAD, UPLOAD }

    private var matched = 0
    var kind = Kind.DOWNLOAD
        private set

    /**
     * Scans [data] for the header; returns the index just past the match,
     * or -1 if it isn't in this batch yet.
     */
    fun scan(data: ByteArray, len: Int = data.size): Int {
        for (i in 0 until len) {
            val b = data[i].toInt() and 0xff
            // Once '*', ZDLE, 'B', '0' are matched, the next digit decides: '0' (ZRQINIT) means
            // download and '1' (ZRINIT) means upload. Any other byte restarts matching at that
            // same byte.
            if (matched == PREFIX.size) {
                when (b) {
                    '0'.code -> {
                        matched = 0
                        kind = Kind.DOWNLOAD
                        return i + 1
                    }
                    '1'.code -> {
                        matched = 0
                        kind = Kind.UPLOAD
                        return i + 1
                    }
                    // anything else: start matching again
                }
                matched = 0
            }
            matched = when {
                b == PREFIX[matched] -> matched + 1
                b == PREFIX[0] -> 1
                else -> 0
            }
        }
        return -1
    }

    fun reset() {
        matched = 0
    }

    companion object {
        private val PREFIX = intArrayOf('*'.code, ZmodemBase.ZDLE, 'B'.code, '0'.code)
        const val LENGTH = 5
    }
}
