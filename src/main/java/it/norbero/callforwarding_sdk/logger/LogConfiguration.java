package it.norbero.callforwarding_sdk.logger;

/**
 * How Log works: STANDARD sends entries from code to android.util.Log; FILE keeps them, with this
 * process' logcat lines, in memory and in the log file. With encryption enabled, callers may log
 * message contents and the shared log zip holds the files encrypted with Crypt.
 */
public class LogConfiguration {

    public enum OutputType {
        STANDARD,
        FILE
    }

    private final OutputType outputType;
    private final boolean encryptionEnabled;

    public LogConfiguration(OutputType outputType, boolean encryptionEnabled) {
        this.outputType = outputType;
        this.encryptionEnabled = encryptionEnabled;
    }

    public OutputType getOutputType() {
        return outputType;
    }

    public boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }
}
