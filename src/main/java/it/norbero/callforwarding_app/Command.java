/*
 * Takes a typed service code, has the UCFCustoms singleton classify it, and acts on the result
 * class. One parse result drives both steps: onCommand chooses between refusal, a confirmation
 * dialog or a plain report, and displayCurrentSetting reuses the same value to decide whether the
 * SIP DNS or the server pair is reported. A SET code is executed only inside the dialog's Yes
 * handler. The value reported afterwards is read back from UCFCustoms getters, not taken from the
 * typed code.
 */
package it.norbero.callforwarding_app;

import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFCustoms.CONFIG_COMMAND_PARSING_RESULT;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

/**
 * Hidden service-code screen. A SET code switches the cloud and SIP server, or the SIP DNS, once
 * confirmed; a GET code, or a SET code whose value is already in place, shows the current value;
 * any other code is refused.
 */
public class Command extends UCFGenericActivity {

    private EditText mCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_command);
        mCode = findViewById(R.id.command_edit);
        // The text is trimmed before parsing, so spaces typed around a code do not change the
        // result.
        findViewById(R.id.send_button).setOnClickListener(v -> onCommand(mCode.getText().toString().trim()));
    }

    private void onCommand(final String command) {
        // Kept final so the Yes handler can pass the same result to displayCurrentSetting after
        // execution.
        final int result = UCFCustoms.getInstance().parseConfigCommand(command);
        switch (result) {
            case CONFIG_COMMAND_PARSING_RESULT.INVALID:
                displayMessage(R.string.error, getString(R.string.command_not_valid));
                break;
            case CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PROD:
            case CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_DEV:
            case CONFIG_COMMAND_PARSING_RESULT.SET_NORBERO_CLOUD_SERVER_PREPROD:
            case CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PROD:
            case CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_DEV:
            case CONFIG_COMMAND_PARSING_RESULT.SET_GOLMAR_CLOUD_SERVER_PREPROD:
            case CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY:
            case CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE:
                // Not cancelable: the dialog closes only through Yes, which executes the command
                // string as typed, or No, which leaves every setting unchanged.
                new AlertDialog.Builder(this)
                        .setMessage(String.format(getString(R.string.command_confirm), command))
                        .setTitle(R.string.warning)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_yes, (dialog, which) -> {
                            UCFCustoms.getInstance().executeConfigCommand(command);
                            // Runs after execution, so the reported value is the one just put in
                            // place.
                            displayCurrentSetting(result);
                        })
                        .setNegativeButton(R.string.button_no, null)
                        .create()
                        .show();
                break;
            default:
                // Every other result, including the GET codes and the ALREADY_DONE variants,
                // executes nothing and only reports the value in force.
                displayCurrentSetting(result);
        }
    }

    /**
     * Chooses what to report from the parse result alone. The six DNS-related results report the
     * SIP DNS; anything else falls through to the cloud and SIP server pair.
     */
    private void displayCurrentSetting(int result) {
        String setting;
        switch (result) {
            case CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY:
            case CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE:
            case CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_EMPTY_ALREADY_DONE:
            case CONFIG_COMMAND_PARSING_RESULT.SET_SIP_DNS_GOOGLE_ALREADY_DONE:
            case CONFIG_COMMAND_PARSING_RESULT.GET_SIP_DNS_EMPTY:
            case CONFIG_COMMAND_PARSING_RESULT.GET_SIP_DNS_GOOGLE:
                // When the empty-DNS flag is set, a localized label is shown instead of the raw
                // DNS value.
                setting = UCFCustoms.getInstance().usesEmptyDns() ? getString(R.string.command_sip_dns_empty) : UCFCustoms.getInstance().getSipDns();
                break;
            default:
                // Both servers are reported on separate lines, cloud server first.
                setting = UCFCustoms.getInstance().getCloudServer() + "\n" + UCFCustoms.getInstance().getSipServer();
        }
        displayMessage(R.string.cf_info, String.format(getString(R.string.command_current_setting), setting));
    }

    /**
     * Plain one-button dialog, used both for refusals and for reports.
     */
    private void displayMessage(int titleId, String message) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setTitle(getString(titleId))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }
}
