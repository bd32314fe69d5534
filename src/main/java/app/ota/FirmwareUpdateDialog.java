/*
 * Downloads a firmware file over HTTP into the app cache, then streams it to the connected
 * accessory and shows progress, success or failure in a dialog. newInstance stores the device info
 * and the available version in the argument bundle, onCreate reads them back, and onViewCreated
 * starts a DownloadTask on the thread pool the first time the view is built. When the download
 * succeeds the listener posts a START status report and calls startOta, which stops the mirroring
 * service and lets DeviceManager pull the file in chunks through callbacks that update the UI via
 * mainHandler. StatusReportTask posts START and DONE reports; the session id returned for START is
 * kept in otaSession and attached to later reports.
 */
package app.ota;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.teltetix.usbdisplay.Application;
import com.teltetix.usbdisplay.api.jrpc.Client;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import app.util.Logger;

import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.ota.OtaResponse;
import com.teltetix.usbdisplay.ota.OtaVersion;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ThemeIds;

import pl.droidsonroids.gif.GifImageView;

import app.common.ServerUrls;

/**
 * View fields are filled by bindViews during onCreateView, while fwotaInfo and accessory come from
 * the argument bundle in onCreate; background callbacks reach the views only through mainHandler.
 */
public class FirmwareUpdateDialog extends DialogFragment {

    /*
     * This static constructor is used to create the dialog.  The arguments are stored in the
     * fragment's bundle so they are available again when the dialog is recreated.
     *
     * @param mInfo     info of the connected accessory, can be null
     * @param fwotaInfo info of the available firmware update, can be null
     *
     * IMPORTANT NOTE: Having a constructor that takes parameters is possible, but it will ruin the dialog when the device is rotated.
     * When going through the destroy/restore process, newInstance() will not be called and
     * your parameters will be null.
     */
    public static FirmwareUpdateDialog newInstance(DeviceInfo mInfo, OtaVersion fwotaInfo) {

        FirmwareUpdateDialog frag = new FirmwareUpdateDialog();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate exactly, spelling included, or the
        // values come back null.
        args.putParcelable("accesoryInfo", mInfo);
        args.putParcelable("fwotaInfo", fwotaInfo);
        frag.setArguments(args);

        return frag;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, which is why
     * data travels in the arguments rather than constructor parameters.
     */
    public FirmwareUpdateDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is created, so it belongs in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, ThemeIds.firmware_dialog);
        // Kept across rotation, so the download and update that are running report to this dialog.
        setRetainInstance(true);
        // A dialog built with the plain constructor has no arguments; both fields then stay null,
        // no versions are shown and no download starts.
        if(getArguments() != null) {
            accessory = getArguments().getParcelable("accesoryInfo");
            fwotaInfo = getArguments().getParcelable("fwotaInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view is inflated without attaching it to container; bindViews fills the fields and
        // texts before the view is returned.
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requiring a null savedInstanceState starts the download only on the first creation, so a
        // recreated view does not download the same file a second time.
        if (fwotaInfo != null && savedInstanceState == null) {
            downloadFirmware(fwotaInfo.getOTAInfo().getOTAFwFile());
        }
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the dialog keeps its size when the progress area disappears.
     */
    private void hideProgress() {
        progressLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on the main thread through mainHandler once the accessory reports completion; the DONE
     * report is queued before the UI switches to the success state.
     */
    private void showSuccess() {
        sendDoneStatus();
        hideProgress();
        titleText.setText(StringIds.ota_success_title);
        statusText.setText(StringIds.ota_success_message);
        loadingGif.setVisibility(View.INVISIBLE);
        errorIcon.setVisibility(View.INVISIBLE);
        successIcon.setVisibility(View.VISIBLE);

        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Called on the main thread from the download listener; the error text itself is never shown,
     * and no status report is sent for a failure.
     */
    private void showError() {
        hideProgress();
        titleText.setText(StringIds.ota_failed_title);
        statusText.setText(StringIds.ota_failed_message);
        loadingGif.setVisibility(View.INVISIBLE);
        errorIcon.setVisibility(View.VISIBLE);
        successIcon.setVisibility(View.INVISIBLE);

        deviceIdText.setVisibility(View.INVISIBLE);
        closeButton.setText(StringIds.ota_failed_button);
        closeButton.setVisibility(View.VISIBLE);
    }

    private void bindViews(View view) {
        titleText = (TextView) view.findViewById(IdRes.title_text);
        deviceIdText = (TextView) view.findViewById(IdRes.device_id_text);
        progressLayout = view.findViewById(IdRes.progress_layout);
        progressBar = view.findViewById(IdRes.progress_bar);
        statusText = view.findViewById(IdRes.status_text);
        firmwareVersionText = view.findViewById(IdRes.firmware_version_text);
        latestVersionText = view.findViewById(IdRes.latest_version_text);
        loadingGif = view.findViewById(IdRes.loading_gif);
        successIcon = view.findViewById(IdRes.success_icon);
        errorIcon = view.findViewById(IdRes.error_icon);
        closeButton = (Button)view.findViewById(IdRes.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // dismissAllowingStateLoss avoids the IllegalStateException a plain dismiss throws
                // once the state has been saved.
                FirmwareUpdateDialog.this.dismissAllowingStateLoss();
            }
        });

        // Without accessory info the device id and current version keep the layout's default text.
        if (accessory != null) {

            deviceIdText.setText(accessory.getDeviceid());
            // The label and the version are joined with one space, e.g. label "Version" and
            // firmware "1.2" give "Version 1.2".
            firmwareVersionText.setText(getText(StringIds.version_label)+" "+accessory.getFirmware_version());
        }

        if (fwotaInfo != null) {
            latestVersionText.setText(getText(StringIds.version_label)+" "+fwotaInfo.getLatest_version());
        }
    }

    private int getLayoutResId() {
        return LayoutIds.dialog_firmware_update;
    }
/*
* Download Task
*/
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        /**
         * Written by download on the background thread and read by finishDownload on the main
         * thread after doInBackground has returned.
         */
        private File downloadedFile;
        private Context context;
        private DownloadListener listener;
        /**
         * Held from onPreExecute until finishDownload.
         */
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context, DownloadListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            // A null result means success; any other string is an error message passed on to the
            // listener.
            return download(sUrl);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    getClass().getName());
            mWakeLock.acquire();
            // onPreExecute already runs on the main thread; posting only defers showProgress to a
            // later pass of the message loop.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                }
            });
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress is reported as a percentage
            progressBar.setMax(100);
            // progress[0] is the value given to publishProgress, already scaled to 0..100.
            progressBar.setProgress(progress[0]);

        }

        @Override
        protected void onPostExecute(String error) {
            finishDownload(error);
        }

        protected String download(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {
                // Only the first argument is used as the download URL.
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                File root = getActivity().getCacheDir();
                if (!root.exists())
                    root.mkdirs();
                // The file name is everything after the last slash, e.g. ".../fw/image_2.bin"
                // gives "image_2.bin"; with no slash lastIndexOf is -1 and the whole string is
                // used.
                String filename = sUrl[0].substring(sUrl[0].lastIndexOf("/") + 1, sUrl[0].length());

                downloadedFile = new File(root, filename);
                input = connection.getInputStream();
                output = new FileOutputStream(downloadedFile);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100.0 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any failure, including a bad URL or an I/O error mid-stream, turns into its
                // toString text and ends up in listener.onError.
                return e.toString();
            } finally {
                // The finally block runs on every return above, so streams are closed and the
                // connection dropped on success, error and cancellation; close errors are ignored.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        protected void finishDownload(String error) {
            // Released before the listener runs, so the lock covers only the transfer and not the
            // update that follows.
            mWakeLock.release();
            if (error != null) {
                listener.onError(error);
            } else {
                // On success download always assigned downloadedFile before the loop, so the
                // listener gets the cached file.
                listener.onDownloaded(downloadedFile);
            }
        }
    }
    private void downloadFirmware(String url) {
        String fileUrl = url;
        // THREAD_POOL_EXECUTOR keeps the download from queuing behind status reports, which use
        // AsyncTask's default serial executor via execute.
        new FirmwareUpdateDialog.DownloadTask(getActivity(),new DownloadListener() {
            @Override
            public void onDownloaded(File file) {
                // Dismissed while downloading: no update is started.
                if (!isAdded()) {
                    return;
                }
                // START is queued before the update begins, so it sits ahead of DONE on the serial
                // executor.
                sendStartStatus();
                startOta(file);
            }

            @Override
            public void onError(String string) {
                showError();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileUrl);
    }

    /**
     * Both callbacks are invoked from finishDownload, on the main thread.
     */
    public interface DownloadListener {
        public void onDownloaded(File file);
        public void onError(String error);
    }

    /*
    * Status Log Task
    */
    public class StatusReportTask extends AsyncTask<String, Void, String> {
        /**
         * Used only to look up the status report URL.
         */
        private Context context;

        public StatusReportTask(Context context) {
            this.context = context;
        }

        /**
         * The answer is kept here, not in onPostExecute, so that the serial executor keeps START's
         * session before a DONE queued behind it reads it.
         */
        @Override
        protected String doInBackground(String... params) {
            // postStatus and onResponse both run on the background thread, one after the other.
            String result = postStatus(params);
            onResponse(result);
            return result;
        }

        protected String postStatus(String... params){
            // Without accessory info nothing is sent; params[0] is the status code, e.g. "START"
            // or "DONE".
            if (params.length < 1 || accessory == null)
                return null;
            String status_code = params[0];
            try {
                String apiURL = ServerUrls.getOtaLogUrl(context);
                URL url = new URL(apiURL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                StringBuilder postData = new StringBuilder();
                // The form body has the shape
                // vendor=..&old_version=..&new_version=..&device_mac=..[&ota_session=..]&status_code=..,
                // each name and value URL-encoded in UTF-8.
                postData.append(URLEncoder.encode("vendor", "UTF-8")).append('=').append(URLEncoder.encode(accessory.getOta_vendor(), "UTF-8")).append('&');
                postData.append(URLEncoder.encode("old_version", "UTF-8")).append('=').append(URLEncoder.encode(accessory.getFirmware_version(), "UTF-8")).append('&');
                postData.append(URLEncoder.encode("new_version", "UTF-8")).append('=').append(URLEncoder.encode(fwotaInfo.getLatest_version(), "UTF-8")).append('&');
                postData.append(URLEncoder.encode("device_mac", "UTF-8")).append('=').append(URLEncoder.encode(accessory.getDeviceid(), "UTF-8")).append('&');
                // A START report carries no session; other codes add the session saved from an
                // earlier response whenever one exists.
                if (status_code != "START" && otaSession != null)
                {
                    postData.append(URLEncoder.encode("ota_session", "UTF-8")).append('=').append(URLEncoder.encode(otaSession, "UTF-8")).append('&');
                }
                postData.append(URLEncoder.encode("status_code", "UTF-8")).append('=').append(URLEncoder.encode(status_code, "UTF-8"));

                Logger.debug("OTALogTask", "PostData " + postData.toString());

                try(OutputStream os = conn.getOutputStream()) {
                    os.write(postData.toString().getBytes("UTF-8"));
                    os.flush();
                }

                // getResponseCode sends the request and reads the status line before the body is
                // read.
                Logger.debug("OTALogTask","Response Code: " + conn.getResponseCode());

                // For an HTTP error status getInputStream throws an IOException, so the catch
                // below returns null and onResponse ignores it.
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                String input;
                StringBuilder response = new StringBuilder();
                // Lines are joined without separators, which leaves a JSON body parseable.
                while ((input = in.readLine()) != null) {
                    response.append(input);
                }

                in.close();
                conn.disconnect();
                return response.toString();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * A reply whose data part is present replaces otaSession, so each response can update the
         * session; parse errors are logged and leave the old value.
         */
        protected void onResponse(String string) {
            if (string == null)
                return;
            Logger.debug("OTALogTask", "Response: " + string);
            Gson gson = new Gson();
            try
            {
                OtaResponse otaResponse = gson.fromJson(string, OtaResponse.class);
                if (otaResponse.getData() != null)
                {
                    otaSession = otaResponse.getData().getOtaSession();
                    Logger.debug("OTALogTask", "mOta_session " + otaSession);
                }
            }
            catch (Exception exception)
            {
                Logger.errorWithThrowable("OTALogTask", "OTA Exception", exception);
            }
        }
    }

    private void sendStartStatus() {
        // Uses the activity as context, since START is sent while the dialog is attached.
        new StatusReportTask(getActivity()).execute("START");
    }

    private void sendDoneStatus() {
        // Uses the application context, so the report does not need the dialog to still have an
        // activity.
        new StatusReportTask(Application.getContext()).execute("DONE");
    }

    private void startOta(File file) {
        Intent stopDisplayIntent = new Intent(getActivity(), UsbAccessoryMirrorService.class);
        // Mirroring is stopped before the update begins streaming.
        stopDisplayIntent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        getActivity().startService(stopDisplayIntent);

        // Only the file size is handed over; the data is pulled later through onRequestOTAData or
        // onRequestOTADataByte, and every UI change is posted to mainHandler because these
        // callbacks may arrive off the main thread.
        DeviceManager.getInstance().sendOta(file.length(), new Client.OTAStatusListener() {
            @Override
            public void onOTAReady() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(StringIds.ota_ready);
                        progressBar.setMax(100);
                        progressBar.setProgress(0);

                    }
                });

            }

            @Override
            public void onOTAStart() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(StringIds.ota_started);
                        progressBar.setMax(100);
                        progressBar.setProgress(0);
                    }
                });
            }

            @Override
            public String onRequestOTAData(int offset, int length) {
                try {
                    // Each request opens the file again, skips to offset and reads length bytes,
                    // so chunks can be asked for in any order.
                    byte[] buffer = new byte[length];
                    FileInputStream inputStream =
                            new FileInputStream(file);
                    inputStream.skip(offset);
                    inputStream.read(buffer, 0, length);
                    inputStream.close();

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Example: a 100000-byte file with offset 40000 and length 4096 gives
                            // (44096 * 100) / 100000 = 44 percent.
                            int progress = (int) (((double)(length + offset) * 100)/(double)file.length());
                            progressBar.setProgress(progress);


                        }
                    });

                    // NO_WRAP keeps the Base64 text on one line; an I/O error returns an empty
                    // string instead.
                    return  Base64.encodeToString(buffer, Base64.NO_WRAP);
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }

            @Override
            public byte[] onRequestOTADataByte(int offset, int length) {

                // Serves the same byte range as onRequestOTAData but returns raw bytes without
                // Base64 encoding.
                byte[] buffer = new byte[length];
                try {
                    FileInputStream inputStream =
                            new FileInputStream(file);
                    inputStream.skip(offset);
                    inputStream.read(buffer, 0, length);
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return buffer;
            }

            @Override
            public void onUpdateOTAProgress(int progress) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The device reports its own progress value, shown against the maximum of
                        // 100 set when the update became ready or started.
                        progressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onOTAComplete() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // showSuccess also queues the DONE status report.
                        showSuccess();
                    }
                });
            }
        });
    }

    /**
     * Bound to the main looper at construction, so background threads can post UI changes through
     * it.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private OtaVersion fwotaInfo;
    private DeviceInfo accessory;
    private TextView titleText;
    private TextView deviceIdText;
    private View progressLayout;
    private ProgressBar progressBar;
    private TextView statusText;
    private TextView firmwareVersionText;
    private TextView latestVersionText;
    private GifImageView loadingGif;
    private ImageView successIcon;
    private ImageView errorIcon;
    private Button closeButton;
    /**
     * Set by StatusReportTask from the START response on a background thread and read by the DONE
     * report that runs after it on the same serial executor.
     */
    private String otaSession;
}
