package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MissedCallsTest {

    @Test
    public void aSnapshotFromADeviceWithForwardingOffAsksFirstWhetherTheDeviceIsReachable() throws Exception {
        AppStart.startService();
        UCFService service = new UCFService("1760/16", UCFService.Type.SER_CFWI, "Front door", "00:1e:e0:01:02:03", "URM1");
        service.setServiceState(0, 100, null);
        UCFMissedCall missedCall = new UCFMissedCall();
        missedCall.setServiceId(service.getId());
        missedCall.setTime("2024-05-02 10:15:00");
        missedCall.setSnapshotAvailable(true);
        service.setMissedCalls(Collections.singletonList(missedCall));
        UCFServiceManager.getInstance().addService(service);

        MissedCalls screen = Robolectric.buildActivity(MissedCalls.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) screen.findViewById(R.id.rv_service)).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(screen.getString(R.string.dlg_the_device_may_not_be_reachable), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
