/*
 * Builds the settings screen in code. showSettings rebuilds the whole list from a DeviceInfo,
 * first at creation from DeviceManager's current value and then on every DeviceInfo posted on the
 * EventBus. Each device preference writes its new value into its DeviceSetting and sends it
 * through DeviceManager, while PostActionConfig events arrive separately through onPostAction. The
 * fragment stays registered on the bus from onCreate to onDestroy, so events reach it even while
 * its view is gone.
 */
package app.ota;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.device.DeviceSetting;
import com.teltetix.usbdisplay.device.PostActionConfig;
import com.teltetix.usbdisplay.view.preference.HintPreference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.common.ServerUrls;
import app.common.UrlLauncher;
import app.res.StringIds;

/**
 * The display's own settings (DeviceInfo.getSetting()), each change sent with set-setting, then
 * the app's notifications switch and its privacy, terms and Q&A pages. The reply's post-action
 * re-load asks the display for its settings again; re-plug asks the user to re-plug it.
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The screen starts empty and must exist before showSettings runs, because showSettings
        // calls removeAll on it.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getPreferenceManager().getContext()));
        // The DeviceInfo may be null before the display has answered; the screen then shows only
        // the app's own entries.
        showSettings(DeviceManager.getInstance().getDeviceInfo());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The main screen stays below this fragment, so it must not show or take taps through.
        view.setBackgroundColor(getResources().getColor(android.R.color.white));
        view.setClickable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // super.onCreate already ran onCreatePreferences, so the screen exists before the bus can
        // deliver an event to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Register and unregister stay paired in onCreate and onDestroy; registering the same
        // object twice makes EventBus throw.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceInfo(DeviceInfo deviceInfo) {
        showSettings(deviceInfo);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostAction(PostActionConfig config) {
        // equals is called on the constant, so a null post-action fails both checks and is
        // ignored, as is any other value.
        if (PostActionConfig.POST_ACTION_RELOAD.equals(config.getPostAction())) {
            DeviceManager.getInstance().sendHandshake();
        } else if (PostActionConfig.POST_ACTION_REPLUG.equals(config.getPostAction()) && getContext() != null) {
            // getContext is null once the fragment is detached; the toast is then skipped.
            Toast.makeText(getContext(), StringIds.settings_replug, Toast.LENGTH_LONG).show();
        }
    }

    private void showSettings(DeviceInfo deviceInfo) {
        PreferenceScreen screen = getPreferenceScreen();
        Context context = getPreferenceManager().getContext();
        // Clearing first makes each DeviceInfo replace the list instead of appending to it. The
        // app entries are added again below on every rebuild, so they always come after the device
        // settings.
        screen.removeAll();

        // Without a DeviceInfo or its settings list, only the app entries are shown.
        if (deviceInfo != null && deviceInfo.getSetting() != null) {
            for (DeviceSetting setting : deviceInfo.getSetting()) {
                screen.addPreference(createDevicePreference(context, setting));
                // A non-empty alert adds a read-only hint directly below its own setting.
                if (setting.getAlert() != null && !setting.getAlert().isEmpty()) {
                    HintPreference hint = new HintPreference(context);
                    hint.setSummary(setting.getAlert());
                    hint.setSelectable(false);
                    screen.addPreference(hint);
                }
            }
        }

        SwitchPreferenceCompat notifications = new SwitchPreferenceCompat(context);
        // Unlike the device entries, this switch is persistent under this key, so the default of
        // true applies only until a value has been stored.
        notifications.setKey("key_checkbox_firebase");
        notifications.setTitle(StringIds.settings_notifications);
        notifications.setDefaultValue(true);
        notifications.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turns Firebase Messaging's automatic initialisation on or off; returning true
                // lets the switch store and show the new value.
                FirebaseMessaging.getInstance().setAutoInitEnabled((Boolean) newValue);
                return true;
            }
        });
        screen.addPreference(notifications);

        // Each URL is read while the list is built, so a changed server address appears only after
        // the next rebuild.
        screen.addPreference(createLink(context, StringIds.settings_privacy, ServerUrls.getPrivacyUrl(context)));
        screen.addPreference(createLink(context, StringIds.settings_terms, ServerUrls.getTermsUrl(context)));
        screen.addPreference(createLink(context, StringIds.settings_qa, ServerUrls.getQaUrl(context)));
    }

    /**
     * A setting with params is a choice among them; any other is a switch. Neither is stored
     * here: the display keeps its settings.
     */
    private Preference createDevicePreference(Context context, final DeviceSetting setting) {
        Preference preference;
        if (setting.getParams() != null && !setting.getParams().isEmpty()) {
            ListPreference choice = new ListPreference(context);
            // Each param is both the shown label and the stored value, so the listener's newValue
            // is the param text itself.
            String[] params = setting.getParams().toArray(new String[0]);
            choice.setEntries(params);
            choice.setEntryValues(params);
            choice.setValue(setting.getSelected());
            choice.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
            choice.setDialogTitle(setting.getTitle());
            preference = choice;
        } else {
            SwitchPreferenceCompat toggle = new SwitchPreferenceCompat(context);
            toggle.setChecked(setting.getState());
            preference = toggle;
        }
        // Non-persistent, so each rebuild takes the shown state from the DeviceSetting alone and
        // nothing is restored from shared preferences.
        preference.setPersistent(false);
        preference.setKey(setting.getId());
        preference.setTitle(setting.getTitle());
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A switch reports a Boolean and a list reports the chosen String; the type of
                // newValue picks which field of the setting is updated.
                if (newValue instanceof Boolean) {
                    setting.setState((Boolean) newValue);
                } else {
                    setting.setSelected((String) newValue);
                }
                // The setting already holds the new value when it is sent. Returning true shows
                // the change at once, without waiting for the display's reply.
                DeviceManager.getInstance().sendSetting(setting);
                return true;
            }
        });
        return preference;
    }

    private Preference createLink(final Context context, int titleId, final String url) {
        Preference link = new Preference(context);
        link.setTitle(titleId);
        link.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The URL was captured when the link was built and is opened through UrlLauncher
                // on each tap.
                UrlLauncher.launch(context, Uri.parse(url));
                return true;
            }
        });
        return link;
    }
}
