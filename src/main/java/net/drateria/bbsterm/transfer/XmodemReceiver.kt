/*
 * Receives files over a serial link, block by block. execute either takes one Xmodem file under a
 * fixed name or loops over Ymodem header blocks, and receiveFile pulls data blocks until EOT.
 * readBlock fills the shared block, blockLen and blockNum fields, which callers read right after
 * it returns BLOCK. startAndRead may turn useCrc off, which changes how readBlock checks every
 * later block. Each file is opened before its first data block and closed on EOT.
 */
package net.drateria.bbsterm.transfer

/**
 * Receiver-side Xmodem (including 1K blocks), Ymodem and Ymodem-G — the modes share their
 * entire block layer; they only differ in Ymodem's header block and in how errors interact
 * with streaming (Ymodem-G has no per-block ACK, so a bad block can't be re-requested — the
 * transfer is dead at that point).
 */
class XmodemReceiver(
    sink: DownloadSink,
    send: (ByteArray) -> Unit,
    private val mode: Mode,
    private val xmodemName: String = "download.bin",
) : Transfer(mode.label, sink, send) {

    enum class Mode(val label: String) { XMODEM("Xmodem"), YMODEM("Ymodem"), YMODEM_G("Ymodem-G") }

    /**
     * Both Ymodem modes use header blocks and always stay on CRC-16; only Xmodem can drop to the
     * checksum.
     */
    private val batch = mode != Mode.XMODEM
    private val streaming = mode == Mode.YMODEM_G
    /** CRC-16 until plain Xmodem falls back to the 8-bit checksum in [startAndRead]. */
    private var useCrc = true

    /**
     * Sized for the largest (STX) block; a 128-byte block uses only the first 128 bytes, and
     * blockLen says which.
     */
    private val block = ByteArray(1024)
    private var blockNum = 0
    private var blockLen = 0
    /** Whether a good block has arrived in this run — separates a dead line (nothing ever
     *  arrived) from a transfer that stopped part way. */
    private var anyBlock = false

    override fun execute() {
        if (!batch) {
            receiveFile(xmodemName, totalBytes = -1)
            return
        }
        // Ymodem: keep receiving files (each announced by a block-0 header) until the sender
        // finishes the batch with an empty-name header of its own.
        while (true) {
            // The first file of a batch gets 20 tries of 3 s to start; later files get 10.
            val first = startAndRead(retries = if (progress.fileNumber == 0) 20 else 10)
            if (first == EOT) { send(ACK); continue }  // stray EOT: ACK it and keep waiting for the header
            if (first == CANCELLED) throw RemoteCancelled("Cancelled by the BBS")
            if (first != BLOCK || blockNum != 0) throw TransferFailed("Expected the file header block")
            send(ACK)
            // Header block payload: name\0size modtime mode ... — only the name and the size
            // are used.
            val nameEnd = (0 until blockLen).firstOrNull { block[it] == 0.toByte() } ?: blockLen
            if (nameEnd == 0) return  // empty name = end of batch
            val name = String(block, 0, nameEnd, Charsets.ISO_8859_1)
            // For a payload "a.txt\0 1234 13 100644", meta[0] is "1234". A missing or non-numeric
            // size gives -1, which receiveFile treats as unknown length.
            val meta = String(block, nameEnd + 1, (blockLen - nameEnd - 1).coerceAtLeast(0), Charsets.ISO_8859_1)
                .substringBefore('\u0000').trim().split(' ')
            val size = meta.getOrNull(0)?.toLongOrNull() ?: -1L
            receiveFile(name, size)
        }
    }

    /** Sends the "start transfer" character (G, C or NAK) and waits for the first block,
     *  sending it again after each timeout or bad block.
     *
     *  Plain Xmodem gives CRC-16 four tries and then drops to the 8-bit checksum. */
    private fun startAndRead(retries: Int): Int {
        repeat(retries) { attempt ->
            if (!batch && attempt == 4) useCrc = false
            send(if (streaming) 'G'.code else if (useCrc) 'C'.code else NAK)
            when (val t = readBlock(3000)) {
                TIMEOUT, BAD -> if (t == BAD) purge()  // purge before re-asking
                else -> return t
            }
        }
        throw TransferFailed(
            if (anyBlock) "The BBS stopped responding" else "The BBS didn't start a ${mode.label} transfer")
    }

    private fun receiveFile(name: String, totalBytes: Long) {
        val out = openFile(name, totalBytes)
        var want = 1
        var received = 0L
        var readErrors = 0
        var t = startAndRead(retries = if (batch) 10 else 20)
        while (true) {
            when (t) {
                CANCELLED -> throw RemoteCancelled("Cancelled by the BBS")
                BLOCK -> when (blockNum) {
                    // Block numbers travel as one byte, so want is masked: the 256th block is
                    // expected as 0.
                    want and 0xFF -> {
                        // With a known size, trailing padding is dropped: for 300 bytes in
                        // 128-byte blocks, the third block writes min(128, 300-256)=44 bytes.
                        // Without a size, the whole block, padding included, is written.
                        val n = if (totalBytes >= 0) minOf(blockLen.toLong(), totalBytes - received).toInt().coerceAtLeast(0) else blockLen
                        out.write(block, 0, n)
                        received += n
                        want++
                        readErrors = 0
                        bytesReceived(received)
                        if (!streaming) send(ACK)
                    }
                    (want - 1) and 0xFF -> { if (!streaming) send(ACK) }  // duplicate, re-ACK
                    else -> throw TransferFailed("Blocks out of order")
                }
                EOT -> { send(ACK); closeFile(); return }
                else -> {
                    // Ymodem-G has no way to ask for a block again.
                    if (streaming) throw TransferFailed(if (t != TIMEOUT) "Bad block (Ymodem-G can't recover)" else "Timed out")
                    error(if (t != TIMEOUT) "Bad block" else "Timed out")
                    // readErrors resets on each good block, so this counts consecutive failures;
                    // the 11th in a row ends the transfer.
                    if (++readErrors > 10) throw TransferFailed("Too many errors")
                    if (t == BAD) purge()
                    send(NAK)
                }
            }
            t = readBlock(10_000)
        }
    }

    /** Leaves the block's data in [block]/[blockLen], the block number in [blockNum].
     *  Returns BLOCK, EOT, TIMEOUT, BAD or CANCELLED. */
    private fun readBlock(timeoutMs: Long): Int {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = deadline - System.currentTimeMillis()
            if (left <= 0) return TIMEOUT
            val c = read(left)
            if (c < 0) return TIMEOUT
            val size = when (c) {
                SOH -> 128
                STX -> 1024
                EOT -> return EOT
                // A single CAN is skipped like noise; only two in a row mean the sender cancelled.
                CAN -> { if (read(1000) == CAN) return CANCELLED; continue }
                else -> continue  // line noise; keep looking for a real header byte
            }
            // Everything after the SOH/STX header byte itself.
            val n = read(5000)
            val inv = read(5000)
            if (n < 0 || inv < 0) return BAD
            for (i in 0 until size) {
                val b = read(5000)
                if (b < 0) return BAD
                block[i] = b.toByte()
            }
            if (!useCrc && !batch) {
                val check = read(5000)
                if (check < 0) return BAD
                // 8-bit checksum: the byte sum mod 256, e.g. bytes 0xFF and 0x02 give 0x01.
                var sum = 0; repeat(size) { sum += block[it].toInt() and 0xFF }
                if ((sum and 0xFF) != check) return BAD
            } else {
                val hi = read(5000)
                val lo = read(5000)
                if (hi < 0 || lo < 0) return BAD
                // The CRC arrives high byte first, so it is rebuilt as hi*256+lo before comparing.
                if (Crc16.of(block, 0, size) != (hi shl 8) or lo) return BAD
            }
            // The number byte and its complement must add to 255, e.g. block 3 comes with 252.
            // This is checked after the whole packet has been read off the line.
            if (n + inv != 255) return BAD
            // blockNum and blockLen change only for a block that passed every check, though block
            // itself is overwritten by any packet.
            blockNum = n; blockLen = size
            anyBlock = true
            return BLOCK
        }
    }

    companion object {
        const val SOH = 1
        const val STX = 2
        const val EOT = 4
        const val ACK = 6
        const val NAK = 21
        const val CAN = 24

        // Results of readBlock besides EOT.
        private const val BLOCK = 1
        private const val TIMEOUT = -1
        private const val BAD = -2
        private const val CANCELLED = -3
    }
}
