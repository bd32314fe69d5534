/*
 * Runs as a foreground service that watches USB devices and asks UsbAccessoryMirrorService to
 * process devices when an attached device passes the mirror-device filter. Each onStartCommand
 * builds a notification, creating a channel first on Android O and later, and promotes the service
 * to the foreground with it. The first call also creates and starts the UsbDeviceMonitor, and
 * later calls reuse it. Only attach events lead to work; the other callbacks just log.
 * START_NOT_STICKY means the system does not recreate the service after killing it.
 */
package com.teltetix.usbdisplay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.IBinder;

import app.util.Logger;
import app.util.UsbDeviceFilter;

import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import app.res.AppResources;

import usb.UsbDeviceMonitor;

public final class UsbMonitorService extends Service {
    private final String TAG = "UsbMonitorService";
    /**
     * Latest notification built by onStartCommand, passed to startForeground.
     */
    private Notification notification;
    private UsbDeviceMonitor deviceMonitor;
    /**
     * Most recent start id, reused as the foreground notification id.
     */
    private int startId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The intent carries only an action and no device extras, so the mirror service must work out
     * for itself which devices to handle.
     */
    private final void processDevices() {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.processdevices");
        startService(intent);
    }

    @Override
    public void onDestroy() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.startId = startId;
        Logger.debug(TAG, "Start UsbMonitorService");
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "usb_monitor";
            NotificationChannel channel = new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_HIGH);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            notification = new Notification.Builder(this, channelId)
                    .setContentTitle("USB Monitor")
                    .setContentText("Detecting USB devices")
                    .setSmallIcon(AppResources.smallIcon)
                    .build();
        } else {
            Notification.Builder builder = new Notification.Builder(this);
            builder = builder.setSmallIcon(AppResources.smallIcon);
            builder = builder.setContentTitle("USB Monitor");
            builder = builder.setContentText("Detecting USB devices");
            notification = builder.build();
        }
        this.notification = notification;

        // The three-argument form with a foreground service type is used only on API 33 and above;
        // older versions use the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            startForeground(this.startId, this.notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            Logger.debug(TAG, "init usbmonitor");
        } else {
            startForeground(this.startId, this.notification);
        }

        // The null check keeps repeated start commands from registering a second monitor; they
        // only rebuild the notification and promote again.
        if (this.deviceMonitor == null) {
            this.deviceMonitor = new UsbDeviceMonitor(this, new UsbDeviceMonitor.UsbDeviceListener() {
                @Override
                public void onCancel(UsbDevice device) {
                    Logger.debug(TAG, "on cancel " + device);
                }

                @Override
                public void onAttach(UsbDevice device) {
                    // A null device, or one the filter does not treat as a mirror device, is
                    // ignored.
                    if (device != null && UsbDeviceFilter.matcher.isMirrorDevice(device)) {
                        UsbMonitorService.this.processDevices();
                    }
                }

                @Override
                public void onDetach(UsbDevice device) {
                    Logger.debug(TAG, "on detach " + device);
                }

                @Override
                public void onConnect(UsbDevice device, UsbDeviceMonitor.UsbConnectionType connectionType, boolean hasPermission) {
                    Logger.debug(TAG, "on connect " + device);
                }

                @Override
                public void onDisconnect(UsbDevice device, UsbDeviceMonitor.UsbConnectionType connectionType) {
                    Logger.debug(TAG, "on disconnect " + device);
                }
            });
            this.deviceMonitor.start();
        }

        return START_NOT_STICKY;
    }
}
