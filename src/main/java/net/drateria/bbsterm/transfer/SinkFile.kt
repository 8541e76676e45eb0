/*
 * Handle for one received file: bytes go to out, then the caller commits or aborts.
 */
package net.drateria.bbsterm.transfer

import java.io.IOException
import java.io.OutputStream

/** One file being received. */
interface SinkFile {
    val out: OutputStream
    @Throws(IOException::class)
    fun commit(): SavedFile
    fun abort()
}
