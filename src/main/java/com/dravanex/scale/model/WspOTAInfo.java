package com.dravanex.scale.model;

/**
 * The versions a WSP scale advertises (ScaleBleUtils.getWspOTAInfo): its firmware, its hardware
 * model and its scale version. QNBleDevice hands them to the app, which chooses an upgrade from them.
 * The app's upgrade (QNBleOTAConfig) goes back to the scale in otaData and otaVer.
 */
public class WspOTAInfo {
    private int current_firmware_version;
    private int hardware_model;
    private int scaleVersion;
    private byte[] otaData;
    private int otaVer;

    public void setOTAData(byte[] otaData) {
        this.otaData = otaData;
    }

    public void setOTAVer(int otaVer) {
        this.otaVer = otaVer;
    }

    public byte[] getOTAData() {
        return otaData;
    }

    public int getOTAVer() {
        return otaVer;
    }

    public int getCurrent_firmware_version() {
        return current_firmware_version;
    }

    public void setCurrent_firmware_version(int current_firmware_version) {
        this.current_firmware_version = current_firmware_version;
    }

    public int getHardware_model() {
        return hardware_model;
    }

    public void setHardware_model(int hardware_model) {
        this.hardware_model = hardware_model;
    }

    public int getScaleVersion() {
        return scaleVersion;
    }

    public void setScaleVersion(int scaleVersion) {
        this.scaleVersion = scaleVersion;
    }
}
