/*
 * Chooses a mode once in onCreate from the cloud manager's state; that mode drives both the
 * visible sections and the cloud call. Validation in register depends on the mode: the accept box
 * must be ticked except in NAME mode, and both names are required except in STATEMENTS mode. Each
 * cloud call runs under the progress dialog, and its listener dismisses it and then either moves
 * on or shows an error. The STATEMENTS path spans two callbacks, and signUpError turns sign-up
 * codes into messages.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

/**
 * What the cloud state asks for: with no current user, the sign-up of a new account accepting the
 * statements got by Login; for a user with statements still to accept, their acceptance; for a
 * user without a name, the first and last name. Sign-up returns to Login, where the activated
 * account logs in; the other two go on to Main once done.
 */
public class Register extends UCFGenericActivity {

    private enum Mode { SIGN_UP, STATEMENTS, NAME }

    /**
     * Set in onCreate and only read afterwards, so a cloud state change while the screen is open
     * does not switch the mode.
     */
    private Mode mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        UCFCloudManager cloudManager = UCFCloudManager.getInstance(this);
        // Order matters: a user with pending statements is handled as STATEMENTS even if the name
        // is also missing.
        if (cloudManager.getCurrentUser() == null)
            mMode = Mode.SIGN_UP;
        else if (!cloudManager.getNotAcceptedGdprStms().isEmpty())
            mMode = Mode.STATEMENTS;
        else
            mMode = Mode.NAME;

        ((TextView) findViewById(R.id.statements)).setText(TextUtils.join("\n\n",
                mMode == Mode.SIGN_UP ? cloudManager.getGdprStms() : cloudManager.getNotAcceptedGdprStms()));
        // Account fields appear only for SIGN_UP, statements for SIGN_UP and STATEMENTS, and name
        // fields for SIGN_UP and NAME.
        findViewById(R.id.ll_account).setVisibility(mMode == Mode.SIGN_UP ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_statements).setVisibility(mMode != Mode.NAME ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_name).setVisibility(mMode != Mode.STATEMENTS ? View.VISIBLE : View.GONE);

        findViewById(R.id.register_button).setOnClickListener(v -> register());
    }

    /**
     * Returns a field's text trimmed; used for every field except the password.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void register() {
        String firstName = text(R.id.first_name);
        String lastName = text(R.id.last_name);
        // The accept box is required only in the modes that show statements.
        if (mMode != Mode.NAME && !((CheckBox) findViewById(R.id.cb_accept)).isChecked()) {
            displayError(R.string.register_accept_required);
            return;
        }
        // Both names must be non-empty after trimming wherever the name block is shown.
        if (mMode != Mode.STATEMENTS && (firstName.isEmpty() || lastName.isEmpty())) {
            displayError(R.string.register_name_required);
            return;
        }

        // Shown once here; each branch's listener is responsible for dismissing it.
        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager cloudManager = UCFCloudManager.getInstance(this);
        switch (mMode) {
            case SIGN_UP:
                // As in Login, the password is sent as typed.
                cloudManager.signUp(text(R.id.username), ((EditText) findViewById(R.id.password)).getText().toString(), text(R.id.email), firstName, lastName, new ICloudManagerListener() {
                    @Override
                    public void onSignUpResult(int result) {
                        Log.d("[Register] Sign up result ", result);
                        UCFProgressDialog.getInstance().dismiss();
                        // Zero shows the account-created dialog, whose OK closes this screen. Any
                        // other code goes through signUpError and keeps the form open.
                        if (result == 0)
                            displayAccountCreated();
                        else
                            displayError(signUpError(result));
                    }
                });
                break;
            case STATEMENTS:
                // On acceptance the cloud manager logs in again and answers through onLoginResult.
                cloudManager.acceptGdprStms(new ICloudManagerListener() {
                    @Override
                    public void onAcceptGdprStmsResult(int result) {
                        Log.d("[Register] Accept statements result ", result);
                        // On zero the dialog stays up, because the outcome arrives through
                        // onLoginResult; only a failure here dismisses it.
                        if (result != 0) {
                            UCFProgressDialog.getInstance().dismiss();
                            displayError(R.string.wizard_error_server_not_reachable);
                        }
                    }

                    @Override
                    public void onLoginResult(int result, String extra) {
                        // A failed login after acceptance is reported as the service not being
                        // available.
                        UCFProgressDialog.getInstance().dismiss();
                        if (result == 0)
                            startMain();
                        else
                            displayError(R.string.wizard_error_service_not_available);
                    }
                });
                break;
            case NAME:
                cloudManager.setUserName(firstName, lastName, new ICloudManagerListener() {
                    @Override
                    public void onSetUserNameResult(int result) {
                        Log.d("[Register] Set user name result ", result);
                        UCFProgressDialog.getInstance().dismiss();
                        if (result == 0)
                            startMain();
                        else
                            displayError(R.string.wizard_error_server_not_reachable);
                    }
                });
                break;
        }
    }

    /**
     * Maps sign-up codes to messages; for example, 1004 gives the username-too-short text and 20
     * the username-or-email-in-use text. Codes not listed fall to the generic
     * service-not-available message.
     */
    private static int signUpError(int result) {
        switch (result) {
            case 1003:
                return R.string.cf_alert_spacecharacter;
            case 1004:
                return R.string.wizard_error_username_too_short;
            case 1005:
                return R.string.wizard_norbero_forgot_password_error_no_email;
            case 1013:
                return R.string.wizard_error_password_too_short;
            case 20:
                return R.string.register_username_or_email_in_use;
            case 2:
                return R.string.wizard_error_server_not_reachable;
            default:
                return R.string.wizard_error_service_not_available;
        }
    }

    /**
     * Result 1 closes a Login waiting below, as it does for RecoverPassword.
     */
    private void startMain() {
        setResult(1);
        // The flags start Main in a fresh task and clear the activities that were in the old one.
        startActivity(new Intent(getApplicationContext(), Main.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    /**
     * Not cancelable, so the only way out is OK, which finishes back to the caller.
     */
    private void displayAccountCreated() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.register_account_created)
                .setTitle(getString(R.string.app_name))
                .setCancelable(false)
                .setPositiveButton(R.string.button_ok, (dialog, which) -> finish())
                .create()
                .show();
    }

    /**
     * Errors leave the form filled so the user can correct it and retry.
     */
    private void displayError(int stringId) {
        new AlertDialog.Builder(this)
                .setMessage(stringId)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }
}
