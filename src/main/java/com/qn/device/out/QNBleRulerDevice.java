/*
 * Fills a tape measure's address, internal model and name from one scan result and exposes them
 * read-only; buildData is package-private, so only code in this package sets them.
 */
package com.qn.device.out;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;

/**
 * 围度尺。mac、内部型号与蓝牙名交给 TapeBleService（connectRulerDevice）。
 */
public class QNBleRulerDevice {
    private String mac;
    private String modeId;
    private String bluetoothName;

    void buildData(ScanResult scanResult) {
        this.mac = scanResult.getMac();
        this.modeId = ScaleBleUtils.decodeInternalModel(scanResult);
        String name = scanResult.getDevice().getName();
        // The system device name can be null; in that case the scan result's getTruthLocalName
        // value is used instead.
        this.bluetoothName = name == null ? scanResult.getTruthLocalName() : name;
    }

    public String getMac() {
        return mac;
    }

    public String getModeId() {
        return modeId;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }
}
