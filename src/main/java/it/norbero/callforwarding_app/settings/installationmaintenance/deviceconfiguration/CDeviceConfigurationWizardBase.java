/*
 * Base for the device configuration wizard pages: a static table maps each EDviceConfigurationStep
 * to the fully qualified class name of its activity, and each page records which step it is. Pages
 * ask the selected device for the next step from their own wizard_page, look up the class name
 * here and start it through Class.forName. Adding a page therefore means adding its step and class
 * name to this table.
 */
package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import it.norbero.callforwarding_sdk.Devices.EDviceConfigurationStep;
import it.norbero.callforwarding_sdk.activities.UCFGenericActivity;

import java.util.HashMap;
import java.util.Map;

public class CDeviceConfigurationWizardBase extends UCFGenericActivity
{

    /**
     * Static and shared by every page. It is filled only when initializeWizardPagesInfo runs,
     * which CFWizardStep1 does in onCreate, so lookups made before that find nothing.
     */
    private static Map<EDviceConfigurationStep, String> wizardPages = new HashMap<EDviceConfigurationStep, String>();

    protected String pageClassName;

    /**
     * Stays unknown until a page calls setPageInfo; it is the step passed to getnextWizardStep to
     * work out where to go next.
     */
    protected EDviceConfigurationStep wizard_page = EDviceConfigurationStep.unknown;

    /**
     * Calling this again rewrites the same entries and leaves the table unchanged. The names must
     * match the real class names exactly, because they are resolved by reflection and a rename is
     * not caught at compile time.
     */
    protected void initializeWizardPagesInfo()
    {
        if (null == wizardPages)
            return;

        wizardPages.put(EDviceConfigurationStep.choice_of_device, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep1");
        wizardPages.put(EDviceConfigurationStep.scan_qr_code, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2");
        wizardPages.put(EDviceConfigurationStep.info_sub1, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2InfoSub1");
        wizardPages.put(EDviceConfigurationStep.info_sub2, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2InfoSub2");
        wizardPages.put(EDviceConfigurationStep.info_sub3, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2InfoSub3");
        wizardPages.put(EDviceConfigurationStep.enter_device_installation_name, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep3");
        wizardPages.put(EDviceConfigurationStep.check_device_configuration_status, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep4");
        wizardPages.put(EDviceConfigurationStep.enter_sip_id, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep2SipId");
        wizardPages.put(EDviceConfigurationStep.connect_to_device_hotspot, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep5");
        wizardPages.put(EDviceConfigurationStep.enter_device_name, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep6");
        wizardPages.put(EDviceConfigurationStep.choose_connection_type, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep7");
        wizardPages.put(EDviceConfigurationStep.switch_off_wifi_connection_interval, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep8");
        wizardPages.put(EDviceConfigurationStep.ip_routing_options, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep9");
        wizardPages.put(EDviceConfigurationStep.select_video_quality, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep10");
        wizardPages.put(EDviceConfigurationStep.alarm_trigger_message, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep11");
        wizardPages.put(EDviceConfigurationStep.other_config, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep12");
        wizardPages.put(EDviceConfigurationStep.send_config_to_device, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep13");
        wizardPages.put(EDviceConfigurationStep.configuration_successful, "it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration.CFWizardStep14");
    }

    protected void setPageInfo(EDviceConfigurationStep step, String aPageClassName)
    {
        this.wizard_page = step;
        this.pageClassName = aPageClassName;
    }

    /**
     * Returns an empty string for a step with no entry. Class.forName then throws
     * ClassNotFoundException, which the calling pages catch and print, so no page opens.
     */
    protected String getClassNameByStep(EDviceConfigurationStep step)
    {
        return ((null != wizardPages) && wizardPages.containsKey(step)) ? wizardPages.get(step) : "";
    }
}
