/*
 * Keeps a snapshot of one scanned advertisement. buildData copies the MAC and signal strength from
 * the ScanResult and decodes the model id and screen state through ScaleBleUtils. Only the MAC can
 * be read from outside.
 */
package com.qn.device.out;

import android.content.Context;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 广播秤（类型 120、121）：只发广播、不连接的秤，由 buildBroadcastDevice 从广播建立。
 */
public class QNBleBroadcastDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;
    private int rssi;
    /** 秤是否亮屏 */
    private boolean screenOn;

    void buildData(Context context, ScanResult scanResult) {
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        String name = scanResult.getDevice().getName();
        // Uses the local name carried in the scan result when the device reports no name.
        this.bluetoothName = name == null ? scanResult.getTruthLocalName() : name;
        this.rssi = scanResult.getRssi();
        this.screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
    }

    public String getMac() {
        return mac;
    }
}
