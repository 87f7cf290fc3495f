package it.norbero.callforwarding_sdk.application;

import static org.junit.Assert.assertTrue;

import it.norbero.callforwarding_sdk.logger.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = UCFBaseApplication.class)
public class UCFBaseApplicationTest {

    @After
    public void tearDown() {
        Log.finish();
    }

    @Test
    public void startedApplicationLogsToTheLogFile() throws Exception {
        // an earlier test of this JVM left the static logger on its own files: start the application afresh
        Log.finish();
        ((UCFBaseApplication) RuntimeEnvironment.getApplication()).onCreate();
        Log.i("[Main] Started");
        Log.refresh();

        File file = new File(UCFBaseApplication.getContext().getFilesDir(), "logs/log.txt");
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("[Main] Started"));
    }
}
