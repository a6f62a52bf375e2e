package app.life.capture

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.media.MediaRecorder

/**
 * The microphone at 48 kHz mono 16-bit, encoded to Opus and muxed as Ogg into a sealed memory
 * buffer, within BoundedAudioRecorder's limits.
 */
class AndroidAudioRecorder(context: Context) : AudioRecorder by BoundedAudioRecorder({ MicrophonePort() }) {
    private class MicrophonePort : RecordingPort {
        private var buffer: SealedAudioBuffer? = null
        private var record: AudioRecord? = null
        private var encoder: MediaCodec? = null
        private var muxer: MediaMuxer? = null
        private var track = -1
        private var fed = 0L
        private val info = MediaCodec.BufferInfo()

        override fun open() {
            val sealed = SealedAudioBuffer.create().also { buffer = it }
            val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 4 * 1_920 * 2)
            record = AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
                .also { check(it.state == AudioRecord.STATE_INITIALIZED); it.startRecording() }
            val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1)
                .apply { setInteger(MediaFormat.KEY_BIT_RATE, 32_000) }
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
                .also { it.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); it.start() }
            muxer = MediaMuxer(sealed.descriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_OGG)
        }

        override fun pump(maxFrames: Int): Int {
            val pcm = ByteArray(maxFrames * 2)
            val read = checkNotNull(record).read(pcm, 0, pcm.size)
            check(read >= 0) { "Microphone read failed" }
            var offset = 0
            // Each input buffer takes what fits; its time is that of its first frame.
            while (offset < read) {
                val codec = checkNotNull(encoder)
                val index = codec.dequeueInputBuffer(TIMEOUT_US)
                if (index < 0) { drain(false); continue }
                val input = checkNotNull(codec.getInputBuffer(index))
                val length = minOf(input.remaining(), read - offset) and 1.inv()
                input.put(pcm, offset, length)
                codec.queueInputBuffer(index, 0, length, micros(fed), 0)
                fed += length / 2
                offset += length
                drain(false)
            }
            pcm.fill(0)
            return read / 2
        }

        override fun finish(frames: Long, control: RecordingControl, deadlineMs: Long): ValidatedAudio {
            val codec = checkNotNull(encoder)
            var index = codec.dequeueInputBuffer(TIMEOUT_US)
            while (index < 0) {
                control.checkActive(); check(System.nanoTime() / 1_000_000L < deadlineMs) { "Encoder did not finish" }
                drain(false); index = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            codec.queueInputBuffer(index, 0, 0, micros(frames), MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            while (!drain(true)) {
                control.checkActive()
                check(System.nanoTime() / 1_000_000L < deadlineMs) { "Encoder did not finish" }
            }
            checkNotNull(muxer).stop()
            val bytes = checkNotNull(buffer).sealAndRead()
            return try {
                ValidatedAudio(bytes, OggOpusValidator.inspect(bytes).frames)
            } catch (failure: Exception) {
                bytes.fill(0); throw failure
            }
        }

        /** Moves the encoder's ready output into the muxer; true once the end of stream came out. */
        private fun drain(wait: Boolean): Boolean {
            val codec = checkNotNull(encoder)
            while (true) {
                val index = codec.dequeueOutputBuffer(info, if (wait) TIMEOUT_US else 0)
                when {
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> startMuxer(codec.outputFormat)
                    index < 0 -> return false
                    else -> {
                        val output = checkNotNull(codec.getOutputBuffer(index))
                        val config = info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (track < 0) startMuxer(codec.outputFormat)
                        if (info.size > 0 && !config) checkNotNull(muxer).writeSampleData(track, output, info)
                        codec.releaseOutputBuffer(index, false)
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return true
                    }
                }
            }
        }

        private fun startMuxer(format: MediaFormat) {
            if (track >= 0) return
            val target = checkNotNull(muxer)
            track = target.addTrack(format)
            target.start()
        }

        override fun close() {
            runCatching { record?.stop() }
            record?.release()
            runCatching { encoder?.stop() }
            encoder?.release()
            muxer?.let { runCatching { it.release() } }
            buffer?.close()
            record = null; encoder = null; muxer = null; buffer = null
        }

        private fun micros(frames: Long) = frames * 1_000_000L / RATE
    }

    private companion object {
        const val RATE = 48_000
        const val TIMEOUT_US = 10_000L
    }
}
