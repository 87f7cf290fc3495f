package it.norbero.callforwarding_sdk.Message;

/**
 * A message with a "result": "ok" on success, any other value on failure.
 */
public abstract class UCFMessageResponse extends UCFMessageBase {

    private String result;

    public boolean isResultSuccess() {
        return "ok".equals(result);
    }
}
