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
public class CFWizardStep2InfoSub1Test {

    @After
    public void tearDown() {
        InstallationMaintenance.setDevice((UCFDevice) null);
    }

    @Test
    public void thePageShowsTheModelsTextAndLeadsToTheSecondInfoPage() {
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        Robolectric.buildActivity(CFWizardStep1.class).create();
        InstallationMaintenance.setDevice(EDeviceType.CFW_1760_31);

        CFWizardStep2InfoSub1 page = Robolectric.buildActivity(CFWizardStep2InfoSub1.class).setup().get();
        assertEquals(page.getString(R.string.cf_content_step2_info_1760_31_sub1), ((TextView) page.findViewById(R.id.content)).getText().toString());
        page.findViewById(R.id.next_button).performClick();
        assertEquals(CFWizardStep2InfoSub2.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }
}
