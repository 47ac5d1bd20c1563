/*
 * Stand-in for the vendor's device-register server behind QNBleApi.registerWiFiBleDevice
 * (RegisterDeviceTask). It listens on localhost only, records each device it is sent (app id, MAC,
 * model id) and answers from what it got: code 200 with the recorded device, or code 400 naming the
 * field that is missing or not a MAC. No main code refers to it.
 */
package com.qn.standin;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegisterServerStandIn implements AutoCloseable {

    public static final String PATH = "/open_api/device/register";

    /** MAC -> the request that registered it */
    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public RegisterServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext(PATH, exchange -> {
            JSONObject answer = new JSONObject();
            try {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                String missing = null;
                for (String field : new String[]{"app_id", "mac", "model_id"}) {
                    if (request.optString(field).isEmpty()) {
                        missing = field;
                        break;
                    }
                }
                String mac = request.optString("mac");
                if (missing != null) {
                    answer.put("code", 400).put("msg", "missing " + missing);
                } else if (!mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
                    answer.put("code", 400).put("msg", "not a mac: " + mac);
                } else {
                    devices.put(mac, request);
                    answer.put("code", 200).put("msg", "ok").put("data", request);
                }
            } catch (Exception e) {
                try {
                    answer.put("code", 400).put("msg", String.valueOf(e.getMessage()));
                } catch (Exception ignored) {
                    // a put of a string cannot fail
                }
            }
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    /** the address to put in RegisterDeviceTask.SERVER_URL_PROPERTY */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + PATH;
    }

    public Map<String, JSONObject> getDevices() {
        return devices;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
