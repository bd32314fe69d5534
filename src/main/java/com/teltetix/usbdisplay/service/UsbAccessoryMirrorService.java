/*
 * Runs a started Android service that connects USB accessories and USB host-mode devices through
 * the shared DeviceManager, captures the screen with a MirrorSession and streams the encoded
 * video, and optionally audio, to every connected client. Work arrives as intent actions in
 * onStartCommand: device processing scans attached devices and asks for USB permission one device
 * at a time, init creates or reuses clients, startmirror turns a projection grant into a running
 * capture, and stop, toggle and switch actions change the capture state. A broadcast receiver
 * handles detaches and permission results, and configuration changes recompute the
 * orientation-dependent capture size and push it to the clients and the session. State shared
 * between these paths includes the static capturing flag, the wake lock, the two device queues and
 * the pause and stop flags read by the encoder callbacks.
 */
package com.teltetix.usbdisplay.service;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltetix.usbdisplay.Application;
import com.teltetix.usbdisplay.api.jrpc.Client;
import com.teltetix.usbdisplay.api.jrpc.HidUsbClient;
import com.teltetix.usbdisplay.device.BitstreamLimit;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;

import app.util.DisplayUtils;
import app.util.Logger;
import app.util.SystemInfo;
import app.util.TimestampUtils;
import app.util.UrlEncoder;
import app.util.UsbDeviceFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import audio.FrameSource;

import mirror.MirrorSession;

import app.res.AppResources;

import app.common.CaptureDebug;

import state.MirrorState;

public class UsbAccessoryMirrorService extends Service {
    /**
     * Static, so every instance of this service reads the same value through isMirroring; set true
     * in startScreenCapture and false in finishCapture.
     */
    private static boolean capturing = false;
    private UsbManager usbManager;
    private PendingIntent permissionIntent;
    /**
     * Guards against repeated initMirror requests from onAllow. It is cleared by the startmirror
     * and cancelmirror actions, and by the 5000 ms timer in onAllow unless ProjectionActivity is
     * the current activity.
     */
    private boolean requestingScreenCapture = false;
    private int densityDpi;
    /**
     * screenWidth/screenHeight hold the base target size (1920x1080 or 1280x720, or the size the
     * device reports); the landscape and portrait pairs are the fitted results of that base, and
     * getCaptureWidth/getCaptureHeight choose between them by orientation.
     */
    private int screenWidth, screenHeight, landscapeWidth, landscapeHeight, portraitWidth, portraitHeight;
    /**
     * Built by createNotification or by the two switch notification methods, and posted through
     * startForeground.
     */
    private Notification notification;
    private PowerManager.WakeLock wakeLock;
    private MirrorSession mirrorSession;
    /**
     * Set true by stopScreenCapture and false when capture starts; the video and audio callbacks
     * drop output while it is true.
     */
    private boolean captureStopped;
    /**
     * Saved from the startmirror call and reused as the notification id passed to every
     * startForeground call.
     */
    private int startId;
    private Intent captureIntent;
    private DisplayManager displayManager;
    /**
     * Open only when CaptureDebug is enabled: a new file is opened in onResumed, each encoded
     * chunk is written in onData, and the stream is closed in finishCapture.
     */
    private FileOutputStream dumpStream;
    /**
     * Set by the init actions, extended with device and app query parameters in sendDeviceInfoUrl,
     * opened once and then set to null, so later chunks open nothing.
     */
    private String serviceUrl;
    private DeviceInfo deviceInfo;
    private int captureWidth;
    private int captureHeight;
    private Configuration configuration;
    /**
     * -10001 is the same default used when reading the result-code extra; a result code equal to
     * it is treated as no projection grant.
     */
    private int resultCode = -10001;
    /**
     * The last startmirror intent, which carries the projection result code and data; onAllow
     * re-sends it below API 34, and removeDevice clears it.
     */
    private Intent resultIntent;
    private Intent pendingStartIntent = null;

    /**
     * Decided on each startmirror: true only when the device supports AAC-ELD and the API level is
     * Q (29) or higher; it is passed to MirrorSession and enables the audio frame listener.
     */
    private boolean audioEnabled;
    /**
     * Queue of UsbDevices still waiting for permission; the head is the device whose request is
     * outstanding, and it is removed when the permission broadcast arrives.
     */
    private List unauthorizedDevices = new LinkedList();
    /**
     * Devices that already have permission, drained by processAuthorizedDevices; both queues are
     * cleared and rebuilt on every processdevices action.
     */
    private List authorizedDevices = new LinkedList();
    /**
     * Appending hashCode gives each service instance its own action, so usbReceiver only matches
     * broadcasts from the permissionIntent that this instance built in onCreate.
     */
    private final String usbPermissionAction = "com.teltetix.USB_PERMISSION." + hashCode();

    @Override
    public IBinder onBind(Intent intent) {
        // Only started-service use is supported; a bind attempt raises
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Builds the ongoing notification that startScreenCapture later posts through startForeground;
     * nothing is posted here. On O and later it also registers the low-importance channel and adds
     * a "Switch ON" action that sends the switch action back to this service.
     */
    private void createNotification() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                AppResources.ic_launcher);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel("ScreenMirrorChannelID", "Mirror", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("mirroring");
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
            intent.setAction("com.teltetix.ezdisplay.service.switch");
            // Request code 0 is also used for the switch_back PendingIntent, but the two intents
            // differ by action, so they stay separate PendingIntents; FLAG_UPDATE_CURRENT replaces
            // the extras of an existing one.
            PendingIntent myPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(AppResources.smallIcon)
                    .setContentTitle("Screen casting")
                    .addAction(new Notification.Action.Builder(null, "Switch ON", myPendingIntent).build())
                    .setChannelId("ScreenMirrorChannelID");

        } else {
            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(AppResources.smallIcon)
                    .setContentTitle("Screen casting");
        }

        // setOngoing keeps the notification from being swiped away while casting, and
        // setAutoCancel(false) keeps it after a tap.
        notification = builder
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
    }

    /**
     * From the real display only densityDpi is kept; the base capture size is fixed at 1920x1080
     * on large screens or 1280x720 otherwise, and updateSizeFromDevice may later replace it. Also
     * caches displayManager for the display listener in startScreenCapture.
     */
    private void initDisplayMetrics() {
        DisplayMetrics display = new DisplayMetrics();
        displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay()
                .getMetrics(display);
        if (DisplayUtils.isLargeScreen()) {
            screenWidth = 1920;
            screenHeight = 1080;
        } else {
            screenWidth = 1280;
            screenHeight = 720;
        }
        densityDpi = display.densityDpi;
    }

    /**
     * Fits the current base size with mode 2 and stores the result as the landscape capture size.
     */
    private void updateLandscapeSize() {
        // 2: landscape fit
        final Size landscapeSize = DisplayUtils.getFittedSize(this, screenWidth, screenHeight, 2);
        landscapeWidth = landscapeSize.getWidth();
        landscapeHeight = landscapeSize.getHeight();
    }

    /**
     * Fits with mode 1 for portrait. On large screens the base is forced back to 1920x1080, so a
     * device-reported 1280x720 gives a landscape fit of 1280x720 but a portrait fit of 1920x1080.
     */
    private void updatePortraitSize() {
        int targetWidth = screenWidth;
        int targetHeight = screenHeight;

        if(DisplayUtils.isLargeScreen()) {
            targetWidth = 1920;
            targetHeight = 1080;
        }

        // 1: portrait fit
        final Size portraitSize = DisplayUtils.getFittedSize(this, targetWidth, targetHeight, 1);
        portraitWidth = portraitSize.getWidth();
        portraitHeight = portraitSize.getHeight();
    }

    /**
     * Cancels notification id 1001; the foreground notification posted with startId is removed by
     * stopForeground(true) in stopScreenCapture.
     */
    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);
        notificationManager.cancel(1001);
    }

    /**
     * Synchronized with addDevice so a connect and a disconnect cannot interleave. The wake lock
     * is released even if other clients remain, because it is only re-acquired by
     * startScreenCapture.
     */
    private synchronized void removeDevice(Object device) {
        DeviceManager.getInstance().disconnect(device);
        releaseWakeLock();
        unregisterUsbReceiverIfIdle();
        // Clearing the saved grant makes the next onAllow ask the client for a new projection
        // instead of re-sending the old result.
        this.resultIntent = null;

        // The connection state drops to IDLE only when the last client has gone; with clients
        // left, the current state stays.
        if (DeviceManager.getInstance().getClients().size() == 0) {
            DeviceManager.getInstance().setConnectionState(MirrorState.IDLE);
        }
    }

    /**
     * A partial wake lock keeps the CPU running with the screen off so encoding and USB transfer
     * continue. A new lock is only made when the field is null, so repeated calls during one
     * capture do nothing.
     */
    private void acquireWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // The lock is acquired without a timeout, so it is held until releaseWakeLock runs.
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "usbdisplay:mirrorservice");
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        }
    }

    /**
     * Reads the stored configuration, so callers must check it for null first. For an undefined
     * orientation it falls back to the display rotation: ROTATION_0 or ROTATION_180 count as
     * portrait, ROTATION_90 or ROTATION_270 as landscape.
     */
    private boolean isPortrait() {
        final int orientation = configuration.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        } else {
            final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            final int rotation = wm.getDefaultDisplay().getRotation();
            return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180;
        }
    }

    // Returns the most recently used package of the last minute; this app itself
    // is skipped unless the flag is set.
    public static String findForegroundPackage(Context context, boolean isCurrentMirroring) {
        // Get a reference to the UsageStatsManager service
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        // Query the events in the last 60 seconds
        long endTime = System.currentTimeMillis();
        // 1000 * 60 = 60,000 ms before now marks the start of the query window.
        long beginTime = endTime - 1000 * 60; // 1 minute ago

        List<UsageStats> stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
        if (stats != null && !stats.isEmpty()) {

            // Keyed by lastTimeUsed, so lastKey is the newest entry; two packages with the same
            // timestamp keep only the one put last.
            TreeMap<Long, UsageStats> mySortedMap = new TreeMap<>();
            for (UsageStats usageStats : stats) {
                mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
            }

            boolean foundCurrentMirrorApp = false;
            // When this app is not in the foreground and the newest entry is this app, that entry
            // is dropped so the next newest is returned. Example: {100: A, 200: this app} returns
            // A; when the flag is true the newest is returned even if it is this app.
            if (!isCurrentMirroring && mySortedMap != null && !mySortedMap.isEmpty()) {
                Long last = mySortedMap.lastKey();
                String mostlyUsed = mySortedMap.get(last).getPackageName();
                if (mostlyUsed.equals(context.getPackageName())) {
                    mySortedMap.remove(last);
                } else {
                    foundCurrentMirrorApp = true;
                }
            }
            // Find the most recently used package
            if (foundCurrentMirrorApp || ( mySortedMap != null && !mySortedMap.isEmpty())) {
                // lastKey is read again here, so after a removal it is the next newest entry.
                Long last = mySortedMap.lastKey();
                String mostlyUsed = mySortedMap.get(last).getPackageName();
                return mostlyUsed;
            }
            // Reached when removing this app's entry left the map empty.
            return null;
        }

        // Reached when queryUsageStats returns null or an empty list, which happens when usage
        // access has not been granted.
        Logger.error("UsbAccessoryMirrorService", "No usage stats available. Make sure usage access is granted.");
        return null;
    }

    /**
     * Synchronized because a detach stops the capture on the main thread while the client's
     * exception listener may stop it on the link's reader thread.
     */
    private synchronized void releaseWakeLock() {
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            // Clearing the field lets acquireWakeLock create a fresh lock on the next capture.
            wakeLock = null;
        }
    }

    /**
     * Creates an AVC format sized to the capture size for the orientation at call time.
     */
    private MediaFormat createMediaFormat(final int bitrate, final int frameRate,
                                          final int iFrameInterval) {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                getCaptureWidth(), getCaptureHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setFloat(MediaFormat.KEY_FRAME_RATE, frameRate);
        // COLOR_FormatSurface makes the encoder take its frames from an input Surface rather than
        // from buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // KEY_I_FRAME_INTERVAL is in seconds, so the value 1 asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
        return format;
    }

    /**
     * Picks a preset by quality: 0 gives 3,840,000 bps at 60 fps, 1 gives 7,680,000 bps at 60 fps,
     * any other value 3,840,000 bps at 24 fps. A device bitstream limit for the current
     * orientation then replaces both values; startScreenCapture always asks for quality 1.
     */
    private MediaFormat createMirrorFormat(int quality) {
        MediaFormat format;
        switch (quality) {
            case 0:
                format = createMediaFormat(3840 * 1000, 60, 1);
                break;
            case 1:
                format = createMediaFormat(7680 * 1000, 60, 1);
                break;
            default:
                format = createMediaFormat(3840 * 1000, 24, 1);
                break;
        }
        // Read from DeviceManager on every call, so the limit follows the latest device info
        // rather than the deviceInfo field.
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
        if (deviceInfo != null) {
            // With no configuration yet the landscape limit is used, matching the landscape
            // fallback in getCaptureWidth/getCaptureHeight.
            boolean portrait = configuration != null && isPortrait();
            BitstreamLimit bitstreamLimit;
            if (portrait) {
                bitstreamLimit = deviceInfo.getPortrait_bitstream_limit();
            } else {
                bitstreamLimit = deviceInfo.getLandscape_bitstream_limit();
            }
            Logger.debug("eeee", "bitstreamLimit " + bitstreamLimit + " isPortrait " + portrait);
            if (bitstreamLimit != null) {
                // The limit is multiplied by 1000, the same scale as the presets: a limit of 5000
                // and 30 fps gives 5,000,000 bps at 30 fps.
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitstreamLimit.getBitrateLimit() * 1000);
                format.setFloat(MediaFormat.KEY_FRAME_RATE, bitstreamLimit.getFpsLimit());
            }
        }

        return format;
    }

    /**
     * Falls back to the landscape size when no configuration has been stored yet; the same rule
     * holds in getCaptureHeight.
     */
    private int getCaptureWidth() {
        if (configuration != null && isPortrait()) {
            return portraitWidth;
        } else {
            return landscapeWidth;
        }
    }

    private int getCaptureHeight() {
        if (configuration != null && isPortrait()) {
            return portraitHeight;
        } else {
            return landscapeHeight;
        }
    }

    /**
     * Called on startmirror and through configListener.updateAccessory when a client reports
     * device info. The fitted sizes are recomputed even when the device size is rejected, so they
     * always match the current base.
     */
    private void updateSizeFromDevice(DeviceInfo deviceInfo) {
        int deviceWidth = deviceInfo.getWidth();
        int deviceHeight = deviceInfo.getHeight();
        // Only a size that DisplayUtils.isValidSize accepts replaces the base; otherwise the size
        // from initDisplayMetrics or an earlier device stays.
        if (DisplayUtils.isValidSize(deviceWidth, deviceHeight)) {
            screenWidth = deviceWidth;
            screenHeight = deviceHeight;
        }

        updateLandscapeSize();
        updatePortraitSize();
        Logger.debug("UsbAccessoryMirrorService", " landscape w " + landscapeWidth + " h " + landscapeHeight + " portrait w " + portraitWidth + " h " + portraitHeight);
    }

    /**
     * Called for every encoded chunk in onData; it marks the connection MIRROR_ON and opens the
     * service URL at most once per init.
     */
    private void sendDeviceInfoUrl() {
        // The check keeps the state from being set again on every chunk.
        if(DeviceManager.getInstance().getConnectionState() != MirrorState.MIRROR_ON) {
            DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_ON);
        }
        // Query parameters are appended only when device info with a hostname is known; without a
        // hostname the base URL is opened without parameters. Each value is URL-encoded.
        if (serviceUrl != null && !serviceUrl.isEmpty() && deviceInfo != null && deviceInfo.getHostname() != null) {
            serviceUrl += "?hostname=" + UrlEncoder.encode(deviceInfo.getHostname())
                    + "&firmware_version=" + UrlEncoder.encode(deviceInfo.getFirmware_version())
                    + "&ota_vendor=" + UrlEncoder.encode(deviceInfo.getOta_vendor())
                    + "&deviceid=" + UrlEncoder.encode(deviceInfo.getDeviceid())
                    + "&os_type=" + UrlEncoder.encode(SystemInfo.getOsType())
                    + "&os_version=" + UrlEncoder.encode(SystemInfo.getOsVersion())
                    + "&manufacturer=" + UrlEncoder.encode(SystemInfo.getManufacturer())
                    + "&model=" + UrlEncoder.encode(SystemInfo.getModel())
                    + "&app_id=" + UrlEncoder.encode(SystemInfo.getAppId(this))
                    + "&app_version=" + UrlEncoder.encode(SystemInfo.getAppVersion(this));
        }
        // Clearing the URL after opening is what makes later chunks skip this block.
        if (serviceUrl != null && !serviceUrl.isEmpty()) {
            openUrl(serviceUrl);
            serviceUrl = null;
        }
    }

    /**
     * Restarts this app's own launch activity and hands over the URL as EXTRA_TEXT inside an
     * Intent stored under the "web url bundle" extra.
     */
    private void openUrl(String url) {
        String pkgName = getPackageName();
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkgName);
        Intent shareIntent = new Intent();
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        // NEW_TASK is required to start an activity from a service context; CLEAR_TASK removes the
        // app's existing task so the launch activity starts fresh with the URL.
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        launchIntent.putExtra("web url bundle", shareIntent);
        startActivity(launchIntent);
    }

    // Start an app on a specific display by its package name
    public void launchAppOnDisplay(Context context, String packageName, int displayId) {
        PackageManager pm = context.getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);

        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            ActivityOptions options = ActivityOptions.makeBasic();
            // setLaunchDisplayId asks the system to start the activity on the given display rather
            // than the default one.
            options.setLaunchDisplayId(displayId);

            context.startActivity(intent, options.toBundle());
            Logger.debug("dddd", "App started or resumed on display: " + displayId);
        } else {
            Logger.error("dddd", "App not found: " + packageName);
        }
    }


    /**
     * Builds the same ongoing notification as createNotification but with a "Switch Back" action
     * that sends switch_back, then reposts it through startForeground with startId so it replaces
     * the current one.
     */
    private void showSwitchBackNotification() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                AppResources.ic_launcher);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel("ScreenMirrorChannelID", "Mirror", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("mirroring");
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
            intent.setAction("com.teltetix.ezdisplay.service.switch_back");
            PendingIntent myPendingIntent =  PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(AppResources.smallIcon)
                    .setContentTitle("Screen casting")
                    .addAction(new Notification.Action.Builder(null, "Switch Back", myPendingIntent).build())
                    .setChannelId("ScreenMirrorChannelID");

        } else {
            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(AppResources.smallIcon)
                    .setContentTitle("Screen casting");
        }

        notification = builder
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        // On API 33 and above the media projection foreground type is declared with the
        // notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            this.startForeground(startId, notification);
        }
    }

    /**
     * Restores the "Switch ON" notification after a switch back, reposting it under the same
     * startId.
     */
    private void showSwitchOnNotification() {
        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                AppResources.ic_launcher);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(this.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel("ScreenMirrorChannelID", "Mirror", NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription("mirroring");
            notificationManager.createNotificationChannel(notificationChannel);

            Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
            intent.setAction("com.teltetix.ezdisplay.service.switch");
            PendingIntent myPendingIntent =  PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(AppResources.smallIcon)
                    .setContentTitle("Screen casting")
                    .addAction(new Notification.Action.Builder(null, "Switch ON", myPendingIntent).build())
                    .setChannelId("ScreenMirrorChannelID");

        } else {
            builder = new Notification.Builder(this)
                    .setLargeIcon(icon)
                    .setSmallIcon(AppResources.smallIcon)
                    .setContentTitle("Screen casting");
        }

        notification = builder
                .setAutoCancel(false)
                .setOngoing(true)
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            this.startForeground(startId, notification);
        }
    }

    /**
     * Package moved to the mirror display by switchOn; switchBack moves it to display 0 and clears
     * it, and null means there is nothing to move back.
     */
    private String pendingSwitchPackage = null;

    /**
     * Finds the app to move and launches it on the session's virtual display, so it needs a
     * running mirrorSession.
     */
    private void switchOn() {
        boolean myappForeground = isAppInForeground(UsbAccessoryMirrorService.this);
        // Passing whether this app is in the foreground decides whether this app may itself be
        // returned: when it is not in the foreground, a newest entry for this app is skipped.
        String myAppId = findForegroundPackage(UsbAccessoryMirrorService.this, myappForeground);
        Logger.debug("dddd", "switch_on pkg " + myAppId + " miraplug is foreground " + myappForeground);
        Toast.makeText(UsbAccessoryMirrorService.this, "switch_on " + myAppId,Toast.LENGTH_SHORT).show();
        // With no package found only the toast is shown and the notification stays unchanged.
        if (myAppId != null) {
            pendingSwitchPackage = myAppId;
            showSwitchBackNotification();
            launchAppOnDisplay(UsbAccessoryMirrorService.this, myAppId, mirrorSession.getDisplayId());
        }
    }

    /**
     * Does nothing unless an earlier switchOn recorded a package.
     */
    private void switchBack() {
        if (pendingSwitchPackage == null) {
            return;
        }

        showSwitchOnNotification();
        launchAppOnDisplay(UsbAccessoryMirrorService.this, pendingSwitchPackage, 0);
        pendingSwitchPackage = null;
    }

    /**
     * An accessory gets a client through connectAccessory, a UsbDevice through connectDevice plus
     * a projection listener; any other value, including the null passed by the test init action,
     * leaves client null and returns.
     */
    private synchronized void addDevice(Object device) {
        Client client = null;
        if (device instanceof UsbAccessory) {
            UsbAccessory accessory = (UsbAccessory) device;
            client = DeviceManager.getInstance().connectAccessory(this, configListener, accessory);
        } else if (device instanceof UsbDevice) {
            client = DeviceManager.getInstance().connectDevice(this, configListener, (UsbDevice) device);
            Client capturedClient = client;
            // The listener captures the new client so its callbacks can ask that client to start
            // or reset mirroring.
            client.setProjectionListener(new Client.ProjectionStartListener() {
                @Override
                public void onAllow() {

                    Logger.debug("eeee", "onAllow isMirroring " + isMirroring() + " " +
                            "DeviceControllerManager.getInstance().getState() " + DeviceManager.getInstance().getConnectionState() +
                            " hashcode " + capturedClient.hashCode() +
                            " isVideoFormatSent " + DeviceManager.getInstance().isAllVideoFormatSent() + " unauthorized size " + unauthorizedDevices.size());
                    Logger.debug("eeee", "is video sent " + DeviceManager.getInstance().isAllVideoFormatSent() + " unauthorized size " + unauthorizedDevices.size());
                    // A client allowed while mirroring is already on does not restart capture; it
                    // only gets the current resolution through notifyResolutionChanged on the main
                    // looper.
                    if(DeviceManager.getInstance().getConnectionState() != MirrorState.MIRROR_ON) {
                        int versionCode = Build.VERSION.SDK_INT;
                        // Below API 34 a saved projection grant is reused by sending startmirror
                        // back to this service with the same code and data; on API 34 and above it
                        // is never reused, so each start goes through initMirror.
                        if (resultIntent != null && versionCode < 34) {
                            int resultCode = resultIntent.getIntExtra("actions.service.result.code.key", -10001);
                            Intent resultData = (Intent) resultIntent.getParcelableExtra("actions.service.result.intent.key");
                            Intent service = new Intent(UsbAccessoryMirrorService.this, UsbAccessoryMirrorService.class);
                            service.setAction("com.teltetix.ezdisplay.service.startmirror");
                            service.putExtra("actions.service.result.code.key", resultCode);
                            service.putExtra("actions.service.result.intent.key", resultData);
                            startService(service);
                        } else if (!requestingScreenCapture) {
                            requestingScreenCapture = true;
                            Logger.debug("eeee", "mRequestingScreenCapture request screen capture");
                            capturedClient.initMirror();
                            Handler handler = new Handler(Looper.getMainLooper());
                            // After 5000 ms the flag is cleared unless ProjectionActivity is the
                            // current activity; if the state is still WAITING the client is also
                            // sent a reset.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Application app = Application.getInstance();
                                    if (app.getCurrentActivity() instanceof ProjectionActivity) {
                                        Logger.debug("eeee", "Already launched projection activity, don't send reset");
                                    } else {
                                        Logger.debug("eeee", "Reset mRequestingScreenCapture " + DeviceManager.getInstance().getConnectionState());
                                        requestingScreenCapture = false;
                                        if (DeviceManager.getInstance().getConnectionState() == MirrorState.WAITING) {
                                            capturedClient.sendReset();
                                        }
                                    }
                                }
                            }, 5000);
                        } else {
                            Logger.debug("eeee", "mRequestingScreenCapture is true");
                        }
                        // Registering again is harmless because registerUsbReceiver only registers
                        // once.
                        registerUsbReceiver();
                    } else {
                        // Posts the resolution update to the main looper instead of running it
                        // inside the callback.
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                notifyResolutionChanged(true);
                            }
                        });
                    }
                }

                @Override
                public void onDeny() {
                    Logger.debug("UsbAccessoryMirrorService", "OnDeny");
                }

                @Override
                public void onNoPairingInfoFound() {
                    // Only records the state; no capture or permission work follows.
                    DeviceManager.getInstance().setConnectionState(MirrorState.NO_PAIRING_INFO);
                }
            });
        }
        // Covers a device that matched neither type and a connect call that returned null.
        if (client == null) {
            return;
        }
        // A client error stops capture for every client and then removes the failing one; unlike
        // the detach path, it does not check how many clients remain.
        client.setExceptionListener(new Client.OnExceptionListener() {

            @Override
            public void onException(Client client, Exception e) {
                stopScreenCapture();
                removeDevice(client);
            }
        });
    }

    // Avoid duplicating device for hash map with String key.
    private void processAuthorizedDevices() {
        Logger.debug("eeee", "processAuthorizedDevices size " + authorizedDevices.size());
        // Removing from the head empties the queue as it goes, so each authorized device is
        // handled once per scan.
        while (authorizedDevices.size() > 0) {
            UsbDevice usbDevice = (UsbDevice) authorizedDevices.remove(0);
            Logger.debug("eeee", "processAuthorizedDevices device " + usbDevice.getDeviceId());
            String id = String.valueOf(usbDevice.getDeviceId());
            // Clients are keyed by the device id as a decimal string (id 1003 gives "1003"), so a
            // device that already has a client is skipped.
            if (DeviceManager.getInstance().getClient(id) == null) {
                Logger.debug("eeee", "create new client via device processAuthorizedDevices " + usbDevice);
                addDevice(usbDevice);
            }
        }
    }

    /**
     * Requests permission for the head of the queue without removing it; usbReceiver removes the
     * head when the result arrives and, after a grant, calls this again, so only one request is
     * outstanding at a time.
     */
    private void requestNextPermission() {
        // trigger next unauthorized device to request permission
        Logger.debug("eeee", "processUnauthorizedDevices size " + unauthorizedDevices.size());
        // An empty queue means every device is already authorized and nothing is requested.
        if (unauthorizedDevices.size() > 0) {
            UsbDevice usbDevice = (UsbDevice) unauthorizedDevices.get(0);
            Logger.debug("eeee", "request permission for device " + usbDevice.getDeviceId());
            // check auth or wait for authorization
            usbManager.requestPermission(usbDevice, permissionIntent);
        }
    }

    /**
     * Sends processdevices to this service so a rescan runs through the same onStartCommand path
     * as an external trigger.
     */
    private void scheduleDeviceProcessing() {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.processdevices");
        startService(intent);
    }

    /**
     * Pause flag for the toggle action: while false, onData drops every chunk but the session
     * keeps running; startmirror and stopScreenCapture set it back to true.
     */
    private boolean allowSendCapture = true;

    /**
     * Ends capture bookkeeping without stopping the session: closes the debug dump and clears the
     * static flag.
     */
    private void finishCapture() {
        if (CaptureDebug.isEnabled(getApplicationContext())) {
            if (dumpStream != null) {
                try {
                    dumpStream.flush();
                    dumpStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // After this isMirroring returns false, so stopScreenCapture and the resize paths treat
        // capture as over.
        capturing = false;
        cancelNotification();
    }

    /**
     * Recomputes the capture size for the current orientation and pushes it to every client and
     * then to the session; isSync is handed to the session unchanged.
     */
    private void notifyResolutionChanged(boolean isSync) {
        captureWidth = getCaptureWidth();
        captureHeight = getCaptureHeight();
        Collection<Client> clients = DeviceManager.getInstance().getClients().values();
        for (Client client : clients) {

            // HidUsbClient takes the new size directly; any other client has its video format
            // reset and sent again.
            if (client instanceof HidUsbClient) {
                HidUsbClient aoaClient = (HidUsbClient) client;
                aoaClient.setResolution(captureWidth, captureHeight);
            } else {
                client.resetVideoFormat();
                client.sendVideoFormatToServer();
            }
        }

        // Without a session only the clients are updated, so a later capture starts from the size
        // stored here.
        if (mirrorSession != null) {
            mirrorSession.updateResolution(captureWidth, captureHeight, isSync);
        }
    }

    /**
     * Needs createNotification and startId set first, because it posts the notification through
     * startForeground. Foreground status is entered before the session is built, as media
     * projection needs a foreground service.
     */
    private void startScreenCapture(Intent intent) {

        if (isMirroring()) {
            Logger.debug("UsbAccessoryMirrorService", "already capture");
            return;
        }
        // The wake lock is acquired before any other work, so the checks below run with it held.
        acquireWakeLock(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.startForeground(startId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            this.startForeground(startId, notification);
        }
        // Both flags are set before the session exists so the callbacks see a running capture as
        // soon as they fire.
        captureStopped = false;
        capturing = true;
        Logger.info("UsbAccessoryMirrorService", "startScreenCapture");
        captureWidth = getCaptureWidth();
        captureHeight = getCaptureHeight();

        Collection<Client> clients = DeviceManager.getInstance().getClients().values();
        for (Client client : clients) {

            if (client instanceof HidUsbClient) {
                HidUsbClient aoaClient = (HidUsbClient) client;
                aoaClient.setResolution(captureWidth, captureHeight);
            }
        }

        if (mirrorSession != null) {
            // Left running when its virtual display turned off.
            mirrorSession.stop();
        }
        // The format comes from a callback, so createMirrorFormat reads the orientation and device
        // limits when the session asks rather than when it is built.
        mirrorSession = new MirrorSession(this, intent, captureWidth, captureHeight, new MirrorSession.FormatProvider() {
            @Override
            public MediaFormat getFormat() {
                return createMirrorFormat(1);
            }
        }, audioEnabled);
        // Audio frames go out only while capture runs and after every client has its video format,
        // so no audio reaches a client before video.
        if (audioEnabled) {
            mirrorSession.setFrameListener(new FrameSource.FrameListener() {
                @Override
                public void onFrame(ByteBuffer buffer, int length) {
                    if (!captureStopped && DeviceManager.getInstance().isAllVideoFormatSent()) {
                        DeviceManager.getInstance().sendAudio(buffer, length);
                    }
                }
            });
        }
        mirrorSession.setDataListener(new MirrorSession.DataListener() {
            @Override
            public void onData(byte[] data, int offset, int length) {
                // Chunks are dropped while the toggle has paused sending or after capture has
                // stopped.
                if (!allowSendCapture) {
                    return;
                }

                if (captureStopped) {
                    return;
                }

                // The debug dump receives each chunk before the size check below, so it includes
                // chunks that are not sent.
                if (CaptureDebug.isEnabled(getApplicationContext())) {
                    try {
                        if (dumpStream != null) {
                            dumpStream.write(data, 0, data.length);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // A chunk is dropped when the current capture size differs in both dimensions from
                // the last size pushed: captured 1280x720 against a current 720x1280 is dropped.
                if(configListener.getWidth() != captureWidth && configListener.getHeight() != captureHeight){
                    Logger.debug(UsbAccessoryMirrorService.class.getSimpleName(), "width or height is not equal");
                    return;
                }

                // Once every client has its video format, each chunk is queued and the queue is
                // drained; before that, chunks only pile up in the queue.
                if (DeviceManager.getInstance().isAllVideoFormatSent()) {
                    DeviceManager.getInstance().enqueueH264Data(data);
                    DeviceManager.getInstance().dequeueH264Data();
                } else {
                    DeviceManager.getInstance().enqueueH264Data(data);
                }
                // Runs for every chunk; sendDeviceInfoUrl itself opens the URL only once.
                sendDeviceInfoUrl();

            }
        });
        mirrorSession.setDisplayListener(new DisplayManager.DisplayListener() {
            @Override
            public void onDisplayAdded(int displayId) {
                Logger.debug("UsbAccessoryMirrorService", "DisplayAdd");
            }

            @Override
            public void onDisplayChanged(int displayId) {
                Logger.debug("UsbAccessoryMirrorService", "DisplayChanged");
                Display display = displayManager.getDisplay(displayId);
                // Turning off the virtual display named "SCREENCAST_VIRTUAL" leaves foreground and
                // marks capture finished without stopping the session.
                if (display != null && "SCREENCAST_VIRTUAL".equals(display.getName()) && display.getState() == Display.STATE_OFF) {
                    stopForeground(true);
                    finishCapture();
                }
            }

            @Override
            public void onDisplayRemoved(int displayId) {
                Logger.debug("UsbAccessoryMirrorService", "DisplayRemove");
            }
        });
        // onResumed starts a new debug dump file and onStopped ends capture.
        mirrorSession.setVirtualDisplayCallback(new VirtualDisplay.Callback() {
            @Override
            public void onPaused() {
                Logger.info("UsbAccessoryMirrorService", "onPaused");
                super.onPaused();
            }

            @Override
            public void onResumed() {
                Logger.info("UsbAccessoryMirrorService", "onResumed");
                super.onResumed();
                if (CaptureDebug.isEnabled(getApplicationContext())) {
                    try {
                        File outputDir = Application.getAppContext().getExternalFilesDir("testscreencapture");
                        if (!outputDir.exists()) {
                            outputDir.mkdirs();
                        }
                        // The dump file is named with a UTC timestamp and the capture size, for
                        // example <time>_1280_720.h264. Each resume closes the last file and opens a new one.
                        if (dumpStream != null) {
                            dumpStream.close();
                        }
                        dumpStream = new FileOutputStream(new File(outputDir, TimestampUtils.formatUtc(new Date()) + "_" + getCaptureWidth() + "_" + getCaptureHeight() + ".h264"));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStopped() {
                Logger.info("UsbAccessoryMirrorService", "onStopped");
                super.onStopped();
                // stopScreenCapture returns early once capture is already off, and finishCapture
                // then marks capture as over in either case.
                stopScreenCapture();
                finishCapture();
            }
        });
    }

    public void setCaptureIntent(Intent intent) {
    	this.captureIntent = intent;
    }

    /**
     * Reacts to ACTION_CONFIGURATION_CHANGED only when the orientation changed. When
     * onConfigurationChanged has already stored the new orientation, the check below returns
     * early, so one rotation triggers one resize.
     */
    private BroadcastReceiver configReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Configuration newConfig = getResources().getConfiguration();
            Logger.debug("UsbAccessoryMirrorService", "ACTION_CONFIGURATION_CHANGED, W = " + getCaptureWidth() + ", H = " + getCaptureHeight() + ", isMirroring: " + isMirroring());
            // A null configuration counts as a change, so the first broadcast always stores it.
            if (configuration != null && configuration.orientation == newConfig.orientation) {
                Logger.debug("UsbAccessoryMirrorService", "Same orientation, return");
                return;
            }
            configuration = newConfig;
            if (isMirroring() && mirrorSession != null) {
                notifyResolutionChanged(false);
            }
        }
    };

    /**
     * Stores every configuration change unconditionally and resizes only while mirroring with a
     * session.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug("eeee", "onConfigurationChanged , W = " + getCaptureWidth() + ", H = " + getCaptureHeight() + ", isMirroring: " + isMirroring());
        configuration = newConfig;
        if (isMirroring() && mirrorSession != null) {
            notifyResolutionChanged(false);
        }
    }

    /**
     * Synchronized read of the static capturing flag.
     */
    public synchronized boolean isMirroring() {
        return capturing;
    }


    /**
     * Builds the USB permission PendingIntent once per instance with this instance's unique
     * action.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initDisplayMetrics();
        registerReceiver(configReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // On S and later the intent must be mutable so UsbManager can add EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED; the explicit package keeps the mutable broadcast within this
        // app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(usbPermissionAction);
            intent.setPackage(getPackageName());
            permissionIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_MUTABLE);
        } else {
            permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(usbPermissionAction), 0);
        }
    }

    /**
     * Stops capture and releases the wake lock before removing the USB receiver.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(configReceiver);
        stopScreenCapture();
        releaseWakeLock();
        // The registration flag is checked because unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        if (receiverRegistered) {
            unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }



    private boolean debugEnabled = false;



    // Check if the app is in the foreground
    public boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // Only the process whose name equals the package name counts.
                if (appProcess.processName.equals(context.getPackageName())) {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * START_NOT_STICKY is returned on every path, so the system does not recreate the service
     * after killing it. A null intent returns at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Handle the intent here
        String action = intent.getAction();
        if(action != null){
            Logger.debug("UsbAccessoryMirrorService","State Action = " + action);
        }

        if (action != null) {
            // The test variant stores the URL and configuration but passes null to addDevice,
            // which creates no client.
            if (action.equals("com.teltetix.ezdisplay.service.initaccessorymirrortest")) {
                serviceUrl = "https://www.ezcast.com/service/aoa";
                configuration = getResources().getConfiguration();
                addDevice(null);

            }else if (action.equals("com.teltetix.ezdisplay.service.initaccessorymirror")) {
                serviceUrl = "https://www.ezcast.com/service/aoa";
                configuration = getResources().getConfiguration();
                Bundle bundle = intent.getExtras();
                // Without extras, existing clients are re-initialised: a HidUsbClient that has not
                // sent its video format is told projection started, every other client is asked to
                // initMirror.
                if (bundle == null) {
                    Logger.debug("eeee", "bundle is null, use existed clients to mirror?");
                    Collection<Client> clients = DeviceManager.getInstance().getClients().values();

                    for (Client client : clients) {

                        if (client instanceof HidUsbClient) {
                            if (!client.isVideoFormatSent()) {
                                client.sendNotifyProjectionStarted();
                            } else {
                                client.initMirror();
                            }
                        } else {
                            client.initMirror();
                        }
                    }

                    return START_NOT_STICKY;
                }
                // The receiver is registered before the client is created so its detach and
                // permission broadcasts are caught.
                registerUsbReceiver();
                UsbDevice usbDevice = null;
                UsbAccessory accessory = null;
                Parcelable parcelable = bundle.getParcelable("com.teltetix.ezdisplay.service.usb_accessory");
                String id = null;
                // An accessory is keyed by its serial, a UsbDevice by its decimal device id, and
                // that id finds an existing client.
                if (parcelable instanceof UsbAccessory) {
                    accessory = (UsbAccessory) parcelable;
                    id = accessory.getSerial();
                } else {
                    usbDevice = (UsbDevice) parcelable;
                    id = String.valueOf(usbDevice.getDeviceId());
                }

                // A known client is restarted instead of connected twice.
                Client existClient = DeviceManager.getInstance().getClient(id);
                if (existClient != null) {
                    Logger.debug("eeee", "existed client ID " + id + " Client " + existClient);
                    if (existClient instanceof HidUsbClient) {
                        existClient.sendNotifyProjectionStarted();
                    } else {
                        existClient.initMirror();
                    }
                } else {
                    Logger.debug("eeee", "create new client via device " + parcelable);
                    addDevice(parcelable);
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.startmirror")) {
                Logger.debug("UsbAccessoryMirrorService", "start mirror size " + DeviceManager.getInstance().getClients().size());
                requestingScreenCapture = false;

                // With no clients there is nobody to stream to, so the grant is ignored and not
                // saved.
                if (DeviceManager.getInstance().getClients().size() == 0) {
                    return START_NOT_STICKY;
                }
                // Saved for replay in onAllow even when capture is already running.
                this.resultIntent = intent;
                allowSendCapture = true;

                if (!isMirroring()) {
                    int resultCode = intent.getIntExtra("actions.service.result.code.key", -10001);
                    deviceInfo = DeviceManager.getInstance().getDeviceInfo();
                    Intent resultData = intent.getParcelableExtra("actions.service.result.intent.key");
                    // Capture starts only with a real result code, result data and known device
                    // info; missing device info silently skips the start.
                    if (resultCode != -10001 && resultData != null) {
                        if (deviceInfo != null) {
                            // Example: a device with AAC-ELD on API 29 enables audio, the same
                            // device on API 28 does not.
                            audioEnabled = deviceInfo.supportAACELD() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
                            updateSizeFromDevice(deviceInfo);
                            setCaptureIntent(intent);
                            this.startId = startId;
                            createNotification();
                            startScreenCapture(intent);
                        }
                    }
                }
                else {
                    notifyResolutionChanged(true);
                }

            } else if (action.equals("com.teltetix.ezdisplay.service.stopmirror")) {
                // Stopping moves the state to MIRROR_OFF but keeps clients connected.
                cancelNotification();
                stopScreenCapture();
                DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_OFF);
            } else if (action.equals("com.teltetix.ezdisplay.service.cancelmirror")) {
                // A refused projection request clears the flag so the next onAllow may ask again.
                requestingScreenCapture = false;
                DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_OFF);
            } else if (action.equals("com.teltetix.ezdisplay.service.restartcapture")) {
                notifyResolutionChanged(true);
            } else if (action.equals("com.teltetix.ezdisplay.service.togglemirror")) {
                // Toggling is ignored with more than one client. Not mirroring: HID clients are
                // asked to start. Mirroring and paused: sending resumes. Mirroring and sending:
                // sending pauses and the state goes to MIRROR_OFF while the session keeps running.
                if (DeviceManager.getInstance().getClients().size() > 1) {
                    Logger.debug("UsbAccessoryMirrorService", "ignore toggle mirror with multiple clients");
                    return START_NOT_STICKY;
                }

                if (!isMirroring()) {
                    Logger.debug("UsbAccessoryMirrorService", "allowSendCaptureData  " + allowSendCapture + " DeviceControllerManager.getInstance().isVideoFormatSent() " + DeviceManager.getInstance().isAllVideoFormatSent());
                    if (allowSendCapture) {
                        Collection<Client> clients = DeviceManager.getInstance().getClients().values();
                        for (Client client : clients) {

                            if (client instanceof HidUsbClient) {
                                if (client.isVideoFormatSent()) {
                                    client.initMirror();
                                } else {
                                    client.sendNotifyProjectionStarted();
                                }
                            }
                        }
                    }
                } else {
                    if (!allowSendCapture) {
                        Logger.debug("UsbAccessoryMirrorService", "start mirror via toggle");
                        allowSendCapture = true;
                        Collection<Client> clients = DeviceManager.getInstance().getClients().values();
                        for (Client client : clients) {

                            if (client instanceof HidUsbClient) {
                                client.sendNotifyProjectionStarted();
                            }
                        }
                    } else {
                        Logger.debug("UsbAccessoryMirrorService", "stop mirror via toggle");
                        allowSendCapture = false;
                        Collection<Client> clients = DeviceManager.getInstance().getClients().values();
                        for (Client client : clients) {
                            if (client instanceof HidUsbClient) {
                                client.sendProjectionStopped();
                            }
                        }
                        DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_OFF);
                    }
                }
            } else if (action.equals("com.teltetix.ezdisplay.service.processdevices")) {
                // Rescans every attached device, keeps those that pass both UsbDeviceFilter
                // checks, and sorts them by permission into the two queues.
                configuration = getResources().getConfiguration();
                registerUsbReceiver();
                HashMap<String, UsbDevice> deviceMap = usbManager.getDeviceList();
                Logger.debug("eeee", "startServiceIfNeed device size = " + deviceMap.size());

                unauthorizedDevices.clear();
                authorizedDevices.clear();

                for (UsbDevice device : deviceMap.values()
                ) {
                    Logger.debug("eeee", "device " + device.getDeviceId() + " has permission " + usbManager.hasPermission(device) + " product name " + device.getProductName());
                    if (UsbDeviceFilter.matcher.isPrimaryDevice(device)
                            && UsbDeviceFilter.matcher.isNotActionsMac(device)) {
                        if (!usbManager.hasPermission(device)) {
                            Logger.debug("eeee", "no permission , needs request permission " + device.getDeviceId() + " product name " + device.getProductName());
                            // The contains checks keep a device from being queued twice within one
                            // scan.
                            if (!unauthorizedDevices.contains(device)) {
                                unauthorizedDevices.add(device);
                            }
                        } else {
                            if (!authorizedDevices.contains(device)) {
                                Logger.debug("eeee", "has permission " + device.getDeviceId() + " product name " + device.getProductName());
                                authorizedDevices.add(device);
                            }
                        }
                    }
                }

                // trigger next unauthorized device to request permission
                requestNextPermission();
                // process authorized devices
                processAuthorizedDevices();
            }
            else if (action.equals("com.teltetix.ezdisplay.service.switch")) {
                switchOn();
            }
            else if (action.equals("com.teltetix.ezdisplay.service.switch_back")) {
                switchBack();
            }
            else {
                Logger.debug("UsbAccessoryMirrorService", "receive action " + action + " is not supported");
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Handles accessory and device detaches, this instance's permission results and the car
     * activity-name broadcast.
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                // Capture stops only when the detached accessory is the last client; the client is
                // then removed either way.
                if (DeviceManager.getInstance().isConnected(accessory)) {
                    if (DeviceManager.getInstance().getClients().size() == 1) {
                        stopScreenCapture();
                    }
                    removeDevice(accessory);
                } else {
                    Logger.debug("UsbAccessoryMirrorService", "Not connected");
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice usbDevice = intent
                        .getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Logger.debug("eeee", "Detach device " + usbDevice.getDeviceId() + " product name " + usbDevice.getProductName());
                if (DeviceManager.getInstance().isConnected(usbDevice)) {
                    // A connected device that fails isNotActionsMac is left connected on detach.
                    if(!UsbDeviceFilter.matcher.isNotActionsMac(usbDevice)){
                        Logger.debug("UsbAccessoryMirrorService", "Ignore detach non AM device");
                    } else {
                        if (DeviceManager.getInstance().getClients().size() == 1) {
                            stopScreenCapture();
                        }
                        removeDevice(usbDevice);
                        UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
                        int deviceSize = usbManager.getDeviceList().size();
                        // When attached devices and clients differ in number, a rescan picks up
                        // the rest: 3 attached and 2 clients schedules processdevices.
                        if (deviceSize > 0 && deviceSize != DeviceManager.getInstance().getClients().size()) {
                            Logger.debug("eeee", "still have some device to process , usb device size " + deviceSize);
                            scheduleDeviceProcessing();
                        }
                    }
                } else {
                    Logger.debug("UsbAccessoryMirrorService", "Not connected");
                }
            } else if (usbPermissionAction.equals(action)) {
                // The head is removed whatever the result, matching the head-first order of
                // requestNextPermission.
                if (unauthorizedDevices.size() > 0) {
                    unauthorizedDevices.remove(0);
                }
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Only after a grant for a known device is the client created and the next
                // device's request sent.
                if (intent
                        .getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if (device != null) {
                        Logger.debug("eeee", "create new client get permission success in mUsbReceiver " + device);
                        addDevice(device);
                        requestNextPermission();
                    }
                } else {
                    Logger.debug("eeee", "get permission failed in mUsbReceiver");
                }
            } else if ("android.car.action.SET_ACTIVITY_NAME".equals(action)) {
                String appName = intent
                        .getStringExtra("app_name");
                String activityName = intent
                        .getStringExtra("activity");

                Logger.debug("dddd", "CAR_ACTION_SET_ACTIVITY_NAME appName " + appName + " activity " + activityName);
            }
        }
    };

    private boolean receiverRegistered = false;

    /**
     * Registers at most once, tracked by receiverRegistered.
     */
    public synchronized void registerUsbReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(usbPermissionAction);
            filter.addAction("android.car.action.SET_ACTIVITY_NAME");
            // On API 33 and above the receiver is registered as not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(usbReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(usbReceiver, filter);
            }
            receiverRegistered = true;
        }
    }

    /**
     * Leaves the receiver registered while any client remains, so detaches of the remaining
     * devices are still seen.
     */
    public synchronized void unregisterUsbReceiverIfIdle() {

        Logger.debug("eeee", "unregister receiver >>>> size " + DeviceManager.getInstance().getClients().size());
        // A count of one or more means detach broadcasts are still needed.
        if (DeviceManager.getInstance().getClients().size() >= 1) {
            Logger.debug("eeee", "still have usb devices");
            return;
        }
        if (receiverRegistered) {
            Logger.debug("eeee", "unregister receiver");
            unregisterReceiver(usbReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Does nothing unless capturing. Stops the session, tells HID clients projection stopped,
     * leaves foreground, releases the wake lock and marks the state MIRROR_OFF.
     */
    public void stopScreenCapture() {
        if (!isMirroring()) {
            return;
        }
        // Clears any toggle pause so the next capture sends from the start.
        allowSendCapture = true;
        if (mirrorSession != null) {
            mirrorSession.stop();
            mirrorSession = null;
            finishCapture();
            Collection<Client> clients = DeviceManager.getInstance().getClients().values();

            for (Client client : clients) {
                if (client instanceof HidUsbClient) {
                    client.sendProjectionStopped();
                }
            }
        }
        // stopForeground(true) also removes the foreground notification.
        stopForeground(true);
        releaseWakeLock();
        DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_OFF);
        // Set last; the callbacks check it and drop any output that still arrives.
        captureStopped = true;
        Logger.debug("UsbAccessoryMirrorService", "stopScreenCapture");
    }

    /**
     * Gives clients the current capture size and lets them push device info, which recomputes the
     * fitted sizes through updateSizeFromDevice.
     */
    private Client.ConfigListener configListener = new Client.ConfigListener() {

        @Override
        public int getHeight() {
            return getCaptureHeight();
        }

        @Override
        public int getWidth() {
            return getCaptureWidth();
        }

        @Override
        public void updateAccessory(DeviceInfo accessory) {
            updateSizeFromDevice(accessory);
        }
    };
}
