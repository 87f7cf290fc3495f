/*
 * Builds the request that starts a firmware download: version, source url and protocol, size in
 * bytes, and whether to install on completion; the base constructor gets a null listener.
 */
package it.norbero.callforwarding_sdk.Message;

import it.norbero.callforwarding_sdk.models.UCFService;

public class UCFMessageStartDownloadRequest extends UCFMessageBase {

    private String version;
    private String url;
    private String protocol;
    // In bytes
    private long size;
    // Install the firmware as soon as it is downloaded
    private boolean autoUpgrade;

    public UCFMessageStartDownloadRequest(UCFService service, String version, String url, String protocol, long size, boolean autoUpgrade) {
        super(service, null);
        this.version = version;
        this.url = url;
        this.protocol = protocol;
        this.size = size;
        this.autoUpgrade = autoUpgrade;
    }
}
