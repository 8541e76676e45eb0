/*
 * Converts between INI-style text (bracketed section headers followed by key=value lines) and the
 * app's Entry records. parse walks the lines and collects keys for the current section. It calls
 * the local flush at each new header and once at the end, and flush turns the section into an
 * Imported or drops it. screenMode turns a screen-mode label into columns and rows. write produces
 * the reverse text with CRLF line endings and leaves passwords out.
 */
package net.drateria.bbsterm.data

/**
 * Reader/writer for SyncTERM's settings.ini address-book format (INI sections of
 * key=value). Password fields are imported alongside each entry.
 */
object SynctermList {

    /**
     * The password is kept outside Entry; it is null when the key is missing or empty.
     */
    data class Imported(val entry: Entry, val password: String?)

    fun parse(text: String): List<Imported> {
        val out = mutableListOf<Imported>()
        var name: String? = null
        /**
         * Keys are stored lowercased, so lookups ignore case; flush replaces this map rather than
         * clearing it.
         */
        var kv = mutableMapOf<String, String>()

        fun flush() {
            val n = name ?: return
            // A missing connection type counts as telnet, and "telnets" is imported as plain
            // TELNET.
            val type = kv["connectiontype"]?.lowercase() ?: "telnet"
            val proto = when (type) {
                "telnet", "telnets" -> Entry.Protocol.TELNET
                "raw" -> Entry.Protocol.RAW
                else -> null // other connection types are unsupported, skipped
            }
            val addr = kv["address"]?.trim() ?: ""
            // A section is discarded when its type is unsupported or its address is blank, but the
            // state is still reset so the next section starts empty.
            if (proto == null || addr.isEmpty()) { name = null; kv = mutableMapOf(); return }
            // address may be host:port; an explicit port= overrides it
            var host = addr
            var port = kv["port"]?.trim()?.toIntOrNull()
            // "host:2323" becomes host "host" with port 2323 unless Port= was given; an address
            // with more than one colon does not match and is kept whole.
            val hp = Regex("^([^:\\s]+):(\\d+)$").find(addr)
            if (hp != null) { host = hp.groupValues[1]; if (port == null) port = hp.groupValues[2].toInt() }
            val mode = kv["screenmode"]
            val (cols, rows) = screenMode(mode)
            // When neither Port= nor the address supplies a port, the port defaults to 23.
            val entry = Entry(
                name = n.trim(),
                host = host,
                port = port ?: 23,
                protocol = proto,
                cols = cols,
                rows = rows,
                username = kv["username"] ?: ""
            )
            out.add(Imported(entry, kv["password"]?.takeIf { it.isNotEmpty() }))
            name = null; kv = mutableMapOf()
        }

        for (raw in text.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("#")) continue
            if (line.startsWith("[") && line.endsWith("]")) {
                flush()
                name = line.substring(1, line.length - 1)
                continue
            }
            val eq = line.indexOf('=')
            // Lines before the first header are ignored, and eq > 0 rejects lines that start with
            // "=".
            if (eq > 0 && name != null) {
                kv[line.substring(0, eq).trim().lowercase()] = line.substring(eq + 1).trim()
            }
        }
        flush()
        return out
    }

    /** Map SyncTERM ScreenMode labels to viewport columns x rows. */
    fun screenMode(s: String?): Pair<Int, Int> {
        if (s == null) return 80 to 25
        // explicit "WxH" form, e.g. "80x43"
        Regex("(\\d{2,3})\\s*x\\s*(\\d{2,3})").find(s)?.let {
            // "132x60" gives 132 by 60; "300x05" is clamped to 255 by 10.
            return it.groupValues[1].toInt().coerceIn(20, 255) to it.groupValues[2].toInt().coerceIn(10, 100)
        }
        val low = s.lowercase()
        val cols = when {
            // Labels are matched loosely, so "Atari 80" gives 80 columns; rows are always 25 on
            // this path.
            low.startsWith("c64") || low.contains("40col") || low.contains("40 col") -> 40
            low.startsWith("atari") && !low.contains("80") -> 40
            else -> 80
        }
        return cols to 25
    }

    fun write(entries: List<Entry>): String = buildString {
        for (e in entries) {
            // Brackets in a name become parentheses so the header stays parseable, which means a
            // re-import returns the altered name.
            append('[').append(e.name.replace("[", "(").replace("]", ")")).append("]\r\n")
            append("\tConnectionType=").append(if (e.protocol == Entry.Protocol.RAW) "Raw" else "Telnet").append("\r\n")
            append("\tAddress=").append(e.host).append("\r\n")
            append("\tPort=").append(e.port).append("\r\n")
            // Writing the size as WxH lets screenMode's regex read back the same columns and rows,
            // as long as they fall within its clamps.
            append("\tScreenMode=").append(e.cols).append('x').append(e.rows).append("\r\n")
            if (e.username.isNotEmpty()) append("\tUserName=").append(e.username).append("\r\n")
            append("\r\n")
        }
    }
}
