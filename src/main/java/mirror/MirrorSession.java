/*
 * Owns one screen-mirroring session from consent to teardown. The constructor turns the consent
 * extras into a MediaProjection, starts an H.264 encoder whose input surface backs a virtual
 * display, and optionally starts audio capture. Each VideoEncoder drains its codec on its own
 * thread, but that thread first waits on listenerLock until setDataListener supplies a listener,
 * so no output is dequeued before there is a listener. updateResolution swaps encoders under the
 * object lock, and stop tears everything down and ends the projection. After stop, the mutators
 * return without effect.
 */
package mirror;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import audio.FrameSource;

/**
 * Mirrors the screen through a MediaProjection into an H.264 encoder and, optionally, the played
 * audio into AAC-ELD. Encoded video reaches the {@link DataListener} on the encoder's thread.
 */
public class MirrorSession {

    public interface FormatProvider {
        /** The encoder format; asked again whenever the encoder is recreated for a new size. */
        MediaFormat getFormat();
    }

    public interface DataListener {
        /**
         * One encoder output buffer, starting with its Annex-B start code. The array is fresh
         * for every call and holds exactly this buffer (offset 0, length data.length). The codec
         * config (SPS/PPS) comes first, as its own call.
         */
        void onData(byte[] data, int offset, int length);
    }

    private static final String TAG = "MirrorSession";
    private static final String DISPLAY_NAME = "SCREENCAST_VIRTUAL";
    /**
     * Extra keys under which the starting intent carries the consent result code and data. The
     * data must be present for a projection to be made.
     */
    private static final String EXTRA_RESULT_CODE = "actions.service.result.code.key";
    private static final String EXTRA_RESULT_DATA = "actions.service.result.intent.key";
    /**
     * 10 ms per dequeue, so the drain loop rechecks quit at least that often.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10 * 1000;
    /**
     * Upper bound on how long stopDraining waits for a drain thread to end.
     */
    private static final long JOIN_TIMEOUT_MS = 1000;

    private final FormatProvider formatProvider;
    private final DisplayManager displayManager;
    private final MediaProjection projection;
    /**
     * Captured once and used both at creation and on every resize, so the display density never
     * changes during the session.
     */
    private final int densityDpi;
    // Display and projection callbacks come on the main thread, after the service's setters ran.
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards the hand-off of dataListener to waiting drain threads. setDataListener takes only
     * this lock, never the object lock, so it does not wait for updateResolution or stop to
     * finish.
     */
    private final Object listenerLock = new Object();

    private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // The virtual display is stopped with the projection, and its onStopped reaches the
            // caller's VirtualDisplay.Callback, which stops this session.
            Log.i(TAG, "MediaProjection stopped");
        }
    };

    // Created with the display, before the caller can set its own callback, so it forwards.
    private final VirtualDisplay.Callback displayCallback = new VirtualDisplay.Callback() {
        @Override
        public void onPaused() {
            VirtualDisplay.Callback callback = virtualDisplayCallback;
            if (callback != null) {
                callback.onPaused();
            }
        }

        @Override
        public void onResumed() {
            VirtualDisplay.Callback callback = virtualDisplayCallback;
            if (callback != null) {
                callback.onResumed();
            }
        }

        @Override
        public void onStopped() {
            VirtualDisplay.Callback callback = virtualDisplayCallback;
            if (callback != null) {
                callback.onStopped();
            }
        }
    };

    /**
     * Volatile because drain threads read it without a lock once their wait is over.
     */
    private volatile DataListener dataListener;
    /**
     * Written by the caller and read on the main thread by the forwarding callback. stop nulls it,
     * so events handled after stop reach no caller callback.
     */
    private volatile VirtualDisplay.Callback virtualDisplayCallback;
    private DisplayManager.DisplayListener displayListener;
    private VirtualDisplay virtualDisplay;
    private VideoEncoder encoder;
    private FrameSource frameSource;
    /**
     * Current size, which updateResolution compares against to tell a resize from a sync request.
     */
    private int width;
    private int height;
    /**
     * Set once by stop and, like the fields above it, guarded by the object lock.
     */
    private boolean stopped;

    /**
     * Starts mirroring at once. intent is the service's start intent with the projection consent
     * (result code and data) as extras. Throws IllegalStateException if no projection or encoder
     * can be had.
     */
    public MirrorSession(Context context, Intent intent, int width, int height,
                         FormatProvider formatProvider, boolean audioEnabled) {
        this.width = width;
        this.height = height;
        this.formatProvider = formatProvider;
        displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        densityDpi = context.getResources().getDisplayMetrics().densityDpi;

        // Defaults to RESULT_CANCELED when absent, and with that code getMediaProjection gives
        // null, which leads to the exception below.
        int resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, Activity.RESULT_CANCELED);
        Intent resultData;
        // The typed getParcelableExtra exists from API 33; older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            resultData = intent.getParcelableExtra(EXTRA_RESULT_DATA, Intent.class);
        } else {
            resultData = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        }
        MediaProjectionManager projectionManager = (MediaProjectionManager)
                context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        projection = resultData == null ? null
                : projectionManager.getMediaProjection(resultCode, resultData);
        if (projection == null) {
            throw new IllegalStateException("No media projection for result code " + resultCode);
        }
        // Required from API 34 before the virtual display is created; harmless before.
        projection.registerCallback(projectionCallback, handler);

        try {
            // The encoder is made first because the display needs its input surface at creation.
            encoder = new VideoEncoder(formatProvider.getFormat());
            virtualDisplay = projection.createVirtualDisplay(DISPLAY_NAME, width, height,
                    densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC
                            | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    encoder.surface, displayCallback, handler);
        } catch (IOException | RuntimeException e) {
            // stop releases whatever was made so far. The projection is always non-null at this
            // point, so its unregister and stop are reached.
            stop();
            throw new IllegalStateException("Cannot start screen capture", e);
        }

        // Playback capture needs API 29, so on older versions audio is skipped and
        // setFrameListener does nothing.
        if (audioEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            frameSource = new FrameSource(projection);
            frameSource.start();
        }
    }

    /** Takes the encoded video. Output waits for this listener, so none is lost before it. */
    public void setDataListener(DataListener listener) {
        synchronized (listenerLock) {
            dataListener = listener;
            // Wakes every drain thread parked in run so each can start dequeuing.
            listenerLock.notifyAll();
        }
    }

    /** Takes the encoded audio; only used when the session was made with audio enabled. */
    public void setFrameListener(FrameSource.FrameListener listener) {
        if (frameSource != null) {
            frameSource.setFrameListener(listener);
        }
    }

    /** Registers listener with the DisplayManager (main thread) until stop. */
    public synchronized void setDisplayListener(DisplayManager.DisplayListener listener) {
        // After stop, no listener is registered, so nothing outlives the session.
        if (stopped) {
            return;
        }
        // Only one listener is kept at a time: the previous one is unregistered before the new one
        // is registered, and null just removes it.
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
        }
        displayListener = listener;
        if (listener != null) {
            displayManager.registerDisplayListener(listener, handler);
        }
    }

    /** Gets the virtual display's pause, resume and stop events (main thread) until stop. */
    public void setVirtualDisplayCallback(VirtualDisplay.Callback callback) {
        virtualDisplayCallback = callback;
    }

    /** The virtual display's id, or Display.INVALID_DISPLAY once stopped. */
    public synchronized int getDisplayId() {
        return virtualDisplay == null ? Display.INVALID_DISPLAY
                : virtualDisplay.getDisplay().getDisplayId();
    }

    /**
     * A new size recreates the encoder with a fresh format and resizes the display onto it. The
     * same size with isSync asks for a key frame, sent after the codec config again, so the
     * device can start a new stream.
     */
    public synchronized void updateResolution(int width, int height, boolean isSync) {
        // Ignored after stop, or when no display exists.
        if (stopped || virtualDisplay == null) {
            return;
        }
        // For example, 1280x720 to 1280x720 with isSync only sets resendConfig and asks the codec
        // for a sync frame. 1280x720 to 1920x1080 takes the rebuild path below whatever isSync is.
        if (width == this.width && height == this.height) {
            if (isSync && encoder != null) {
                encoder.requestSyncFrame();
            }
            return;
        }
        this.width = width;
        this.height = height;
        VideoEncoder old = encoder;
        // Nulled during the swap, so if the new encoder cannot be made, encoder stays null and
        // later sync requests are skipped.
        encoder = null;
        // The old encoder stops delivering first, so none of its frames follow the new SPS. Its
        // surface stays on the display until the new one replaces it: a display without a
        // surface turns off, which the caller takes for the end of capture.
        if (old != null) {
            old.stopDraining();
        }
        try {
            encoder = new VideoEncoder(formatProvider.getFormat());
            virtualDisplay.resize(width, height, densityDpi);
            virtualDisplay.setSurface(encoder.surface);
        } catch (IOException | RuntimeException e) {
            // A failure is only logged. width and height already hold the new size, so a later
            // call with that same size is treated as a sync request, not a rebuild.
            Log.e(TAG, "Cannot recreate the encoder for " + width + "x" + height, e);
        }
        if (old != null) {
            // Released only after the display has taken the new surface. release calls
            // stopDraining again, which may wait up to another JOIN_TIMEOUT_MS if the old thread
            // is still running.
            old.release();
        }
    }

    /** Releases the display, encoder, audio and projection. Safe to call more than once. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        // Set first, so a repeated or reentrant call, and every later setter, returns early.
        stopped = true;
        // Nulled before the display is released, so no pause, resume or stop events raised during
        // teardown reach the caller.
        virtualDisplayCallback = null;
        if (displayListener != null) {
            displayManager.unregisterDisplayListener(displayListener);
            displayListener = null;
        }
        if (frameSource != null) {
            frameSource.stop();
            frameSource = null;
        }
        // The display is released before the encoder, so it is not left rendering into a released
        // surface.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        // The projection goes last. Unregistering first keeps this session's own callback out of
        // its onStop for this stop.
        projection.unregisterCallback(projectionCallback);
        projection.stop();
    }

    /** An H.264 encoder fed by its input surface, drained on its own thread. */
    private final class VideoEncoder implements Runnable {
        final MediaCodec codec;
        final Surface surface;
        private final Thread thread;
        private volatile boolean quit;
        /**
         * Set by requestSyncFrame on any thread and cleared on the drain thread once a config, or
         * the awaited key frame, goes out.
         */
        private volatile boolean resendConfig;
        /**
         * Latest codec config. Only the drain thread touches it, and it is kept so it can be sent
         * again before a requested key frame.
         */
        private byte[] codecConfig;
        /**
         * True while consecutive config buffers arrive, so they are joined into one codecConfig.
         */
        private boolean lastWasConfig;

        VideoEncoder(MediaFormat format) throws IOException {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            // If configure, surface creation or start throws, the codec is released before
            // rethrowing, so a failed constructor leaves no codec behind.
            try {
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                surface = codec.createInputSurface();
                codec.start();
            } catch (RuntimeException e) {
                codec.release();
                throw e;
            }
            // The drain thread starts at once but parks in run until a data listener exists.
            thread = new Thread(this, "MirrorSession-video");
            thread.start();
        }

        void requestSyncFrame() {
            // Set before the codec request, so the key frame that the request produces is certain
            // to find the flag set.
            resendConfig = true;
            Bundle params = new Bundle();
            // The key asks for a sync frame soon, and 0 is the value it expects.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                codec.setParameters(params);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Cannot request a sync frame", e);
            }
        }

        @Override
        public void run() {
            // Parks until setDataListener gives a listener or stopDraining sets quit.
            synchronized (listenerLock) {
                while (dataListener == null && !quit) {
                    try {
                        listenerLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupt while parked ends the thread without touching the codec.
                        return;
                    }
                }
            }
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            try {
                while (!quit) {
                    // Times out after 10 ms, so quit is rechecked regularly even when there is no
                    // output.
                    int index = codec.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
                    if (index < 0) {
                        // Try again later or a format change: nothing to hand on.
                        continue;
                    }
                    byte[] data = null;
                    ByteBuffer output = codec.getOutputBuffer(index);
                    // Zero-size buffers, such as a bare end-of-stream marker, deliver nothing, but
                    // they are still released and their flags still checked.
                    if (output != null && info.size > 0) {
                        // A new array per buffer, which the fresh-array promise of DataListener
                        // relies on.
                        data = new byte[info.size];
                        // The limit is set before the position so the position can never exceed
                        // it. The copy then takes exactly info.size bytes from info.offset: for
                        // example, offset 0 and size 1500 copy bytes 0 to 1499.
                        output.limit(info.offset + info.size);
                        output.position(info.offset);
                        output.get(data);
                    }
                    // The buffer goes back to the codec before delivery, so a slow listener does
                    // not hold codec buffers.
                    codec.releaseOutputBuffer(index, false);
                    if (data != null) {
                        deliver(data, info.flags);
                    }
                    // End of stream ends the loop; quit is the only other way out.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            } catch (IllegalStateException e) {
                // The codec was released under us after a join timeout, or failed.
                if (!quit) {
                    Log.e(TAG, "Video encoding failed", e);
                }
            }
        }

        private void deliver(byte[] data, int flags) {
            // Read once, so a replayed config and the buffer itself go to the same listener.
            DataListener listener = dataListener;
            if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                // Some encoders give SPS and PPS as two config buffers; keep them together.
                codecConfig = lastWasConfig ? concat(codecConfig, data) : data.clone();
                lastWasConfig = true;
                // The config is going out with this call, so a pending resend is no longer needed.
                resendConfig = false;
            } else {
                lastWasConfig = false;
                // Waits for a key frame, not just any frame, so the replayed config lands right
                // before a frame the device can start decoding from.
                if (resendConfig && (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                    resendConfig = false;
                    if (codecConfig != null && listener != null) {
                        // A copy is handed out, so codecConfig stays intact for later replays
                        // whatever the listener does with its array.
                        listener.onData(codecConfig.clone(), 0, codecConfig.length);
                    }
                }
            }
            // Every buffer, config included, is delivered once as it arrives. A replayed config is
            // an extra call just before its key frame.
            if (listener != null) {
                listener.onData(data, 0, data.length);
            }
        }

        void stopDraining() {
            synchronized (listenerLock) {
                // quit is set under listenerLock, so a thread about to wait in run cannot miss the
                // notify.
                quit = true;
                listenerLock.notifyAll();
            }
            try {
                // Bounded wait. If the thread is still busy afterwards, the caller goes on anyway.
                thread.join(JOIN_TIMEOUT_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }

        void release() {
            // Draining is stopped before the codec, so the drain thread has normally left
            // dequeueOutputBuffer by the time stop runs.
            stopDraining();
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                Log.w(TAG, "Encoder stop failed", e);
            }
            codec.release();
            if (surface != null) {
                surface.release();
            }
        }
    }

    /**
     * Returns a new array holding first and then second. Neither input is changed.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        return both;
    }
}
