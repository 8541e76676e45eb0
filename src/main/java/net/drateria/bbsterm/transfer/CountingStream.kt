/*
 * OutputStream decorator that forwards every write and tallies the bytes passed to the wrapped
 * stream.
 */
package net.drateria.bbsterm.transfer

import java.io.OutputStream

/** Counts the bytes written through it. */
class CountingStream(private val inner: OutputStream) : OutputStream() {
    var count = 0L
        private set
    override fun write(b: Int) { inner.write(b); count++ }
    /**
     * Counts len only after the inner write succeeds.
     */
    override fun write(b: ByteArray, off: Int, len: Int) { inner.write(b, off, len); count += len }
    override fun flush() = inner.flush()
    override fun close() = inner.close()
}
