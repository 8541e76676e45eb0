/*
 * Sample and parameter helpers for 44100 frames per second interleaved stereo 16-bit PCM: clip
 * turns a -1..1 float into a sample, gain turns a dB volume into a linear factor, and
 * durationFrames turns a time in milliseconds into frames.
 */
package net.drateria.bbsterm.audio

import kotlin.math.pow
import kotlin.math.roundToInt

/** PCM conversions shared by the music renderer and the SyncTERM audio commands. */
object Pcm {
    /** A value of -1..1 as a 16-bit sample; anything beyond full scale is clipped. */
    fun clip(v: Float): Short = (v * 32767f).toInt().coerceIn(-32768, 32767).toShort()

    /**
     * The linear factor for a volume in dB, so "0" gives 1, "-6" about 0.5 and "6" about 2; null
     * when [db] is absent or not a number.
     */
    fun gain(db: String?): Float? = db?.trim()?.toFloatOrNull()?.let { 10f.pow(it / 20f) }

    /**
     * Frames at 44.1 kHz in [ms] milliseconds, so "1000" gives 44100; absent, not a number or
     * negative gives 0.
     */
    fun durationFrames(ms: String?): Int =
        ((ms?.trim()?.toDoubleOrNull() ?: 0.0) * 44.1).toInt().coerceAtLeast(0)

    /**
     * Like durationFrames(ms), but with [wholeCycles] and a positive [freq] the length is rounded
     * to a whole number of the tone's periods, at least one, so the tone ends where a cycle ends:
     * 10 ms of 1000 Hz stays 441 frames, 12 ms of 100 Hz (529 frames) becomes one cycle of 441.
     */
    fun durationFrames(ms: String?, freq: Double, wholeCycles: Boolean): Int {
        val n = durationFrames(ms)
        if (!wholeCycles || freq <= 0.0 || n == 0) return n
        val period = 44100.0 / freq
        val cycles = (n / period).roundToInt().coerceAtLeast(1)
        return (cycles * period).roundToInt()
    }
}
