/*
 * Shared escape strings a terminal emits for cursor, editing and function keys, kept as constants.
 */
package net.drateria.bbsterm.ui

object Keys {
    const val UP = "\u001B[A"; const val DOWN = "\u001B[B"
    const val RIGHT = "\u001B[C"; const val LEFT = "\u001B[D"
    const val HOME = "\u001B[H"; const val END = "\u001B[K"
    const val PGUP = "\u001B[V"; const val PGDN = "\u001B[U"
    const val INS = "\u001B[@"; const val DEL = "\u007F"
    /**
     * Twelve entries: the first four use the ESC O form, the rest ESC [ n ~.
     */
    val F = arrayOf("\u001BOP", "\u001BOQ", "\u001BOR", "\u001BOS",
        "\u001B[15~", "\u001B[17~", "\u001B[18~", "\u001B[19~",
        "\u001B[20~", "\u001B[21~", "\u001B[23~", "\u001B[24~")
}
