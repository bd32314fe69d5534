/*
 * Speaks a length-prefixed JSON-RPC 2.0 protocol with a display accessory, leaving the byte
 * transport to subclasses through sendDataToServer and isConnected. Outgoing requests record their
 * id and method in mResponseMap, and process() later uses that map to route each reply to the
 * matching branch of mResponseHandler. Incoming requests and notifications go through the
 * Dispatcher set up by registerRPC. Startup runs as a chain: pingServer resends the handshake
 * until it is answered, sendVideoFormatToServer resends the resolution until mIsVideoFormatSent is
 * set, and H.264 frames queued meanwhile are flushed once the videoformat reply arrives.
 * DeviceInfo is kept in DeviceManager, and parsed replies are posted on the default EventBus.
 */
package com.teltetix.usbdisplay.api.jrpc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.StrictMode;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import com.teltetix.usbdisplay.device.BitstreamLimit;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.device.DeviceSetting;
import com.teltetix.usbdisplay.device.PostActionConfig;
import com.teltetix.usbdisplay.service.ProjectionActivity;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import org.greenrobot.eventbus.EventBus;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.NotificationHandler;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.util.Logger;
import app.util.SystemInfo;
import app.util.TimestampUtils;
import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

public abstract class Client {
    /**
     * Callbacks for the projection handshake: onAllow and onDeny come from the
     * notify-projection-started reply, and onNoPairingInfoFound comes from a notification.
     */
    public interface ProjectionStartListener {
        void onAllow();
        void onDeny();
        void onNoPairingInfoFound();
    }

    /**
     * Receives the first IOException passed to handleException; the listener is then dropped, so
     * it fires at most once per registration.
     */
    public interface OnExceptionListener {
        void onException(Client client, Exception e);
    }

    /**
     * Set by sendRequestOta and cleared after notify-ota-complete. The String data callback serves
     * non-HID clients and the byte[] callback serves HidUsbClient.
     */
    public interface OTAStatusListener {
        void onOTAReady();
        void onOTAStart();
        void onUpdateOTAProgress(int percentage);
        void onOTAComplete();
        String onRequestOTAData(int offset, int length);
        byte[] onRequestOTADataByte(int offset, int length);
    }

    /**
     * Receives the String result of the request-disable-aoa-audio reply.
     */
    public interface AOAStatusListener {
        void onUpdateAOAStatus(String status);
    }

    /**
     * getWidth and getHeight supply the videoformat resolution, and updateAccessory is called
     * whenever DeviceInfo changes after a handshake, app-launched or codec-change message.
     */
    public interface ConfigListener {
        void updateAccessory(DeviceInfo target);
        int getWidth();
        int getHeight();
    }

    private static final String TAG = "Client";
    private final ByteBuffer h264Buffer = ByteBuffer.allocate(1000*1024).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Protected so subclasses can use it; it is not touched in this class.
     */
    protected ByteBuffer mRespHeaderBuffer = ByteBuffer.allocateDirect(512).order(ByteOrder.LITTLE_ENDIAN);
    /**
     * Period in milliseconds of the handshake and videoformat resend timers.
     */
    public static final int RESEND_PERIOD = 1000;
    /**
     * Per-instance counter, so ids are unique only within one Client; read and advanced only
     * through generateRpcId.
     */
    private long sRpcId = 0;
    private Dispatcher dispatcher = new Dispatcher();
    protected ConfigListener mConfigListener = null;
    protected ResponseHandler mResponseHandler;
    private OnExceptionListener mExceptionListener = null;
    private OTAStatusListener mOTAStatusListener;
    private AOAStatusListener mAOAStatusListener;
    private ProjectionStartListener mProjectionListener = null;
    /**
     * Random UUID made once per Client and sent with every heartbeat, so the accessory can tell
     * one client's session from another's.
     */
    private String mSessionId;
    protected boolean mIsPinged;
    protected boolean mIsVideoFormatSent;
    protected final Context mContext;
    /**
     * Decoder size last reported by the accessory in an app-launched reply or a codec-change
     * notification.
     */
    private int mDecoderWidth;
    private int mDecoderHeight;
    private Gson gson = new Gson();
    /**
     * Time in milliseconds of the last accepted button press; starting at 0 means the first press
     * always passes the 500 ms debounce.
     */
    private long lastToggleTime = 0;
    /**
     * Size of the firmware image being sent; non-zero only between sendRequestOta and the final
     * HID OTA chunk.
     */
    private long mOtaFileSize = 0;

    /**
     * Registering the RPC handlers here means the dispatcher and mResponseHandler exist before any
     * incoming message can reach process().
     */
    public Client(Context context, ConfigListener configListener) {
        // Relaxes StrictMode on the constructing thread only (API 24 and up), so disk or network
        // work done on that thread is not flagged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.ThreadPolicy policy = (new StrictMode.ThreadPolicy.Builder())
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        mContext = context;
        mConfigListener = configListener;
        mSessionId = UUID.randomUUID().toString();
        registerRPC();
    }

    /**
     * Synchronized so the timer threads and callers on other threads never receive the same id;
     * the first id is 1.
     */
    private synchronized long generateRpcId() {
        return ++sRpcId;
    }

    /**
     * Gson maps every JSON number in the string to Double when the target type is Object.
     */
    private Map<String,Object> jsonToMap(String str){
        Map<String,Object> map = new Gson().fromJson(str, new TypeToken< HashMap< String, Object>>(){}.getType());
        return map;
    }

    /**
     * Holds frames produced before the videoformat exchange finishes; dequeueH264Data drains it
     * once the accessory acknowledges the format.
     */
    private ArrayList<byte[]> h264Queue = new ArrayList<>();
    public void enqueueH264Data(byte[] encodedData) {
        // Byte 4 is read as the NAL header after a 4-byte start code. When a new SPS arrives,
        // older queued frames are dropped, so the queue then starts from the newest SPS. Frames
        // shorter than 5 bytes are queued without this check.
        if (encodedData.length >= 5 && encodedData[4] == 0x67) { // sps data, clear queue
            h264Queue.clear();
        }
        h264Queue.add(encodedData);
    }

    public void clearH264Queue() {
        h264Queue.clear();
    }

    /**
     * Clearing both the queue and the flag means the next session must repeat the videoformat
     * exchange before frames are flushed.
     */
    public void resetVideoFormat() {
        clearH264Queue();
        setIsVideoFormatSent(false);
    }

    /**
     * Sends frames in arrival order, oldest first. The log line reads index 4, so every queued
     * frame must be at least 5 bytes long.
     */
    public void dequeueH264Data() {
        while (h264Queue.size() > 0) {
            byte[] encodedData = h264Queue.remove(0);
            Logger.debug(TAG,"dequeueH264Data nalType = " + (encodedData[4] & 0x1F));
            sendH264ImageBytesToServer(encodedData);
        }
    }

    /**
     * The listener is stored before sending so that it is in place when the reply is routed back
     * by method name.
     */
    public void disableAOAAudio(AOAStatusListener listener) {
        mAOAStatusListener = listener;
        Logger.debug(TAG,"try to disableAOAAudio");
        JSONRPC2Request requestDisableAOAAudio = new JSONRPC2Request("request-disable-aoa-audio", generateRpcId());
        try {
            sendJSONRpc(requestDisableAOAAudio);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps each pending request id to its method name. Entries are removed when the reply arrives;
     * a reply with an unknown id finds no method and is ignored.
     */
    protected final HashMap<Object, String> mResponseMap = new HashMap<>();
    /**
     * Only requests are recorded. Notifications and responses use the String overload directly,
     * because no reply is expected for them.
     */
    protected void sendJSONRpc(JSONRPC2Request rpcReq) throws IOException {
        mResponseMap.put(rpcReq.getID(), rpcReq.getMethod());
        sendJSONRpc(rpcReq.toString());
    }

    /**
     * Each frame is a 4-byte little-endian length followed by the message in the platform default
     * charset. A 30-byte JSON string becomes a 34-byte buffer whose first four bytes hold 30.
     * flip() sets the limit to 34 so the transport sends exactly the frame.
     */
    protected void sendJSONRpc(String rpc) throws IOException {
        byte[] rpcBytes = rpc.getBytes();
        int length = rpcBytes.length;
        ByteBuffer outToDeviceData = ByteBuffer.allocateDirect(length + 4).order(ByteOrder.LITTLE_ENDIAN);
        outToDeviceData.putInt(length);
        outToDeviceData.put(rpcBytes);
        outToDeviceData.flip();
        sendDataToServer(outToDeviceData);
    }

    /**
     * Subclasses write the buffer from its position to its limit; a failure is thrown as
     * IOException to the caller.
     */
    protected abstract void sendDataToServer(ByteBuffer out) throws IOException;
    /**
     * Raw side channel with no length prefix; it does nothing unless a subclass overrides it. Here
     * it carries only the HID OTA firmware bytes.
     */
    protected void sendDataToServer2(ByteBuffer out) throws IOException {};
    protected abstract boolean isConnected();
    public abstract void connect();
    public abstract void disconnect();

    private void registerRPC() {
        // Handles request-ota-data. HidUsbClient gets a bare "ok", and process() then streams the
        // bytes separately. Other clients get the chunk inline as a base64 string.
        dispatcher.register(new RequestHandler() {
            @Override
            public String[] handledRequests() {
                return new String[]{"request-ota-data"};
            }

            @Override
            public JSONRPC2Response process(JSONRPC2Request jsonrpc2Request, MessageContext messageContext) {
                switch (jsonrpc2Request.getMethod()) {
                    case "request-ota-data":
                        JSONRPC2Response resp = new JSONRPC2Response(jsonrpc2Request.getID());
                        Logger.debug(TAG, " request data");
                        if (Client.this instanceof HidUsbClient) {
                            resp.setResult("ok");
                        } else {

                            // Both keys must be present and hold integers: a missing key makes the
                            // Long unboxing throw, and nothing in this method catches it.
                            Map<String, Object> paramMap = jsonrpc2Request.getNamedParams();
                            int offset = ((Long) paramMap.get("data-offset")).intValue();
                            int length = ((Long) paramMap.get("data-length")).intValue();
                            String fwData = "";
                            // Without an OTA listener the reply still goes out, carrying an empty
                            // base64 string for the requested range.
                            if (Client.this.mOTAStatusListener != null) {
                                fwData = Client.this.mOTAStatusListener.onRequestOTAData(offset, length);
                            }

                            Map<String, Object> respMap = new HashMap<>();
                            respMap.put("new-fw-binary-base64", fwData);
                            respMap.put("data-offset", offset);
                            respMap.put("data-length", length);
                            // The offset and length are echoed back, so the accessory can match
                            // the data to the range it asked for.
                            resp = new JSONRPC2Response(respMap, jsonrpc2Request.getID());
                        }
                        return resp;
                    default:
                        Logger.debug(TAG, "unhandled method " + jsonrpc2Request.getMethod());
                        break;
                }
                return null;
            }
        });

        dispatcher.register(new NotificationHandler() {
            @Override
            public String[] handledNotifications() {
                // Lists every notification the switch below handles; a notification method not
                // listed here never reaches it.
                return new String[]{"notify-ota-started", "notify-ota-progress", "notify-ota-complete", "notify-re-load", "notify-app-accessories-are-ready", "notify-app-resend-stream-iframe-metadata-info","notify-button-pressed", "notify-streaming-codec-need-change", "notify-app-no-pairing-info-found"};
            }

            @Override
            public void process(JSONRPC2Notification jsonrpc2Notification, MessageContext messageContext) {
                switch (jsonrpc2Notification.getMethod()) {
                    case "notify-ota-started":
                        if (Client.this.mOTAStatusListener != null)
                            Client.this.mOTAStatusListener.onOTAStart();
                        break;
                    case "notify-ota-progress":
                        if (Client.this.mOTAStatusListener != null) {
                            Map<String, Object> paramMap = jsonrpc2Notification.getNamedParams();
                            int percentage = ((Long) paramMap.get("percentage")).intValue();
                            Client.this.mOTAStatusListener.onUpdateOTAProgress(percentage);
                        }
                        break;
                    case "notify-ota-complete":
                        if (Client.this.mOTAStatusListener != null) {
                            Client.this.mOTAStatusListener.onOTAComplete();
                            // Clearing the listener ends this OTA session; later OTA notifications
                            // are ignored until sendRequestOta sets a new listener.
                            Client.this.mOTAStatusListener = null;
                        }
                        break;
                    case "notify-re-load":
                        // A reload only refreshes DeviceInfo through get-handshake; it does not
                        // reset mIsPinged or restart the startup timers.
                        sendGetHandShake();
                        break;
                    case "notify-app-accessories-are-ready":
                        Logger.debug(TAG,"Notify accessory ready " + Client.this.hashCode() + " isVideoSent "+Client.this.isVideoFormatSent());
                        // Once the format has been acknowledged, a repeated ready notification
                        // does not start a second app-launched and projection sequence.
                        if(Client.this.isVideoFormatSent()) {
                            Logger.debug(TAG,"VideoFormatSent already, ignore sendAppLaunched");
                            return;
                        }

                        AbstractMap readyNotification = jsonrpc2Notification.toJSONObject();
                        if (readyNotification != null) {
                            JSONObject params = (JSONObject) readyNotification.get("params");
                            if(params!=null) {
                                // Params are converted back to JSON text so Gson can fill
                                // DeviceInfo. Subscribers receive the new DeviceInfo before
                                // app-launched is sent.
                                DeviceInfo deviceInfo = gson.fromJson(params.toString(), DeviceInfo.class);
                                DeviceManager.getInstance().setDeviceInfo(deviceInfo);
                                EventBus eventBus = EventBus.getDefault();
                                eventBus.post(deviceInfo);
                            }
                        }
                        sendAppLaunched();
                        break;
                    case "notify-app-resend-stream-iframe-metadata-info":
                        Logger.debug(TAG,"Notify resend stream iframe metadata info");
                        restartScreenCapture();
                        break;
                    case "notify-button-pressed":
                        Logger.debug(TAG,"Notify button pressed");
                        long currentTime = System.currentTimeMillis();

                        // Presses closer than 500 ms to the last accepted one are dropped. Presses
                        // at 1000, 1300 and 1600 ms toggle at 1000, ignore 1300 (300 ms gap) and
                        // toggle at 1600 (600 ms since the last toggle).
                        if(( currentTime - lastToggleTime ) >= 500){
                            toggleMirror();
                            lastToggleTime = currentTime;
                        }else{
                            Logger.debug(TAG,"lastToggleTime = "+lastToggleTime+" currentTime = "+currentTime+" ignore monkey click event");
                        }
                        break;
                    case "notify-streaming-codec-need-change":
                        AbstractMap codecNotification = jsonrpc2Notification.toJSONObject();
                        // The change is applied only when a DeviceInfo already exists and the
                        // notification carries params; otherwise it is dropped with no reply.
                        DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
                        if(codecNotification!=null && deviceInfo !=null) {
                            JSONObject param = (JSONObject) codecNotification.get("params");
                            if(param!=null) {
                                // Width and height are parsed from their string form, so numbers
                                // and numeric strings both work; a missing key makes toString
                                // throw.
                                mDecoderWidth = Integer.valueOf(param.get("res-width").toString());
                                mDecoderHeight = Integer.valueOf(param.get("res-height").toString());
                                deviceInfo.setWidth(mDecoderWidth);
                                deviceInfo.setHeight(mDecoderHeight);

                                // Each bitstream limit is replaced only when present and non-null,
                                // so an orientation the message omits keeps its earlier limit.
                                if(param.containsKey("landscape-bitstream-limit") && param.get("landscape-bitstream-limit") !=null){
                                    BitstreamLimit bitstreamLimit = gson.fromJson(param.get("landscape-bitstream-limit").toString(), BitstreamLimit.class);
                                    deviceInfo.setLandscape_bitstream_limit(bitstreamLimit);
                                }
                                if(param.containsKey("portrait-bitstream-limit") && param.get("portrait-bitstream-limit") !=null){
                                    BitstreamLimit bitstreamLimit = gson.fromJson(param.get("portrait-bitstream-limit").toString(), BitstreamLimit.class);
                                    deviceInfo.setPortrait_bitstream_limit(bitstreamLimit);
                                }

                                if (mConfigListener != null) {
                                    mConfigListener.updateAccessory(deviceInfo);
                                }
                                // The capture restarts after the listener has seen the new size,
                                // so the encoder is rebuilt with the changed resolution and
                                // limits.
                                restartScreenCapture();
                            }
                        }
                        break;
                    case "notify-app-no-pairing-info-found":
                         if(Client.this.mProjectionListener != null) {
                             Client.this.mProjectionListener.onNoPairingInfoFound();
                         }
                         break;
                    default:
                        Logger.debug(TAG, "unhandled notification " + jsonrpc2Notification.getMethod());
                        break;
                }
            }
        });
        // Routes replies by the method recorded in mResponseMap. Only get-handshake and
        // set-setting fall through to post their parsed object on the EventBus; every other branch
        // returns early.
        mResponseHandler = new ResponseHandler() {
            @Override
            public void process(JSONRPC2Response jsonrpc2Response, HashMap<Object, String> responseMap) {

                // Removing the entry means a duplicate reply with the same id finds no method and
                // is ignored.
                String method = responseMap.remove(jsonrpc2Response.getID());
                Object responseObj = null;
                if (method != null) {
                    Logger.debug(TAG, "response method " + method + " resp " + jsonrpc2Response);

                    switch (method) {
                        case "handshake":
                            Logger.debug(TAG, "Handshake replyed");
                            JSONObject jsonObject = (JSONObject)jsonrpc2Response.getResult();
                            // An error answer has no result; mIsPinged stays false and the handshake is sent again.
                            if (jsonObject == null) {
                                return;
                            }
                            DeviceInfo deviceInfo = gson.fromJson(jsonObject.toString(), DeviceInfo.class);
                            DeviceManager.getInstance().setDeviceInfo(deviceInfo);
                            // Reports the accessory's OTA vendor field to analytics on each
                            // successful handshake.
                            Analytics.logEvent(AnalyticsEvent.EVENT_OTAVENDOR.getName(), deviceInfo.getOta_vendor());
                            if (mConfigListener != null) {
                                mConfigListener.updateAccessory(deviceInfo);
                            }
                            // Set last, so pingServer's timer moves on only after DeviceInfo is
                            // stored and the config listener has been updated.
                            mIsPinged = true;
                            return;
                        case "get-handshake":
                            Logger.debug(TAG, "GetHandshake replyed");
                            // Unlike handshake, this reply only refreshes stored DeviceInfo and
                            // posts it; it does not touch mIsPinged or the config listener.
                            JSONObject handshakeResult = (JSONObject)jsonrpc2Response.getResult();
                            if (handshakeResult == null) {
                                return;
                            }
                            DeviceInfo refreshedInfo = gson.fromJson(handshakeResult.toString(), DeviceInfo.class);
                            responseObj = refreshedInfo;
                            DeviceManager.getInstance().setDeviceInfo(refreshedInfo);
                            break;
                        case "videoformat":
                            Logger.debug(TAG, "Video format replyed");
                            // Setting the flag stops the videoformat resend timer on its next
                            // tick; the queued frames are then flushed in order.
                            mIsVideoFormatSent = true;
                            dequeueH264Data();
                            return;
                        case "notify-projection-started":
                            // Only the exact result "isAllowed" grants projection; any other
                            // result value counts as a denial. Allowing also marks the format as
                            // sent, which stops the resend timer and blocks repeated app-launched
                            // handling.
                            if ("isAllowed".equals(jsonrpc2Response.getResult().toString())) {
                                mIsVideoFormatSent = true;
                                if(mProjectionListener != null) {
                                    mProjectionListener.onAllow();
                                }
                            } else {
                                if(mProjectionListener != null) {
                                    mProjectionListener.onDeny();
                                }
                            }
                            return;
                        case "request-disable-aoa-audio":
                            // Non-String results are ignored, so the listener sees only textual
                            // statuses.
                            if(mAOAStatusListener != null && jsonrpc2Response.getResult() instanceof String) {
                                mAOAStatusListener.onUpdateAOAStatus((String) jsonrpc2Response.getResult());
                            }
                            return;
                        case "request-ota":
                            if (Client.this.mOTAStatusListener != null)
                                Client.this.mOTAStatusListener.onOTAReady();
                            return;
                        case "app-launched":
                            JSONObject launchResult = (JSONObject)jsonrpc2Response.getResult();
                            DeviceInfo dinfo = DeviceManager.getInstance().getDeviceInfo();
                            if(dinfo != null) {
                                // The size is applied only when DeviceInfo exists, but
                                // notify-projection-started is sent either way, so the handshake
                                // still moves on.
                                mDecoderWidth = Integer.valueOf(launchResult.get("res-width").toString());
                                mDecoderHeight = Integer.valueOf(launchResult.get("res-height").toString());
                                dinfo.setWidth(mDecoderWidth);
                                dinfo.setHeight(mDecoderHeight);

                                if(launchResult.containsKey("landscape-bitstream-limit") && launchResult.get("landscape-bitstream-limit") !=null){
                                    BitstreamLimit bitstreamLimit = gson.fromJson(launchResult.get("landscape-bitstream-limit").toString(), BitstreamLimit.class);
                                    dinfo.setLandscape_bitstream_limit(bitstreamLimit);
                                }
                                if(launchResult.containsKey("portrait-bitstream-limit") && launchResult.get("portrait-bitstream-limit") !=null){
                                    BitstreamLimit bitstreamLimit = gson.fromJson(launchResult.get("portrait-bitstream-limit").toString(), BitstreamLimit.class);
                                    dinfo.setPortrait_bitstream_limit(bitstreamLimit);
                                }

                                if (mConfigListener != null) {
                                    mConfigListener.updateAccessory(dinfo);
                                }
                            }
                            // Continues the launch chain: accessories ready, then app-launched,
                            // then notify-projection-started, whose reply calls the projection
                            // listener.
                            sendNotifyProjectionStarted();
                            return;
                        case "set-setting":
                            JSONObject respObj = (JSONObject)jsonrpc2Response.getResult();
                            // A null result is passed to Gson as a null string, which yields null,
                            // so nothing is posted for an empty set-setting reply.
                            PostActionConfig config = gson.fromJson(respObj == null ? null : respObj.toString(),PostActionConfig.class);
                            responseObj = config;
                            if(config==null)
                                return;
                            break;
                        default:
                            return;
                    }

                    // Reached only from get-handshake and set-setting, so responseObj is non-null
                    // here.
                    EventBus eventBus = EventBus.getDefault();
                    eventBus.post(responseObj);
                }
            }
        };
    }

    /**
     * Sends a heartbeat right away and then every 1000 ms on a Timer thread. The timer cancels
     * itself on the first tick after the connection drops, so each connect needs a new call.
     */
    protected void startSendHeartBeat() {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (!isConnected()) {
                    timer.cancel();
                    return;
                }
                sendHeartBeat();
            }
        }, 0, 1000);
    }

    /**
     * The heartbeat is a notification, so it is not recorded in mResponseMap and needs no reply.
     */
    public void sendHeartBeat() {
        Logger.debug(TAG, "try to sendHeartBeat Client size "+ DeviceManager.getInstance().getClients().size()+" ID "+hashCode());
        Map<String, Object> notificationParam = new HashMap<>();
        notificationParam.put("session-id", mSessionId);
        JSONRPC2Notification notification = new JSONRPC2Notification("heartbeat", notificationParam);
        try {
            sendJSONRpc(notification.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sent as a notification with no params, so nothing waits for a reply.
     */
    public void sendReset() {
        Logger.debug(TAG, "try to sendReset Client size "+ DeviceManager.getInstance().getClients().size()+" ID "+hashCode());
        JSONRPC2Notification notification = new JSONRPC2Notification("reset");
        try {
            sendJSONRpc(notification.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The settings go through Gson and a map into a json-smart JSONObject, so they can sit as a
     * nested "setting" object in the request params. Numbers arrive as Double after the Gson round
     * trip.
     */
    public void sendSetSettingToServer(DeviceSetting settings) {
        Gson gson = new Gson();
        String paramStr = gson.toJson(settings);
        Logger.debug(TAG, "try to sendSetSettingToServer: param " + paramStr);

        Map<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("setting", new JSONObject(jsonToMap(paramStr)));
        JSONRPC2Request request = new JSONRPC2Request("set-setting", paramMap, generateRpcId());
        try {
            sendJSONRpc(request);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for each framed message the subclass receives. Requests are answered,
     * notifications are dispatched with no reply, and responses are matched against mResponseMap.
     * Parse and send failures are logged and the message is dropped.
     */
    protected void process(String json) {
        try {
            JSONRPC2Message message = JSONRPC2Message.parse(json);
            if (message instanceof JSONRPC2Request) {
                // Passing a null MessageContext works only because the handlers registered here
                // never read it.
                JSONRPC2Response resp = dispatcher.process((JSONRPC2Request) message, null);
                Logger.debug(TAG, "JSONRPC2Response str " + resp.toString());
                // The JSON reply is sent before any raw HID firmware bytes, so the accessory
                // receives the acknowledgement ahead of the data.
                sendJSONRpc(resp.toString());
                JSONRPC2Request request = (JSONRPC2Request) message;
                // The raw-byte OTA path applies to HidUsbClient only; other clients already got
                // the data inside the JSON reply.
                if (request.getMethod().equals("request-ota-data")) {
                    boolean isHidDevice = this instanceof HidUsbClient;
                    if (isHidDevice) {
                        Map<String, Object> paramMap = request.getNamedParams();
                        int offset = ((Long) paramMap.get("data-offset")).intValue();
                        int length = ((Long) paramMap.get("data-length")).intValue();
                        Logger.debug(TAG, "Start send ota data......");
                        if (Client.this.mOTAStatusListener != null) {
                            byte[] fwData = mOTAStatusListener.onRequestOTADataByte(offset, length);
                            ByteBuffer bb = ByteBuffer.wrap(fwData);
                            Logger.debug(TAG, "fwData " + fwData.length);
                            Logger.debug(TAG, "start send fw ota data");
                            sendDataToServer2(bb);
                            // FW DMA dataloss issue, workaround by sending fake data after the last chunk
                            if (mOtaFileSize != 0 && (offset + length) >= mOtaFileSize ) {
                                Logger.debug(TAG, "FW DMA dataloss issue ,workaround by sending fake data");
                                byte fakeBytes[] = new byte[16 * 1275];
                                Arrays.fill( fakeBytes, (byte) 0x95 );
                                bb = ByteBuffer.wrap(fakeBytes);
                                sendDataToServer2(bb);
                                // Resetting the size means the padding is sent once per OTA
                                // transfer, even if the last range is requested again. With a
                                // 100000-byte image, a request at offset 99000 with length 1000
                                // reaches 100000 and triggers the 20400-byte padding.
                                mOtaFileSize = 0;
                            }
                        }
                    }
                }
            } else if (message instanceof JSONRPC2Notification) {
                JSONRPC2Notification notification = (JSONRPC2Notification) message;
                Logger.debug(TAG, "JSONRPC2Notification method " + notification.getMethod());
                // Notifications get no reply, so whatever the dispatcher returns is discarded.
                dispatcher.process((JSONRPC2Notification) message, null);
            } else if (message instanceof JSONRPC2Response) {
                // The shared map is passed in so the handler can remove the entry for this reply's
                // id.
                mResponseHandler.process((JSONRPC2Response) message, mResponseMap);
            }
        } catch (JSONRPC2ParseException e) {
            Logger.errorWithThrowable(TAG,"JSONRPC2ParseException "+json,e);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG,"IOException",e);
        }
    }

    /**
     * pingServer calls this again every RESEND_PERIOD until the reply sets mIsPinged, so each
     * resend uses a new id and adds a new map entry.
     */
    public void sendHandShake() {
        Logger.debug(TAG, "try to sendHandShake");
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("app_id", mContext.getPackageName());
        params.put("app_version", SystemInfo.getAppVersion(mContext));
        params.put("os_type",   SystemInfo.getOsType());
        params.put("os_version", SystemInfo.getOsVersion());
        params.put("manufacturer", SystemInfo.getManufacturer());
        params.put("model", SystemInfo.getModel());
        params.put("country_code", SystemInfo.getCountryCode());
        JSONArray audioEncoders = new JSONArray();
        audioEncoders.add("airplay_aac_eld");
        params.put("audio_encoders", audioEncoders);
        params.put("language", SystemInfo.getLanguage());
        // The time field is the local time of sending, formatted by TimestampUtils.
        params.put("time", TimestampUtils.formatLocal(new Date()));
        JSONRPC2Request request = new JSONRPC2Request("handshake", params, generateRpcId());
        try {
            sendJSONRpc(request);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the same fields as sendHandShake under the get-handshake method; its reply only
     * refreshes DeviceInfo.
     */
    public void sendGetHandShake() {
        Logger.debug(TAG, "try to sendHandShake");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app_id", mContext.getPackageName());
        params.put("app_version", SystemInfo.getAppVersion(mContext));
        params.put("os_type",   SystemInfo.getOsType());
        params.put("os_version", SystemInfo.getOsVersion());
        params.put("manufacturer", SystemInfo.getManufacturer());
        params.put("model", SystemInfo.getModel());
        params.put("country_code", SystemInfo.getCountryCode());
        JSONArray audioEncoders = new JSONArray();
        audioEncoders.add("airplay_aac_eld");
        params.put("audio_encoders", audioEncoders);
        params.put("language", SystemInfo.getLanguage());
        params.put("time", TimestampUtils.formatLocal(new Date()));
        JSONRPC2Request request = new JSONRPC2Request("get-handshake", params, generateRpcId());
        try {
            sendJSONRpc(request);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Recorded in mResponseMap; the reply decides between onAllow and onDeny.
     */
    public void sendNotifyProjectionStarted() {
        Logger.debug(TAG, "try to NotifyProjectionStarted");
        JSONRPC2Request requestProjectionStart = new JSONRPC2Request("notify-projection-started", generateRpcId());
        try {
            sendJSONRpc(requestProjectionStart);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resetting before the notification means any frame that arrives next is queued until a new
     * videoformat exchange completes.
     */
    public void sendProjectionStopped() {
        Logger.debug(TAG,"try to sendProjecitonStopped");
        resetVideoFormat();
        JSONRPC2Notification notifyProjectionStopped = new JSONRPC2Notification("notify-projection-stopped");
        try {
            sendJSONRpc(notifyProjectionStopped.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both fields must be set before the request goes out, because the accessory's
     * request-ota-data calls rely on the listener and the stored size.
     */
    public void sendRequestOta(long otaFileSize, OTAStatusListener listener) {
        mOtaFileSize = otaFileSize;
        mOTAStatusListener = listener;
        Logger.debug(TAG, "try to sendRequestOta");
        HashMap<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("binary-size", otaFileSize);
        JSONRPC2Request requestOta = new JSONRPC2Request("request-ota", parameter, generateRpcId());
        try {
            sendJSONRpc(requestOta);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call sends a new request with a new id; the first reply received sets
     * mIsVideoFormatSent and flushes the queue.
     */
    public void sendH264ImageResolutionToServer(int width, int height) {
        Logger.debug(TAG,"try to sendH264ImageResolutionToServer: w = "+width+" h = "+height);
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("width", width);
        parameter.put("height", height);
        JSONRPC2Request requestVideoFormat = new JSONRPC2Request("videoformat", parameter, generateRpcId());
        try {
            sendJSONRpc(requestVideoFormat);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with sendAudioToServer so one media frame is fully written before the next
     * begins. The length prefix counts only the JSON header, and the raw frame follows with its
     * size given in data-length. A 40-byte header and a 1000-byte frame make a 1044-byte buffer
     * whose prefix is 40.
     */
    public synchronized void sendH264ImageBytesToServer(byte[] encodedData) {
        long timeA = System.currentTimeMillis();
        Logger.debug(TAG,"try to sentImageToServer h264 size = "+encodedData.length);
        Map<String, Object> notificationParam = new HashMap<>();
        notificationParam.put("data-length", encodedData.length);
        JSONRPC2Message notification = new JSONRPC2Notification("h264", notificationParam);
        try {
            String notificationStr = notification.toString();
            byte[] notificationBytes = notificationStr.getBytes();
            int length = notificationBytes.length + 4 + encodedData.length;
            ByteBuffer notificationBuffer = ByteBuffer.allocateDirect(length).order(ByteOrder.LITTLE_ENDIAN);
            notificationBuffer.clear();
            notificationBuffer.putInt(notificationBytes.length);
            notificationBuffer.put(notificationBytes);
            notificationBuffer.put(encodedData);
            notificationBuffer.flip();
            sendDataToServer(notificationBuffer);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "sentImageToServer fail", e);
        }
        long sendTime = System.currentTimeMillis() - timeA;
        Logger.debug(TAG, "sentImageToServer done. Elapse time ="+sendTime);
    }

    /**
     * Copies aacData from its position to its limit, advancing its position. Its remaining bytes
     * must not exceed length, or the put overflows the buffer; the frame layout is the same as for
     * video.
     */
    public synchronized void sendAudioToServer(ByteBuffer aacData, int length) {
        long timeA = System.currentTimeMillis();
        Logger.debug(TAG,"try to sendAudioData audio size = "+length);
        Map<String, Object> notificationParam = new HashMap<>();
        notificationParam.put("type", "airplay_aac_eld");
        notificationParam.put("data-length", length);
        JSONRPC2Message notification = new JSONRPC2Notification("audio", notificationParam);
        try {
            String notificationStr = notification.toString();
            byte[] notificationBytes =  notificationStr.getBytes();
            int bufferLength = notificationBytes.length + 4 + length;
            ByteBuffer notificationBuffer = ByteBuffer.allocateDirect(bufferLength).order(ByteOrder.LITTLE_ENDIAN);
            notificationBuffer.clear();
            notificationBuffer.putInt(notificationBytes.length);
            notificationBuffer.put(notificationBytes);
            notificationBuffer.put(aacData);
            notificationBuffer.flip();
            sendDataToServer(notificationBuffer);
        } catch (IOException e) {
            Logger.errorWithThrowable(TAG, "sendAudioToServer fail", e);
        }
        Logger.debug(TAG,"sendAudioToServer done. Elapse time ="+(System.currentTimeMillis() - timeA));

    }

    /**
     * Audio capture is requested only when the accessory supports AAC-ELD and the device runs API
     * 29 or later, where playback audio capture is available.
     */
    public void initMirror() {
        boolean bSupportAudio = false;
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
        if(deviceInfo != null) {
            bSupportAudio = deviceInfo.supportAACELD();
        }

        bSupportAudio = (bSupportAudio && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q));

        Intent startIntent = new Intent(mContext, ProjectionActivity.class);
        // NEW_TASK is needed because mContext may not be an Activity.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startIntent.putExtra("support audio capture", bSupportAudio);
        mContext.startActivity(startIntent);
    }

    /**
     * Asks the mirror service, by intent action, to restart screen capture.
     */
    public void restartScreenCapture() {
        Intent intent = new Intent(mContext, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.restartcapture");
        mContext.startService(intent);
    }

    /**
     * Resends the handshake every RESEND_PERIOD starting at once. When a tick sees mIsPinged, it
     * cancels itself, starts the videoformat timer and opens the projection activity. A disconnect
     * cancels the timer without a further step.
     */
    protected void pingServer() {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "Is Pinged = " + mIsPinged);
                if(!isConnected()){
                    timer.cancel();
                    return;
                }
                if (mIsPinged) {
                    timer.cancel();
                    sendVideoFormatToServer();
                    initMirror();
                } else {
                    sendHandShake();
                }
            }
        }, 0, RESEND_PERIOD);
    }

    /**
     * Sends the resolution from mConfigListener at once and then every RESEND_PERIOD until a reply
     * or projection approval sets mIsVideoFormatSent, or the connection drops. mConfigListener
     * must be non-null when this runs.
     */
    public void sendVideoFormatToServer() {
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Logger.debug(TAG, "Is VideoFormat send = "+mIsVideoFormatSent);
                if(!isConnected() || mIsVideoFormatSent){
                    timer.cancel();
                    return;
                }
                sendH264ImageResolutionToServer(mConfigListener.getWidth(), mConfigListener.getHeight());
            }
        }, 0, RESEND_PERIOD);
    }

    /**
     * One-shot: the listener is cleared after reporting, so later exceptions are dropped until
     * setExceptionListener is called again.
     */
    protected void handleException(IOException e) {
        if (mExceptionListener != null) {
            mExceptionListener.onException(this, e);
            mExceptionListener = null;
        }
    }

    public void  setExceptionListener(OnExceptionListener listener) {
        mExceptionListener = listener;
    }
    public void  setProjectionListener(ProjectionStartListener listener) {
        mProjectionListener = listener;
    }

    public boolean isVideoFormatSent() {
        return mIsVideoFormatSent;
    }

    public void setIsVideoFormatSent(boolean bIsVideoFormatSent) {
        mIsVideoFormatSent = bIsVideoFormatSent;
    }

    /**
     * The resolution follows the current orientation: landscape sends 1920x1080 and portrait sends
     * 1080x1920. Any other orientation value omits both keys, and the reply's res-width and
     * res-height then decide the size.
     */
    public void sendAppLaunched() {
        Logger.debug(TAG, "try to sendAppLaunched");
        Integer resolutionWidth = 1920;
        Integer resolutionHeight = 1080;
        Map<String, Object> parameter = new HashMap<String, Object>();
        parameter.put("platform", "android");

        int orientation = mContext.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            parameter.put("res-width", resolutionWidth);
            parameter.put("res-height", resolutionHeight);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT){
            parameter.put("res-width", resolutionHeight);
            parameter.put("res-height", resolutionWidth);
        }

        parameter.put("platform-machine-name", SystemInfo.getModel());
        parameter.put("product-type", "QuattroTx CT10");
        JSONRPC2Request requestAppLaunched = new JSONRPC2Request("app-launched", parameter, generateRpcId());
        try {
            sendJSONRpc(requestAppLaunched);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the toggle action to the mirror service; it is called only from the debounced button
     * notification.
     */
    private void toggleMirror() {
        Intent intent = new Intent(mContext, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.togglemirror");
        mContext.startService(intent);
    }

    /**
     * Implemented once in registerRPC; it takes the pending-request map so it can look up and
     * remove the entry for each reply.
     */
    public static interface ResponseHandler {
        void process(JSONRPC2Response jsonrpc2Response, HashMap<Object, String> responseMap);
    }
}
