/*
 * Reads and writes a device's configuration through a socket to the Wi-Fi gateway, using one
 * shared manager that holds the configuration to send and the last reply. start picks the device
 * from its type and runs a READ, which replaces the configuration with what the device sends back;
 * sendConfiguration later sends whatever configuration is current. Each exchange runs in a
 * PutConfigTask that serializes the configuration to JSON with integer-coded enums, sends it as
 * plain text or encrypted according to the device's protocol, and parses the reply. When the task
 * ends the listener is called whatever the outcome, and the caller reads connectionSucceeded and
 * getReceivedConfiguration; the task needs the device chosen by start.
 */
package it.norbero.callforwarding_sdk.configuration;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.norbero.callforwarding_sdk.Crypt;
import it.norbero.callforwarding_sdk.Devices.UCFDevice;
import it.norbero.callforwarding_sdk.Devices.UCFDevice1760_15_16_18_19;
import it.norbero.callforwarding_sdk.UCFCustoms;
import it.norbero.callforwarding_sdk.UCFManager;
import it.norbero.callforwarding_sdk.UCFUtils;
import it.norbero.callforwarding_sdk.application.UCFBaseApplication;
import it.norbero.callforwarding_sdk.configuration.installertools.UCFInstallerToolsDataManager;
import it.norbero.callforwarding_sdk.logger.Log;
import it.norbero.callforwarding_sdk.service.EDeviceType;
import it.norbero.callforwarding_sdk.service.UCFServiceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class UCFConfigurationManager {
    /**
     * Port used for devices on the CFWA protocol, which receive the JSON as plain text.
     */
    private static final int CFW_XXXX_58_PORT    = 4759;
    /**
     * Port used for devices on the CFWBC protocol, which receive the JSON encrypted by Crypt.
     */
    private static final int CFW_1XXX_58A_PORT   = 4760;
    private static final int CFW_1083_83_PORT    = 4760;

    /**
     * Created lazily by getInstance; the completion check in PutConfigTask compares against this
     * instance's configuration.
     */
    private static UCFConfigurationManager instance = null;

    private final Context ctx;
    private UCFDevice device;
    private UCFConfiguration configuration = new UCFConfiguration();
    private UCFConfiguration receivedConfiguration;
    private IConfigurationSentListener listener;
    private boolean installerToolsWrongEnvironment = false;
    private boolean connected = false;

    static public UCFConfigurationManager getInstance() {
        if (instance == null) {
            instance = new UCFConfigurationManager();
        }
        return instance;
    }

    public UCFConfigurationManager() {
        ctx = UCFBaseApplication.getContext();
    }

    /**
     * The device chosen here decides the protocol and port of this READ and of every later
     * exchange.
     */
    public void start(EDeviceType deviceType, IConfigurationSentListener l) {
        this.device = UCFDevice.convertToDevice(deviceType);
        this.requestConfiguration(l);
    }

    /**
     * Set by the last exchange: true only when a socket exchange finished and its reply was parsed
     * without any exception.
     */
    public boolean connectionSucceeded() {
        return this.connected;
    }

    public UCFConfiguration getReceivedConfiguration() {
        return this.receivedConfiguration;
    }

    public UCFConfiguration getConfiguration() {
        return this.configuration;
    }

    private void setConfiguration(UCFConfiguration configuration) {
        configuration.fillConfigurationForSending(this.device.getDeviceType());
        this.configuration = configuration;
    }

    public void resetPendingConfiguration() {
        Log.d("[UCFConfigurationManager] Resetting pending configuration...");
        UCFCustoms.getInstance().resetPendingConfiguration();
    }

    /**
     * True only when a pending configuration is stored, has a hardware id, and that id matches
     * currentLocalMac per UCFUtils.areMACAddressesEqual; a missing configuration or id gives
     * false.
     */
    public boolean hasValidPendingConfiguration(String currentLocalMac) {
        Log.d("[UCFConfigurationManager] Checking if there is a valid pending configuration...");
        boolean result = false;

        UCFConfiguration pendingConfig = UCFCustoms.getInstance().getPendingConfiguration();
        if (pendingConfig != null && pendingConfig.getHwid() != null) {
            result = UCFUtils.areMACAddressesEqual(pendingConfig.getHwid(), currentLocalMac);
        }
        
        return result;
    }

    public void restorePendingConfiguration() {
        Log.d("[UCFConfigurationManager] Restoring pending configuration...");
        // Replaces the current configuration object as a whole, so changes not yet saved are
        // dropped.
        this.configuration = UCFCustoms.getInstance().getPendingConfiguration();
    }

    public void savePendingConfiguration() {
        Log.d("[UCFConfigurationManager] Saving pending configuration...");
        UCFCustoms.getInstance().setPendingConfiguration(this.configuration);
    }

    /**
     * Starts from a new configuration marked READ, so local edits are discarded and the device is
     * asked for its stored settings.
     */
    private void requestConfiguration(IConfigurationSentListener l) {
        this.listener = l;

        this.configuration = new UCFConfiguration();
        this.configuration.setAction(EAction.READ);

        new PutConfigTask(ctx).execute();
    }

    /**
     * Sends whatever configuration is current, with its current action. The device's reply is kept
     * as the received configuration.
     */
    public void sendConfiguration(IConfigurationSentListener l) {
        this.listener = l;

        new PutConfigTask(ctx).execute();
    }

    /**
     * Every exchange connects to this address, the gateway of the current Wi-Fi DHCP lease.
     */
    private String getGatewayIP() {
        WifiManager wifiManager = (WifiManager) this.ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifiManager.getDhcpInfo();

        return intToIp(d.gateway);
    }

    /**
     * DhcpInfo keeps the first octet in the lowest byte, so bytes are read from low to high:
     * 0x0101A8C0 gives 192.168.1.1.
     */
    private static String intToIp(int i) {
        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /**
     * Runs one exchange off the main thread while a progress dialog shows; the outer manager's
     * fields carry its input (configuration, device) and its output (connected,
     * receivedConfiguration).
     */
    private class PutConfigTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog pd;

        PutConfigTask(Context context) {
            this.pd = new ProgressDialog(context);
            this.pd.setTitle(UCFCustoms.getStringLoading());
            this.pd.setMessage(context.getString(UCFCustoms.getStringWait()));
        }

        /**
         * A failure to show the dialog is only printed, so the exchange still runs.
         */
        protected void onPreExecute() {
            try {
                this.pd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // Results of an earlier exchange are cleared first, so a failure here never leaves a
            // stale success or reply. Actions other than WRITE and READ send nothing and end as a
            // failure.
            UCFConfigurationManager.this.connected = false;
            UCFConfigurationManager.this.receivedConfiguration = null;
            if (UCFConfigurationManager.this.configuration.getAction() != EAction.WRITE && UCFConfigurationManager.this.configuration.getAction() != EAction.READ)
                return null;

            try {
                String gatewayIP = UCFConfigurationManager.this.getGatewayIP();

                // If the gateway does not answer within 5 seconds, nothing is sent and the
                // exchange has failed.
                boolean reachable = InetAddress.getByName(gatewayIP).isReachable(5000);

                if (reachable) {
                    String serverData;
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    // Enum fields travel as integers: the serializers write getValue() and the
                    // deserializers map numbers back with findByAbbr.
                    gsonBuilder.registerTypeAdapter(EVideoQuality.class, new VideoQualityDeserializer());
                    gsonBuilder.registerTypeAdapter(EVideoQuality.class, new VideoQualitySerializer());
                    gsonBuilder.registerTypeAdapter(EAction.class, new ActionDeserializer());
                    gsonBuilder.registerTypeAdapter(EAction.class, new ActionSerializer());
                    Gson gson = gsonBuilder.disableHtmlEscaping().create();
                    String currentConfig = gson.toJson(UCFConfigurationManager.this.configuration);

                    if (Log.isEncryptionEnabled()) {
                        Log.d("[UCFConfigurationManager] CFW request ", currentConfig);
                    }

                    // The device's protocol picks the transport; any other protocol yields an
                    // empty reply, handled like no answer.
                    if (UCFConfigurationManager.this.device.getConfigurationProtocol() == UCFDevice.EDevConfigurationProtocol.CFWA)
                        serverData = this.sendToCFWA(gatewayIP, currentConfig);
                    else if (UCFConfigurationManager.this.device.getConfigurationProtocol() == UCFDevice.EDevConfigurationProtocol.CFWBC)
                        serverData = this.sendToCFWBC(gatewayIP, currentConfig);
                    else
                        serverData = "";

                    if (serverData == null || serverData.equals("")) {
                        Log.d("[UCFConfigurationManager] CFW response is empty!");
                    } else {
                        if (Log.isEncryptionEnabled()) {
                            Log.d("[UCFConfigurationManager] CFW response ", serverData);
                        }

                        // The reply of a READ also replaces the whole configuration object. Fields
                        // missing from the JSON take Gson defaults.
                        UCFConfigurationManager.this.receivedConfiguration = gson.fromJson(serverData, UCFConfiguration.class);
                        if (UCFConfigurationManager.this.configuration.getAction() == EAction.READ)
                            UCFConfigurationManager.this.configuration = UCFConfigurationManager.this.receivedConfiguration;
                        // A CFW_1760_16 configuration that came back without a version gets
                        // UCFDevice1760_15_16_18_19.FIRST_FW_VERSION, so this model always carries
                        // a version after a non-empty reply.
                        if (UCFConfigurationManager.this.configuration.getModel() != null
                                && UCFConfigurationManager.this.configuration.getModel().equals(EDeviceType.CFW_1760_16.toString())
                                && UCFConfigurationManager.this.configuration.getVersion() == null) {
                            UCFConfigurationManager.this.configuration.setVersion(UCFDevice1760_15_16_18_19.FIRST_FW_VERSION);
                        }

                        // With valid installer-tools data, its device configuration string is
                        // stored as the tvit config, and extras are created first when absent.
                        // This runs after the reply, so on a WRITE it changes only the local
                        // configuration and goes out with a later exchange.
                        if (UCFInstallerToolsDataManager.getInstance().hasValidData()){
                            if(UCFConfigurationManager.this.configuration.getExtras() == null)
                                UCFConfigurationManager.this.configuration.setExtras(new UCFConfigurationExtras());
                            UCFConfigurationManager.this.configuration.setTvitConfig(UCFInstallerToolsDataManager.getInstance()
                                    .getData()
                                    .getDeviceConfiguration());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                UCFConfigurationManager.this.connected = false;
            }

            return null;
        }

        /**
         * Sends the JSON as one line on the CFWA port and returns the reply with tabs removed; on
         * any error it returns "" and marks the exchange failed.
         */
        protected String sendToCFWA(String gatewayIP, String cfwaConfig) {
            String serverData;

            // The socket, and with it its streams, is closed on every path.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(gatewayIP, CFW_XXXX_58_PORT), 5000);

                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                out.println(cfwaConfig);
                out.flush();

                // Half-closes the socket so the device sees the end of the request while the reply
                // can still be read.
                s.shutdownOutput();

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(s.getInputStream()));

                StringBuilder recdData = new StringBuilder();
                // Reads every line until the device closes the stream, so a reply sent in parts or
                // after a pause is collected in full. No reply at all gives "".
                String line;
                while ((line = in.readLine()) != null)
                    recdData.append(line);

                out.close();
                in.close();
                s.close();

                // readLine drops line ends, so a reply over several lines is joined without
                // separators, and tabs are removed too: "{\t\"a\":1}" becomes "{\"a\":1}".
                serverData = recdData.toString().replace("\t", "");

                UCFConfigurationManager.this.connected = true;
            } catch (Exception e) {
                e.printStackTrace();
                serverData = "";
                UCFConfigurationManager.this.connected = false;
            }

            return serverData;
        }

        /**
         * Works like sendToCFWA, but on the CFWBC port, with the JSON encrypted by Crypt before
         * sending and the whole reply decrypted after the device closes its side.
         */
        protected String sendToCFWBC(String gatewayIP, String cfwbcConfig) {
            String serverData;

            // The socket, and with it its streams, is closed on every path.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(gatewayIP, CFW_1XXX_58A_PORT), 5000);

                byte[] b = Crypt.encrypt(cfwbcConfig);

                BufferedOutputStream bos = new BufferedOutputStream(s.getOutputStream());
                bos.write(b, 0, b.length);
                bos.flush();
                s.shutdownOutput();

                BufferedInputStream in = new BufferedInputStream(s.getInputStream());
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                // The buffer size only bounds each read; a longer reply is gathered in bout chunk
                // by chunk until read returns -1.
                byte[] buffer = new byte[20000];
                int read;

                while ((read = in.read(buffer)) >= 0) {
                    if (read > 0) {
                        bout.write(buffer, 0, read);
                    }
                }

                bos.close();
                in.close();
                s.close();
                bout.flush();
                byte[] recdata = bout.toByteArray();
                bout.close();

                StringBuilder sb = new StringBuilder();
                // Decrypts the full reply in one call, appending the text to sb.
                Crypt.decrypt(recdata, sb);
                serverData = sb.toString().replace("\t", "");

                UCFConfigurationManager.this.connected = true;
            } catch (Exception e) {
                e.printStackTrace();
                serverData = "";
                UCFConfigurationManager.this.connected = false;
            }

            return serverData;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

            try {
                this.pd.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (UCFConfigurationManager.this.listener != null)
                UCFConfigurationManager.this.listener.OnConfigurationSent(UCFConfigurationManager.this);

            // Services are cleared and an introduction is requested only after a successful
            // exchange whose reply equals the configuration, as a READ's reply always does.
            if (UCFConfigurationManager.this.connectionSucceeded()) {
                // Compares with the singleton's configuration, so it matches this task's result
                // only when this manager is the one getInstance returns.
                if (UCFConfigurationManager.this.getReceivedConfiguration() != null && UCFConfigurationManager.this.getReceivedConfiguration().equals(UCFConfigurationManager.getInstance().getConfiguration())) {
                    UCFServiceManager.getInstance().clearCFWABServices();
                    UCFManager.getInstance().setIntroductionRequested(true);
                }
            }
        }
    }

    /**
     * Reads a JSON number and maps it to an EVideoQuality with findByAbbr; a value that is not
     * numeric throws, which doInBackground catches as a failed exchange.
     */
    private static class VideoQualityDeserializer implements JsonDeserializer<EVideoQuality> {
        @Override
        public EVideoQuality deserialize(final JsonElement src, final Type srcType,
                                         final JsonDeserializationContext context) throws JsonParseException {
            return EVideoQuality.findByAbbr(src.getAsInt());
        }
    }

    /**
     * Writes an EVideoQuality as its integer getValue().
     */
    private static class VideoQualitySerializer implements JsonSerializer<EVideoQuality> {
        @Override
        public JsonElement serialize(final EVideoQuality src,
                final Type typeOfSrc,
                final JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue());
        }
    }

    /**
     * Maps a JSON number to an EAction with findByAbbr.
     */
    private static class ActionDeserializer implements JsonDeserializer<EAction> {
        @Override
        public EAction deserialize(final JsonElement src, final Type srcType,
                                   final JsonDeserializationContext context) throws JsonParseException {
            return EAction.findByAbbr(src.getAsInt());
        }
    }

    /**
     * Writes an EAction as its integer getValue().
     */
    private static class ActionSerializer implements JsonSerializer<EAction> {
        @Override
        public JsonElement serialize(final EAction src,
                final Type typeOfSrc,
                final JsonSerializationContext context) {
            return new JsonPrimitive(src.getValue());
        }
    }

}
