/*
 * Closing page shown after a successful configuration. Both the Next button and the back key go
 * through onBackPressed, which clears installer tools data and restarts Main in a fresh task. The
 * page also holds a firmware-upgrade prompt whose answers either keep the pending configuration
 * and start the upgrade screen, or discard it and leave. It also builds a check-marked list of the
 * features enabled in the configuration that the installer tools data knows about.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.norbero.callforwarding_app.Main;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.firmwareupgrade.FirmwareUpgradeExecution;
import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationExtras;
import it.norbero.callforwarding_sdk.configuration.UCFConfigurationManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsFeatureInfo;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.UCFDeviceFwUpgradeManager;

import java.util.List;

public class CFWizardStep14 extends CDeviceConfigurationWizardBase {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.cf_wizard_step14);
        setPageInfo(EDviceConfigurationStep.configuration_successful, this.getClass().getName());

        TextView txtContent = findViewById(R.id.content);
        txtContent.setText(getString(R.string.cf_content_step14));

        init();
    }

    private void init() {
        final View btn_Next = findViewById(R.id.next_button);
        // Routed through onBackPressed so that Next and back share the same exit and cleanup.
        btn_Next.setOnClickListener(view -> {
            onBackPressed();
        });
    }

    /**
     * The dialog is not cancellable, so the user must pick Yes or No, and both answers reset the
     * installer tools data.
     */
    private void chooseFwUpgrade(final UCFDevice device) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.setMessage(R.string.dg_new_fw_version_available)
                                          .setCancelable(false)
                                          .setTitle(R.string.cf_firmware_upgrade)
                                          .setPositiveButton(R.string.button_yes, (dialog_i, id) -> {
                                              Log.d("[CFWizardStep14] Approved fw upgrade...");

                                              // Yes keeps the pending configuration by saving it
                                              // before the firmware upgrade manager is activated.
                                              // The upgrade screen then starts in a new, cleared
                                              // task, and finish() closes this page.
                                              UCFConfigurationManager.getInstance().savePendingConfiguration();

                                              UCFDeviceFwUpgradeManager.getInstance().activate();
                                              UCFInstallerToolsDataManager.getInstance().resetData();
                                              Intent intent = new Intent();
                                              intent.setClass(this, FirmwareUpgradeExecution.class);
                                              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                              startActivity(intent);

                                              finish();
                                          })
                                          .setNegativeButton(R.string.button_no, (dialog_i, id) -> {
                                              Log.d("[CFWizardStep14] Denied fw upgrade...");

                                              // No discards the pending configuration and the
                                              // upgrade state. A slave device first gets a warning
                                              // to leave maintenance mode manually, and both paths
                                              // end in onBackPressed.
                                              UCFConfigurationManager.getInstance().resetPendingConfiguration();
                                              UCFDeviceFwUpgradeManager.getInstance().reset();
                                              UCFInstallerToolsDataManager.getInstance().resetData();
                                              if (device != null && device.isSlave()) {
                                                  showLeaveMaintenanceWarning();
                                              } else {
                                                  onBackPressed();
                                              }
                                          })
                                          .create();
        dialog.show();
    }

    /**
     * Only the OK button leads on, so the exit happens after the user acknowledges the message.
     */
    private void showLeaveMaintenanceWarning() {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.settings_maintenance_mode_leave_manually)
                .setTitle(getString(R.string.warning))
                .setPositiveButton(R.string.button_ok, (d, which) -> {
                    onBackPressed();
                })
                .create();
        dialog.show();
    }

    /**
     * Returns "" when there is no valid installer tools data, or when the feature list, the
     * configuration extras or the enabled feature ids are null. Otherwise it appends one line per
     * known feature whose id is enabled, in the order of the installer tools list: the name, two
     * spaces, then approvedCharacter. For example, known features A and B with enabled ids [B]
     * give "\n\n" followed by B's line; with nothing enabled, the result is just the two leading
     * newlines.
     */
    private String getContentExtras() {
        if (UCFInstallerToolsDataManager.getInstance().hasValidData()) {
            List<UCFInstallerToolsFeatureInfo> allFeaturesInfo
                    = UCFInstallerToolsDataManager.getInstance().getData().getDeviceInfo().getFeatureInfoList();

            if (allFeaturesInfo == null) {
                return "";
            }

            UCFConfigurationExtras configExtras = UCFConfigurationManager.getInstance().getConfiguration().getExtras();

            if (configExtras == null) {
                return "";
            }

            List<String> ids = configExtras.getFeatures();

            if (ids == null) {
                return "";
            }

            final String approvedCharacter = "\u2713";
            StringBuilder builder = new StringBuilder();
            builder.append("\n\n");

            for (UCFInstallerToolsFeatureInfo feat : allFeaturesInfo) {
                if (ids.contains(feat.getId())) {
                    builder.append(feat.getName());
                    builder.append("  ");
                    builder.append(approvedCharacter);
                    builder.append("\n");
                }
            }

            return builder.toString();
        }

        return "";
    }

    @Override
    public void onBackPressed() {
        // super is not called; instead, the NEW_TASK and CLEAR_TASK flags clear the existing task,
        // including this page, when Main starts. Installer tools data is reset first so the next
        // session starts without it.
        UCFInstallerToolsDataManager.getInstance().resetData();
        Intent intent = new Intent();
        intent.setClass(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
