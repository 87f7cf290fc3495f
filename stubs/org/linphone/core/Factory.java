/*
 * Singleton that passes log settings to its LoggingService and builds Core, Config and AuthInfo
 * objects.
 */
package org.linphone.core;

import android.content.Context;

import org.linphone.mediastream.MediastreamerAndroidContext;

// Stand-in for the SIP engine's factory (org.linphone, not served here).
public class Factory {
    private static final Factory sInstance = new Factory();
    private final LoggingService mLoggingService = new LoggingService();

    public static Factory instance() {
        return sInstance;
    }

    public void setLoggerDomain(String domain) {
        mLoggingService.mDomain = domain;
    }

    public void enableLogCollection(LogCollectionState state) {
        mLoggingService.mCollect = state == LogCollectionState.Enabled;
    }

    public void setLogCollectionPath(String path) {
        mLoggingService.mCollectionPath = path;
    }

    public LoggingService getLoggingService() {
        return mLoggingService;
    }

    // Values of the user config override those of the factory config; changes go to the user config.
    public Core createCore(String configPath, String factoryConfigPath, Context context) {
        MediastreamerAndroidContext.setContext(context);
        return new Core(new Config(configPath).load(factoryConfigPath).load(configPath));
    }

    public Config createConfig(String path) {
        return new Config(path).load(path);
    }

    public Config createConfigFromString(String data) {
        return new Config(null).parse(data);
    }

    /**
     * Ignores userid, ha1 and realm, which the SDK's factory stores in the AuthInfo.
     */
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain) {
        return new AuthInfo(username, passwd, domain);
    }
}
