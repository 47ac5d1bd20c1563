/*
 * Holds Wi-Fi provisioning values and three validators. The validators differ in sense:
 * checkServerVail returns true when the address is missing, while checkPWDVail and checkSSIDVail
 * return true when the value is acceptable. All three measure the fields as they are at the moment
 * of the call.
 */
package com.qn.device.out;

import android.text.TextUtils;

import java.nio.charset.StandardCharsets;

/**
 * 双模秤配网参数：WiFi 名称与密码、数据服务器、固件升级地址、加密密钥。
 */
public class QNWiFiConfig {
    private String ssid;
    private String pwd;
    private String serveUrl;
    private String fotaUrl;
    private String encryptionKey;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServeUrl() {
        return serveUrl;
    }

    public void setServeUrl(String serveUrl) {
        this.serveUrl = serveUrl;
    }

    public String getFotaUrl() {
        return fotaUrl;
    }

    public void setFotaUrl(String fotaUrl) {
        this.fotaUrl = fotaUrl;
    }

    public String getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(String encryptionKey) {
        this.encryptionKey = encryptionKey;
    }

    /**
     * WSP 秤（设备类型 140）必须带数据服务器地址：返回 true 表示地址缺失，不能配网。
     */
    public boolean checkServerVail() {
        // TextUtils.isEmpty treats both null and "" as missing.
        return TextUtils.isEmpty(serveUrl);
    }

    /**
     * 密码为 8 到 64 个字节（UTF-8）时可用，与双模秤解码器 sendWIFIInfo 的规则相同。
     */
    public boolean checkPWDVail() {
        // Counts UTF-8 bytes, not characters: six Chinese characters take 18 bytes and pass, while
        // "abc1234" is 7 bytes and fails. A null password counts as 0 bytes.
        int length = pwd == null ? 0 : pwd.getBytes(StandardCharsets.UTF_8).length;
        return length >= 8 && length <= 64;
    }

    /**
     * WiFi 名称不能为空，且不超过 32 个字节（UTF-8）。
     */
    public boolean checkSSIDVail() {
        // The emptiness test runs first, so the byte count is never taken on null. A 32-byte name
        // passes and a 33-byte one fails.
        return !TextUtils.isEmpty(ssid) && ssid.getBytes(StandardCharsets.UTF_8).length <= 32;
    }
}
