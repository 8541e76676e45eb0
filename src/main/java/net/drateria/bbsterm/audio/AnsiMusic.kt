/*
 * Turns ANSI-music text and named waveforms into interleaved 16-bit stereo PCM at 44100 samples
 * per second. render scans the text once, updating tempo, octave, default length and articulation
 * as it goes, and appends square-wave tones or silence to a ShortList. synth fills one
 * fixed-length buffer with a sine or sawtooth mix.
 */
package net.drateria.bbsterm.audio

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin

/** ANSI-music (MML) parser and tone synthesiser, no I/O. */
object AnsiMusic {
    private const val LEVEL = 0.18f
    private const val MAX_SAMPLES = 44100 * 2 * 120 // two minutes of stereo per render
    private val SEMI = intArrayOf(9, 11, 0, 2, 4, 5, 7) // A..G semitones above C

    /** Hz for an absolute semitone index (0 = C at 65.40639 Hz). */
    fun freq(note: Int): Double = 2.0.pow(note / 12.0) * 65.40639

    /**
     * Appends zero frames for secs, capped at 441000 frames, which is ten seconds.
     */
    private fun silence(out: ShortList, secs: Double) {
        val n = (44100.0 * secs).toInt().coerceAtMost(441000)
        repeat(n) { out.add(0); out.add(0) } // stereo
    }

    private fun tone(out: ShortList, f: Double, secs: Double, artic: Double) {
        val total = (secs * 44100.0).toInt().coerceAtMost(441000)
        // Only the artic share of the note sounds: 0.5 s at 7/8 is 22050 frames, of which 19293
        // carry the tone and the rest are zero.
        val on = (total * artic).toInt()
        val period = 44100.0 / f
        val ramp = 64
        for (k in 0 until total) {
            var v = 0f
            if (k < on) {
                v = if ((k % period) < period / 2) LEVEL else -LEVEL
                // The first and last 64 sounding samples fade linearly, so the wave never starts
                // or stops at full level.
                v *= minOf(1f, minOf(k.toFloat() / ramp, (on - k).toFloat() / ramp))
            }
            val s = Pcm.clip(v)
            out.add(s); out.add(s)
        }
    }

    /** Render an ANSI-music string to interleaved stereo int16. */
    fun render(s: String): ShortArray {
        val out = ShortList()
        var tempo = 120; var octave = 4; var length = 4; var artic = 7.0 / 8.0
        val t = s.uppercase()
        var i = 0
        fun readNum(): Int? {
            val st = i
            while (i < t.length && t[i].isDigit()) i++
            return if (i > st) t.substring(st, i).toIntOrNull() else null
        }
        // Each dot adds half of the previous extra: one dot gives 1.5, two give 1.75.
        fun readDots(): Double { var m = 1.0; var add = 0.5; while (i < t.length && t[i] == '.') { m += add; add /= 2; i++ }; return m }
        // A whole note lasts 240/tempo seconds; at tempo 120 a length-4 note is 2.0/4 = 0.5 s, and
        // 0.75 s when dotted once.
        fun noteSeconds(len: Int, dot: Double): Double = (240.0 / tempo) / len.coerceIn(1, 64) * dot
        // The cap is checked only between commands, so the last note may run past MAX_SAMPLES.
        while (i < t.length && out.size < MAX_SAMPLES) {
            val c = t[i++]
            when (c) {
                'T' -> readNum()?.let { tempo = it.coerceIn(32, 255) }
                'O' -> readNum()?.let { octave = it.coerceIn(0, 6) }
                'L' -> readNum()?.let { length = it.coerceIn(1, 64) }
                '<' -> if (octave > 0) octave--
                '>' -> if (octave < 6) octave++
                'M' -> if (i < t.length) { artic = when (t[i]) { 'L' -> 1.0; 'N' -> 7.0 / 8.0; 'S' -> 0.75; else -> artic }; i++ }
                'P', '~' -> { val n = readNum() ?: length; val d = readDots(); silence(out, noteSeconds(n, d)) }
                'N' -> { val n = readNum() ?: 0; val d = readDots(); val secs = noteSeconds(length, d)
                    // N1 to N84 map to semitones 0 to 83; N0, or any larger number, is a rest of
                    // the current length.
                    if (n > 0 && n <= 84) tone(out, freq(n - 1), secs, artic) else silence(out, secs) }
                else -> if (c in 'A'..'G') {
                    var semi = SEMI[c - 'A']
                    // Each + or # raises the note one semitone and each - lowers it one; these
                    // signs may repeat.
                    while (i < t.length && (t[i] == '+' || t[i] == '#' || t[i] == '-')) { semi += if (t[i] == '-') -1 else 1; i++ }
                    val n2 = readNum() ?: length; val d = readDots()
                    // For O4 A the semitone is 4*12+9 = 57, so freq gives 65.40639 * 2^4.75, about
                    // 1760 Hz.
                    tone(out, freq(octave * 12 + semi), noteSeconds(n2, d), artic)
                }
                // other letters ignored (A–G notes handled in the when)
            }
        }
        return out.toArray()
    }

    /**
     * Synthesise [frames] interleaved stereo frames of [f] Hz in the waveform
     * named by [shape]; unknown shapes fall back to a sine.
     */
    fun synth(shape: String, f: Double, frames: Int): ShortArray {
        val out = ShortArray(frames.coerceAtLeast(0) * 2)
        // A non-positive frequency or SILENCE returns the all-zero buffer; a negative frame count
        // yields an empty one.
        if (f <= 0.0 || shape.equals("SILENCE", ignoreCase = true)) return out
        val w = 2.0 * PI * f / 44100.0
        val ramp = 64
        for (k in 0 until frames) {
            val v = when (shape.uppercase()) {
                "SQ" -> if (((k * f / 44100.0) % 1.0) < 0.5) 1.0 else -1.0
                "SAW" -> 2.0 * ((k * f / 44100.0) % 1.0) - 1.0
                "SINE_HARM" -> sin(w * k) * 0.7 + sin(2 * w * k) * 0.2 + sin(3 * w * k) * 0.1
                "SINE_SAW" -> sin(w * k) * 0.6 + (2.0 * ((k * f / 44100.0) % 1.0) - 1.0) * 0.4
                "SINE_SAW_CHORD" -> sin(w * k) * 0.4 + sin(k * w * 1.25) * 0.3 +
                    (2.0 * ((k * f * 1.5 / 44100.0) % 1.0) - 1.0) * 0.3
                "SINE_SAW_HARM" -> sin(w * k) * 0.5 + sin(2 * w * k) * 0.2 + (2.0 * ((k * f / 44100.0) % 1.0) - 1.0) * 0.3
                /* SINE + fallback */ else -> sin(w * k)
            }
            // This is the same 64-sample linear fade as in tone, applied at both ends of the whole
            // buffer; the sample is then halved.
            val env = minOf(1.0f, minOf(k.toFloat() / ramp, (frames - k).toFloat() / ramp))
            val s = Pcm.clip((env * (0.5 * v)).toFloat())
            out[2 * k] = s
            out[2 * k + 1] = s
        }
        return out
    }

    /** Growable List<Short> without boxing the array. */
    internal class ShortList {
        var size = 0
        var samples = ShortArray(44100)
        /**
         * Capacity doubles when full, starting at 44100 shorts, so appends take amortised constant
         * time.
         */
        fun add(v: Short) { if (size == samples.size) samples = samples.copyOf(samples.size * 2); samples[size++] = v }
        operator fun get(i: Int) = samples[i]
        fun toArray(): ShortArray = samples.copyOf(size)
    }
}
