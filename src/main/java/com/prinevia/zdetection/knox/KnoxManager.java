/*
 * Wraps the Knox enterprise SDK so the app can activate a license, remember which license tier is
 * active, and apply device restrictions when threats call for data-loss prevention. setApiKey or
 * activateLicense stores the static context and registers mReceiver, and activateLicense submits
 * the stored key. The receiver then handles the license-status broadcast: it sets the standard or
 * MTD flag in the "knox" preference file, registers a network-analytics profile, and re-applies
 * restrictions for active threats. Every restriction helper first calls isActivated, which reads
 * those two flags, so none of them reaches the SDK until a license broadcast or other code has set
 * a flag. updateDataLossPreventionActions records per-interface restriction flags from a cloud
 * command, and applyDataLossPreventionActions and mitigateDataLossPreventionActions later read the
 * same flags to block or unblock.
 */
package com.prinevia.zdetection.knox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;
import com.samsung.android.knox.net.firewall.Firewall;
import com.samsung.android.knox.net.firewall.FirewallRule;
import com.samsung.android.knox.net.nap.NetworkAnalytics;
import com.samsung.android.knox.net.wifi.WifiAdminProfile;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.prinevia.k0_2;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zdetection.R;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zdetection.utils.ApkUtil;
import com.prinevia.zdetection.utils.ZBatteryManager;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zdeviceevents.ZDeviceEvents;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so license state lives only in the preference file and in the static
 * fields below. It is shared by every caller in the process.
 */
public class KnoxManager {

    /**
     * Prefix for the log lines written by info, initNetworkCollection and isKnoxMtdSupported.
     */
    public static final String TAG = "ZKNOX";
    /**
     * Memo guard for isKnoxDevice. Once true, later calls return the cached isKnoxDevice value
     * without probing the SDK classes again.
     */
    public static boolean checkedClasses = false;
    /**
     * Cached probe result. It is only meaningful after checkedClasses has become true.
     */
    public static boolean isKnoxDevice = false;

    /**
     * Set by setApiKey and activateLicense before they call registerReceiver. registerReceiver
     * does nothing while this is still null.
     */
    public static Context context;

    public static final String KNOX_ANDROID_PERMISSION = "prinevia.mock.permission.knox";
    public static final String DEVICEADMIN_ANDROID_PERMISSION = "prinevia.mock.permission.deviceadmin";

    /**
     * Key names for the private "knox" preference file returned by getPrefs. The two
     * *_LICENSE_ENABLED flags decide isActivated. The KNOX_MTD_* flags are written by
     * updateDataLossPreventionActions and read by the apply and mitigate methods.
     */
    private static class KnoxSharedPrefs {
        public static final String PREFERENCES_NAME = "knox";
        /**
         * Holds the key after it has passed through
         * ZDetectionInternal.getThreatResponseManager().b, not the string the caller supplied.
         * getApiKey reverses this with a.
         */
        public static final String AUTH_TOKEN = "key";
        /**
         * Holds "standard" or "mtd". deActivateLicense removes it, after which getKeyType falls
         * back to STANDARD.
         */
        public static final String LICENSE_TYPE = "license_type";
        /**
         * Written by the license receiver and cleared by deActivateLicense. Either this flag or
         * MTD_LICENSE_ENABLED being true makes isActivated return true.
         */
        public static final String STANDARD_LICENSE_ENABLED = "knox_standard_enabled";
        /**
         * Only the MTD-supported success path with an ADVANCED_MTD key sets this flag.
         * applyDataLossPreventionActions and mitigateDataLossPreventionActions do nothing unless
         * it is true.
         */
        public static final String MTD_LICENSE_ENABLED = "knox_mtd_enabled";
        /**
         * Unlike the other KNOX_MTD_* keys, this one has no counterpart in
         * mitigateDataLossPreventionActions. It only triggers wipeDevice from
         * applyDataLossPreventionActions.
         */
        public static final String KNOX_MTD_WIPE_DEVICE = "knox_mtd_wipe_device";
        public static final String KNOX_MTD_RESTRICT_BLUETOOTH = "knox_mtd_restrict_bluetooth";
        public static final String KNOX_MTD_RESTRICT_WIFI = "knox_mtd_restrict_wifi";
        public static final String KNOX_MTD_RESTRICT_CELLULAR = "knox_mtd_restrict_cellular";
        public static final String KNOX_MTD_RESTRICT_NFC = "knox_mtd_restrict_nfc";
        public static final String KNOX_MTD_RESTRICT_BEAM = "knox_mtd_restrict_beam";
        public static final String KNOX_MTD_RESTRICT_BLUETOOH_SHARING = "knox_mtd_restrict_bluetooth_sharing";
        public static final String KNOX_MTD_RESTRICT_CLIPBOARD = "knox_mtd_restrict_clipboard";
        public static final String KNOX_MTD_RESTRICT_SD_CARD = "knox_mtd_restrict_sdcard";
        public static final String KNOX_MTD_RESTRICT_SCREEN_CAPTURE = "knox_mtd_restrict_screen_capture";
    }

    /*
    Indicates the license type.
     */
    public enum KnoxKeyType {
        STANDARD,           // Standard Knox License type
        ADVANCED_MTD,       // Advanced Knox Threat Detection and Data Loss Prevention License type
    }

    /**
     * One shared instance registered by registerReceiver. Of the seven actions in its filter, only
     * three have a case here, so the audit-size and log-exception broadcasts reach the switch and
     * fall through without effect.
     */
    public static BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = null;
            String action = intent.getAction();

            switch (action)
            {
                case "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS":

                    bundle = intent.getExtras();
                    // The -1 defaults mean a missing extra never equals 0 or 800. A broadcast
                    // without extras therefore takes the failure branch.
                    int error_code = bundle.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", -1);
                    String status = bundle.getString("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
                    int result_type = bundle.getInt("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", -1);


                    // The success path needs all three values to match. Example: error 0, status
                    // "success" and result type 801 goes to the else branch, so no license flag is
                    // written. For an ADVANCED_MTD key on an MTD-capable device, the block below
                    // still reports ACTIVATED.
                    if(error_code == 0 && status.equals("success") && result_type == 800){

                        // Devices reporting SDK API level 29 or higher take this branch. Older
                        // devices only ever get the standard flag, whatever key type was stored.
                        if(isKnoxMtdSupported()){
                            // Registers the network-analytics profile. Its outcome arrives later
                            // as an NPA_STATUS broadcast handled further down in this receiver.
                            initNetworkCollection(context);

                            if (getKeyType(context).equals(KnoxKeyType.ADVANCED_MTD)) {
                                // The MTD flag is set and the standard flag cleared. This keeps
                                // only one tier flag true, while isActivated still returns true.
                                getPrefs(context).edit().putBoolean(KnoxSharedPrefs.MTD_LICENSE_ENABLED, true).apply();
                                ZipsStatistics.setBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", true);
                                getPrefs(context).edit().putBoolean(KnoxSharedPrefs.STANDARD_LICENSE_ENABLED, false).apply();

                                // Submit the license update only when Device Admin is enabled.
                                if (ZDetectionInternal.getDeviceAdminCallback().isDeviceAdminEnabled()) {
                                    ZDeviceEvents.getInstance().submit("com.prinevia.knox.license_update");
                                }
                            } else {
                                // With a standard key only the standard flag is written. Any MTD
                                // flag left from an earlier activation keeps its value.
                                getPrefs(context).edit().putBoolean(KnoxSharedPrefs.STANDARD_LICENSE_ENABLED, true).apply();
                            }

                            // Runs after the flag writes because applyDataLossPreventionActions
                            // checks isMtdActivated. SharedPreferences.apply updates the in-memory
                            // values at once, so that read already sees the new flag.
                            KnoxManager.applyActionsForActiveThreats(context);

                        }else {
                            // Devices below the MTD API level get the standard flag even when the
                            // stored key type is ADVANCED_MTD.
                            getPrefs(context).edit().putBoolean(KnoxSharedPrefs.STANDARD_LICENSE_ENABLED, true).apply();
                        }

                        // auto whitelist
                        KnoxManager.addPackageToForceStopBlackList(context, context.getPackageName());
                        // Both calls come after a license flag was set, so their isActivated guard
                        // passes. They keep this app off the force-stop list and on the
                        // battery-optimization whitelist.
                        KnoxManager.addPackageToBatteryOptimizationWhiteList(context, context.getPackageName());
                    }else{
                        // Failure path: the battery permission prompt goes out only when the
                        // device needs whitelisting and the app is not yet whitelisted.
                        ZBatteryManager zBatteryManager = new ZBatteryManager(context);
                        if(zBatteryManager.shouldBeWhitelisted()){ //check if this device requires optimization whitelist
                            if(!zBatteryManager.isWhitelisted()){ // if this app is not whitelisted
                                ZDetectionInternal.notifyPermissionsRequired("prinevia.mock.permission.battery");
                            }
                        }
                    }

                    // This block runs after both branches above, so state events go out for
                    // successful and failed license results alike.
                    if(isKnoxMtdSupported()){
                        // Result type 802 sends DEACTIVATED for any key type, ahead of the
                        // MTD-only reporting below.
                        if(result_type == 802){
                            sendKnoxStateEvent(context, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.DEACTIVATED, "");
                        }

                        // Only an ADVANCED_MTD key produces ACTIVATED or error events. A standard
                        // key never reports errors here.
                        if (isKnoxMtdSupported() && getKeyType(context).equals(KnoxKeyType.ADVANCED_MTD)){
                            if(error_code == 0){
                                // License was activated
                                if (result_type == 800
                                        || result_type == 801) {
                                    // Both result types 800 and 801 report ACTIVATED. Only 800
                                    // also reaches the flag-setting code above.
                                    sendKnoxStateEvent(context, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ACTIVATED, "");
                                }
                            } else {
                                Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType knoxStateType;
                                String error_message;


                                // Maps the license error code to the message sent to the cloud.
                                // Code 601 is the only one reported as EULA_REJECTED. Any unlisted
                                // code, including the -1 default, becomes "Unknown Error" with
                                // state ERROR.
                                switch(error_code){
                                    case 101:
                                        error_message = "Parameter Error";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 301:
                                        error_message = "Internal Error";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 401:
                                        error_message = "Internal Server Error";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 201:
                                        error_message = "Invalid License";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 601:
                                        error_message = "User disagrees with KNOX license EULA";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.EULA_REJECTED;
                                        break;
                                    case 203:
                                        error_message = "License Terminated";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 204:
                                        error_message = "Invalid Package Name";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 205:
                                        error_message = "Date Error";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 501:
                                        error_message = "Network Disconnected";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    case 502:
                                        error_message = "Network Error";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                        break;
                                    default:
                                        error_message = "Unknown Error";
                                        knoxStateType = Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType.ERROR;
                                }

                                // Exactly one error event is sent per failing broadcast, carrying
                                // the message chosen above.
                                sendKnoxStateEvent(context, knoxStateType, error_message);
                            }
                        }
                    }
                    break;

                // Copies the audit dump from dump.gz to dump_audit.gz, both in the app's files
                // directory, and then removes the source file.
                case "com.samsung.android.knox.intent.action.DUMP_LOG_RESULT":
                    int requestId = -1;
                    String statusStr = "";
                    bundle = intent.getExtras();

                    requestId = bundle.getInt("com.samsung.android.knox.intent.extra.AUDIT_RESULT" , -1);
                    statusStr = bundle.getString("com.samsung.android.knox.intent.extra.AUDIT_RESULT");


                    // getFileStreamPath resolves the name inside the app's files directory, the
                    // same directory used for destFile.
                    File srcFile = context.getFileStreamPath("dump.gz");
                    File destFile = new File(context.getFilesDir(), "dump_audit.gz");

                    InputStream in = null;
                    OutputStream out = null;

                    try {
                        in = new FileInputStream(srcFile.getAbsolutePath());
                        out = new FileOutputStream(destFile.getAbsolutePath());

                        byte[] buffer = new byte[1024];
                        int read;
                        // Copies in 1024-byte chunks until read returns -1 at end of file. Only
                        // the bytes actually read are written, so a short final chunk is not
                        // padded.
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }

                        out.flush();

                        // Reached only when the copy and flush finished without an exception. On
                        // any failure the source stays in place and the destination may hold a
                        // partial copy.
                        srcFile.delete();

                    }
                    catch (FileNotFoundException fnfe1) {
                    }
                    catch (IOException e) {
                    } finally {
                        // Each stream is closed in its own try, so a failure closing the output
                        // does not stop the input from being closed.
                        if(out != null){
                            try {
                                out.close();
                            } catch (IOException e) {
                            }
                        }
                        if(in != null){
                            try {
                                in.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    break;

                // Network-analytics registration result. A successful registration leads to
                // starting data collection under the same profile name used by
                // initNetworkCollection.
                case "com.samsung.android.knox.intent.action.NPA_STATUS":
                    int result = -1;
                    int status_val = 1;
                    String  name = "Z_NETWORK_COLLECTION";

                    bundle = intent.getExtras();
                    // A missing extra defaults to 1, so collection only starts when the broadcast
                    // explicitly carries status 0.
                    result = bundle.getInt("com.samsung.android.knox.intent.extra.REGISTRATION_STATUS", status_val);
                    if (result == 0) {
                        NetworkAnalytics mNetworkAnalytics = EnterpriseKnoxManager.getInstance(context).getNetworkAnalytics();

                        try {
                            Bundle configParams = null;
                            int record_type = 1;

                            configParams = new Bundle();
                            // The start configuration carries a single record_type entry with
                            // value 1.
                            configParams.putInt("record_type", record_type);

                            // A return of -19 makes the code drop the profile and call
                            // initNetworkCollection again to register it afresh. Any other return
                            // value is left as is.
                            if (mNetworkAnalytics.start(name, configParams) == -19) {
                                mNetworkAnalytics.unregisterNetworkMonitorProfile(name);
                                initNetworkCollection(context);
                            }

                        } catch (SecurityException e) {
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Touches an SDK class so that its absence surfaces as a throwable that isKnoxDevice can
     * catch.
     */
    public static void checkClasses() {
        EnterpriseDeviceManager.getAPILevel();
    }

    /**
     * Probes only on the first call. Every later call returns the cached answer.
     */
    public static boolean isKnoxDevice() {
        if (checkedClasses) {
            return isKnoxDevice;
        } else {
            // Set before the probe, so a failing probe is also cached and is never retried in this
            // process.
            checkedClasses  = true;

            try {
                checkClasses();
                isKnoxDevice = true;
                return true;
            } catch (Throwable t) {
                isKnoxDevice = false;
                return false;
            }
        }
    }

    /**
     * Records the context and registers the receiver before anything else, so that happens even
     * when the key is null or empty and nothing gets stored.
     */
    public static void setApiKey(Context context, String key, KnoxKeyType keyType) {
        KnoxManager.context = context;
        registerReceiver();

        if (key != null && !key.isEmpty()) {

            boolean saveKey = false;

            // A STANDARD key never replaces a stored ADVANCED_MTD key. Example: with "mtd" saved,
            // setApiKey(ctx, k, STANDARD) sees getKeyType return ADVANCED_MTD, saveKey stays
            // false, and the old key and type remain. An ADVANCED_MTD key is always saved.
            if(keyType.equals(KnoxKeyType.STANDARD)){
                if(!getKeyType(context).equals(KnoxKeyType.ADVANCED_MTD))
                    saveKey = true;
            }
            else if(keyType.equals(KnoxKeyType.ADVANCED_MTD)){
                saveKey = true;
            }

            if(saveKey)
                storeApiKey(context, key, keyType);
        }
    }

    /**
     * Sends the stored key to the SDK. The outcome comes back through the KNOX_LICENSE_STATUS
     * broadcast, which is why the receiver is registered first.
     */
    public static void activateLicense(Context c) {
        KnoxManager.context = c;
        registerReceiver();

        try {
            String license = getApiKey(c);

            if(license == null) {
                // A missing key is routed into the catch block below, so it triggers the same
                // battery-permission handling as an SDK failure.
                throw new NullPointerException("No license");
            } else {
                KnoxEnterpriseLicenseManager.getInstance(c).activateLicense(license);

                // For MTD keys the update event goes out right after the request, before the
                // status broadcast confirms the result.
                if (getKeyType(c).equals(KnoxKeyType.ADVANCED_MTD)) {
                    // Submit the license update event.
                    ZDeviceEvents.getInstance().submit("com.prinevia.knox.license_update");
                }
            }

        } catch (Throwable t) {
            t.toString();

            // Unlike the receiver's failure branch, this does not check isWhitelisted. The
            // permission prompt goes out whenever the device needs whitelisting.
            ZBatteryManager zBatteryManager = new ZBatteryManager(c);
            if(zBatteryManager.shouldBeWhitelisted()){ //check if this device requires optimization whitelist
                ZDetectionInternal.notifyPermissionsRequired("prinevia.mock.permission.battery");
            }
        }
    }

    /**
     * Calls the SDK only when a key can be read. It then always clears both tier flags, removes
     * the stored type and submits the license-update event, so isActivated returns false
     * afterwards.
     */
    public static void deActivateLicense(Context c) {
        try {
            String license = getApiKey(c);

            if(license != null) {
                KnoxEnterpriseLicenseManager.getInstance(c).deActivateLicense(license);
                ZipsStatistics.setBooleanStat("STAT_KNOX_ADVANCED_MTD_ENABLED", false);
            }

            getPrefs(c).edit().putBoolean(KnoxSharedPrefs.MTD_LICENSE_ENABLED, false).apply();
            getPrefs(c).edit().putBoolean(KnoxSharedPrefs.STANDARD_LICENSE_ENABLED, false).apply();
            getPrefs(c).edit().remove(KnoxSharedPrefs.LICENSE_TYPE).apply();

            ZDeviceEvents.getInstance().submit("com.prinevia.knox.license_update");

        } catch (Throwable t) {
            t.toString();
        }
    }

    /**
     * Runs only with an active license. The policy call receives the flag value 3 unchanged, and a
     * SecurityException is absorbed. EnterpriseDeviceManager.getInstance runs outside the try.
     */
    public static void wipeDevice(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(c);
        final DeviceSecurityPolicy dsp = edm.getDeviceSecurityPolicy();

        try {
            dsp.wipeDevice(3);
        } catch (SecurityException t) {
        }
    }

    /**
     * Turns Bluetooth off through the restriction policy. Any exception, including a failed
     * getInstance, is absorbed because the whole body sits inside the try.
     */
    public static void blockAllBluetooth(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            rp.allowBluetooth(false); // disable it
        } catch (Exception t) {
        }
    }

    /**
     * Counterpart of blockAllBluetooth, called from the mitigate and update paths when the
     * Bluetooth flag was set.
     */
    public static void unblockAllBluetooth(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            rp.allowBluetooth(true); // enable it
        } catch (Exception t) {
        }
    }

    public static void enforceSiteInsight(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final ApplicationPolicy appPolicy = emdevice.getApplicationPolicy();
            final ComponentName siteinsight = new ComponentName(c,
                    "com.prinevia.zips.insight.SIDefaultCheckActivity");

            appPolicy.setDefaultApplication(
                    ApplicationPolicy.OPEN_URL_TASK, siteinsight);

        } catch (Exception t) {
        }
    }

    /**
     * Both the device manager and the restriction policy are fetched outside the try, so only a
     * SecurityException from the Wi-Fi calls is absorbed.
     */
    public static void blockWifiInterface(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        final RestrictionPolicy rp = emdevice.getRestrictionPolicy();

        try {
            // The radio is switched off through the platform WifiManager first, and then the
            // policy forbids Wi-Fi so the user cannot turn it back on.
            WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(false);
            // Disables WiFi on the device.
            rp.allowWiFi(false);

        } catch (SecurityException t) {
        }
    }

    /**
     * Only lifts the policy restriction. The radio that blockWifiInterface switched off is not
     * turned back on here.
     */
    public static void unblockWifiInterface(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        final RestrictionPolicy rp = emdevice.getRestrictionPolicy();

        try {
            // Enables WiFi on the device.
            rp.allowWiFi(true);
        } catch (SecurityException t) {
        }
    }

    /**
     * NFC is stopped before state changes are denied. Once denied, the current off state is the
     * one that stays locked.
     */
    public static void blockNfcInterface(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            //Disable NFC
            emdevice.getNfcPolicy().startNFC(false);
            //Deny the possibility of enabling NFC
            emdevice.getNfcPolicy().allowNFCStateChange(false);
        } catch (SecurityException t) {
        }
    }

    /**
     * Only allows NFC state changes again. NFC stays off until something turns it back on.
     */
    public static void unblockNfcInterface(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            //Allows enable NFC
            emdevice.getNfcPolicy().allowNFCStateChange(true);
        } catch (SecurityException t) {
        }
    }

    /**
     * Paired with unblockBeamInterface. The flag KNOX_MTD_RESTRICT_BEAM selects this call in
     * applyDataLossPreventionActions.
     */
    public static void blockBeamInterface(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
        try {
            // Allows or denies the use of S Beam on the device.
            rp.allowSBeam(false);

        } catch (SecurityException t) {
        }
    }

    public static void unblockBeamInterface(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
        try {
            // Allows or denies the use of S Beam on the device.
            rp.allowSBeam(true);

        } catch (SecurityException t) {
        }
    }

    /**
     * Stops Bluetooth data transfer without turning Bluetooth itself off, which is
     * blockAllBluetooth's job. It is driven by the separate KNOX_MTD_RESTRICT_BLUETOOH_SHARING
     * flag.
     */
    public static void blockBluetoothSharing(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            emdevice.getBluetoothPolicy().setAllowBluetoothDataTransfer(false);
        } catch (SecurityException t) {
        }
    }

    /**
     * Restores Bluetooth data transfer. A SecurityException from the policy call is absorbed.
     */
    public static void unblockBluetoothSharing(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        try {
            emdevice.getBluetoothPolicy().setAllowBluetoothDataTransfer(true);
        } catch (SecurityException t) {
        }
    }

    /**
     * The whole body is in the try, so any exception from the SDK is absorbed, not just
     * SecurityException.
     */
    public static void blockCellularData(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            // Allows or disallows uses of cellular data
            rp.setCellularData(false);
        } catch (Exception t) {
        }
    }

    /**
     * Restores cellular data. It is invoked when the cellular flag is cleared or during
     * mitigation.
     */
    public static void unblockCellularData(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            // Allows or disallows uses of cellular data
            rp.setCellularData(true);
        } catch (Exception t) {
        }
    }

    /**
     * Copy and paste between apps is disabled while this policy holds. The restriction policy is
     * fetched inside the try.
     */
    public static void blockClipboard(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            // Enables or disables the user to copy/paste between applications.
            rp.setClipboardEnabled(false);
        } catch (SecurityException t) {
        }
    }

    /**
     * Re-enables copy and paste between apps. It is reached from mitigation or from a cloud
     * command that clears the clipboard flag.
     */
    public static void unblockClipboard(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            // Enables or disables the user to copy/paste between applications.
            rp.setClipboardEnabled(true);
        } catch (SecurityException t) {
        }
    }

    /**
     * Both the card state and write access are turned off in one pass. If the first call throws,
     * the second is skipped.
     */
    public static void blockSdCardTransfer(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            // Enables or disables external SD card.
            emdevice.getRestrictionPolicy().setSdCardState(false);
            // Allows or disallows write operation to external SD card.
            emdevice.getRestrictionPolicy().allowSDCardWrite(false);

        } catch (SecurityException t) {
        }
    }

    /**
     * Re-enables the card first and then allows writes, mirroring the order used in
     * blockSdCardTransfer.
     */
    public static void unblockSdCardTransfer(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            // Enables or disables external SD card.
            emdevice.getRestrictionPolicy().setSdCardState(true);
            // Allows or disallows write operation to external SD card.
            emdevice.getRestrictionPolicy().allowSDCardWrite(true);

        } catch (SecurityException t) {
        }
    }

    /**
     * Screenshots are disallowed while this policy holds. Only a SecurityException from the policy
     * calls is absorbed.
     */
    public static void blockScreenCapture(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            // Allows or disallows screenshot.
            rp.setScreenCapture(false);
        } catch (SecurityException t) {
        }
    }

    /**
     * Allows screenshots again. It is driven by the KNOX_MTD_RESTRICT_SCREEN_CAPTURE flag.
     */
    public static void unblockScreenCapture(Context c) {
        if (!isActivated(c)) {
            return;
        }

        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);

        try {
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            // Allows or disallows screenshot.
            rp.setScreenCapture(true);
        } catch (SecurityException t) {
        }
    }

    /**
     * Adds an IPv4 deny rule with no address or application set, then enables the firewall. The
     * firewall is enabled again on every call.
     */
    public static void blockAllNetworkWithFirewall(Context context) {
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(context);
            final Firewall fw = emdevice.getFirewall();
            final FirewallRule all_deny_rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            // add rule
            fw.addRules(new FirewallRule[]{all_deny_rule});

            // Enable the firewall.
            fw.enableFirewall(true);

        } catch (Exception ex) {
        }

        return;

    }

    /**
     * Builds a fresh rule with the same type and address type as blockAllNetworkWithFirewall and
     * hands it to removeRules. The firewall's enabled state is not changed here.
     */
    public static void unblockAllNetworkWithFirewall(Context context) {
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(context);
            final Firewall fw = emdevice.getFirewall();
            final FirewallRule all_deny_rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            // remove rule
            fw.removeRules(new FirewallRule[]{all_deny_rule});

        } catch (Exception ex) {
        }

        return;

    }

    /**
     * Like blockAllNetworkWithFirewall, but the deny rule is narrowed to one IPv4 address passed
     * as a string. The firewall is enabled after each rule is added.
     */
    public static void firewallIP(Context context, String ip) {
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(context);
            final Firewall fw = emdevice.getFirewall();
            final FirewallRule deny_ip_rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);

            deny_ip_rule.setIpAddress(ip);

            // add rule
            fw.addRules(new FirewallRule[] { deny_ip_rule });

            // Enable the firewall.
            fw.enableFirewall(true);

        } catch (Exception ex) {
        }

        return;

    }

    /**
     * Rebuilds the same per-address deny rule that firewallIP added and passes it to removeRules.
     */
    public static void unfirewallIP(Context context, String ip) {
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(context);
            final Firewall fw = emdevice.getFirewall();
            final FirewallRule deny_ip_rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);

            deny_ip_rule.setIpAddress(ip);

            // remove rule
            fw.removeRules(new FirewallRule[] { deny_ip_rule });

        } catch (Exception ex) {
        }

        return;

    }

    /**
     * Removes the per-application deny rule that denyPackageTraffic adds. The AppIdentity carries
     * only the package name, with a null signature, matching the rule built there.
     */
    public static void allowPackageTraffic(Context context, String packagename) {
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(context);
            final Firewall fw = emdevice.getFirewall();
            final FirewallRule deny_package_rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            final AppIdentity app = new AppIdentity(packagename, null);

            deny_package_rule.setApplication(app);

            // remove rule
            fw.removeRules(new FirewallRule[] { deny_package_rule });

        } catch (Exception ex) {
        }

        return;

    }

    /**
     * Adds an IPv4 deny rule scoped to one package, identified without a signature, and then
     * enables the firewall.
     */
    public static void denyPackageTraffic(Context context, String packagename) {
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(context);
            final Firewall fw = emdevice.getFirewall();
            final FirewallRule deny_package_rule = new FirewallRule(FirewallRule.RuleType.DENY, Firewall.AddressType.IPV4);
            final AppIdentity app = new AppIdentity(packagename, null);

            deny_package_rule.setApplication(app);

            // add rule
            fw.addRules(new FirewallRule[] { deny_package_rule });

            // Enable the firewall.
            fw.enableFirewall(true);

        } catch (Exception ex) {
        }

        return;

    }

    /**
     * External storage encryption is requested before internal. If the first call throws, the
     * internal request is skipped.
     */
    public static void forceDataEncrypted(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getDeviceSecurityPolicy().setExternalStorageEncryption(true);
            emdevice.getDeviceSecurityPolicy().setInternalStorageEncryption(true);
        } catch (Exception ex) {
        }
    }

    public static void allowDataUnencrypted(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the value 3 as the minimum required Wi-Fi security. allowMinimumWifiSecurity passes
     * 0.
     */
    public static void forceMinimumWifiSecurity(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getWifiPolicy().setMinimumRequiredSecurity(3);
        } catch (Exception ex) {
        }
    }

    public static void allowMinimumWifiSecurity(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getWifiPolicy().setMinimumRequiredSecurity(0);
        } catch (Exception ex) {
        }
    }

    /**
     * Adds the SSID to the Wi-Fi policy's blocked-network list. unblockWifiSSID removes it with
     * the same string.
     */
    public static void blockWifiSSID(Context c, String ssid) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getWifiPolicy().addBlockedNetwork(ssid);
        } catch (Exception ex) {
        }
    }

    public static void unblockWifiSSID(Context c, String ssid) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getWifiPolicy().removeBlockedNetwork(ssid);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns true only when the SDK call returns 0. An inactive license, any other return code or
     * an exception all give false.
     */
    public static boolean addPackageToBatteryOptimizationWhiteList(Context c, String package_name) {
        if (!isActivated(c)) {
            return false;
        }

        try {
            final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(c);
            AppIdentity appIdentity = new AppIdentity(package_name, null);
            int success = edm.getApplicationPolicy().addPackageToBatteryOptimizationWhiteList(appIdentity);
            if(success == 0) {
                return true;
            }
        } catch (Exception t) {
        }
        return false;
    }

    public static boolean removePackageFromBatteryOptimizationWhiteList(Context c, String package_name) {
        if (!isActivated(c)) {
            return false;
        }

        try {
            final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(c);
            String signature = ApkUtil.getApkSignature(c, package_name);
            AppIdentity appIdentity = new AppIdentity(package_name, signature);
        } catch (Exception t) {
        }
        return false;
    }

    /**
     * Returns false without a license. A null list from the SDK throws inside the try and also
     * gives false.
     */
    public static boolean isBatteryOptimizationWhiteListed(Context c, String package_name) {
        if (!isActivated(c)) {
            return false;
        }

        try {
            final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(c);
            List<String> wl = edm.getApplicationPolicy().getPackagesFromBatteryOptimizationWhiteList();
            return wl.contains(package_name);
        } catch (Exception t) {
        }
        return false;
    }

    /**
     * After disabling the package, active APK_SUSPECTED, OUT_OF_COMPLIANCE_APP and SIDELOADED_APP
     * threats for that package are marked mitigated with reason UNINSTALLED.
     */
    public static void disableApplication(Context c, String package_name) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(c);
            edm.getApplicationPolicy().setDisableApplication(package_name);

            ArrayList<ThreatType> appRelatedThreatTypes = new ArrayList<>();
            appRelatedThreatTypes.add(ThreatType.APK_SUSPECTED);
            appRelatedThreatTypes.add(ThreatType.OUT_OF_COMPLIANCE_APP);
            appRelatedThreatTypes.add(ThreatType.SIDELOADED_APP);

            for(Threat threat : ThreatUtil.getActiveThreats(appRelatedThreatTypes)) {
                if(threat.getPackageName().equals(package_name)) { //check if the threat corresponds to the package that was disabled.
                    // A threat whose APK path is in a download directory keeps its active state
                    // even though the app was disabled.
                    if(!ApkUtil.isInDownloadDirectory(threat.getMalwarePath())){ //check if the APK is not in a download directory.
                        threat.setAppMitigated(c, Threat.AppMitigationReason.UNINSTALLED);
                    }
                }
            }

        } catch (Exception t) {
        }

    }

    /**
     * Only re-enables the package. Threats marked mitigated by disableApplication are not
     * reopened.
     */
    public static void enableApp(Context c, String package_name) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(c);
            edm.getApplicationPolicy().setEnableApplication(package_name);
        } catch (Exception t) {
        }

    }

    /**
     * Adds the package name to the application blacklist. allowApp removes it again.
     */
    public static void blockApp(Context c, String package_name) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getApplicationPolicy().addAppPackageNameToBlackList(package_name);
        } catch (Exception t) {
        }
    }

    public static void allowApp(Context c, String package_name) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getApplicationPolicy().removeAppPackageNameFromBlackList(package_name);
        } catch (Exception t) {
        }
    }

    /**
     * Applies state value 2 to every permission the package requests, identified without a
     * signature. A package requesting none has a null array, which makes Arrays.asList throw, and
     * that exception is absorbed.
     */
    public static void removeRuntimePermissions(Context c, String packagename) {
        if (!isActivated(c)) {
            return;
        }

        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(packagename, PackageManager.GET_PERMISSIONS);
            AppIdentity appIdentity = new AppIdentity(packagename, null);
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getApplicationPolicy().applyRuntimePermissions(appIdentity, Arrays.asList(pi.requestedPermissions), 2);
        } catch (Exception t) {
        }
    }

    /**
     * Forbids VPN use through the restriction policy. allowVpns lifts it.
     */
    public static void blockVpns(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            rp.allowVpn(false); // disable it
        } catch (Exception t) {
        }
    }

    public static void allowVpns(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            final RestrictionPolicy rp = emdevice.getRestrictionPolicy();
            rp.allowVpn(true); // enable it
        } catch (Exception t) {
        }
    }

    /**
     * Restricts the phone to emergency calls only. unblockPhonecalls clears that setting.
     */
    public static void blockPhonecalls(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getPhoneRestrictionPolicy().setEmergencyCallOnly(true);
        } catch (Exception t) {
        }
    }

    public static void unblockPhonecalls(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getPhoneRestrictionPolicy().setEmergencyCallOnly(false);
        } catch (Exception t) {
        }
    }


    /**
     * Blocks SMS and MMS in both directions. If an earlier call throws, the remaining ones are
     * skipped.
     */
    public static void blockSMS(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getPhoneRestrictionPolicy().allowIncomingSms(false);
            emdevice.getPhoneRestrictionPolicy().allowIncomingMms(false);
            emdevice.getPhoneRestrictionPolicy().allowOutgoingSms(false);
            emdevice.getPhoneRestrictionPolicy().allowOutgoingMms(false);
        } catch (Exception t) {
        }
    }

    /**
     * Allows incoming and outgoing SMS and MMS again, in the same order blockSMS used.
     */
    public static void unblockSMS(Context c) {
        if (!isActivated(c)) {
            return;
        }

        try {
            final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
            emdevice.getPhoneRestrictionPolicy().allowIncomingSms(true);
            emdevice.getPhoneRestrictionPolicy().allowIncomingMms(true);
            emdevice.getPhoneRestrictionPolicy().allowOutgoingSms(true);
            emdevice.getPhoneRestrictionPolicy().allowOutgoingMms(true);
        } catch (Exception t) {
        }
    }

    /**
     * Creates a PSK Wi-Fi profile for the SSID with a passphrase from k0_2.a(16). That passphrase
     * is neither stored nor returned here.
     */
    public static void setWifiProfile(Context c, String ssid) {
        if (!isActivated(c)) {
            return;
        }
        final EnterpriseDeviceManager emdevice = EnterpriseDeviceManager.getInstance(c);
        try {
            WifiAdminProfile profile = new WifiAdminProfile();
            profile.ssid = ssid;
            profile.security = "PSK";
            profile.psk = k0_2.a(16);

            emdevice.getWifiPolicy().setWifiProfile(profile);
        } catch (SecurityException e) {
        }
    }

    /**
     * A new filter is built on each call. Registration uses the application context, so the
     * receiver is not tied to an activity's lifetime.
     */
    public static void registerReceiver() {
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS");
        mFilter.addAction("com.samsung.android.knox.intent.action.DUMP_LOG_RESULT");
        mFilter.addAction("com.samsung.android.knox.intent.action.LOG_EXCEPTION");
        mFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_CRITICAL_SIZE");
        mFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_MAXIMUM_SIZE");
        mFilter.addAction("com.samsung.android.knox.intent.action.AUDIT_FULL_SIZE");
        mFilter.addAction("com.samsung.android.knox.intent.action.NPA_STATUS");

        if (context != null)
            context.getApplicationContext().registerReceiver(mReceiver, mFilter);
    }

    /**
     * True when either tier flag is set. Every restriction helper in this class uses this as its
     * guard.
     */
    public static boolean isActivated(Context c) {
        return isMtdActivated(c) || isStandardActivated(c);
    }

    /**
     * The key is written before the type, and both happen after b returns. If b throws, neither
     * value changes. A null key or an unmatched type leaves the stored type as it was.
     */
    public static void storeApiKey(Context c, String key, KnoxKeyType licenseType) {
        if(key != null) {
            try {
                String encryptedKey = ZDetectionInternal.getThreatResponseManager().b(key);
                getPrefs(c).edit().putString(KnoxManager.KnoxSharedPrefs.AUTH_TOKEN, encryptedKey).apply();

                if (licenseType.equals(KnoxKeyType.STANDARD)){
                    getPrefs(c).edit().putString(KnoxManager.KnoxSharedPrefs.LICENSE_TYPE,"standard").apply();
                }
                else if (licenseType.equals(KnoxKeyType.ADVANCED_MTD)){
                    getPrefs(c).edit().putString(KnoxManager.KnoxSharedPrefs.LICENSE_TYPE,"mtd").apply();
                }
            } catch (Exception e) {
                e.toString();
            }

        }
    }

    /**
     * Returns null when no key is stored or when a throws on the stored value.
     */
    public static String getApiKey(Context c) {
        String key = getPrefs(c).getString(KnoxManager.KnoxSharedPrefs.AUTH_TOKEN, null);

        if (key != null) {
            try {
                return ZDetectionInternal.getThreatResponseManager().a(key);
            } catch (Exception e) {
                e.toString();
            }
        }

        return null;
    }

    /**
     * Any missing or unrecognised stored value yields STANDARD, which is also the result after
     * deActivateLicense removes the type.
     */
    public static KnoxKeyType getKeyType(Context c){
        String saved_license_type = getPrefs(c).getString(KnoxManager.KnoxSharedPrefs.LICENSE_TYPE, null);

        if(saved_license_type != null){
            try {
                if(saved_license_type.equals("standard"))
                    return KnoxKeyType.STANDARD;
                else if(saved_license_type.equals("mtd"))
                    return KnoxKeyType.ADVANCED_MTD;
            }
            catch (Exception e){
                e.toString();
            }
        }

        return KnoxKeyType.STANDARD;
    }

    /**
     * Every read and write in this class goes through this one private preference file. Android
     * returns the same instance for the same name within a process.
     */
    public static SharedPreferences getPrefs(Context c) {
        return c.getSharedPreferences(KnoxManager.KnoxSharedPrefs.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Prefixes the message with TAG and passes the format arguments through to ZLog.i.
     */
    public static void info(String message, Object... args) {
        ZLog.i(KnoxManager.TAG + ": " + message, args);
    }

    /**
     * Registers the "Z_NETWORK_COLLECTION" profile only when isProfileActivated returns something
     * other than 1. The request is JSON shaped as NETWORK_ANALYTICS_PARAMETERS → profile_attribute
     * → {profile_name, package_name, package_signature from the first signing certificate, flags
     * 0}.
     */
    public static void initNetworkCollection(Context context){
        EnterpriseKnoxManager mEKM = null;
        NetworkAnalytics mNetworkAnalytics = null;
        String  name = "Z_NETWORK_COLLECTION";

        try {
            mEKM = EnterpriseKnoxManager.getInstance(context);
            mNetworkAnalytics = mEKM.getNetworkAnalytics();
            int profileStatus = mNetworkAnalytics.isProfileActivated(name);

            if(profileStatus != 1){
                String  signature=null,package_name=null;
                PackageInfo pInfo = null;
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                signature = ((pInfo.signatures[0]).toCharsString());
                package_name = context.getPackageName();
                JSONObject networkJsonProfile = new JSONObject();
                networkJsonProfile.put("profile_name", name);
                networkJsonProfile.put("package_name", context.getPackageName());
                networkJsonProfile.put("package_signature", signature);
                networkJsonProfile.put("flags", 0);
                JSONObject attribute = new JSONObject();
                attribute.put("profile_attribute", networkJsonProfile);
                JSONObject jbasicdetails = new JSONObject();
                jbasicdetails.put("NETWORK_ANALYTICS_PARAMETERS", attribute);
                mNetworkAnalytics.registerNetworkMonitorProfile(jbasicdetails.toString());
            }
        } catch (JSONException | SecurityException | PackageManager.NameNotFoundException t) {
        }catch(NoSuchMethodError e) {
            ZLog.e(TAG, "NoSuchMethodErrors: " + e);
        }catch( Throwable e){
        }
    }

    /**
     * A device counts as MTD-capable when the SDK reports API level 29 or above. A missing class
     * or method is logged and yields false.
     */
    public static boolean isKnoxMtdSupported() {

        try {

            if (EnterpriseDeviceManager.getAPILevel() >= 29) {
                return true;
            }
        } catch (NoSuchMethodError | NoClassDefFoundError e) {
            ZLog.e(TAG, "getInstance: exception occurred=" + e.getMessage());
        } catch (Exception e) {
            ZLog.e(TAG, "isKnoxThreatAPIAvailable: exception occurred=" + e.getMessage());
        }
        return false;
    }

    /**
     * Reads the standard flag, which defaults to false when the preference file has no entry.
     */
    public static boolean isStandardActivated(Context c) {
        return getPrefs(c).getBoolean(KnoxSharedPrefs.STANDARD_LICENSE_ENABLED, false);
    }

    /**
     * Reads the MTD flag, which defaults to false when the preference file has no entry.
     */
    public static boolean isMtdActivated(Context c) {
        return getPrefs(c).getBoolean(KnoxSharedPrefs.MTD_LICENSE_ENABLED, false);
    }

    /**
     * One active threat listing KNOX_DATA_LOSS_PREVENTION is enough. The loop breaks after the
     * first match, so the restrictions are applied at most once per call.
     */
    public static void applyActionsForActiveThreats(Context context){
        List<Threat> activeThreats = ThreatUtil.getAllActiveThreats();

        for(Threat threat : activeThreats){
            List<ThreatResponse> responseList = threat.getResponseList();

            if(responseList.contains(ThreatResponse.KNOX_DATA_LOSS_PREVENTION)){
                KnoxManager.applyDataLossPreventionActions(context);
                break;
            }
        }
    }

    public static void applyDataLossPreventionActions(Context context){
        // If you have a Standard License, we can't block any interface
        if(isMtdActivated(context)){
            // Each interface is blocked only if its flag was stored by
            // updateDataLossPreventionActions. Each block helper checks isActivated again.
            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_WIFI, false))
                KnoxManager.blockWifiInterface(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_NFC, false))
                KnoxManager.blockNfcInterface(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOTH, false))
                KnoxManager.blockAllBluetooth(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_CELLULAR, false))
                KnoxManager.blockCellularData(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_BEAM, false))
                KnoxManager.blockBeamInterface(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOH_SHARING, false))
                KnoxManager.blockBluetoothSharing(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_CLIPBOARD, false))
                KnoxManager.blockClipboard(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_SD_CARD, false))
                KnoxManager.blockSdCardTransfer(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_SCREEN_CAPTURE, false))
                KnoxManager.blockScreenCapture(context);

            // If this option is enabled, we will wipe the device at the end
            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_WIPE_DEVICE, false)){
                // Runs after all interface restrictions have been issued, and only when the stored
                // wipe flag is true.
                KnoxManager.wipeDevice(context);
            }
        }
    }

    /**
     * Lifts only the restrictions whose flags are still set. The wipe flag is not consulted, and
     * nothing runs without the MTD flag.
     */
    public static void mitigateDataLossPreventionActions(Context context){
        if(isMtdActivated(context)){
            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_WIFI, false))
                KnoxManager.unblockWifiInterface(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_NFC, false))
                KnoxManager.unblockNfcInterface(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOTH, false))
                KnoxManager.unblockAllBluetooth(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_CELLULAR, false))
                KnoxManager.unblockCellularData(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_BEAM, false))
                KnoxManager.unblockBeamInterface(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOH_SHARING, false))
                KnoxManager.unblockBluetoothSharing(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_CLIPBOARD, false))
                KnoxManager.unblockClipboard(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_SD_CARD, false))
                KnoxManager.unblockSdCardTransfer(context);

            if(getPrefs(context).getBoolean(KnoxSharedPrefs.KNOX_MTD_RESTRICT_SCREEN_CAPTURE, false))
                KnoxManager.unblockScreenCapture(context);
        }
    }

    /**
     * Stores per-interface flags from a cloud command and a label for each restriction it enables.
     * Nothing is blocked here; blocking happens later in applyDataLossPreventionActions.
     * Interfaces absent from the toggle list keep their earlier flags.
     */
    public static void updateDataLossPreventionActions(Context context, ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention advDetectionAndDataLossPrevention){
        ZipsStatistics.setStat("STAT_KNOX_ADVANCED_MTD_ENABLED_DATE", System.currentTimeMillis());
        // A set, so an interface listed twice in the command adds its label only once.
        HashSet<String> actions = new HashSet<>();

        for(ZipsZcloud.zCommandAdvDetectionAndDataLossPrevention.ToggleInterface toggleInterface : advDetectionAndDataLossPrevention.getToggleInterfacesList()){
            // Only WIFI, BLUETOOTH, CELLULAR, NFC and BEAM are handled. Any other interface value
            // is skipped without changing a flag.
            switch(toggleInterface.getIface()){
                case WIFI:
                    if(toggleInterface.getRestrictIt()){
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_WIFI, true).apply();
                        actions.add(context.getString(R.string.knox_mtd_disable_wifi_interface));
                    }
                    else{
                        // Clearing a restriction unblocks the interface only when it was flagged
                        // before. Example: WIFI with restrictIt false and a stored true flag calls
                        // unblockWifiInterface, then stores false.
                        if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_WIFI, false)) {
                            KnoxManager.unblockWifiInterface(context);
                        }
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_WIFI, false).apply();
                    }
                    break;
                case BLUETOOTH:
                    if(toggleInterface.getRestrictIt()){
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOTH, true).apply();
                        actions.add(context.getString(R.string.knox_mtd_disable_bluetooth_interface));
                    }
                    else{
                        if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOTH, false)) {
                            KnoxManager.unblockAllBluetooth(context);
                        }
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOTH, false).apply();
                    }
                    break;
                case CELLULAR:
                    if(toggleInterface.getRestrictIt()){
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_CELLULAR, true).apply();
                        actions.add(context.getString(R.string.knox_mtd_disable_cellular_interface));
                    }
                    else{
                        if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_CELLULAR, false)) {
                            KnoxManager.unblockCellularData(context);
                        }
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_CELLULAR, false).apply();
                    }
                    break;
                case NFC:
                    if(toggleInterface.getRestrictIt()){
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_NFC, true).apply();
                        actions.add(context.getString(R.string.knox_mtd_disable_nfc_interface));
                    }
                    else{
                        if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_NFC, false)) {
                            KnoxManager.unblockNfcInterface(context);
                        }
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_NFC, false).apply();
                    }
                    break;
                case BEAM:
                    if(toggleInterface.getRestrictIt()){
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BEAM, true).apply();
                        actions.add(context.getString(R.string.knox_mtd_disable_beam_interface));
                    }
                    else{
                        if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BEAM, false)) {
                            KnoxManager.unblockBeamInterface(context);
                        }
                        getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BEAM, false).apply();
                    }
                    break;
            }
        }

        // Unlike the toggle list, these four restrictions are always present in the command, so
        // their flags are rewritten on every call.
        if(advDetectionAndDataLossPrevention.getRestrictBluetooth()){
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOH_SHARING, true).apply();
            actions.add(context.getString(R.string.knox_mtd_restrict_bluetooth_sharing));
        }
        else{
            if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOH_SHARING, false)) {
                KnoxManager.unblockBluetoothSharing(context);
            }
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_BLUETOOH_SHARING, false).apply();
        }

        if(advDetectionAndDataLossPrevention.getRestrictClipboard()){
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_CLIPBOARD, true).apply();
            actions.add(context.getString(R.string.knox_mtd_restrict_clipboard));
        }
        else{
            if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_CLIPBOARD, false)) {
                KnoxManager.unblockClipboard(context);
            }
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_CLIPBOARD, false).apply();
        }

        if(advDetectionAndDataLossPrevention.getRestrictSdCard()){
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_SD_CARD, true).apply();
            actions.add(context.getString(R.string.knox_mtd_restrict_sdcard_transfer));
        }
        else{
            if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_SD_CARD, false)) {
                KnoxManager.unblockSdCardTransfer(context);
            }
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_SD_CARD, false).apply();
        }

        if(advDetectionAndDataLossPrevention.getRestrictScreenCapture()){
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_SCREEN_CAPTURE, true).apply();
            actions.add(context.getString(R.string.knox_mtd_restrict_screen_capture));
        }
        else{
            if(getPrefs(context).getBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_SCREEN_CAPTURE, false)) {
                KnoxManager.unblockScreenCapture(context);
            }
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_RESTRICT_SCREEN_CAPTURE, false).apply();
        }

        // The wipe is only recorded here. It takes effect the next time
        // applyDataLossPreventionActions runs with the MTD flag set.
        if(advDetectionAndDataLossPrevention.getWipeData()){
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_WIPE_DEVICE, true).apply();
            actions.add(context.getString(R.string.knox_mtd_wipe_device_data));
        }
        else{
            getPrefs(context).edit().putBoolean(KnoxManager.KnoxSharedPrefs.KNOX_MTD_WIPE_DEVICE, false).apply();
        }

        // The stat holds only the labels of restrictions this command enabled. Cleared ones are
        // not listed.
        ZipsStatistics.setStat("STAT_KNOX_ADVANCED_MTD_DATA_LOSS_PREVENTION", actions);
    }

    /**
     * Nests the state and message into a general event, adds a header typed GENERIC_EVENT with
     * name EVENT_KNOX_MTD_STATE_UPDATE, and passes the built event to notifyEventObj on the other
     * Zcloud class. Any exception is absorbed.
     */
    public static void sendKnoxStateEvent(Context context, Zcloud.zEventKnoxMtdStateUpdate.KnoxStateType state, String error_msg){
        try{
            Zcloud.zEventKnoxMtdStateUpdate.Builder eventKnoxMtdStateUpdate = Zcloud.zEventKnoxMtdStateUpdate.newBuilder()
                    .setKnoxState(state)
                    .setErrorMessage(error_msg);
            Zcloud.zGeneralEvent.Builder generalEvent = Zcloud.zGeneralEvent
                    .newBuilder()
                    .setKnoxMtdStateUpdate(eventKnoxMtdStateUpdate.build());
            Zcloud.zEventHeader.Builder eventHeader = Zcloud.zEventHeader
                    .newBuilder()
                    .setType(Zcloud.event_type.GENERIC_EVENT)
                    .setGenericEvent(Zcloud.generic_event_names.EVENT_KNOX_MTD_STATE_UPDATE);

            Zcloud.zEvent.Builder zEventObj = Zcloud.zEvent.newBuilder()
                    .setHeader(eventHeader.build())
                    .setGeneralEvent(generalEvent.build());

            Zcloud.zEvent event = zEventObj.build();
            com.prinevia.zips.Zcloud.notifyEventObj(event);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Adds the package only when it is not already listed, so repeated license broadcasts do not
     * add duplicates. A null list throws inside the try and is absorbed.
     */
    public static void addPackageToForceStopBlackList(Context context, String package_name) {
        if (!isActivated(context)) {
            return;
        }

        final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);

        try {
            List<String> current_packages = edm.getApplicationPolicy().getPackagesFromForceStopBlackList();
            if(!current_packages.contains(package_name)) {
                ArrayList<String> new_packages = new ArrayList<>();
                new_packages.add(package_name);
                edm.getApplicationPolicy().addPackagesToForceStopBlackList(new_packages);
            }
        } catch (Exception t) {
        }
    }

    /**
     * The outcome is only logged. Callers get no result, and exceptions are absorbed.
     */
    public static void uninstallApplication(Context context, String packageName, boolean isKeepData){
        if (!isActivated(context)) {
            return;
        }

        try {
            final EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(context);
            if(edm.getApplicationPolicy().uninstallApplication(packageName, isKeepData)) {
                ZLog.i("Knox uninstallApplication success");
            } else {
                ZLog.i("Knox uninstallApplication fail");
            }
        } catch (Exception e) {
        }
    }
}
