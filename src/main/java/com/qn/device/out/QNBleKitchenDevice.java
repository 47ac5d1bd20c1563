/*
 * Keeps a snapshot of one scanned kitchen scale advertisement. buildData copies the MAC and signal
 * strength, decodes the model id through ScaleBleUtils, and stores the connectable flag the caller
 * passes in. Only the MAC and that flag can be read from outside.
 */
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 厨房秤。由广播建立（buildKitchenDevice）：类型 101 是可连接的蓝牙厨房秤，123 是只发广播的厨房秤。
 */
public class QNBleKitchenDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;
    private int rssi;
    /** true：可连接的蓝牙厨房秤；false：广播厨房秤 */
    private boolean isBluetooth;

    void buildData(ScanResult scanResult, boolean isBluetooth) {
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        String name = scanResult.getDevice().getName();
        // Uses the scan result's local name when the device reports no name.
        this.bluetoothName = name == null ? scanResult.getTruthLocalName() : name;
        this.rssi = scanResult.getRssi();
        // Taken from the caller rather than decoded from the advertisement.
        this.isBluetooth = isBluetooth;
    }

    public String getMac() {
        return mac;
    }

    public boolean isBluetooth() {
        return isBluetooth;
    }
}
