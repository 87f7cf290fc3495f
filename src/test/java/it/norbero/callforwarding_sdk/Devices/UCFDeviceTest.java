/*
 * Checks UCFDevice persistence and activation. The Gson from createGSONObject writes a device's
 * type as device_type and reads it back as the matching subclass, both nested in
 * UCFDeviceInstallerData and on its own. Activating 1760/16 and 1760/31 devices with no listener
 * and no logged-in user runs through the main looper without throwing.
 */
package it.norbero.callforwarding_sdk.Devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.Gson;

import it.norbero.callforwarding_app.Launcher;
import it.norbero.callforwarding_sdk.UCFAppService;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFDeviceInstallerData;
import it.norbero.gatewaystub.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UCFDeviceTest {

    @Test
    public void storedDevicesComeBackAsTheirSubclass() {
        Gson gson = UCFDevice.createGSONObject();

        // convertToDevice chooses the class from the type; CFW_1760_31 gives
        // UCFDevice1760_31_32_33, as the later assertSame shows.
        UCFDevice device = UCFDevice.convertToDevice(EDeviceType.CFW_1760_31);
        device.setMacAddress("00:1e:e0:01:02:03");
        device.setDeviceUID("GLM0001");
        device.setChannel(2);
        device.setChannelFlags(1);
        UCFDeviceInstallerData data = new UCFDeviceInstallerData();
        data.setDevice(device);

        String json = gson.toJson(data);
        // The type is written as the enum's name string; the assertion message prints the JSON if
        // it is missing.
        assertTrue(json, json.contains("\"device_type\":\"CFW_1760_31\""));
        UCFDevice back = gson.fromJson(json, UCFDeviceInstallerData.class).getDevice();
        // Only device_type tells Gson which subclass to build, since the field is declared as
        // UCFDevice.
        assertSame(UCFDevice1760_31_32_33.class, back.getClass());
        assertEquals(EDeviceType.CFW_1760_31, back.getDeviceType());
        assertEquals("00:1e:e0:01:02:03", back.getMacAddress());
        assertEquals("GLM0001", back.getDeviceUID());
        // The channel comes back boxed, so it is compared with Integer.valueOf(2).
        assertEquals(Integer.valueOf(2), back.getChannel());
        // Setting channel flags to 1 makes flag 1 test as set after the round trip.
        assertTrue(back.hasChannelFlag(1));

        // the 1760/1x family and the new models, written as a plain UCFDevice
        for (EDeviceType type : new EDeviceType[]{EDeviceType.CFW_12050250, EDeviceType.CFW_XXXX_58, EDeviceType.CFW_1723_98}) {
            UCFDevice written = UCFDevice.convertToDevice(type);
            // Written with UCFDevice as its declared type, each device must still come back as the
            // same concrete class.
            UCFDevice read = gson.fromJson(gson.toJson(written, UCFDevice.class), UCFDevice.class);
            assertSame(written.getClass(), read.getClass());
            assertEquals(written.getDeviceType(), read.getDeviceType());
        }
    }

    @Test
    public void a1760ActivationWithoutAListenerOutlivesAFailedStatusLookup() {
        // The launcher activity and the app service are created before any activation, so
        // activation runs after their onCreate.
        Robolectric.buildActivity(Launcher.class).create();
        Robolectric.buildService(UCFAppService.class).create();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // no one is logged in to the cloud, so the status lookup fails
        for (EDeviceType type : new EDeviceType[]{EDeviceType.CFW_1760_16, EDeviceType.CFW_1760_31}) {
            UCFDevice device = UCFDevice.convertToDevice(type);
            // The device gets a QR code from a gateway stub built with the type's own string as
            // its first argument.
            device.setScannedQRCode(new Gateway(type.toString(), "GLM0001", "00:1E:E0:01:02:03", "", "1.0.0").qrCode(1, null, 0, 2));
            device.activateService(activity, false, null);
            // Idling the main looper runs the work the activation posted, including the failed
            // status lookup that has no listener to tell; the test passes if nothing throws.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
