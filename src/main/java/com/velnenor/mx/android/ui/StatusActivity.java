/*
 * Shows whether the protection service is active, lets the user turn it on or off with a switch in
 * the action bar, and steps through turning on data access, Google location and GPS when any of
 * them is off. onCreate sends users who are not the owner, or who have no stored license, to other
 * screens; otherwise it builds the switch, finds three status layouts and calls refreshLayout,
 * which shows exactly one of them based on EnableServices. Unchecking the switch asks for
 * confirmation through a StatusDialogFragment, whose answer comes back in onClick. Static fields
 * (neededState, isAccepted, isShowDeactAlert and EnableServices' global state) outlive any one
 * instance: onResume advances both step sequences when isAccepted is set, and onDestroy resets
 * them. The options menu, inflated only when MxLog's test flag is set, offers test actions such as
 * re-registering for push messages, check-in, lock and wipe.
 */
package com.velnenor.mx.android.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.velnenor.mx.android.CCApplication;
import com.velnenor.mx.android.R;
import com.velnenor.mx.android.c2dm.C2DMManager;
import com.velnenor.mx.android.device.CCDeviceInfo;
import com.velnenor.mx.android.provider.MxActionProvider;
import com.velnenor.mx.android.receivers.MxDeviceAdminReceiver;
import com.velnenor.mx.android.services.NetworkService;
import com.velnenor.mx.android.ui.fragments.DeviceIdDialogFragment;
import com.velnenor.mx.android.ui.fragments.StatusDialogFragment;
import com.velnenor.mx.android.ui.fragments.VersionDialogFragment;
import com.velnenor.mx.android.util.EnableServices;
import com.velnenor.mx.android.util.EnableServices.GlobalState;
import com.velnenor.mx.android.util.MxGaUtil;
import com.velnenor.mx.android.util.MxLog;
import com.velnenor.mx.android.util.SharedPrefHelper;
import com.velnenor.mx.common.model.LockAction;
import com.velnenor.mx.common.model.WipeAction;

import java.util.Random;

/**
 * Shows the service status and lets the user turn the service on and off.
 */
public class StatusActivity extends Activity implements
        StatusDialogFragment.DialogListener {

    /**
     * Broadcast action for status updates.
     */
    public static final String UPDATE_ACTION = "com.velnenor.mx.android.ACTION.UPDAT_STATUS_ACTION";

    /**
     * Bundle key for the switch state, so a recreated activity restores what the user saw instead
     * of asking the service again.
     */
    private static final String KEY_SWITCH_CHECKED_STATE = "key_switch_checked_state";

    /**
     * Created only on the licensed path of onCreate; most other methods use it without a null
     * check, so they rely on that path having run.
     */
    public Switch mActiveSwitch;

    /**
     * Request id given to StatusDialogFragment and matched in onClick to recognize the answer to
     * the deactivation question.
     */
    private static final int DEACTIVATE_DIALOG_ID = 48883;

    /**
     * When false, the next unchecking of the switch skips the confirmation dialog
     * (updateSwithState sets it); every uncheck sets it back to true.
     */
    private static boolean isShowDeactAlert = true;
    /**
     * Set through setAccepted and cleared by deActivate; onResume advances the step sequences only
     * while it is true.
     */
    private static boolean isAccepted = false;

    private EnableServices mEnableService = null;

    private LinearLayout mActiveLayout;

    private LinearLayout mAttentionLayout;

    private LinearLayout mDeactivatedLayout;

    private Button mButton;

    private TextView mGoogleAccount;

    int width;

    /**
     * Declaration order is the step order: runTurnOnNeededSettings picks the next step by ordinal
     * + 1, so reordering the constants changes the sequence.
     */
    static enum NEEDEDSTATE{ DATA, GOOGLE_LOCATION, GPS_LOCATION, DONE}

    /**
     * Static so that the step left pending when another screen takes over is still known when this
     * activity resumes; DONE means nothing is pending.
     */
    static NEEDEDSTATE neededState = NEEDEDSTATE.DONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        
        // Returning here leaves every view field unset, so none of the later setup runs for a user
        // who is not the owner.
        if (!EnableServices.isOwner()) {
            finish();
            startActivity(new Intent(this, UserNotAllowRejectActivity.class));
            return;
        }

        // With no stored flag the default false sends the user to WelcomeActivity and closes this
        // screen.
        boolean isLicense = SharedPrefHelper.readBoolean(this,
                "license_key_exist", false);

        if (isLicense) {
            setContentView(R.layout.status);

            mEnableService = new EnableServices(this);

            // Set up the active switch
            mActiveSwitch = new Switch(this);
            // setChecked runs before the listener is attached, so restoring the initial value
            // never starts activation or the deactivation dialog.
            if (null != savedInstanceState) {
                mActiveSwitch.setChecked(savedInstanceState
                        .getBoolean(KEY_SWITCH_CHECKED_STATE));
            } else {
                mActiveSwitch.setChecked(mEnableService.isActive());
            }
            // One object serves both listener roles; its click handler is empty, so only check
            // changes have any effect.
            SwitchListener sl = new SwitchListener();
            mActiveSwitch.setOnCheckedChangeListener(sl);
            mActiveSwitch.setOnClickListener(sl);
            int padding = getResources().getDimensionPixelSize(
                    R.dimen.semc_settings_right_margin);
            mActiveSwitch.setPadding(0, 0, padding, 0);

            getActionBar().setDisplayShowCustomEnabled(true);
            getActionBar().setCustomView(mActiveSwitch,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            Gravity.RIGHT | Gravity.CENTER_VERTICAL));

            mActiveLayout = (LinearLayout) findViewById(R.id.myxperia_activated_layout);
            mAttentionLayout = (LinearLayout) findViewById(R.id.myxperia_attention_layout);
            mDeactivatedLayout = (LinearLayout) findViewById(R.id.myxperia_deactivated_layout);
            mButton = (Button) findViewById(R.id.turnon_settings);
            mButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                // Starts the step chain at its first step; each step that is already enabled falls
                // through to the next.
                TurnOnNeededSettings(NEEDEDSTATE.DATA);
              }
            });
            mGoogleAccount = (TextView)findViewById(R.id.google_id_text);
            setGoogleIdText();
            refreshLayout(false);

        } else {
            Intent i = new Intent(this, WelcomeActivity.class);
            startActivity(i);
            finish();
        }
    }

    public static void setAccepted(boolean bAccepted) {
      isAccepted = bAccepted;
    }
    
    /**
     * Records the step in neededState, then either calls the matching enable method and returns,
     * leaving neededState at that step for onResume to continue from, or recurses to the next step
     * when the setting is already on. Example: data on, Google location off: DATA recurses to
     * GOOGLE_LOCATION, enableGoogleLocation runs and neededState stays GOOGLE_LOCATION; on the
     * next resume GPS_LOCATION is tried. The GPS step always goes on to DONE, which refreshes the
     * layouts.
     */
    private void TurnOnNeededSettings(NEEDEDSTATE state) {

      neededState = state;
      switch (neededState) {
        case DATA:
          if (!mEnableService.isDataAcessenabled()) {
            mEnableService.enableDatanetwork();
          } else {
            TurnOnNeededSettings(NEEDEDSTATE.GOOGLE_LOCATION);
          }
          break;
        case GOOGLE_LOCATION:
          if (!mEnableService.isGoogleLocationEnabled()) {
            mEnableService.enableGoogleLocation();
          } else {
            TurnOnNeededSettings(NEEDEDSTATE.GPS_LOCATION);
          }
          break;
        case GPS_LOCATION:
          if (!mEnableService.isGpsEnabled()) {
            mEnableService.enableGpsLocation();
          }
          TurnOnNeededSettings(NEEDEDSTATE.DONE);
          break;
        case DONE:
          refreshLayout(false);
          break;
        default:
          break;
      }
    }

    /**
     * The flag is set before setChecked because a change of checked state calls onCheckedChanged
     * at once; updateSwithState(false, false) unchecks without the confirmation dialog.
     */
    public void updateSwithState(boolean state, boolean showAlert) {
        setIsDeactiveAlert(showAlert);
        mActiveSwitch.setChecked(state);
    }
    
    /**
     * Does nothing while the switch is unchecked, so the text keeps whatever it showed before.
     * Gmail accounts are joined with a newline before every entry but the first, e.g. {"a@x",
     * "b@x"} gives "a@x\nb@x". A stored account_creation_type of 1 shows only these; any other
     * value, including the default 2, may add one more line.
     */
    public void setGoogleIdText() {
        boolean isActiveOn = mActiveSwitch.isChecked();
        if(isActiveOn ) {
            int accountCreateType = SharedPrefHelper.readInt(this, "account_creation_type", 2);
            if(1 == accountCreateType) {
                StringBuilder displayText = new StringBuilder();
                String[] gmailAccounts = CCDeviceInfo.getUserGmailAccounts(this);
                int count = 0;
                for (String s : gmailAccounts) {
                    if(count > 0 || displayText.length() > 0) {
                        displayText.append("\n");
                    }
                    displayText.append(s);
                    ++count;
                }
                mGoogleAccount.setText(displayText);
                mGoogleAccount.setVisibility(View.VISIBLE);            
            }else {
                StringBuilder displayText = new StringBuilder();
                String[] gmailAccounts = CCDeviceInfo.getUserGmailAccounts(this);
                int count = 0;
                for (String s : gmailAccounts) {
                    if (count > 0 || displayText.length() > 0) {
                       displayText.append("\n");
                    }
                    displayText.append(s);
                    ++count;
                }
                // That line is added only when the snei_account preference is non-null and at
                // least one account of the given type exists; only the first such account is
                // shown, with a fixed label.
                String displayString = SharedPrefHelper.readString(getApplicationContext(), "snei_account", null);
                if(null != displayString) {
                  Account[] accounts = AccountManager.get(getApplicationContext())
                          .getAccountsByType("com.sony.snei.np.android.account");
                  if(accounts.length > 0) {
                      displayText.append("\n") ;
                      displayText.append(accounts[0].name+"(Sony Entertainmnet Network)");
                  }           
                }
                mGoogleAccount.setText(displayText); 
                mGoogleAccount.setVisibility(View.VISIBLE);            
            }                
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Registers this activity again as EnableServices' context with the status-launch flag
        // set, each time it comes back to the front.
        setEnableServiceVars(this, true);
        // After acceptance, each resume moves EnableServices' global state one step and continues
        // the settings chain from the step after the one left pending.
        if(isAccepted) {
           runStateMachine();
           runTurnOnNeededSettings();
        }
        refreshLayout(false);
        setGoogleIdText();
       

    }
    
    private void runTurnOnNeededSettings() {
        
        // Excluding DONE, the last constant, keeps ordinal + 1 in range; e.g. a pending DATA
        // continues with GOOGLE_LOCATION.
        if(neededState != NEEDEDSTATE.DONE) {
            NEEDEDSTATE nextState = NEEDEDSTATE.values()[neededState.ordinal()+1];
            
            TurnOnNeededSettings(nextState); 
        }
    }
    
    public void runStateMachine() {

        GlobalState state = EnableServices.getState();

        // Moves to the GlobalState constant declared right after the current one and has
        // EnableServices act on it, so that enum's declaration order defines this sequence; DONE
        // and READY leave it unchanged.
        if (state != GlobalState.DONE && state != GlobalState.READY) {
            GlobalState nextState = GlobalState.values()[state.ordinal() + 1];
            EnableServices.setState(nextState);
            mEnableService.checkandEnableSettings(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The switch is null when onCreate returned early, so nothing is saved then.
        if (mActiveSwitch != null) {
            outState.putBoolean(KEY_SWITCH_CHECKED_STATE,
                    mActiveSwitch.isChecked());
        }
    }

    private class SwitchListener implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The stored minimum defaults to the running version, so without a stored value
                // the check passes. Example: running 10, minimum 12: the switch goes back to off,
                // the active preference is cleared and the update dialog opens.
                int currentApkVer = CCApplication.getAppVersionCode();
                if (currentApkVer < SharedPrefHelper.readInt(StatusActivity.this,
                        "minApkVersion", currentApkVer)){
                    // Unchecking here calls this listener again on the unchecked branch.
                    mActiveSwitch.setChecked(false);
                    new ActivePref(StatusActivity.this).setActive(false);
                    UpdateDialog ud=new UpdateDialog(StatusActivity.this);
                    ud.show();
                    setGoogleIdText();
                    refreshLayout(true);
                } else {
                    // Activation is skipped when the service already reports active, e.g. when the
                    // switch is rechecked after the user cancels deactivation.
                    if (!mEnableService.isActive()) {
                        setEnableServiceVars(StatusActivity.this, true);
                        mEnableService.turnSwitchOn(StatusActivity.this, mEnableService, true);
                    }
                }
            } else {
                // The dialog appears only while the service is active and cannot be dismissed
                // without a button; the answer arrives in onClick(dialog, which, dialogId). The
                // flag is always set back to true so the next uncheck asks again.
                if (isShowDeactAlert) {
                    if (mEnableService.isActive()) {
                        DialogFragment df = StatusDialogFragment.getNewDialog(
                                R.string.deactivate_dialog_title,
                                R.string.deactivate_dialog_text, DEACTIVATE_DIALOG_ID);
                        df.setCancelable(false);
                        df.show(getFragmentManager(), null);
                    }
                    setIsDeactiveAlert(true);
                }
                setIsDeactiveAlert(true);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Without the test flag no menu is inflated, so only the Up button reaches
        // onOptionsItemSelected.
        if(MxLog.getTestFlag()) {
            inflater.inflate(R.menu.status_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            case R.id.device_id_item:
                DialogFragment df = DeviceIdDialogFragment.newInstance();
                df.show(getFragmentManager(), null);
                handled = true;
                break;
            case R.id.version_item:
                df = VersionDialogFragment.newInstance();
                df.show(getFragmentManager(), null);
                handled = true;
                break;
            case R.id.id_re_register:
                // Stores 5 under key_reregister_count, then asks C2DMManager to register again.
                SharedPrefHelper.writeInt(getApplicationContext(), "key_reregister_count",
                        5);
                C2DMManager.register(getApplicationContext());
                handled = true;
                break;
            case R.id.wake_item:
               // Inserts a "get" request into MxActionProvider, then starts NetworkService with
               // the check-in action.
               ContentValues data = new ContentValues();
               data.put("reqtype", "get");
               getContentResolver().insert(MxActionProvider.CONTENT_URI, data);

                Intent myIntent= new Intent();
                myIntent.setAction("com.velnenor.mx.intent.CHECKIN");
                myIntent.setClass(this, NetworkService.class);
                startService(myIntent);
                handled = true;
                break;
            case R.id.test_misc:
                // nextInt gives 0 to 999999999 and %09d pads to nine digits, e.g. 42 is logged as
                // "000000042".
                MxLog.d(String.format("%09d", new Random().nextInt(1000000000)));
                handled = true;
                break;
            case R.id.lock_with_message_item:
                // Locks with a fixed pin and message; a SecurityException from LockControl is
                // reported to MxGaUtil, logged and shown in a toast instead of closing the
                // activity.
                String pin = "1111";
                String msg = "dGVzdCBsb2NrZWQsIHBpbjogMTExMQ==";
                LockAction lockAction = new LockAction();
                lockAction.setPin(pin);
                lockAction.setMessage(msg);

                try {
                    LockControl lm = new LockControl(this);

                    lm.lock(lockAction);

                } catch (SecurityException se) {
                    MxGaUtil.sendException(this, se);
                    MxLog.e("could not lock device: " + se);
                    Toast.makeText(this,
                            "could not lock device: " + se.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.lock_without_message_item:
                // Same lock as above with the same pin but no message.
                pin = "1111";
                lockAction = new LockAction();
                lockAction.setPin(pin);

                try {
                    LockControl lm = new LockControl(this);

                    lm.lock(lockAction);

                } catch (SecurityException se) {
                    MxGaUtil.sendException(this, se);
                    MxLog.e("could not lock device: " + se);
                    Toast.makeText(this,
                            "could not lock device: " + se.getMessage(),
                            Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.wipe_item:
                // The wipe runs only from the dialog's positive button; a SecurityException there
                // is reported and shown like the lock errors.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.service_wipe_warning_title)
                        .setMessage(R.string.service_wipe_warning_message)
                        .setPositiveButton(R.string.wipe, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                WipeAction wipeAction = new WipeAction();
                                wipeAction.setErase(true);

                                try {
                                    WipeControl wipeControl = new WipeControl(
                                            StatusActivity.this);
                                    wipeControl.wipe();
                                } catch (SecurityException se) {
                                    MxGaUtil.sendException(StatusActivity.this, se);
                                    MxLog.e("could not lock device: " + se);
                                    Toast.makeText(StatusActivity.this,
                                            "could not wipe device: " + se.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                builder.create().show();
                handled = true;
                break;

            case R.id.id_printDeviceData:
                MxLog.d("Device Data: " + CCDeviceInfo.get(this));
                handled = true;
                break;


            case R.id.url_setting:
                // Opens UrlSpinnerActivity in a new task and closes this screen.
                Intent intent = new Intent(this, UrlSpinnerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
                handled = true;
                break;
                
            case R.id.about:
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
                handled=true;
                break;    

            default:
                // Unknown items go to the framework, which reports them as not handled.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Unchecks the switch and clears the active preference, removes MxDeviceAdminReceiver as
     * device admin, clears acceptance and then clears the app's shared preferences.
     */
    private void deActivate() {
        mActiveSwitch.setChecked(false);
        new ActivePref(this).setActive(false);

        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        ComponentName cn = new ComponentName(this, MxDeviceAdminReceiver.class);
        dpm.removeActiveAdmin(cn);

        isAccepted = false;
        SharedPrefHelper.clearPreferences(getApplicationContext());
    }

    @Override
    public void onClick(DialogInterface dialog, int which, int dialogId) {
        // Positive answer to the deactivation question deactivates; negative rechecks the switch
        // and restores the active preference. Either way refreshLayout runs last so the layouts
        // match the outcome.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            switch (dialogId) {
                case DEACTIVATE_DIALOG_ID:
                    deActivate();
                    break;
                default:
                    break;
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            switch (dialogId) {
                case DEACTIVATE_DIALOG_ID:
                    // Rechecking calls onCheckedChanged with true, which starts activation again
                    // only if the service does not report active.
                    mActiveSwitch.setChecked(true);
                    new ActivePref(this).setActive(true);
                    break;
                default:
                    break;
            }
        }
        refreshLayout(true);
    }

    private static void setIsDeactiveAlert(boolean alert) {
        isShowDeactAlert = alert;
    }

    public void refreshLayout(boolean isSwitchAction) {
        // A checked switch with an inactive service is first unchecked to match; that goes through
        // onCheckedChanged, where no dialog opens because the service is inactive.
        boolean bSwitch = mActiveSwitch.isChecked();
        if(bSwitch && !mEnableService.isActive() ){
            mActiveSwitch.setChecked(mEnableService.isActive());
        }
        // Active with all three settings on shows the active layout; active with any of them off
        // shows the attention layout listing what is off; inactive shows the deactivated layout.
        if (mEnableService.isActive()) {
            if (mEnableService.isGoogleLocationEnabled() && mEnableService.isGpsEnabled()
                    && mEnableService.isDataAcessenabled()) {
                mActiveLayout.setVisibility(View.VISIBLE);
                mAttentionLayout.setVisibility(View.GONE);
                mDeactivatedLayout.setVisibility(View.GONE);
            } else {
                mActiveLayout.setVisibility(View.GONE);
                mDeactivatedLayout.setVisibility(View.GONE);
                // pre records whether a name was already added, choosing ", " or " " before the
                // next one; e.g. data and GPS off gives the prefix, " ", the data name, ", " and
                // the GPS name.
                boolean pre = false;
                TextView tv = (TextView)findViewById(R.id.status_update2_id);
                String displayString = getString(R.string.service_unavailable_pre);

                if (!mEnableService.isDataAcessenabled()){

                  displayString = displayString + " " + getString(R.string.service_data_access);
                  pre = true;
                }
                if (!mEnableService.isGoogleLocationEnabled()){
                  displayString = displayString + (pre ? ", " : " ");
                  displayString = displayString + getString(R.string.service_google_location);

                  pre = true;
                }
                if (!mEnableService.isGpsEnabled()){

                  displayString = displayString + (pre ? ", " : " ");
                  displayString = displayString + getString(R.string.service_gps);

                }
                tv.setText(displayString);
                mAttentionLayout.setVisibility(View.VISIBLE);
            }
        } else {
            mActiveLayout.setVisibility(View.GONE);
            mAttentionLayout.setVisibility(View.GONE);
            mDeactivatedLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setEnableServiceVars(Context context, boolean statuslaunch) {
        // Both values go into static fields of EnableServices, so they hold for every later
        // EnableServices call, not only this activity's.
        EnableServices.setContext(context);
        EnableServices.setStatusLaunch(statuslaunch);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared global state and the pending step, so a later instance, including one
        // recreated after a configuration change, starts with no step pending.
        EnableServices.setState(GlobalState.READY);
        neededState = NEEDEDSTATE.DONE;
    }
}
