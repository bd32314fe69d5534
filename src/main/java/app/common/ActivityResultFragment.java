/*
 * Runs startActivityForResult from a retained headless fragment and routes each result back to the
 * listener that asked for it. launchForResult stores the listener in pendingCallbacks keyed by its
 * hash code and uses that key as the request code. onActivityResult looks the key up, removes it,
 * then calls the listener.
 */
package app.common;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

public class ActivityResultFragment extends Fragment {

    private SparseArray pendingCallbacks;

    public ActivityResultFragment()
    {
        pendingCallbacks = new SparseArray();
    }

    // The listener's hash code doubles as the request code so the result can be routed back
    public void launchForResult(Intent intent, VoiceRequest.VoiceResultListener callback)
    {
        pendingCallbacks.put(callback.hashCode(), callback);

        startActivityForResult(intent, callback.hashCode());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        VoiceRequest.VoiceResultListener callback = (VoiceRequest.VoiceResultListener)pendingCallbacks.get(requestCode);

        // The entry is dropped before the call, so a listener fires at most once per launch. A
        // request code with no entry is ignored.
        pendingCallbacks.remove(requestCode);

        if(callback != null)
        {
            callback.onResult(resultCode, data);
        }
    }

    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // A retained instance keeps pendingCallbacks across configuration changes such as
        // rotation, so a result that arrives afterwards still finds its listener.
        this.setRetainInstance(true);
    }
}
