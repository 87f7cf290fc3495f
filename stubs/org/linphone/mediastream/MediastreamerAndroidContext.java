package org.linphone.mediastream;

import android.content.Context;

// Stand-in for the SIP engine's media library (org.linphone, not served here): the context
// handed to Factory.createCore.
public class MediastreamerAndroidContext {
    private static Context sContext;

    public static void setContext(Context context) {
        sContext = context;
    }

    public static Context getContext() {
        return sContext;
    }
}
