/*
 * Shows the firmware version of a connected accessory with an upgrade button, a close icon, a
 * "don't show again" checkbox and an ad slot. newInstance packs the device and OTA version into
 * the arguments, which onCreate unpacks. onCreateView records when the screen was shown and binds
 * the views. onViewCreated reads the ad config to choose a Taboola unit, an AdMob banner, or no
 * ad. onDestroy records a dismiss time when the checkbox is ticked and frees the banner.
 */
package app.devicesetup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdView;
import com.taboola.android.TBLClassicPage;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;

import java.util.Date;

import app.ota.FirmwareUpdateDialog;

import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.ota.OtaVersion;

import model.AdSlot;
import model.AdsConfig;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

import app.common.AdConfigLoader;
import app.common.CaptureDebug;

public class FirmwareInfoFragment extends Fragment {
    private TextView versionText;
    private CheckBox rememberCheckBox;
    private Button upgradeButton;
    private ImageView closeButton;
    private AdView adView = null;
    private RelativeLayout adContainer = null;
    private ImageView fallbackImage;
    private TBLClassicUnit taboolaUnit;
    private DeviceInfo accessoryDevice;
    private OtaVersion otaInfo;


    /**
     * Stores the current epoch milliseconds as the time from which OTA checks are suppressed.
     */
    private void saveDismissTime(){
        long dismissTime = new Date().getTime();
        CaptureDebug.setDontCheckOtaTime(getActivity(), dismissTime);
    }

    /**
     * Called from onCreateView, so the time is recorded again each time the view is rebuilt.
     */
    private void saveShownTime(){
        long shownTime = new Date().getTime();
        CaptureDebug.setLastOtaLaunchTime(getActivity(), shownTime);
    }

    /**
     * The isAdded check skips work when the ad config arrives after the fragment has been
     * detached. Any previous ad is removed before a new banner is created and requested.
     */
    private void loadAds(){
        if(isAdded()){
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeAds();
                    addAdView();
                    pauseAd();
                    loadAdRequest();
                }
            });
        }
    }

    /**
     * The listener swaps the visuals. A failed load shows the fallback image, and a loaded ad
     * hides it and shows the banner.
     */
    private void loadAdRequest(){
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                fallbackImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                fallbackImage.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }
        });
    }
    /**
     * commitAllowingStateLoss lets the dialog open even after the activity's state was saved, at
     * the cost of the transaction not being restored.
     */
    private void showOtaDialog(DeviceInfo device, OtaVersion version){
        FirmwareUpdateDialog firmwareUpdateDialog = FirmwareUpdateDialog.newInstance(device, version);

        FragmentTransaction imFT = requireActivity().getSupportFragmentManager().beginTransaction();
        imFT.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        imFT.add(firmwareUpdateDialog, "OTADialogFragment");
        imFT.commitAllowingStateLoss();
    }

    /**
     * When the OTA info or file name is missing or empty, or no upgrade is flagged, this screen is
     * closed by popping the back stack instead of opening the OTA dialog.
     */
    private void onUpgradeClicked(DeviceInfo device, OtaVersion version){
        // The upgrade dialog opens only when the version, its OTA info, a non-empty file name and
        // the upgrade flag are all present. For example, upgrade true with file "" pops the back
        // stack.
        String otaFile = version != null && version.getOTAInfo() != null ? version.getOTAInfo().getOTAFwFile() : null;
        if(otaFile == null || otaFile.isEmpty() || !version.getUpgrade()){
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }else {
            showOtaDialog(device, version);
        }
    }

    /**
     * Replaces any existing ad with a Taboola classic unit centred in the container, then asks it
     * to fetch content.
     */
    private void loadTaboolaUnit(){
        if(isAdded()) {
            getActivity().runOnUiThread(new Runnable() { @Override public void run() {
                    removeAds();
                    TBLClassicPage tblClassicPage = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.teltetix.usbdisplay",
                            "article");
                    taboolaUnit = tblClassicPage.build(getActivity(),"Thumbnails - 300x250", "thumbnails-a-1x1-textunder",0,
                                new TBLClassicListener(){
                                    @Override
                                    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic, String organicType) {
                                        return super.onItemClick(placementName, itemId, clickUrl, isOrganic, organicType);
                                    }
                                });
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                    adContainer.addView(taboolaUnit,layoutParams);
                    taboolaUnit.fetchContent();
            }});
        }
    }

    /**
     * The banner is destroyed, but the field keeps the old reference until addAdView replaces it.
     * onDestroy may therefore call destroy on it a second time.
     */
    private void removeAds(){
        if (taboolaUnit != null) {
            adContainer.removeView(taboolaUnit);
        }
        if (adView != null) {
            adContainer.removeView(adView);
            adView.destroy();
        }
    }

    /**
     * Ad unit used for every AdMob banner request made by this screen.
     */
    private String getAdUnitId(){
        return "ca-app-pub-0000000000000000/0000000000";
    }

    /**
     * Builds a new banner and adds it to the container, centred.
     */
    private void addAdView(){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        configureAdView(layoutParams,getAdUnitId());
        adContainer.addView(adView,layoutParams);
    }
    /**
     * Each call creates a new AdView and replaces the field, so removeAds must run first or the
     * old banner stays in the container. MEDIUM_RECTANGLE is 300x250 dp.
     */
    private void configureAdView(RelativeLayout.LayoutParams layoutParams,String adUnitId){

        adView = new AdView(getActivity());
        adView.setLayoutParams(layoutParams);
        adView.setAdUnitId(adUnitId);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
    }

    /**
     * Needs the arguments already unpacked. When there is no upgrade, accessoryDevice is
     * dereferenced for its firmware version.
     */
    private void bindViews(View rootView){
        adContainer = rootView.findViewById(IdRes.adContainer);
        upgradeButton = rootView.findViewById(IdRes.btn_upgrade);
        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpgradeClicked(accessoryDevice, otaInfo);
            }
        });
        closeButton = rootView.findViewById(IdRes.close_icon);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isAdded()){
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                }
            }
        });
        fallbackImage = rootView.findViewById(IdRes.adBackup);
        rememberCheckBox = rootView.findViewById(IdRes.check_not_show_again);
        versionText = rootView.findViewById(IdRes.text_version);
        // With an upgrade, the latest OTA version is shown. Otherwise the accessory's current
        // firmware is shown, and the button is relabelled.
        if(hasUpgrade()) {
            versionText.setText(getText(StringIds.label_new_version) + ":" + otaInfo.getLatest_version());
        }else{
            versionText.setText(getText(StringIds.label_new_version) + ":" + accessoryDevice.getFirmware_version());
            upgradeButton.setText(StringIds.action_update);
        }
    }

    /**
     * False whenever otaInfo is null; otherwise it returns the upgrade flag.
     */
    private boolean hasUpgrade(){
        if(otaInfo!=null){
            return otaInfo.getUpgrade();
        }else{
            return otaInfo!=null && otaInfo.getUpgrade();
        }
    }

    public FirmwareInfoFragment() {
    }

    /**
     * The two argument keys must match the ones read back in onCreate.
     */
    public static FirmwareInfoFragment newInstance(DeviceInfo accessoryDevice, OtaVersion otaInfo) {
        FirmwareInfoFragment fragment = new FirmwareInfoFragment();
        Bundle args = new Bundle();
        args.putParcelable("accesoryInfo", accessoryDevice);
        args.putParcelable("fwotaInfo", otaInfo);
        fragment.setArguments(args);
        return fragment;
    }
    private void pauseAd() {
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accessoryDevice = getArguments().getParcelable("accesoryInfo");
            otaInfo= getArguments().getParcelable("fwotaInfo");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        saveShownTime();
        View rootView = inflater.inflate(LayoutIds.layout_dialog_firmware_update, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The checkbox state is read only at destroy time, so ticking and then unticking it
        // records nothing.
        if(rememberCheckBox != null && rememberCheckBox.isChecked()) {
            saveDismissTime();
        }
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If no ota_check slot is configured, or the config fails to load, an AdMob banner is
        // shown. If the slot says no ad is needed, nothing is shown. Provider "taboola" shows the
        // Taboola unit, "admob" shows AdMob, and any other provider shows nothing.
        AdConfigLoader.load(getActivity(), new AdConfigLoader.AdConfigCallback() {
            @Override
            public void onAdLoaded(AdsConfig adConfig) {
                AdSlot otaCheck = adConfig.getAds().getOta_check();
                if(otaCheck!=null){
                    if(!otaCheck.isNeed()){
                        return;
                    }
                    String providerKey = otaCheck.getProvider();
                    if(providerKey.equals("taboola")){
                        loadTaboolaUnit();
                        return;
                    } else if(!providerKey.equals("admob")){
                        return;
                    }
                }
                loadAds();
            }

            @Override
            public void onAdFailed() {
                loadAds();
            }
        });
    }
}
