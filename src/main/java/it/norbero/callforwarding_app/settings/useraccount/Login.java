/*
 * Login screen that pre-fills credentials and sends them to the cloud manager. Each numeric login
 * result either shows an error or info dialog or, on success, saves the remember-me choice and
 * sets this activity's result. The activity registers itself as a cloud login listener in onCreate
 * and removes itself in onDestroy. Navigation to Main happens in onCloudLoginStatusChanged once
 * the manager reports a logged-in state, not in the login callback. onResume runs the permission
 * checks and environment warnings each time the screen comes back to the foreground. Holding the
 * login or register button for about twelve seconds shares a zipped log file or opens the Command
 * screen.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import it.norbero.callforwarding_app.Command;
import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.Permissions;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.compatibility.Compatibility;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.core.ERegistrationStatus;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.logger.LogCallBack;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerLoginListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

import java.util.Timer;
import java.util.TimerTask;

public class Login extends UCFGenericActivity implements View.OnClickListener, ICloudManagerLoginListener {

    private EditText etUsername;
    private EditText etPassword;
    private CheckBox cbShowPassword;

    /**
     * Tick counts for the two hold gestures. Each is raised on the main thread every 200 ms while
     * its button stays pressed, and is reset to zero when the button is released or the gesture
     * completes.
     */
    private int loginLongClickCounter, registerLongClickCounter;

    /**
     * Static flag shared across instances. While it is true on a MAX device with no configured
     * account, onResume shows the disclaimer; pressing OK clears it, so later resumes skip that
     * dialog.
     */
    public static boolean shallConsiderMaxDisclaimer;

    /**
     * Does layout lookups, listener wiring and field pre-fill. The login listener is added last
     * and is paired with removeLoginListener in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Background depends on the configured cloud environment
        if (UCFManager.isInstanciated()) {
            // The background is chosen only when UCFManager already exists. A server value
            // matching none of the six cases keeps the layout's own background.
            switch (UCFCustoms.getInstance().getCloudServer()) {
                case UCFCustoms.GOLMAR_CLOUD_DOMAIN_PREPROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_preprod);
                    break;
                case UCFCustoms.GOLMAR_CLOUD_DOMAIN_DEV:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_dev);
                    break;
                case UCFCustoms.GOLMAR_CLOUD_DOMAIN_PROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_golmar_default);
                    break;
                case UCFCustoms.NORBERO_CLOUD_DOMAIN_DEV:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_dev);
                    break;
                case UCFCustoms.NORBERO_CLOUD_DOMAIN_PREPROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_preprod);
                    break;
                case UCFCustoms.NORBERO_CLOUD_DOMAIN_PROD:
                    findViewById(R.id.mainLayout).setBackgroundResource(R.drawable.wallpaper_norbero_prod);
                    break;
            }
        }

        // Sets Main.isRegistrationOk from the current registration status before any
        // registrationChanged callback can deliver a change.
        updateRegistrationStatus();
        findViewById(R.id.login).setOnClickListener(this);
        findViewById(R.id.password_recovery).setOnClickListener(this);
        findViewById(R.id.register).setOnClickListener(this);

        etUsername = findViewById(R.id.name);
        etPassword = findViewById(R.id.password);
        cbShowPassword = findViewById(R.id.cb_show_password);
        cbShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A null transformation shows the password as plain text. Unchecking installs a
                // new masking method again.
                etPassword.setTransformationMethod(isChecked ? null : new PasswordTransformationMethod());
            }
        });

        final String cloudUsername = UCFCustoms.getInstance().getCloudUsername();
        final String cloudPassword = UCFCustoms.getInstance().getCloudPassword();

        // Stored cloud credentials take priority but only when both are non-null; otherwise the
        // fields fall back to the SIP values below.
        if (cloudUsername != null && cloudPassword != null) {
            etUsername.setText(cloudUsername);
            etPassword.setText(cloudPassword);
        } else {
            //If no username or password stored, try to get an old SIP username and password
            final String sipUsername = UCFCustoms.getInstance().getExistingStoredSipUsername();
            final String sipPassword = UCFCustoms.getInstance().getExistingStoredSipPassword();
            if (sipUsername != null && !(sipUsername.equals("")) && sipPassword != null) {
                // Only the part before the first '@' goes into the field, so a SIP username
                // "user@host" shows as "user". A value with no '@' is used whole.
                etUsername.setText(sipUsername.split("@")[0]);
                etPassword.setText(sipPassword);
            }
        }

        CheckBox cbRememberMe = findViewById(R.id.cb_remember_me);
        // Shows the stored remember-me choice. It is written back only after a successful login in
        // onClick.
        cbRememberMe.setChecked(UCFCustoms.getRememberMe(this));

        initSendLogFile();

        initCommand();

        UCFCloudManager.getInstance(this).addLoginListener(this);
    }

    /**
     * The long-click handler starts a Timer that checks the login button 100 ms after the long
     * click and then every 200 ms.
     */
    private void initSendLogFile() {
        loginLongClickCounter = 0;
        (findViewById(R.id.login)).setOnLongClickListener(view -> {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread. Releasing the button cancels the timer and resets
                    // the count, so the hold must be continuous.
                    if(findViewById(R.id.login).isPressed()) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            loginLongClickCounter++;
                            // The 60th tick arrives 100 + 59 × 200 = 11,900 ms after the long
                            // click fires. The timer is cancelled before the log zip is requested,
                            // so one hold shares the logs only once.
                            if(loginLongClickCounter % 60 == 0) {
                                timer.cancel();
                                loginLongClickCounter = 0;
                                Log.getLogZipFile(new LogCallBack() {
                                    @Override
                                    public void onLogZipFileGot(Uri fileUri) {
                                        final Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                        // The receiving app needs read permission on the content
                                        // URI to attach the zip.
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.setType("application/zip");
                                        startActivity(intent);
                                    }
                                });
                            }
                        });
                    } else {
                        timer.cancel();
                        loginLongClickCounter = 0;
                    }
                }
            }, 100, 200);

            // Returning true consumes the long click, so releasing the button does not also fire
            // onClick and start a login.
            return true;
        });
    }

    /**
     * Same hold gesture as initSendLogFile, bound to the register button and its own counter.
     * Completing it opens the Command activity instead of sharing logs.
     */
    private void initCommand() {
        registerLongClickCounter = 0;
        (findViewById(R.id.register)).setOnLongClickListener(view -> {
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if(findViewById(R.id.register).isPressed()) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            registerLongClickCounter++;
                            if(registerLongClickCounter % 60 == 0) {
                                timer.cancel();
                                registerLongClickCounter = 0;
                                startActivity(new Intent().setClass(Login.this, Command.class));
                            }
                        });
                    } else {
                        timer.cancel();
                        registerLongClickCounter = 0;
                    }
                }
            }, 100, 200);

            return true;
        });
    }

    /**
     * Calls UCFManager.loginNow on every resume, then takes exactly one of three permission
     * branches. checkAppUpdate runs after whichever branch was taken.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UCFManager.loginNow();

        final Login context = this;

        // A pending permission request takes priority: the Permissions activity is started and no
        // dialog is shown here.
        if (Permissions.isRequestNeeded(context)) {
            Log.d("[Login] Permissions: request is needed");
            startActivity(new Intent(context, Permissions.class));
        } else if (!Permissions.allPermissionsGranted(context)) {
            Log.d("[Login] Permissions: not all permissions have been granted");
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog cannot be cancelled, so the user must either leave through Main or open
            // the system settings.
            builder.setMessage(R.string.user_permissions_not_accepted).setCancelable(false)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            // Main.isExiting is set before this screen finishes and Main is
                            // started, so the flag is already in place when Main runs.
                            Main.isExiting = true;
                            finish();
                            Intent intent = new Intent();
                            intent.setClass(context, Main.class);
                            startActivityForResult(intent, 780);
                        }
                    })
                    .setNegativeButton(R.string.go_to_app_permissions_settings, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // Builds a "package" URI for this app so the settings screen opens on
                            // its own details page.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Log.d("[Login] Permissions: all permissions have been granted");

            // The installer-tools environment check below runs only when this disclaimer branch is
            // not taken. On a MAX device with the flag set but an account already configured,
            // neither dialog appears.
            if (Compatibility.isDeviceMax() && shallConsiderMaxDisclaimer) {
                if (!UCFCustoms.getInstance().isAccountConfigured()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.app_for_max_monitor_usage_disclaimer);
                    builder.setTitle(R.string.warning);

                    builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int id) {
                            shallConsiderMaxDisclaimer = false;
                        }
                    });

                    builder.setCancelable(false);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else if (UCFInstallerToolsDataManager.getInstance().hasDataWithNotValidEnvironment()) {
                UCFInstallerToolsDataManager.getInstance().resetData();
                displayError(R.string.installer_tools_wrong_environment);
            }
        }

        checkAppUpdate();
    }

    /**
     * Dispatches on the clicked view's id. The login and register paths both show the shared
     * progress dialog and dismiss it in their asynchronous callback.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login) {
            UCFProgressDialog.getInstance().show(this);

            // The username is trimmed but the password is sent as typed, so leading or trailing
            // spaces in a password are kept.
            UCFCloudManager.getInstance(this).login(etUsername.getText().toString().trim(), etPassword.getText().toString(),
                    new ICloudManagerListener() {
                        @Override
                        public void onLoginResult(int result, String extra) {
                            Log.d("[Login] Login result ", result);
                            UCFProgressDialog.getInstance().dismiss();

                            // Only result 0 breaks out of the switch to the code after it. Every
                            // other code shows a dialog or opens Register and returns early, so
                            // remember-me is not saved on failure.
                            switch (result) {
                                // Login succeeded
                                case 0:
                                    break;

                                case 1013:
                                case 7:
                                    displayError(R.string.cf_wizard_error_invalid_username_or_pwd);
                                    return;

                                case 2:
                                    displayError(R.string.wizard_error_server_not_reachable);
                                    return;

                                case 1003:
                                    displayError(R.string.cf_alert_spacecharacter);
                                    return;

                                case 1005:
                                    displayError(R.string.wizard_error_username_invalid);
                                    return;

                                case 1004:
                                    displayError(R.string.wizard_error_username_too_short);
                                    return;

                                case 35:
                                case 8:
                                    displayError(R.string.wizard_norbero_register_error_account_not_activated);
                                    return;

                                case 5:
                                    displayError(R.string.cf_wizard_error_invalid_user);
                                    return;

                                case 1018:
                                    // Result 1018 replaces this screen with Register in a new task
                                    // instead of starting it for a result.
                                    Intent myIntent = new Intent(getApplicationContext(), Register.class);
                                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(myIntent);
                                    Login.this.finish();
                                    return;

                                case 9:
                                    // For result 9, a non-empty extra is placed into the username
                                    // field and an info dialog is shown. An empty extra is
                                    // reported as service not available, like the default case.
                                    if (!extra.isEmpty()) {
                                        etUsername.setText(extra);
                                        displayInfo(R.string.wizard_login_with_norbero_cloud);
                                        return;
                                    } else {
                                        displayError(R.string.wizard_error_service_not_available);
                                        return;
                                    }

                                default:
                                    displayError(R.string.wizard_error_service_not_available);
                                    return;
                            }

                            // The remember-me choice is persisted only here, after success.
                            // RESULT_FIRST_USER becomes this activity's result for whoever started
                            // it.
                            UCFCustoms.setRememberMe(Login.this.getApplicationContext(),
                                    ((CheckBox) findViewById(R.id.cb_remember_me)).isChecked());
                            Login.this.setResult(RESULT_FIRST_USER);
                        }
                    }
            );
        } else if (id == R.id.password_recovery) {
            Intent i = new Intent(Login.this, RecoverPassword.class);
            // Request code 667 is shared with the register path. onActivityResult ignores the
            // request code and reacts only to the result code.
            startActivityForResult(i, 667);
        } else if (id == R.id.register) {
            UCFProgressDialog.getInstance().show(this);
            // The GDPR statements are fetched first, and Register is opened only when that request
            // returns 0. Any other result is reported as server not reachable.
            UCFCloudManager.getInstance(this).getGdprStms(new ICloudManagerListener() {
                @Override
                public void onGetGdprStmsResult(final int result) {
                    UCFProgressDialog.getInstance().dismiss();
                    Log.d("[Login] Get Gdpr Statements result ", result);
                    if (result == 0) {
                        startActivityForResult(new Intent(Login.this, Register.class), 667);
                    } else {
                        displayError(R.string.wizard_error_server_not_reachable);
                    }
                }
            });
        }
    }

    /**
     * Called by the cloud manager when the login status changes. It opens Main in a new task and
     * finishes this screen only when the manager reports logged in; otherwise it does nothing.
     */
    @Override
    public void onCloudLoginStatusChanged() {
        if (UCFCloudManager.isLoggedIn()) {
            Intent myIntent = new Intent(this, Main.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
            finish();
        }
    }

    private void updateRegistrationStatus() {
        updateRegistrationStatus(UCFManager.getInstance().getRegistrationStatus());
    }

    /**
     * The four listed states set the static Main.isRegistrationOk. Any other state leaves its
     * previous value.
     */
    private void updateRegistrationStatus(ERegistrationStatus state) {
        switch (state) {
            case Ok:
            case IncomingDisabled:
                Main.isRegistrationOk = true;
                break;
            case None:
            case Failed:
                Main.isRegistrationOk = false;
                break;
        }
    }

    /**
     * A screen started for a result that returns RESULT_FIRST_USER makes this screen pass the same
     * result on and close.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_FIRST_USER) {
            this.setResult(RESULT_FIRST_USER);
            this.finish();
        }
    }

    @Override
    public void registrationChanged(final ERegistrationStatus status) {
        // The update is posted to the UI thread, so the shared flag is always written there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Internet connection: Executing updateRegistrationStatus");
                updateRegistrationStatus(status);
            }
        });
    }

    /**
     * Info dialog with a single OK button that only dismisses it. displayError below differs only
     * in its title.
     */
    private void displayInfo(int message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(getString(R.string.cf_info))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    private void displayError(int errorMessage) {
        new AlertDialog.Builder(Login.this)
                .setMessage(errorMessage)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }

    /**
     * With a stored cloud account, back behaves normally. Without one, the app logs out; when the
     * logout callback arrives, whatever its result, it sets both exit flags and starts Main in a
     * new task before finishing.
     */
    @Override
    public void onBackPressed() {
        if (UCFCustoms.getInstance().isCloudAccountStored()) {
            super.onBackPressed();
        } else {
            UCFCloudManager.getInstance(this).logoutAndSetExit(new ICloudManagerListener() {
                @Override
                public void onLogoutResult(int result) {
                    Main.isExiting = true;
                    Main.isExitingImmediately = true;
                    Intent myIntent = new Intent(getApplicationContext(), Main.class);
                    myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                    finish();
                }
            });
        }
    }

    /**
     * Removes the listener added in onCreate so the cloud manager stops calling into this
     * destroyed activity. It also dismisses the shared progress dialog in case a request was still
     * pending.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UCFCloudManager.getInstance(this).removeLoginListener(this);
        UCFProgressDialog.getInstance().dismiss();
    }
}
