/*
 * Holds the firmware bytes and version number as a plain mutable pair; the array is stored and
 * returned as given, with no copy or check.
 */
package com.qn.device.out;

/**
 * 固件升级参数：固件数据与版本号，连接 WSP 秤和用户秤时交给秤。
 */
public class QNBleOTAConfig {
    private byte[] OTAData;
    private int OTAVer;

    public byte[] getOTAData() {
        return OTAData;
    }

    public void setOTAData(byte[] OTAData) {
        this.OTAData = OTAData;
    }

    public int getOTAVer() {
        return OTAVer;
    }

    public void setOTAVer(int OTAVer) {
        this.OTAVer = OTAVer;
    }
}
