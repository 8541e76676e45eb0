/*
 * The software mixer behind SoundEngine: numbered sound slots, and channels that play queued sounds
 * one after another with fades, crossfades, loops and gain ramps. mix sums every channel into
 * interleaved stereo 16-bit frames; every method holds one lock, and each change wakes a waiting
 * waitForSound.
 */
package net.drateria.bbsterm.audio

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Sound slots and playback channels of interleaved stereo 16-bit PCM at 44.1 kHz, all lengths in
 * frames. [onUpdate] gets the number of each armed channel that [mix] finds with nothing left to
 * play; it is called after the lock is released.
 */
class Mixer(private val onUpdate: (Int) -> Unit) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val slots = HashMap<Int, ShortArray>()
    private val channels = HashMap<Int, Channel>()

    /** One playing or queued sound with its own fades and gains. */
    private class Sound(
        val pcm: ShortArray,
        val fadeIn: Int,
        val fadeOut: Int,
        val loop: Boolean,
        val gainL: Float,
        val gainR: Float,
    ) {
        val frames = pcm.size / 2
        var pos = 0         // next frame of pcm
        var played = 0      // frames played over every pass, for the fade-in
        var stopLen = 0     // length of the fade-out stop asked for
        var stopLeft = -1   // frames of it still to play; -1 while not stopping, 0 once stopped

        val done get() = frames == 0 || stopLeft == 0 || (!loop && pos >= frames)

        /**
         * Fades the sound out over [n] frames from now, at once when [n] is 0; a stop already
         * running ends no later than it would.
         */
        fun stop(n: Int) {
            val m = n.coerceAtLeast(0)
            if (stopLeft < 0 || m < stopLeft) { stopLen = m; stopLeft = m }
        }

        /** Adds the next frame, times the channel gains, into acc at i, and moves on. */
        fun addTo(acc: FloatArray, i: Int, gl: Float, gr: Float) {
            var env = 1f
            if (played < fadeIn) env = played.toFloat() / fadeIn
            // A loop never reaches its end, so only a sound that plays once fades out by itself.
            if (!loop && frames - pos < fadeOut) env *= (frames - pos).toFloat() / fadeOut
            if (stopLeft > 0) { env *= stopLeft.toFloat() / stopLen; stopLeft-- }
            acc[i] += pcm[2 * pos] * env * gainL * gl
            acc[i + 1] += pcm[2 * pos + 1] * env * gainR * gr
            played++
            if (++pos >= frames && loop) pos = 0
        }
    }

    /**
     * queue's head is the sound playing, the rest wait behind it; fading holds sounds that a
     * crossfade or flush is fading out.
     */
    private class Channel {
        val queue = ArrayDeque<Sound>()
        val fading = ArrayList<Sound>()
        var gainL = 1f; var gainR = 1f
        var targetL = 1f; var targetR = 1f
        var rampLeft = 0
        var armed = false

        val dry get() = queue.isEmpty() && fading.isEmpty()

        fun render(acc: FloatArray, frames: Int) {
            for (f in 0 until frames) {
                // Each frame moves the gains an equal share of the way left, so they land on the
                // targets as the ramp ends.
                if (rampLeft > 0) {
                    gainL += (targetL - gainL) / rampLeft; gainR += (targetR - gainR) / rampLeft
                    rampLeft--
                }
                dropFinished()
                if (dry) return
                for (s in fading) s.addTo(acc, 2 * f, gainL, gainR)
                queue.firstOrNull()?.addTo(acc, 2 * f, gainL, gainR)
            }
            dropFinished()
        }

        private fun dropFinished() {
            fading.removeAll { it.done }
            while (queue.firstOrNull()?.done == true) queue.removeFirst()
        }
    }

    /** Runs a change under the lock and wakes waitForSound. */
    private inline fun change(block: () -> Unit) = lock.withLock { block(); changed.signalAll() }

    private fun channel(ch: Int) = channels.getOrPut(ch) { Channel() }

    /** Appends raw [pcm] to channel [ch], at unity gain and without fades. */
    fun queueData(ch: Int, pcm: ShortArray) {
        change { channel(ch).queue.add(Sound(pcm, 0, 0, false, 1f, 1f)) }
    }

    /** Fills [slot] with [pcm]; null empties it. */
    fun load(slot: Int, pcm: ShortArray?) {
        change { if (pcm == null) slots.remove(slot) else slots[slot] = pcm }
    }

    /** Puts the sound of [slot] into [dst] as well; an empty slot copies nothing. */
    fun copy(slot: Int, dst: Int) {
        change { slots[slot]?.let { slots[dst] = it } }
    }

    /**
     * Plays [slot] on [ch] after what the channel holds, fading in over [fadeIn] frames and out over
     * its last [fadeOut]. With [crossfade] it starts now instead: the sound playing fades out over
     * [fadeIn] frames while this one fades in, and the sounds waiting are dropped. A [loop] repeats
     * until flushed or crossfaded. An empty slot queues nothing.
     */
    fun queue(
        ch: Int,
        slot: Int,
        fadeIn: Int,
        fadeOut: Int,
        crossfade: Boolean,
        loop: Boolean,
        gainL: Float,
        gainR: Float,
    ) = change {
        val pcm = slots[slot] ?: return@change
        val c = channel(ch)
        if (crossfade) {
            c.queue.firstOrNull()?.let { it.stop(fadeIn); c.fading.add(it) }
            c.queue.clear()
        }
        c.queue.add(Sound(pcm, fadeIn, fadeOut, loop, gainL, gainR))
    }

    /** Moves the gains of [ch] to [left] and [right] over [frames] frames; a null leg keeps its own. */
    fun volume(ch: Int, left: Float?, right: Float?, frames: Int) = change {
        val c = channel(ch)
        c.targetL = left ?: c.targetL
        c.targetR = right ?: c.targetR
        c.rampLeft = frames
        if (frames <= 0) { c.gainL = c.targetL; c.gainR = c.targetR }
    }

    /** Stops everything on [ch]: at once when [frames] is 0, else fading out over [frames] frames. */
    fun flush(ch: Int, frames: Int) = change {
        val c = channels[ch] ?: return@change
        c.queue.firstOrNull()?.let { c.fading.add(it) }
        c.queue.clear()
        c.fading.forEach { it.stop(frames) }
    }

    /** Makes [mix] report [ch] to onUpdate once, when the channel is next found with nothing to play. */
    fun armUpdate(ch: Int) {
        change { channel(ch).armed = true }
    }

    /**
     * Waits up to [ms] milliseconds while nothing plays and no update is armed; true when there is
     * something for [mix] to do.
     */
    fun waitForSound(ms: Long): Boolean = lock.withLock {
        if (idle()) changed.await(ms, TimeUnit.MILLISECONDS)
        !idle()
    }

    private fun idle() = channels.values.all { it.dry && !it.armed }

    /** Mixes the next [frames] frames of every channel into [out], interleaved left and right. */
    fun mix(out: ShortArray, frames: Int) {
        val acc = FloatArray(frames * 2)
        val ran = ArrayList<Int>()
        lock.withLock {
            for ((n, c) in channels) {
                c.render(acc, frames)
                if (c.armed && c.dry) { c.armed = false; ran.add(n) }
            }
        }
        for (i in acc.indices) out[i] = acc[i].toInt().coerceIn(-32768, 32767).toShort()
        ran.forEach(onUpdate)
    }
}
