package it.norbero.callforwarding_sdk;

import android.content.Context;
import android.media.audiofx.AcousticEchoCanceler;

import org.linphone.core.Config;

/**
 * Moves settings written by older versions to where the SDK now reads them, once the core is up.
 */
final class PreferencesMigrator {
    private static final String OLD_UPLOAD_PATH = "/upload.php";
    private static final String FILE_TRANSFER_PATH = "/lft.php";
    private final UCFCustoms mPrefs = UCFCustoms.getInstance();

    PreferencesMigrator(Context context) {
    }

    /**
     * Older versions kept the provisioning URI in [app] remote_provisioning.
     */
    void migrateRemoteProvisioningUriIfNeeded() {
        Config config = mPrefs.getConfig();
        String oldUri = config.getString("app", "remote_provisioning", null);
        if (oldUri != null && !oldUri.isEmpty() && mPrefs.getRemoteProvisioningUrl() == null) {
            mPrefs.setRemoteProvisioningUrl(oldUri);
            config.setString("app", "remote_provisioning", null);
            config.sync();
        }
    }

    /**
     * The old upload endpoint of the sharing server is replaced by its file-transfer endpoint.
     */
    void migrateSharingServerUrlIfNeeded() {
        String url = mPrefs.getSharingPictureServerUrl();
        if (url != null && url.endsWith(OLD_UPLOAD_PATH)) {
            mPrefs.setSharingPictureServerUrl(url.substring(0, url.length() - OLD_UPLOAD_PATH.length()) + FILE_TRANSFER_PATH);
            mPrefs.getConfig().sync();
        }
    }

    /**
     * Where the platform cancels echo itself, the engine's software canceller is switched off once.
     */
    boolean isEchoMigratioNeeded() {
        return !mPrefs.isEchoConfigurationUpdated() && mPrefs.isEchoCancellationEnabled() && AcousticEchoCanceler.isAvailable();
    }

    void doEchoMigration() {
        mPrefs.setEchoCancellation(false);
    }
}
