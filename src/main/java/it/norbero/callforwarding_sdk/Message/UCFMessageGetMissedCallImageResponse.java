/*
 * Holds one Base64 image, plus the inherited result that isResultSuccess checks.
 */
package it.norbero.callforwarding_sdk.Message;

public class UCFMessageGetMissedCallImageResponse extends UCFMessageResponse {

    // Base64 picture
    private String image;

    public String getImage() {
        return image;
    }
}
