/*
 * Decodes a sound file into 44.1 kHz interleaved stereo 16-bit PCM with the platform's
 * MediaExtractor and MediaCodec: the first audio track is decoded in full, then resampled
 * linearly and spread or cut to two channels.
 */
package net.drateria.bbsterm.audio

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteOrder

/** Sound files to mixer PCM; every format Android decodes, null for anything else. */
object AudioDecoder {
    /**
     * Decodes [data] through a scratch file in [tmpDir] (the system temporary directory when null).
     * The file has a fixed name, so calls must not overlap, as SyncTermApc's one worker ensures.
     */
    fun decode(data: ByteArray, tmpDir: File?): ShortArray? {
        val f = File(tmpDir ?: File(System.getProperty("java.io.tmpdir")!!), "syncterm-blob")
        return try {
            f.writeBytes(data)
            decodeFile(f)
        } catch (_: Exception) {
            null
        } finally {
            f.delete()
        }
    }

    /** Decodes [file]; null when it has no audio track or the platform can't decode it. */
    fun decodeFile(file: File): ShortArray? {
        val ex = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            ex.setDataSource(file.path)
            val track = (0 until ex.trackCount).firstOrNull {
                ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return null
            val format = ex.getTrackFormat(track)
            ex.selectTrack(track)
            val c = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec = c
            c.configure(format, null, null, 0)
            c.start()
            var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var chans = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            var float = false
            val pcm = AnsiMusic.ShortList()
            val info = MediaCodec.BufferInfo()
            var inputDone = false
            while (true) {
                if (!inputDone) {
                    val i = c.dequeueInputBuffer(10_000)
                    if (i >= 0) {
                        val n = ex.readSampleData(c.getInputBuffer(i)!!, 0)
                        if (n < 0) {
                            c.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            c.queueInputBuffer(i, 0, n, ex.sampleTime, 0)
                            ex.advance()
                        }
                    }
                }
                val o = c.dequeueOutputBuffer(info, 10_000)
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The decoder's own format tells the rate, channels and sample encoding it
                    // produces; keys it leaves out keep the track's values.
                    val of = c.outputFormat
                    if (of.containsKey(MediaFormat.KEY_SAMPLE_RATE)) rate = of.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    if (of.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) chans = of.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    float = of.containsKey(MediaFormat.KEY_PCM_ENCODING) &&
                        of.getInteger(MediaFormat.KEY_PCM_ENCODING) == AudioFormat.ENCODING_PCM_FLOAT
                } else if (o >= 0) {
                    val b = c.getOutputBuffer(o)!!.order(ByteOrder.nativeOrder())
                    b.limit(info.offset + info.size).position(info.offset)
                    if (float) {
                        val fb = b.asFloatBuffer()
                        while (fb.hasRemaining()) pcm.add(Pcm.clip(fb.get()))
                    } else {
                        val sb = b.asShortBuffer()
                        while (sb.hasRemaining()) pcm.add(sb.get())
                    }
                    c.releaseOutputBuffer(o, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                }
            }
            return toStereo44k(pcm, rate, chans)
        } catch (_: Exception) {
            return null
        } finally {
            try { codec?.stop() } catch (_: Exception) {}
            codec?.release()
            ex.release()
        }
    }

    /**
     * Resamples [src] ([chans] interleaved channels at [rate]) to 44.1 kHz stereo by linear
     * interpolation: mono goes to both sides, and of more channels the first two are kept.
     */
    private fun toStereo44k(src: AnsiMusic.ShortList, rate: Int, chans: Int): ShortArray {
        val n = src.size / chans
        if (rate == 44100 && chans == 2) return src.toArray()
        val frames = (n * 44100L / rate).toInt()
        val out = ShortArray(frames * 2)
        val right = if (chans > 1) 1 else 0
        for (j in 0 until frames) {
            val p = j.toDouble() * rate / 44100
            val i = p.toInt()
            val k = minOf(i + 1, n - 1)
            val t = p - i
            for (side in 0..1) {
                val ch = if (side == 0) 0 else right
                val a = src[i * chans + ch]
                val b = src[k * chans + ch]
                out[2 * j + side] = (a + (b - a) * t).toInt().toShort()
            }
        }
        return out
    }
}
