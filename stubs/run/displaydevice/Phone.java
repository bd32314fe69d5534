// Stand-in for the phone's system around the app, used by tests and the start command: Robolectric
// records what the app starts but runs none of it, so this delivers started services, shows the
// activities the user would see, answers the screen-capture consent as the user would, and is the
// screen the encoder captures and the sound the app's playback capture records.
package displaydevice;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Surface;

import com.karumi.dexter.DexterActivity;
import com.teltetix.usbdisplay.api.jrpc.Client;
import com.teltetix.usbdisplay.activity.UsbAccessoryActivity;
import com.teltetix.usbdisplay.activity.UsbDeviceActivity;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.service.ProjectionActivity;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import state.MirrorState;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbShadows.Manager.class, UsbShadows.Connection.class, UsbShadows.Request.class,
        UsbShadows.Device.class, Phone.Encoder.class, Phone.PlaybackCapture.class})
public abstract class Phone {
    protected static final String MIRROR = "com.teltetix.ezdisplay.service.";
    protected static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1f, 0, 0, 0, 1, 0x68, (byte) 0xce};
    protected static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x65, 1, 2, 3};

    /** ShadowMediaCodec has no input surface; this one gives one and keeps the codecs and the parameters set on them. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        public static final List<MediaCodec> codecs = new CopyOnWriteArrayList<>();
        public static final List<Bundle> parameters = new CopyOnWriteArrayList<>();
        @RealObject private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            codecs.add(codec);
            // The returned Surface rests on a new SurfaceTexture and is not linked to the codec,
            // so nothing drawn on it reaches the encoder, unlike a real MediaCodec input surface,
            // which feeds the codec; buffers get in only through encode below.
            return new Surface(new SurfaceTexture(0));
        }

        @Implementation
        protected void setParameters(Bundle params) {
            // The parameters are only recorded and never applied. A real MediaCodec acts on them;
            // for example, a sync-frame request makes it emit a key frame, which this shadow never
            // does by itself.
            parameters.add(params);
        }
    }

    /**
     * The system's playback capture: a recorder of what plays, in the builder's format and size.
     * Robolectric has no audio service to take the capture policy, so this stands for both; as a
     * phone's, the policy is refused to an app without RECORD_AUDIO.
     */
    @Implements(AudioRecord.Builder.class)
    public static class PlaybackCapture {
        @RealObject private AudioRecord.Builder builder;

        @Implementation
        protected AudioRecord buildAudioPlaybackCaptureRecord() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new UnsupportedOperationException("Error: could not register audio policy");
            }
            // Only the builder's format and buffer size are read, so any playback-capture
            // configuration given to the builder is ignored. On Android, the capture records only
            // the playback that this configuration allows.
            return new AudioRecord(new AudioAttributes.Builder().setInternalCapturePreset(MediaRecorder.AudioSource.REMOTE_SUBMIX)
                    .build(), ReflectionHelpers.getField(builder, "mFormat"),
                    ReflectionHelpers.getField(builder, "mBufferSizeInBytes"), AudioManager.AUDIO_SESSION_ID_GENERATE);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final DisplayAdapter adapter = new DisplayAdapter("/dev/bus/usb/001/002");
    /** Every activity and service intent the app started, in order. */
    protected final List<Intent> activities = new ArrayList<>(), services = new ArrayList<>();
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final List<ActivityController<?>> shown = new ArrayList<>();
    private int startId;
    /** What the user answers when the app asks for RECORD_AUDIO at the capture consent. */
    protected boolean allowAudio = true;

    @Before
    public void setUpPhone() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("need_show_privacy", false)
                .putString("api_base_url", "http://127.0.0.1:9").putString("ping_host", "127.0.0.1").commit();
        app.getSharedPreferences("usbdisplay.preference", 0).edit().putBoolean("show_cast_guide", false).commit();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        Encoder.codecs.clear();
        Encoder.parameters.clear();
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in)));
        DisplayAdapter.whileWaiting = this::pump;
        // What plays, in real time: 16-bit stereo at 44.1 kHz is 176,400 bytes a second.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Nothing is written into audioData, so the caller gets back whatever the buffer
                // already held, whereas a real recorder fills it with captured sound. Only the
                // real-time pacing is imitated: a 3,528-byte read sleeps 3528 * 1000 / 176400 = 20
                // ms, and a read too small for a whole millisecond still sleeps 1 ms.
                sleep(Math.max(1, sizeInBytes * 1000L / 176400));
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDownPhone() {
        try {
            if (running.containsKey(UsbAccessoryMirrorService.class.getName())) {
                deliver(new Intent(app, UsbAccessoryMirrorService.class).setAction(MIRROR + "stopmirror"));
            }
        } finally {
            unplugAll();
        }
    }

    /** DeviceManager and the service's capture flag outlive a test: leave both as a fresh phone has them. */
    private void unplugAll() {
        adapter.close();
        resetDevices();
        for (ActivityController<?> controller : shown) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        running.values().forEach(ServiceController::destroy);
        UsbShadows.Manager.forget();
    }

    /** Leaves the process-wide DeviceManager as a fresh phone has it: no client, info, audio state or mirroring. */
    public static void resetDevices() {
        DeviceManager devices = DeviceManager.getInstance();
        for (Object client : new ArrayList<Object>(devices.getClients().values())) {
            ((Client) client).setExceptionListener(null);
            devices.disconnect(client);
        }
        devices.setDeviceInfo(null);
        // setConfig publishes what it gets, and null cannot be published.
        ReflectionHelpers.setField(devices, "config", null);
        devices.setConnectionState(MirrorState.IDLE);
    }

    /** Lets the main looper run, delivers every service intent started meanwhile, notes started activities. */
    protected void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            services.add(next);
            deliver(next);
        }
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            activities.add(next);
        }
    }

    @SuppressWarnings("unchecked")
    protected void deliver(Intent intent) {
        ServiceController<?> service = running.computeIfAbsent(intent.getComponent().getClassName(), name -> {
            try {
                return Robolectric.buildService((Class<? extends android.app.Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        service.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pump();
            sleep(5);
        }
    }

    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Service intents started with this action (the part after the common prefix). */
    protected long started(String action) {
        return services.stream().filter(i -> (MIRROR + action).equals(i.getAction())).count();
    }

    /** The latest activity intent started for this class, taken off the list. */
    protected Intent take(Class<? extends Activity> type) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).getComponent() != null
                    && type.getName().equals(activities.get(i).getComponent().getClassName())) {
                return activities.remove(i);
            }
        }
        return null;
    }

    protected <T extends Activity> T show(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller);
        pump();
        return controller.get();
    }

    /** The system finds the adapter plugged in and opens the app's matching activity. */
    protected void attach(UsbDevice device) {
        show(UsbDeviceActivity.class, new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, device));
    }

    protected void attach(UsbAccessory accessory) {
        show(UsbAccessoryActivity.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
    }

    protected MirrorState state() {
        return DeviceManager.getInstance().getConnectionState();
    }

    protected Intent consent() {
        return consent(true);
    }

    /** Waits for the app to ask for screen capture, then the user accepts (answering audio as allowAudio says) or refuses. */
    protected Intent consent(boolean accept) {
        await("the capture consent screen", () -> activities.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(ProjectionActivity.class.getName())));
        Intent request = take(ProjectionActivity.class);
        ProjectionActivity projection = show(ProjectionActivity.class, request);
        Intent dexter = take(DexterActivity.class);
        if (dexter != null && allowAudio) {
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            show(DexterActivity.class, dexter);
        } else if (dexter != null) {
            DexterActivity prompt = show(DexterActivity.class, dexter);
            ShadowActivity.PermissionsRequest asked = shadowOf(prompt).getLastRequestedPermission();
            prompt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED});
            pump();
        }
        ShadowActivity shadow = shadowOf(projection);
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        assertNotNull("no capture consent asked", ask);
        shadow.receiveResult(ask.intent, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                accept ? projectionGrant(new ArrayList<>()) : null);
        pump();
        return request;
    }

    /**
     * The consent result with a projection token, as the system's dialog returns it; the names of
     * the calls the app makes on the projection go to calls.
     */
    public static Intent projectionGrant(List<String> calls) {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(Phone.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "applyVirtualDisplayFlags": return args[0];
                        default:
                            Class<?> type = method.getReturnType();
                            // Every projection call not listed above succeeds without doing
                            // anything: boolean calls return true, int calls return 0 and all
                            // others return null. A real projection does its own work, such as
                            // stopping or reporting state.
                            return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }

    /** The screen shows something: the encoder turns out its codec config, then a key frame. */
    protected void screen() {
        frame(SPS, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        frame(KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
    }

    /** One encoded buffer out of the newest encoder. */
    protected void frame(byte[] bytes, int flags) {
        await("the encoder", () -> !Encoder.codecs.isEmpty());
        encode(Encoder.codecs.get(Encoder.codecs.size() - 1), bytes, flags);
    }

    /** Puts one buffer through a shadow codec, which hands it out as encoded. */
    public static void encode(MediaCodec codec, byte[] bytes, int flags) {
        int index = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(index).put(bytes);
        codec.queueInputBuffer(index, 0, bytes.length, 0, flags);
    }

    /** How many frames reached the adapter starting with an SPS. */
    protected long spsReceived() {
        return adapter.received("h264").stream().filter(r -> r.head.length > 4 && r.head[4] == 0x67).count();
    }

    /** Plugs the adapter in ('a'ccessory, 'h'id or 'b'ulk), lets the app connect and mirror until frames arrive. */
    protected void mirrorOn(char kind) {
        if (kind == 'a') {
            attach(adapter.plugAccessory(true));
        } else if (kind == 'h') {
            attach(adapter.plugHid(true));
            adapter.await("heartbeat", 1);
            adapter.notifyAccessoriesReady();
        } else {
            attach(adapter.plugBulk(true));
        }
        consent();
        screen();
        await("mirroring", () -> state() == MirrorState.MIRROR_ON && adapter.count("h264") >= 2);
    }
}
