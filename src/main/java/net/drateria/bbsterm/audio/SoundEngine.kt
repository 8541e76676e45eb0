/*
 * Plays a Mixer through one streaming AudioTrack (44.1 kHz, stereo, 16-bit PCM). Its own thread
 * mixes and writes a block whenever something plays or an update is armed, and otherwise waits
 * for the mixer to change; release stops the thread and frees the track.
 */
package net.drateria.bbsterm.audio

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * The audio output of the SyncTERM sounds and ANSI music. [onUpdate] receives, on the playing
 * thread, each channel whose armed update fires (see [Mixer.armUpdate]).
 */
class SoundEngine(onUpdate: (Int) -> Unit) {
    val mixer = Mixer(onUpdate)

    /** Cleared by release; the thread checks it between blocks. */
    @Volatile private var running = true

    // Media usage, so the sound follows the music volume that MainActivity's volume keys set.
    private val track = AudioTrack(
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build(),
        AudioFormat.Builder()
            .setSampleRate(44100)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build(),
        maxOf(
            AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT),
            BLOCK * 4 * 2,
        ),
        AudioTrack.MODE_STREAM,
        AudioManager.AUDIO_SESSION_ID_GENERATE,
    )

    // runCatching keeps a track that failed to initialise (play throws) from ending the app.
    private val player = thread(name = "bbs-audio", isDaemon = true) { runCatching { play() } }

    private fun play() {
        val pcm = ShortArray(BLOCK * 2)
        val bytes = ByteBuffer.allocateDirect(pcm.size * 2).order(ByteOrder.nativeOrder())
        track.play()
        while (running) {
            // The wait is bounded so a release is noticed even when nothing changes.
            if (!mixer.waitForSound(100)) continue
            mixer.mix(pcm, BLOCK)
            bytes.clear()
            bytes.asShortBuffer().put(pcm)
            // Blocks until the track has room, which paces the mixing to the playback.
            track.write(bytes, pcm.size * 2, AudioTrack.WRITE_BLOCKING)
        }
    }

    /** Stops the playing thread, waiting up to a second for it, then frees the track (release stops it). */
    fun release() {
        running = false
        player.join(1000)
        track.release()
    }

    private companion object {
        /** Frames mixed and written at a time, about 23 ms. */
        const val BLOCK = 1024
    }
}
