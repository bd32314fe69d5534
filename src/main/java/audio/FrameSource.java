/*
 * start builds a recorder that captures playback with media, game or unknown usage and an AAC-ELD
 * encoder, then hands both to a worker thread that runs encode until running turns false. Only the
 * worker releases them. encode alternates between feeding PCM into the encoder and calling drain,
 * which passes each encoded frame to the listener current at that moment. stop clears the flag and
 * waits for the worker, so a later start builds fresh objects. Every setup failure returns without
 * starting a thread, which callers see only as the absence of frames.
 */
package audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Captures what other apps play (API 29+, through the media projection) and encodes it to
 * AAC-ELD on its own thread. Needs RECORD_AUDIO; without it there is simply no audio.
 */
public class FrameSource {

    public interface FrameListener {
        /**
         * buffer holds one encoded access unit between its position and limit, length bytes.
         * It belongs to the encoder and is only valid during the call.
         */
        void onFrame(ByteBuffer buffer, int length);
    }

    private static final String TAG = "FrameSource";
    /**
     * 44.1 kHz stereo 16-bit PCM is 4 bytes per frame, or 176,400 bytes per second.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNEL_COUNT = 2;
    private static final int BIT_RATE = 128 * 1000;
    /**
     * Bounds how long the loop waits for a free input buffer before it checks running again.
     */
    private static final long TIMEOUT_US = 10 * 1000;

    private final MediaProjection projection;
    /**
     * Written from the caller's thread and read by the worker for each frame; setting it to null
     * drops frames without stopping capture.
     */
    private volatile FrameListener frameListener;
    /**
     * Written by start and stop under the lock, and read without the lock by both worker loops.
     */
    private volatile boolean running;
    /**
     * Only touched inside the synchronized start and stop.
     */
    private Thread thread;

    public FrameSource(MediaProjection projection) {
        this.projection = projection;
    }

    public void setFrameListener(FrameListener listener) {
        frameListener = listener;
    }

    /** Starts capturing. If the recorder or the encoder cannot be set up, logs and stays silent. */
    public synchronized void start() {
        // A second start while capture is running does nothing.
        if (running) {
            return;
        }
        AudioRecord record;
        try {
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();
            AudioFormat format = new AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
                    .build();
            // The buffer is at least 8192 bytes and then doubled: a minimum of 3528 gives 16384.
            // If getMinBufferSize returns a negative error code, max still yields 8192, so the
            // buffer is 16384 bytes.
            int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT);
            record = new AudioRecord.Builder()
                    .setAudioFormat(format)
                    .setBufferSizeInBytes(Math.max(minSize, 8192) * 2)
                    .setAudioPlaybackCaptureConfig(config)
                    .build();
        } catch (RuntimeException e) {
            // UnsupportedOperationException when the recorder cannot be initialised, which is
            // what a missing RECORD_AUDIO grant looks like; SecurityException on some builds.
            Log.w(TAG, "Audio capture unavailable, mirroring without audio", e);
            return;
        }
        // build can return a recorder that failed to initialise without throwing; nothing else
        // owns it yet, so it is released here.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            Log.w(TAG, "AudioRecord not initialised, mirroring without audio");
            record.release();
            return;
        }

        MediaCodec encoder = null;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC,
                    SAMPLE_RATE, CHANNEL_COUNT);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectELD);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();
            // Recording starts last, so a failure anywhere above leaves a recorder that never
            // began; both objects are released in the handler.
            record.startRecording();
        } catch (Exception e) {
            Log.e(TAG, "Cannot start the AAC-ELD encoder, mirroring without audio", e);
            if (encoder != null) {
                encoder.release();
            }
            record.release();
            return;
        }

        // Set before the thread starts, so the loop's first check sees true.
        running = true;
        final AudioRecord audioRecord = record;
        final MediaCodec codec = encoder;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    encode(audioRecord, codec);
                } catch (IllegalStateException e) {
                    Log.e(TAG, "Audio encoding failed", e);
                } finally {
                    // The worker owns both objects from here on and releases them however encode
                    // ends, including the early break on a read error. Only IllegalStateException
                    // is logged; any other exception still runs this block and then ends the
                    // thread.
                    release(audioRecord, codec);
                }
            }
        }, "FrameSource");
        thread.start();
    }

    /** Stops capturing and releases the recorder and the encoder. Safe to call more than once. */
    public synchronized void stop() {
        // Both loops exit at their next check. A read blocked inside AudioRecord keeps the worker
        // busy until that read returns.
        running = false;
        if (thread != null) {
            try {
                // Waits at most one second. If the worker is still running, the reference is
                // cleared anyway, and the worker releases its objects when it finishes.
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    private void encode(AudioRecord record, MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // 4096 bytes is 1024 stereo frames, about 23 ms at 44.1 kHz, at 2 bytes per sample times 2
        // channels.
        byte[] pcm = new byte[4096];
        long frames = 0;
        int bytesPerFrame = 2 * CHANNEL_COUNT;
        while (running) {
            int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer input = codec.getInputBuffer(inputIndex);
                int wanted = Math.min(pcm.length, input.remaining());
                // Rounds down to whole frames, so 4094 becomes 4092 and frames never counts half a
                // sample pair.
                wanted -= wanted % bytesPerFrame;
                int read = record.read(pcm, 0, wanted);
                if (read < 0) {
                    Log.e(TAG, "AudioRecord.read failed: " + read);
                    // The dequeued input buffer must be handed back, empty, or the encoder keeps
                    // holding it; the loop then ends and the worker releases everything.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, 0);
                    break;
                }
                input.put(pcm, 0, read);
                // The timestamp comes from the frames sent before this chunk: after 44100 frames,
                // the next chunk starts at 1,000,000 us.
                long ptsUs = frames * 1000000L / SAMPLE_RATE;
                frames += read / bytesPerFrame;
                codec.queueInputBuffer(inputIndex, 0, read, ptsUs, 0);
            }
            // Output is drained on every pass, even when no input buffer was free.
            drain(codec, info);
        }
    }

    private void drain(MediaCodec codec, MediaCodec.BufferInfo info) {
        while (running) {
            // A timeout of 0 returns at once, so draining never blocks the feeding loop.
            int index = codec.dequeueOutputBuffer(info, 0);
            if (index < 0) {
                // INFO_TRY_AGAIN_LATER or INFO_OUTPUT_FORMAT_CHANGED: nothing to hand on.
                if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    return;
                }
                continue;
            }
            // The AudioSpecificConfig (codec config) is not an access unit and stays here.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                FrameListener listener = frameListener;
                ByteBuffer output = codec.getOutputBuffer(index);
                if (listener != null && output != null) {
                    // The limit is set before the position, because moving the position past the
                    // old limit first would throw.
                    output.limit(info.offset + info.size);
                    output.position(info.offset);
                    listener.onFrame(output, info.size);
                }
            }
            // Every dequeued buffer is released, whether or not it was handed on, or the encoder
            // runs out of output buffers.
            codec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * The recorder is stopped and released before the encoder, so no more PCM is produced while
     * the encoder shuts down.
     */
    private static void release(AudioRecord record, MediaCodec codec) {
        try {
            record.stop();
        } catch (IllegalStateException ignored) {
            // Not recording any more.
        }
        record.release();
        try {
            codec.stop();
        } catch (IllegalStateException ignored) {
            // Already stopped or in error; release below still frees it.
        }
        codec.release();
    }
}
