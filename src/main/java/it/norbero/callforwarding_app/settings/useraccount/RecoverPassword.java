/*
 * Password recovery screen that sends the trimmed email field to the cloud manager and shows one
 * dialog for the numeric result. Only result 0 counts as success. Its dialog, on OK, sets
 * RESULT_FIRST_USER and restarts Login in a fresh task, while error dialogs just close.
 */
package it.norbero.callforwarding_app.settings.useraccount;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class RecoverPassword extends UCFGenericActivity implements View.OnClickListener {
    /**
     * Input holding the email address; its text is trimmed before it is sent.
     */
    private EditText email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recover_password);

        email = findViewById(R.id.email);
        findViewById(R.id.getNewPassword).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.getNewPassword) {
            UCFProgressDialog.getInstance().show(this);

            UCFCloudManager.getInstance(this).recoverPassword(email.getText().toString().trim(),
                    new ICloudManagerListener() {
                        @Override
                        public void onRecoverPasswordResult(int result) {
                            Log.d("[RecoverPassword] Recover password result ", result);
                            UCFProgressDialog.getInstance().dismiss();
                            // Every path of the switch assigns message, and only result 0 leaves
                            // error false.
                            boolean error = false;

                            int message;
                            switch (result) {
                                case 1005:
                                    message = R.string.wizard_norbero_forgot_password_error_no_email;
                                    error = true;
                                    break;

                                case 1002:
                                    message = R.string.wizard_norbero_forgot_password_error_no_username;
                                    error = true;
                                    break;

                                case 19:
                                    message = R.string.wizard_norbero_forgot_password_error_username_not_found;
                                    error = true;
                                    break;

                                // Any code not listed is shown as server not reachable. Placing
                                // default before case 0 does not change which label matches, and
                                // case 0, being last, falls into nothing.
                                default:
                                    message = R.string.wizard_error_server_not_reachable;
                                    error = true;
                                    break;

                                // Recovery request accepted
                                case 0:
                                    message = R.string.wizard_norbero_forgot_password_confirmation;
                            }

                            if (error) {
                                displayError(message);
                            } else {
                                displayMessage(message);
                            }
                        }
                    }
            );
        }
    }

    private void displayMessage(int message) {
        displayMessage(R.string.app_name, message, true);
    }

    private void displayError(int message) {
        displayMessage(R.string.error, message, false);
    }

    /**
     * Both kinds of dialog cannot be cancelled, so they close only through OK. returnOnOk is true
     * only for the success dialog built by displayMessage(int).
     */
    private void displayMessage(int title, int message, final boolean returnOnOk) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(getString(title))
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (returnOnOk) {
                            RecoverPassword.this.setResult(RESULT_FIRST_USER);
                            Intent myIntent = new Intent(getApplicationContext(), Login.class);
                            // CLEAR_TASK together with NEW_TASK clears any existing task that
                            // Login is started into, so the new Login becomes the root of that
                            // task.
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(myIntent);
                            RecoverPassword.this.finish();
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }
}
