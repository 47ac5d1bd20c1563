/*
 * Posts one device registration as JSON on a background thread and reports the outcome on the main
 * thread. doInBackground takes appId, mac and model from params and sends app_id, mac and model_id
 * to the URL held in the system property. It maps every failure, whether a missing URL, a non-200
 * status, an exception or an answer that does not confirm this mac, to ERROR_REGISTER_DEVICE.
 * onPostExecute adds the mac to the caller's list on success and calls the callback, but only
 * while the host is still reachable.
 */
package com.qn.device.out;

import android.os.AsyncTask;

import com.dravanex.qnble.utils.QNLogUtils;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 向服务器注册双模秤（registerWiFiBleDevice）。参数依次是 appId、mac、型号。
 * 服务器地址是系统属性 {@value #SERVER_URL_PROPERTY}；注册成功的 mac 加入调用方的列表，之后不再请求。
 */
public class RegisterDeviceTask extends AsyncTask<String, Void, CheckStatus> {

    private static final String TAG = "RegisterDeviceTask";

    /**
     * The setting that holds the register address, e.g. http://localhost:8090/open_api/device/register.
     */
    public static final String SERVER_URL_PROPERTY = "qn.device.register.url";

    private static final int TIMEOUT_MILLS = 10000;

    /**
     * The caller only decides whether the answer is still wanted: once it is gone, no callback
     * is made.
     */
    private final WeakReference<Object> host;
    /**
     * May be null; onPostExecute checks it before calling.
     */
    private final QNResultCallback callback;
    /**
     * The caller's own list, changed in place by onPostExecute on the main thread.
     */
    private final List<String> registeredMacs;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask runs the two in that order.
     */
    private String mac;

    public RegisterDeviceTask(Object host, QNResultCallback callback, List<String> registeredMacs) {
        this.host = new WeakReference<>(host);
        this.callback = callback;
        this.registeredMacs = registeredMacs;
    }

    @Override
    protected CheckStatus doInBackground(String... params) {
        // Expects at least three params; with fewer, the array access throws before the try block
        // is reached.
        String appId = params[0];
        mac = params[1];
        String modelId = params[2];
        // Read again on every run, so changing the property affects the next task.
        String serverUrl = System.getProperty(SERVER_URL_PROPERTY);
        if (serverUrl == null || serverUrl.isEmpty()) {
            QNLogUtils.error(TAG, "没有设置注册服务器地址");
            return CheckStatus.ERROR_REGISTER_DEVICE;
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("app_id", appId);
            body.put("mac", mac);
            body.put("model_id", modelId);
            // The cast holds for http and https URLs; any other scheme throws ClassCastException,
            // which the catch turns into ERROR_REGISTER_DEVICE.
            connection = (HttpURLConnection) new URL(serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLS);
            connection.setReadTimeout(TIMEOUT_MILLS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The stream is closed before getResponseCode, which finishes the request and waits
            // for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Only 200 counts as success, so a 201 or 204 reply fails here.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                QNLogUtils.error(TAG, "注册设备请求失败:" + connection.getResponseCode());
                return CheckStatus.ERROR_REGISTER_DEVICE;
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            QNLogUtils.logAndWrite(TAG, "注册设备返回:" + answer);
            JSONObject data = answer.optJSONObject("data");
            // Registered only when the server says so and names this very device.
            if (answer.optInt("code") == 200 && data != null && mac.equals(data.optString("mac"))) {
                return CheckStatus.OK;
            }
            return CheckStatus.ERROR_REGISTER_DEVICE;
        } catch (Exception e) {
            QNLogUtils.error(TAG, "注册设备异常:" + e);
            return CheckStatus.ERROR_REGISTER_DEVICE;
        } finally {
            // The finally block runs on every exit from the try, including the early failure
            // returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(CheckStatus status) {
        // A cleared host suppresses both the list update and the callback, even on success.
        if (host.get() == null) {
            return;
        }
        // The contains check keeps the list free of duplicates when two tasks register the same
        // mac.
        if (status == CheckStatus.OK && !registeredMacs.contains(mac)) {
            registeredMacs.add(mac);
        }
        if (callback != null) {
            callback.onResult(status.getCode(), status.getMsg());
        }
    }

    /**
     * Reads to the end of the stream in 1 KB chunks and decodes the bytes as UTF-8. The stream is
     * closed only when reading finishes without an exception.
     */
    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
