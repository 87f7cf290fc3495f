/*
 * Shows one service, chosen by the "service_id" extra, and lets the user rename it, open its
 * sharing screen or remove it. Rename and removal go through UCFCloudManager asynchronously, with
 * UCFProgressDialog shown until the callback arrives. Only a zero wsErrorCode updates the local
 * UCFService or the UCFServiceManager cache; any other code shows a server-unreachable error.
 * Removal asks for confirmation first and closes the screen when it succeeds.
 */
package it.norbero.callforwarding_app.settings.servicemanagement.services;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;
import it.norbero.callforwarding_sdk.activities.UCFProgressDialog;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;
import it.norbero.callforwarding_sdk.urmetcloud.ICloudManagerListener;
import it.norbero.callforwarding_sdk.urmetcloud.UCFCloudManager;

public class Service extends UCFGenericActivity implements View.OnClickListener {

    EditText edtChannelName;

    /**
     * Resolved in onCreate from UCFServiceManager; every action reads its id, and rename and
     * removal change it or the manager only after the cloud confirms.
     */
    UCFService service;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service);

        Bundle arguments = getIntent().getExtras();

        // Stays empty when the activity was started without extras.
        String strServiceId = "";
        if (arguments != null)
            strServiceId = arguments.getString("service_id");

        service = UCFServiceManager.getInstance().getServiceById(strServiceId);

        edtChannelName = findViewById(R.id.channel_name_edit);
        edtChannelName.setText(service.getName());

        findViewById(R.id.rename_button).setOnClickListener(this);
        findViewById(R.id.sharing_button).setOnClickListener(this);
        findViewById(R.id.remove_button).setOnClickListener(this);
        // A non-shareable service gets a disabled sharing button whose label says sharing is not
        // authorized, instead of the normal sharing label.
        findViewById(R.id.sharing_button).setEnabled(service.isShareable());
        int strId = service.isShareable()?R.string.settings_service_sharing:R.string.settings_service_not_authorized_to_share;
        ((TextView)findViewById(R.id.sharing_button)).setText(strId);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rename_button:
                saveChannelName();
                break;
            case R.id.sharing_button:
                showChannelSharing();
                break;
            case R.id.remove_button:
                askForRemovingChannelRelation();
                break;
        }
    }

    private void saveChannelName() {
        // Trimmed, so input of only spaces counts as empty and " Door " is sent and stored as
        // "Door".
        String strName = edtChannelName.getText().toString().trim();

        if (strName.isEmpty()) {
            displayError(R.string.wizard_error_channel_name_is_empty);
            return;
        }

        UCFProgressDialog.getInstance().show(this);
        UCFCloudManager.getInstance(this).setServiceName(service.getId(), strName, new ICloudManagerListener() {
            @Override
            public void onSetServiceNameResult(int wsErrorCode) {
                Log.d("[Service] Set channel relation name result ", wsErrorCode);
                UCFProgressDialog.getInstance().dismiss();

                if (wsErrorCode == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
                    // The local model changes only after the server accepted the name, so a failed
                    // call leaves the old name in place.
                    service.setName(strName);
                } else {
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    private void showChannelSharing() {
        Bundle b = new Bundle();
        // Passes the id under the same "service_id" key this screen reads in onCreate.
        b.putString("service_id", service.getId());

        Intent intent = new Intent();
        intent.setClass(this, ServiceSharing.class);
        intent.putExtras(b);
        startActivityForResult(intent, 668);
    }

    private void askForRemovingChannelRelation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Removal starts only from the Yes button; No, or cancelling the dialog, closes it without
        // any cloud call.
        builder.setMessage(R.string.settings_service_remove_message).setCancelable(true)
                .setTitle(R.string.warning)
                .setPositiveButton(R.string.button_yes, (dialog, id) ->
                        removeChannelRelation())
                .setNegativeButton(R.string.button_no, (dialog, id) -> {
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void removeChannelRelation() {
        UCFProgressDialog.getInstance().show(this);
        // The cloud call needs both the device UID and the service id.
        UCFCloudManager.getInstance(this).removePersonalService(service.getDeviceUID(), service.getId(), new ICloudManagerListener() {
            @Override
            public void onRemovePersonalServiceResult(int wsErrorCode) {
                Log.d("[Service] Remove personal channel relation result ", wsErrorCode);
                UCFProgressDialog.getInstance().dismiss();
                if (wsErrorCode == 0) {
                    Toast.makeText(getApplicationContext(), getString(R.string.to_changes_applied), Toast.LENGTH_LONG).show();
                    // The service is dropped from the local cache and the screen closes only after
                    // the server reports success; on failure the screen stays open and shows the
                    // error.
                    UCFServiceManager.getInstance().removeService(service.getId());
                    finish();
                } else {
                    displayError(R.string.wizard_error_server_not_reachable);
                }
            }
        });
    }

    /**
     * Error dialog with a fixed title and an OK button that only dismisses it.
     */
    private void displayError(int strId){
        new AlertDialog.Builder(this)
                .setMessage(strId)
                .setTitle(getString(R.string.error))
                .setPositiveButton(R.string.button_ok, null)
                .create()
                .show();
    }
}
