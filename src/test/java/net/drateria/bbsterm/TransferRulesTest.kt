/*
 * Rules of the transfer engines that the jobs through the terminal don't single out: Zmodem
 * detection across chunks, cleaning of BBS-supplied names, Xmodem's drop to the checksum and
 * Zmodem's resume at the receiver's ZRPOS after a damaged subpacket.
 */
package net.drateria.bbsterm

import java.io.ByteArrayOutputStream
import java.util.Random
import kotlin.concurrent.thread
import net.drateria.bbsterm.transfer.DownloadSink
import net.drateria.bbsterm.transfer.Progress
import net.drateria.bbsterm.transfer.SavedFile
import net.drateria.bbsterm.transfer.SinkFile
import net.drateria.bbsterm.transfer.Transfer
import net.drateria.bbsterm.transfer.UploadFile
import net.drateria.bbsterm.transfer.XmodemReceiver
import net.drateria.bbsterm.transfer.XmodemSender
import net.drateria.bbsterm.transfer.ZmodemDetector
import net.drateria.bbsterm.transfer.ZmodemReceiver
import net.drateria.bbsterm.transfer.ZmodemSender
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Plain JUnit: java.util.Random, since kotlin.random probes android.os.Build outside Robolectric.
class TransferRulesTest {
    /** Keeps the files it receives in memory, by name. */
    private class Memory : DownloadSink {
        val files = mutableMapOf<String, ByteArray>()
        override fun create(name: String, size: Long) = object : SinkFile {
            override val out = ByteArrayOutputStream()
            override fun commit() = SavedFile(name, out.size().toLong(), "memory", null).also { files[name] = out.toByteArray() }
            override fun abort() {}
        }
    }

    private fun upload(name: String, data: ByteArray) = UploadFile(name, data.size.toLong()) { data.inputStream() }

    /** Runs the receiver here and the sender on a thread, and checks both finished well. */
    private fun run(rx: Transfer, tx: Transfer) {
        val t = thread { tx.run() }
        rx.run()
        t.join(30_000)
        assertEquals(Progress.Status.DONE, rx.progress.status)
        assertEquals(Progress.Status.DONE, tx.progress.status)
    }

    @Test fun zmodemDetectorFindsHeadersSplitAcrossChunks() {
        val d = ZmodemDetector()
        assertEquals(-1, d.scan("sz file **\u0018B".toByteArray()))
        assertEquals(2, d.scan("00000000000000".toByteArray()))
        assertEquals(ZmodemDetector.Kind.DOWNLOAD, d.kind)
        assertEquals(-1, d.scan("**\u0018".toByteArray()))
        assertEquals(-1, d.scan("B0".toByteArray()))
        assertEquals(1, d.scan("1000000".toByteArray()))
        assertEquals(ZmodemDetector.Kind.UPLOAD, d.kind)
        // A wrong frame type drops the partial match; the header after it is still found.
        assertEquals(-1, d.scan("*\u0018B0".toByteArray()))
        assertEquals(7, d.scan("9**\u0018B00".toByteArray()))
    }

    @Test fun cleanNameKeepsOnlyASafeBareName() {
        assertEquals("evil.txt", Transfer.cleanName("..\\dir/..evil.txt"))
        assertEquals("passwd", Transfer.cleanName("/etc/passwd"))
        assertEquals("ab c.zip", Transfer.cleanName(" a\u0001b:* c?.zip\u007f "))
        assertEquals("download.bin", Transfer.cleanName("..."))
        assertEquals("x".repeat(116) + ".zip", Transfer.cleanName("x".repeat(130) + ".zip"))
    }

    @Test fun xmodemFallsBackToTheChecksum() {
        val data = ByteArray(300).also { Random(6).nextBytes(it) }
        val asked = ByteArrayOutputStream()
        val sink = Memory()
        lateinit var rx: Transfer
        lateinit var tx: Transfer
        // The sender never hears the receiver's 'C' (CRC) requests, like a checksum-only peer.
        rx = XmodemReceiver(sink, { asked.write(it); tx.input.feed(it.filter { b -> b != 'C'.code.toByte() }.toByteArray()) },
            XmodemReceiver.Mode.XMODEM, "x.bin")
        tx = XmodemSender({ rx.input.feed(it) }, listOf(upload("x.bin", data)), batch = false)
        run(rx, tx)
        assertEquals("CCCC\u0015", String(asked.toByteArray(), 0, 5, Charsets.ISO_8859_1))
        // Without a size, Xmodem keeps the last block's padding.
        assertArrayEquals(data + ByteArray(84) { 26 }, sink.files["x.bin"])
    }

    @Test fun zmodemResumesAtZrposAfterADamagedSubpacket() {
        val data = ByteArray(40_000).also { Random(6).nextBytes(it) }
        val sink = Memory()
        var passed = 0
        lateinit var rx: Transfer
        lateinit var tx: Transfer
        rx = ZmodemReceiver(sink, { tx.input.feed(it) })
        // One byte half way through the data is damaged on its way to the receiver.
        tx = ZmodemSender({ b ->
            val c = b.copyOf()
            if (passed <= 20_000 && 20_000 < passed + c.size) c[20_000 - passed] = (c[20_000 - passed].toInt() xor 1).toByte()
            passed += c.size
            rx.input.feed(c)
        }, listOf(upload("z.bin", data)))
        run(rx, tx)
        assertTrue(rx.progress.errors > 0 && tx.progress.errors > 0)
        assertArrayEquals(data, sink.files["z.bin"])
    }
}
