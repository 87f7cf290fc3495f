package it.norbero.callforwarding_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.TextView;

import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.models.UCFMissedCall;
import it.norbero.callforwarding_sdk.models.UCFService;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {

    @After
    public void tearDown() {
        UCFServiceManager.getInstance().destroy();
    }

    @Test
    public void theMissedCallNamedByTheExtraIsShownWithItsSnapshot() {
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        UCFService service = new UCFService("1760/16", UCFService.Type.SER_CFWI, "Front door", "00:1e:e0:01:02:03", "URM1");
        UCFMissedCall missedCall = new UCFMissedCall();
        missedCall.setServiceId(service.getId());
        missedCall.setServiceName(service.getName());
        missedCall.setCaller("Flat 3");
        missedCall.setTime("2024-05-02 10:15:00");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        missedCall.setBase64Snapshot(Base64.encodeToString(png.toByteArray(), Base64.DEFAULT));
        service.setMissedCalls(Collections.singletonList(missedCall));
        UCFServiceManager.getInstance().addService(service);

        MissedCall screen = Robolectric.buildActivity(MissedCall.class,
                new Intent().putExtra("missed_call_id", missedCall.getId())).setup().get();
        assertEquals("Front door", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) screen.findViewById(R.id.snapshot)).getDrawable());
    }
}
