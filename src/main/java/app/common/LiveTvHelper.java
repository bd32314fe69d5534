/*
 * Checks reachability by pinging a host on a background thread and reports the answer on the main
 * thread. The host comes from the "ping_host" preference. doInBackground waits for the ping
 * process to exit, and onPostExecute then calls exactly one LiveTvListener method.
 */
package app.common;

import android.os.AsyncTask;

import androidx.preference.PreferenceManager;

import com.teltetix.usbdisplay.Application;

import java.io.IOException;

public abstract class LiveTvHelper {

    public static void checkInternet(final LiveTvListener checkListener){

        // THREAD_POOL_EXECUTOR lets this check run alongside other AsyncTasks instead of queuing
        // behind them on the serial default executor.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                Boolean isconnect = false;
                try {
                    // Blocks the worker until one ping of the "ping_host" setting ends. Exit status
                    // 0 means a reply came back. Any other status or exception reports offline.
                    String host = PreferenceManager.getDefaultSharedPreferences(Application.getContext())
                            .getString("ping_host", "8.8.8.8");
                    Process ping = Runtime.getRuntime().exec("ping -c 1 " + host);
                    int ipProcess = ping.waitFor();
                    ping.destroy();
                    isconnect = (ipProcess == 0);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                return isconnect;
            }

            @Override
            protected void onPostExecute(Boolean isconnected) {
                // isconnected is never null, because doInBackground always returns a Boolean and
                // starts from false.
                if (isconnected) {
                    checkListener.onOnline();
                } else {
                    checkListener.onOffline();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public interface LiveTvListener
    {
        void onOnline();
        void onOffline();
    }
}
