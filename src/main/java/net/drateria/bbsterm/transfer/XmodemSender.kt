/*
 * Sends files block by block. execute handshakes through waitStart, then for Ymodem sends a header
 * block before each file's data and an empty header to close the batch. waitStart stores the
 * receiver's choice in the crc and streaming fields, and sendBlock reads them to build and pace
 * packets, so waitStart must run before each run of sendBlock calls. sendBody reads the file in
 * block-sized pieces and ends each file with an acknowledged EOT.
 */
package net.drateria.bbsterm.transfer

/**
 * Sender-side Xmodem, Xmodem-1K, and Ymodem (a receiver asking with G gets Ymodem-G: blocks
 * are streamed without waiting for per-block ACKs; Xmodem-1K is just Xmodem with
 * STX/1024-byte blocks and nothing else different).
 *
 * Transmits with no escaping.
 */
class XmodemSender(
    send: (ByteArray) -> Unit,
    private val files: List<UploadFile>,
    private val batch: Boolean,
    private val oneK: Boolean = batch,
) : Transfer(if (batch) "Ymodem" else "Xmodem", null, send, true) {

    private var crc = true
    private var streaming = false

    override fun execute() {
        if (!batch) {
            // Plain Xmodem carries no file name, so only the first file in the list is sent.
            val file = files.first()
            waitStart(first = true)
            sendBody(file)
            return
        }
        files.forEachIndexed { index, file ->
            waitStart(first = index == 0)
            // Block 0: name NUL, then decimal size, then octal mtime and mode.
            val mtime = (if (file.modified > 0) file.modified else System.currentTimeMillis()) / 1000
            val header = "${file.name}\u0000${file.size} ${mtime.toString(8)} 100644"
                .toByteArray(Charsets.ISO_8859_1)  // bytes, not UTF-8: one byte per character
            // A header of up to 128 bytes goes in a 128-byte block, a longer one in 1024 bytes,
            // and anything past 1024 bytes is cut off.
            val block0 = ByteArray(if (header.size <= 128) 128 else 1024)
            header.copyInto(block0, 0, 0, minOf(header.size, block0.size))
            sendBlock(0, block0, block0.size, header = true)
            // The receiver asks again before the file's data.
            waitStart(first = false)
            sendBody(file)
        }
        // End of batch: an all-zero block-0.
        waitStart(first = false)
        // Its name field is empty, which the receiving side takes as the end of the batch.
        sendBlock(0, ByteArray(128), 128, header = true)
    }

    /** Waits for the receiver's start character: C (CRC), G (streaming, batch only) or NAK
     *  (checksum); gives up on a timeout. */
    private fun waitStart(first: Boolean) {
        // The first start gets 60 s, later ones 20 s.
        val deadline = System.currentTimeMillis() + if (first) 60_000 else 20_000
        while (System.currentTimeMillis() < deadline) {
            when (read(deadline - System.currentTimeMillis())) {
                ByteQueue.TIMEOUT -> break
                'C'.code -> { crc = true; streaming = false; return }
                'G'.code -> if (batch) { crc = true; streaming = true; return }
                NAK -> { crc = batch; streaming = false; return }  // checksum-mode receiver (Ymodem keeps CRC)
                // Two CANs in a row cancel; a lone CAN is ignored.
                CAN -> if (read(1000) == CAN) throw RemoteCancelled("Cancelled by the BBS")
            }
        }
        throw TransferFailed(if (first) "The BBS isn't ready to receive (no $protocol start)" else "The BBS stopped responding")
    }

    private fun sendBody(file: UploadFile) {
        beginSending(file)
        val stream = try { file.open() } catch (e: Exception) {
            throw TransferFailed("Could not read ${file.name}: ${e.message}") }
        stream.use { input ->
            var blockNum = 1
            var sent = 0L
            val data = ByteArray(1024)
            while (true) {
                val size = if (oneK) 1024 else 128
                val n = readFully(input, data, size)
                if (n == 0) break
                // In 1K mode a final piece of 128 bytes or less goes as a 128-byte SOH block: 100
                // bytes left gives 100 data plus 28 pad bytes, while 300 left still fills 1024
                // with 724 pad bytes.
                val padded = if (size == 1024 && n <= 128) 128 else size
                for (i in n until padded) data[i] = 26  // CP/M-style SUB padding
                sendBlock(blockNum, data, padded, header = false)
                // Block numbers wrap at one byte, so block 256 goes out as 0.
                blockNum = (blockNum + 1) and 0xFF
                sent += n
                bytesReceived(sent)  // "bytes sent", same callback the receive side uses
                // readFully returns short only at end of stream, so a partial block is always the
                // last. An exact multiple of the block size ends when the next read returns 0.
                if (n < size) break  // short read = last block
            }
        }
        // EOT, up to ten times, until the receiver ACKs it.
        repeat(10) {
            send(EOT)
            // A timeout or any byte other than ACK or CAN leads to another EOT.
            when (read(10_000)) {
                ACK -> { fileSent(file); return }
                CAN -> if (read(1000) == CAN) throw RemoteCancelled("Cancelled by the BBS")
            }
        }
        throw TransferFailed("The BBS didn't confirm the end of ${file.name}")
    }

    /** Sends one block, resending it on NAK or timeout until more than ten errors — or once,
     *  without waiting for an ACK, when streaming (Ymodem-G). */
    private fun sendBlock(num: Int, data: ByteArray, size: Int, header: Boolean) {
        // Header byte, number, complement, data, then two CRC bytes or one checksum byte: 133
        // bytes for a 128-byte CRC block, 1029 for 1024.
        val packet = ByteArray(3 + size + if (crc) 2 else 1)
        packet[0] = (if (size == 1024) STX else SOH).toByte()
        packet[1] = num.toByte()
        // For block 1 the complement byte is 254; the pair always sums to 255.
        packet[2] = (255 - num).toByte()
        data.copyInto(packet, 3, 0, size)
        if (crc) {
            val c = Crc16.of(data, 0, size)
            packet[3 + size] = (c shr 8).toByte(); packet[4 + size] = c.toByte()
        } else {
            var sum = 0; repeat(size) { sum += data[it].toInt() and 0xFF }
            packet[3 + size] = (sum and 0xFF).toByte()
        }
        // Ymodem-G: no ACK wait and no resend; errors in this mode are left to the receiver.
        if (streaming) {
            send(packet)
            return
        }
        var errors = 0
        resend@ while (true) {
            send(packet)
            while (true) {
                when (read(10_000)) {
                    // Timeout or NAK: resend the same block.
                    ByteQueue.TIMEOUT, NAK -> {
                        error("Block $num resent")
                        // errors counts failures of this one block only; the 11th aborts the
                        // transfer.
                        if (++errors > 10) throw TransferFailed("Too many errors")
                        continue@resend
                    }
                    ACK -> return
                    CAN -> if (read(1000) == CAN) throw RemoteCancelled("Cancelled by the BBS")
                    // Anything else is ignored; keep waiting for the answer.
                }
            }
        }
    }

    /** Reads up to [len] bytes, looping over partial reads (every [java.io.InputStream] is
     *  allowed to return fewer bytes than asked for). */
    private fun readFully(s: java.io.InputStream, b: ByteArray, len: Int): Int {
        // Returns fewer than len bytes only once the stream ends; 0 means it was already at its
        // end.
        var n = 0
        while (n < len) {
            val r = try { s.read(b, n, len - n) } catch (e: Exception) {
                throw TransferFailed("Could not read the file: ${e.message}") }
            if (r < 0) break
            n += r
        }
        return n
    }

    companion object {
        const val SOH = 1
        const val STX = 2
        const val EOT = 4
        const val ACK = 6
        const val NAK = 21
        const val CAN = 24
    }
}
