package it.norbero.gatewaystub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import it.norbero.callforwarding_sdk.Crypt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for an intercom gateway's configuration channel (the device's TCP listener on its Wi-Fi
 * hotspot, not served here): on 127.0.0.1 at port 4759 (plain JSON line) or 4760 (bytes framed by
 * Crypt). It takes one request per connection, read to the end: a write (action 1) stores every key
 * sent; both a read and a write are answered with the configuration it holds.
 */
public final class GatewayConfigChannel {
    public final int port;
    // The configuration held, in the device's JSON keys
    public final JsonObject configuration = new JsonObject();
    // A pause in ms between the lines of a plain-JSON reply, which is then written indented, a line at
    // a time, as a device that writes as it goes; 0 writes it at once on one line
    public volatile long linePause;
    private final Gateway mGateway;
    private ServerSocket mServer;

    GatewayConfigChannel(Gateway gateway, int port) {
        mGateway = gateway;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        if (mServer != null)
            return;
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", port));
        mServer = server;
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    socket.setSoTimeout(10000);
                    serve(socket);
                } catch (IOException | RuntimeException ignored) {
                }
            }
        }, "gateway-config-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        try {
            if (mServer != null)
                mServer.close();
        } catch (IOException ignored) {
        }
        mServer = null;
    }

    private void serve(Socket socket) throws IOException {
        byte[] request = socket.getInputStream().readAllBytes();
        String text;
        if (port == 4759) {
            text = new String(request, StandardCharsets.UTF_8);
        } else {
            StringBuilder sb = new StringBuilder();
            Crypt.decrypt(request, sb);
            text = sb.toString();
        }
        if (!mGateway.answering)
            return;

        String reply = answer(JsonParser.parseString(text).getAsJsonObject());
        OutputStream out = socket.getOutputStream();
        if (port == 4759 && linePause > 0) {
            for (String line : new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(reply)).split("\n")) {
                out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                try {
                    Thread.sleep(linePause);
                } catch (InterruptedException e) {
                    return;
                }
            }
            return;
        }
        out.write(port == 4759 ? (reply + "\n").getBytes(StandardCharsets.UTF_8) : Crypt.encrypt(reply));
        out.flush();
    }

    private synchronized String answer(JsonObject request) {
        JsonElement action = request.get("action");
        if (action != null && action.getAsInt() == 1) {
            for (Map.Entry<String, JsonElement> entry : request.entrySet())
                configuration.add(entry.getKey(), entry.getValue());
        }
        JsonObject reply = configuration.deepCopy();
        reply.add("action", action);
        return reply.toString();
    }

    synchronized String get(String key) {
        JsonElement value = configuration.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    synchronized JsonObject getObject(String key) {
        JsonElement value = configuration.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    synchronized void put(String key, String value) {
        configuration.addProperty(key, value);
    }
}
