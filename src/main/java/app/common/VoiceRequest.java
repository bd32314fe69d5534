/*
 * Gives an activity one shared headless ActivityResultFragment, tagged
 * "on_act_result_event_dispatcher", and starts activities for result through it so the listener
 * hears the result. The constructor finds or adds that fragment right away.
 */
package app.common;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

public class VoiceRequest {
   private ActivityResultFragment dispatcher;

   private ActivityResultFragment findDispatcher(FragmentManager fragmentManager)
   {
       return ((ActivityResultFragment)fragmentManager.findFragmentByTag("on_act_result_event_dispatcher"));
   }

    // Reuses the headless result fragment if it is already attached, otherwise adds it
    private ActivityResultFragment getOrCreateDispatcher(Activity activity)
    {
        FragmentManager fm = activity.getFragmentManager();

        ActivityResultFragment dispatcher = findDispatcher(fm);

        if(dispatcher == null)
        {
            dispatcher = new ActivityResultFragment();

            fm.beginTransaction()
                    .add(dispatcher, "on_act_result_event_dispatcher")
                    .commitAllowingStateLoss();

            // Running the pending transaction now attaches the fragment before
            // startActivityForResult is called on it. It also means a VoiceRequest created right
            // after finds this fragment instead of adding a second one.
            fm.executePendingTransactions();
        }

        return dispatcher;
    }

    public VoiceRequest(Activity owner)
    {
        dispatcher = getOrCreateDispatcher(owner);
    }

    public void startForResult(Intent intent, VoiceResultListener resultListener)
    {
        dispatcher.launchForResult(intent, resultListener);
    }

    public interface VoiceResultListener
    {
        void onResult(int resultCode, Intent data);
    }

}
