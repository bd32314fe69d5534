/*
 * Runs MirrorSession against Robolectric's display manager and a shadowed AVC encoder; the tests
 * read Phone.Encoder's lists as the codecs created and the parameter bundles set. Buffers injected
 * with Phone.encode reach the session's data listener, which queues them in received, and next()
 * takes them out in order. The tests pin the output order, with codec config before the key frame.
 * They also pin what a same-size resync and a size change each do to the encoder and the virtual
 * display, and that stop() can be called twice.
 */
package mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.view.Display;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaCodec;

import displaydevice.Phone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.Encoder.class)
public class MirrorSessionTest {

    /**
     * The three payloads differ so that each assertion can tell which one arrived; they are
     * compared byte for byte.
     */
    private static final byte[] CONFIG = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, (byte) 0xce};
    private static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x65, 1};
    private static final byte[] FRAME = {0, 0, 0, 1, 0x41, 2};

    /**
     * These are filled from whichever thread the session's callbacks run on, hence a blocking
     * queue and copy-on-write lists.
     */
    private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
    private final List<String> projectionCalls = new CopyOnWriteArrayList<>();
    private final List<MediaFormat> formats = new CopyOnWriteArrayList<>();
    private DisplayManager displayManager;
    private MirrorSession session;

    @Before
    public void setUp() {
        // Phone.Encoder's lists are static, so they are cleared before each test; otherwise a
        // codec from an earlier test would sit at index 0.
        Phone.Encoder.codecs.clear();
        Phone.Encoder.parameters.clear();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        Context context = RuntimeEnvironment.getApplication();
        displayManager = context.getSystemService(DisplayManager.class);
        // The supplier is called once for each encoder the session configures; formats counts
        // those calls, so two entries after a resize mean the encoder was built twice.
        session = new MirrorSession(context, startIntent(), 1280, 720, () -> {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720);
            formats.add(format);
            return format;
        }, false);
        // Only the slice from offset to offset + length belongs to this output, so that range is
        // copied out before it is queued.
        session.setDataListener((data, offset, length) ->
                received.add(Arrays.copyOfRange(data, offset, offset + length)));
    }

    @After
    public void tearDown() {
        // stop() runs after every test, including the one that has already stopped the session
        // twice, so a third call must be harmless as well.
        session.stop();
    }

    @Test
    public void handsOnCodecConfigFirstThenFramesInOrder() throws Exception {
        // The session creates its encoder in the constructor, so codecs.get(0) exists before any
        // test body runs.
        MediaCodec codec = Phone.Encoder.codecs.get(0);
        Phone.encode(codec, CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        Phone.encode(codec, KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        Phone.encode(codec, FRAME, 0);

        assertArrayEquals(CONFIG, next());
        assertArrayEquals(KEY_FRAME, next());
        assertArrayEquals(FRAME, next());
    }

    @Test
    public void resyncAtSameSizeResendsCodecConfigBeforeTheKeyFrame() throws Exception {
        MediaCodec codec = Phone.Encoder.codecs.get(0);
        Phone.encode(codec, CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        Phone.encode(codec, KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // The first config and key frame are drained so the checks below see only what follows the
        // resync.
        next();
        next();

        // At an unchanged 1280x720 with the flag true, the encoder must stay (still one codec) and
        // receive a REQUEST_SYNC_FRAME parameter instead of being rebuilt.
        session.updateResolution(1280, 720, true);
        Phone.encode(codec, FRAME, 0);
        Phone.encode(codec, KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);

        assertEquals(1, Phone.Encoder.codecs.size());
        assertTrue(Phone.Encoder.parameters.get(0)
                .containsKey(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME));
        // The frame encoded before the key frame passes through as it is; then the stored config
        // is sent again ahead of the key frame, although the encoder never produced a second one.
        assertArrayEquals(FRAME, next());
        assertArrayEquals(CONFIG, next());
        assertArrayEquals(KEY_FRAME, next());
    }

    @Test
    public void newSizeRecreatesEncoderAndResizesDisplay() throws Exception {
        // Switching to 720x1280 with the flag false rebuilds the encoder (a second codec and a
        // second supplier call) and resizes the virtual display to match.
        session.updateResolution(720, 1280, false);

        assertEquals(2, Phone.Encoder.codecs.size());
        assertEquals(2, formats.size());
        Point size = new Point();
        displayManager.getDisplay(session.getDisplayId()).getRealSize(size);
        assertEquals(new Point(720, 1280), size);
        // Output now comes from the new codec at index 1.
        Phone.encode(Phone.Encoder.codecs.get(1), CONFIG, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        assertArrayEquals(CONFIG, next());
    }

    @Test
    public void stopReleasesDisplayAndProjectionOnce() {
        int displayId = session.getDisplayId();
        assertNotNull(displayManager.getDisplay(displayId));

        // Two calls must still stop the projection only once, counted by the "stop" entries that
        // Phone records in projectionCalls.
        session.stop();
        session.stop();

        assertNull(displayManager.getDisplay(displayId));
        // After stop the display is gone, and getDisplayId reports Display.INVALID_DISPLAY.
        assertEquals(Display.INVALID_DISPLAY, session.getDisplayId());
        assertEquals(1, projectionCalls.stream().filter("stop"::equals).count());
    }

    /** The service's start intent, with the consent result as ProjectionActivity hands it on. */
    private Intent startIntent() {
        // The result code and the grant intent travel under the two extra keys the session reads;
        // calls made on the granted projection are read back from projectionCalls.
        return new Intent()
                .putExtra("actions.service.result.code.key", Activity.RESULT_OK)
                .putExtra("actions.service.result.intent.key", Phone.projectionGrant(projectionCalls));
    }

    private byte[] next() throws InterruptedException {
        // The 5-second limit makes missing output fail with a message instead of hanging the test.
        byte[] data = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no data from the encoder", data);
        return data;
    }
}
