package org.linphone.mediastream;

import java.util.HashMap;
import java.util.Map;

// Stand-in for the SIP engine's media filter factory (org.linphone, not served here): it keeps
// which codec filters are enabled; the stand-in carries no media through them.
public class Factory {
    private final Map<String, Boolean> mFilters = new HashMap<>();

    public void enableFilterFromName(String name, boolean enabled) {
        mFilters.put(name, enabled);
    }
}
