/*
 * Builds installer-tool intent extras and checks the data's validity rules against the cloud
 * server stored in default shared preferences. It also covers how UCFInstallerToolsDataManager
 * stores and reports that data, and that missing extras make the data invalid without being an
 * environment mismatch.
 */
package it.norbero.callforwarding_sdk.configuration.installertools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.preference.PreferenceManager;

import it.norbero.callforwarding_sdk.UCFCustoms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UCFInstallerToolsDataTest {

    /**
     * Fills every extra the data reads, with ACTION set to configuration; only the environment
     * changes between calls, and a test can remove keys to make the set incomplete.
     */
    private static Bundle extras(String environment) {
        Bundle b = new Bundle();
        b.putString("ACTION", "configuration");
        b.putString("UC_USERNAME", "installer");
        b.putString("UC_PASSWORD", "secret");
        b.putString("UC_ENVIRONMENT", environment);
        b.putString("APT_INFO", "{}");
        b.putString("DEVICE_INFO", "{}");
        b.putString("DEVICE_CONF", "conf");
        return b;
    }

    @Test
    public void extrasAreValidOnlyForTheCloudServersEnvironment() {
        // UCFCustoms needs the application context before the data can read the stored server.
        UCFCustoms.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Storing the dev cloud domain is what makes "dev" the matching environment and "prod" a
        // mismatch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("norbero_cloud_server", UCFCustoms.NORBERO_CLOUD_DOMAIN_DEV).commit();

        UCFInstallerToolsData data = new UCFInstallerToolsData(extras("dev"));
        assertTrue(data.isValid() && data.isEnvironmentValid() && data.isForConfiguration());
        UCFInstallerToolsDataManager.getInstance().setData(data);
        assertTrue(UCFInstallerToolsDataManager.getInstance().hasValidData());
        assertFalse(UCFInstallerToolsDataManager.getInstance().hasDataWithNotValidEnvironment());
        // Reset so the stored data does not outlive this check.
        UCFInstallerToolsDataManager.getInstance().resetData();

        data = new UCFInstallerToolsData(extras("prod"));
        // The "prod" environment does not match the stored dev server, so both the data and its
        // environment are invalid.
        assertFalse(data.isValid() || data.isEnvironmentValid());

        Bundle incomplete = extras("dev");
        // Dropping the password makes the extras incomplete.
        incomplete.remove("UC_PASSWORD");
        data = new UCFInstallerToolsData(incomplete);
        // incomplete extras are not valid, but no wrong environment either
        assertTrue(!data.isValid() && data.isEnvironmentValid());
    }
}
