package app.common;

import android.os.AsyncTask;

import java.io.IOException;

public abstract class LiveTvHelper {

    public static void checkInternet(final LiveTvListener checkListener){

        // A thread-pool executor keeps this from queuing behind other serial AsyncTasks.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {

                Boolean isconnect = false;
                try {
                    // Blocks the worker until one ping ends. Exit status 0 means a reply came
                    // back. Any other status or exception reports offline.
                    int ipProcess = Runtime.getRuntime().exec("ping -c 1 8.8.8.8").waitFor();
                    isconnect = (ipProcess == 0);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                }

                return isconnect;
            }

            @Override
            protected void onPostExecute(Boolean isconnected) {
                // onPostExecute runs on the main thread, so listeners can touch views.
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
