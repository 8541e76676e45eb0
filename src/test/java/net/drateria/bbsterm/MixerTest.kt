/*
 * Rules of the sound mixer (fades, crossfade, loop, gains, flush and update reports) on a few
 * frames, and of Pcm's parsing of the BBS's volumes and times.
 */
package net.drateria.bbsterm

import net.drateria.bbsterm.audio.Mixer
import net.drateria.bbsterm.audio.Pcm
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MixerTest {
    private val updates = mutableListOf<Int>()
    private val m = Mixer { updates += it }

    /** A slot of [n] frames at [v] on both sides. */
    private fun flat(n: Int, v: Int) = ShortArray(2 * n) { v.toShort() }

    /** The next [n] frames, left side when [side] is 0, right when 1. */
    private fun next(n: Int, side: Int = 0): List<Int> {
        val out = ShortArray(2 * n)
        m.mix(out, n)
        return List(n) { out[2 * it + side].toInt() }
    }

    @Test fun fadesAndGains() {
        m.load(1, flat(10, 1000))
        m.queue(3, 1, 4, 4, false, false, 0.5f, 2f)
        val out = ShortArray(20)
        m.mix(out, 10)
        assertEquals(listOf(0, 125, 250, 375, 500, 500, 500, 375, 250, 125), List(10) { out[2 * it].toInt() })
        assertEquals(listOf(0, 500, 1000, 1500, 2000, 2000, 2000, 1500, 1000, 500), List(10) { out[2 * it + 1].toInt() })
        // The channel's gains ramp over 4 frames; the leg given as null stays.
        m.queueData(3, flat(6, 1000))
        m.volume(3, 0.5f, null, 4)
        assertEquals(listOf(875, 750, 625, 500, 500), next(5))
        assertEquals(listOf(1000), next(1, 1))
        // An emptied slot queues nothing; a copy keeps the sound.
        m.copy(1, 2)
        m.load(1, null)
        m.queue(3, 1, 0, 0, false, false, 1f, 1f)
        m.queue(3, 2, 0, 0, false, false, 2f, 2f)
        assertEquals(listOf(1000, 1000, 1000), next(3))
    }

    @Test fun crossfadeLoopAndFlush() {
        m.load(1, ShortArray(6) { (100 * (it / 2 + 1)).toShort() })
        m.load(2, flat(10, 2000))
        m.queue(0, 1, 0, 0, false, true, 1f, 1f)
        m.queue(0, 2, 0, 0, false, false, 1f, 1f)
        assertEquals(listOf(100, 200, 300, 100, 200, 300, 100), next(7))
        // A crossfade fades the loop out over the new sound's fade-in and drops the one waiting.
        m.queue(0, 2, 4, 0, true, false, 1f, 1f)
        assertEquals(listOf(200, 725, 1050, 1550, 2000), next(5))
        // Flush fades out over its frames, then the armed channel is reported once.
        m.load(1, flat(3, 1000))
        m.queue(0, 1, 0, 0, true, true, 1f, 1f)
        m.armUpdate(0)
        assertEquals(listOf(1000, 1000), next(2))
        m.flush(0, 4)
        assertEquals(listOf<Int>(), updates)
        assertEquals(listOf(1000, 750, 500, 250, 0, 0), next(6))
        assertEquals(listOf(0), updates)
        next(1)
        assertEquals(listOf(0), updates)
    }

    @Test fun pcmParsesTheBbsValues() {
        assertEquals(1f, Pcm.gain("0")!!, 0f)
        assertEquals(0.5f, Pcm.gain(" -6.0206")!!, 0.0001f)
        assertEquals(10f, Pcm.gain("20")!!, 0.0001f)
        assertNull(Pcm.gain(null))
        assertNull(Pcm.gain("loud"))
        assertEquals(listOf(44100, 22, 0, 0, 0), listOf("1000", "0.5", null, "soon", "-5").map { Pcm.durationFrames(it) })
        // Synth lengths end on a whole cycle: 300 ms of 440 Hz is 132 cycles, 12 ms of 100 Hz one.
        assertEquals(13230, Pcm.durationFrames("300", 440.0, true))
        assertEquals(441, Pcm.durationFrames("12", 100.0, true))
        assertEquals(529, Pcm.durationFrames("12", 0.0, true))
        assertArrayEquals(shortArrayOf(32767, -32768, 16383, 0), shortArrayOf(Pcm.clip(2f), Pcm.clip(-2f), Pcm.clip(0.5f), Pcm.clip(0f)))
    }
}
