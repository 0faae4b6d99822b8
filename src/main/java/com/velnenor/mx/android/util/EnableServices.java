package com.velnenor.mx.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.velnenor.mx.android.HelperUtils;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.c2dm.C2DMRegistrationService;
import com.velnenor.mx.android.device.CCDeviceInfo;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.ui.ActivePref;
import com.velnenor.mx.android.ui.CustomlicenseDialog;
import com.velnenor.mx.android.ui.LocationSettings;
import com.velnenor.mx.android.ui.StatusActivity;

/**
 * Activation of the service: the steps network, Google account and device admin, each checked in
 * turn, and the switch of the service to active once all are there.
 */
public class EnableServices {

    /**
     * Request code of the device admin request; WelcomeActivity.onActivityResult reacts to it.
     */
    public static final int REQUEST_DEVICE_ADMIN = 1001;

    private static final String ACCOUNT_GOOGLE = "com.google";

    /**
     * Uids of one user lie in a range of this size; user 0, the owner, holds the first.
     */
    private static final int PER_USER_RANGE = 100000;

    /**
     * Steps of activation in the order they are checked. A step's state means the user was sent
     * away to fix it; the activities move on to the next constant when they resume.
     */
    public enum GlobalState {
        READY, NETWORK, GOOGLE_ACCOUNT, DEVICE_ADMIN, DONE
    }

    private static GlobalState sState = GlobalState.READY;

    private static Context sContext;

    private static boolean sStatusLaunch = false;

    private Context mContext;

    public EnableServices(Context context) {
        mContext = context;
    }

    public static GlobalState getState() {
        return sState;
    }

    public static void setState(GlobalState state) {
        sState = state;
    }

    public static void setContext(Context context) {
        sContext = context;
    }

    /**
     * Whether the flow is driven from the status screen, which then stays on top after goGreen.
     */
    public static void setStatusLaunch(boolean statusLaunch) {
        sStatusLaunch = statusLaunch;
    }

    /**
     * True when the calling process runs for the device owner, user 0.
     */
    public static boolean isOwner() {
        return android.os.Process.myUid() / PER_USER_RANGE == 0;
    }

    public static boolean hasNetwork(Context context) {
        return DataHelper.getNetwork(context) != null;
    }

    /**
     * Shows the terms; Accept stays disabled until the box is ticked.
     */
    public static void showLicenseDialog(Activity activity, EnableServices es, boolean isStatus) {
        CustomlicenseDialog dialog = new CustomlicenseDialog(activity, es, isStatus);
        dialog.show();
        dialog.updateUI();
    }

    public static void register(Context context, boolean preRegister) {
        C2DMRegistrationService.registerMx(context, preRegister);
    }

    /**
     * Registers for push messages again.
     */
    public static void init(Context context) {
        C2DMManager.register(context);
    }

    /**
     * Activates without the UI. With no network a nonet_reg row is queued, and NetworkService
     * calls this again once it meets the row.
     */
    public static void enableAll(Context context, boolean refreshing) {
        if (!hasNetwork(context)) {
            ContentValues data = new ContentValues();
            data.put(MxActionProvider.REQTYPE, MxActionProvider.NONET_REG);
            context.getContentResolver().insert(MxActionProvider.CONTENT_URI, data);
            return;
        }
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName cn = new ComponentName(context, MxDeviceAdminReceiver.class);
        try {
            // setActiveAdmin is hidden from the public SDK, so it is called through reflection
            dpm.getClass().getMethod("setActiveAdmin", ComponentName.class, boolean.class)
                    .invoke(dpm, cn, refreshing);
        } catch (Exception e) {
            MxGaUtil.sendException(context, e);
            MxLog.e("could not set the device admin: " + e);
        }
        activate(context);
        HelperUtils.updatePending(context, false);
    }

    private static void activate(Context context) {
        new ActivePref(context).setActive(true);
        init(context);
        C2DMManager.checkIn(context);
    }

    public boolean isActive() {
        return new ActivePref(mContext).isActivate();
    }

    /**
     * Starts activation from the switch: the terms first when they are not accepted yet.
     */
    public void turnSwitchOn(Activity activity, EnableServices es, boolean isStatus) {
        setState(GlobalState.READY);
        if (!SharedPrefHelper.readBoolean(activity, SharedPrefHelper.LICENSE_KEY_EXIST, false)) {
            showLicenseDialog(activity, es, isStatus);
        } else {
            checkandEnableSettings(isStatus);
        }
    }

    /**
     * Checks the steps from the current state on. A missing step sets its state and sends the
     * user to fix it; with all steps there the service goes active.
     */
    public void checkandEnableSettings(boolean isStatus) {
        setStatusLaunch(isStatus);
        int step = getState().ordinal();
        if (step <= GlobalState.NETWORK.ordinal() && !hasNetwork(mContext)) {
            setState(GlobalState.NETWORK);
            showSettingsDialog(R.string.network_dialog_title, R.string.network_dialog_text,
                    new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        } else if (step <= GlobalState.GOOGLE_ACCOUNT.ordinal()
                && !new GoogleCheck(mContext).isNominal()) {
            setState(GlobalState.GOOGLE_ACCOUNT);
            Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT);
            addAccount.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] {ACCOUNT_GOOGLE});
            showSettingsDialog(R.string.google_account_dialog_title,
                    R.string.google_account_dialog_text, addAccount);
        } else if (step <= GlobalState.DEVICE_ADMIN.ordinal() && !isAdminActive()) {
            setState(GlobalState.DEVICE_ADMIN);
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent());
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                    mContext.getString(R.string.add_admin_extra_app_text));
            ((Activity) mContext).startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
        } else {
            goGreen();
        }
    }

    /**
     * Turns the service on once the device admin is active, then shows the status screen, or
     * refreshes it when the flow started there. Without the admin the steps start over at the next
     * try.
     */
    public void goGreen() {
        if (!isAdminActive()) {
            setState(GlobalState.READY);
            return;
        }
        activate(mContext);
        setState(GlobalState.DONE);
        if (!sStatusLaunch && mContext instanceof Activity) {
            mContext.startActivity(new Intent(mContext, StatusActivity.class));
            ((Activity) mContext).finish();
        } else if (sStatusLaunch && sContext instanceof StatusActivity) {
            ((StatusActivity) sContext).refreshLayout(false);
            ((StatusActivity) sContext).setGoogleIdText();
        }
    }

    private ComponentName adminComponent() {
        return new ComponentName(mContext, MxDeviceAdminReceiver.class);
    }

    private boolean isAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) mContext
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm.isAdminActive(adminComponent());
    }

    private void showSettingsDialog(int titleId, int textId, final Intent settings) {
        new AlertDialog.Builder(mContext)
                .setTitle(titleId)
                .setMessage(textId)
                .setPositiveButton(R.string.settings_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContext.startActivity(settings);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public boolean isDataAcessenabled() {
        return hasNetwork(mContext);
    }

    public void enableDatanetwork() {
        mContext.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    public boolean isGoogleLocationEnabled() {
        return new LocationSettings(mContext).isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void enableGoogleLocation() {
        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public boolean isGpsEnabled() {
        return new LocationSettings(mContext).isEnabled(LocationManager.GPS_PROVIDER);
    }

    public void enableGpsLocation() {
        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Checks for a Google account on the device.
     */
    public static class GoogleCheck {
        private Context mContext;

        public GoogleCheck(Context context) {
            mContext = context;
        }

        public boolean isNominal() {
            return CCDeviceInfo.getUserGmailAccounts(mContext).length > 0;
        }
    }
}
