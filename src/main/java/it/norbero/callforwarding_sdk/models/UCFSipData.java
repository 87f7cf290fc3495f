package it.norbero.callforwarding_sdk.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Every SIP account the app registers: its own app-instance account, the user's personal one and
 * the accounts of the services.
 */
public class UCFSipData {

    private UCFSipCredentials appInstanceSipCredentials;

    private UCFPersonalSipData personalSipData;

    private List<UCFSipCredentials> serviceSipCredentials = new ArrayList<>();

    public UCFSipCredentials getAppInstanceSipCredentials() {
        return appInstanceSipCredentials;
    }

    public void setAppInstanceSipCredentials(UCFSipCredentials appInstanceSipCredentials) {
        this.appInstanceSipCredentials = appInstanceSipCredentials;
    }

    public UCFPersonalSipData getPersonalSipData() {
        return personalSipData;
    }

    public void setPersonalSipData(UCFPersonalSipData personalSipData) {
        this.personalSipData = personalSipData;
    }

    public List<UCFSipCredentials> getServiceSipCredentials() {
        return serviceSipCredentials;
    }

    public void setServiceSipCredentials(List<UCFSipCredentials> serviceSipCredentials) {
        this.serviceSipCredentials = serviceSipCredentials != null ? serviceSipCredentials : new ArrayList<>();
    }

    /**
     * App-instance account first, then the personal one, then the service accounts; absent ones
     * are left out.
     */
    public List<UCFSipCredentials> getAllSipCredentials() {
        List<UCFSipCredentials> all = new ArrayList<>();
        if (appInstanceSipCredentials != null)
            all.add(appInstanceSipCredentials);
        if (personalSipData != null && personalSipData.getCurrentSipCredentials() != null)
            all.add(personalSipData.getCurrentSipCredentials());
        all.addAll(serviceSipCredentials);
        return all;
    }

    /**
     * Compares with the part of each username before '@', which is what gets registered.
     */
    public boolean containsSipCredentialsUsername(String username) {
        for (UCFSipCredentials credentials : getAllSipCredentials()) {
            if (credentials.getUsername() != null && credentials.getUsername().split("@")[0].equals(username))
                return true;
        }
        return false;
    }
}
