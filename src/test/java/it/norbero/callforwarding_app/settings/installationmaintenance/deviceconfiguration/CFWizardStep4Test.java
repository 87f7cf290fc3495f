package it.norbero.callforwarding_app.settings.installationmaintenance.deviceconfiguration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_app.R;
import it.norbero.callforwarding_app.settings.installationmaintenance.InstallationMaintenance;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.service.EDeviceType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CFWizardStep4Test {

    @After
    public void tearDown() {
        InstallationMaintenance.setDevice((UCFDevice) null);
    }

    @Test
    public void thePageTellsWhatToCheckAndLeadsToTheHotspotStep() {
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        Robolectric.buildActivity(CFWizardStep1.class).create();
        InstallationMaintenance.setDevice(EDeviceType.CFW_7540X);

        CFWizardStep4 page = Robolectric.buildActivity(CFWizardStep4.class).setup().get();
        assertEquals(page.getString(R.string.cf_content_step4_cfw_7540X_1720b1), ((TextView) page.findViewById(R.id.content)).getText().toString());
        page.findViewById(R.id.next_button).performClick();
        assertEquals(CFWizardStep5.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
