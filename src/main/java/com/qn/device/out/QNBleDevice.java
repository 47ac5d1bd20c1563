/*
 * Builds a description of a scale from its Bluetooth advertisement, from a live scan (fromScan) or
 * from a MAC plus a hex string (fromFlutter, which decodes the hex and hands off to fromScan).
 * fromScan parses the record and checks that the sender is a supported, legal model. getBleDevice
 * then fills this same instance with the MAC, model id, and catalog name and algorithm from
 * FileDataCache. It also stores a scale type that decides the device type and capability flags,
 * which the queries further down mostly read. The object crosses components as a Parcelable, so
 * writeToParcel and the Parcel constructor must keep one field order.
 */
package com.qn.device.out;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.WspOTAInfo;
import com.dravanex.scale.constant.ScaleType;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.util.FileDataCache;
import com.qn.device.util.ModelValidator;

/**
 * 可用设备实体类
 */
public class QNBleDevice implements Parcelable {
    private String mac;//设备的mac地址

    /**
     * Rebinds this device to another model without a scan. name and bluetoothName both become the
     * catalog model string for modelId, and the algorithm comes from the same catalog entry. rssi,
     * the flags and the scale type keep their current values, and it returns this for chaining.
     */
    protected QNBleDevice updateModel(String modelId, String mac) {
        this.mac = mac;
        this.modelId = modelId;
        this.name = FileDataCache.findByModelId(modelId).getModel();
        this.bluetoothName=  FileDataCache.findByModelId(this.modelId).getModel();
        this.methodType=FileDataCache.findByModelId(this.modelId).getMethod();
        return this;
    }

    public String getMac() {
        return mac;
    }
    /**
     * Placeholder until getBleDevice or updateModel replaces it with the catalog model name.
     */
    private String name = "Scale";
    private String bluetoothName;
    private int rssi;
    private boolean screenOn;
    private boolean supportWifi;
    private int maxUserNum;
    private int registeredUserNum;
    /**
     * Default model id until a scan or updateModel sets one.
     */
    private String modelId = "0000";
    private boolean supportEightElectrodes;
    private boolean supportReadDeviceInfo;
    /**
     * Algorithm method from the FileDataCache entry for modelId, exposed through
     * getDefaultAlgorithm.
     */
    private int methodType;

    private boolean supportAutoAdjust;
    private boolean supportBow;

    private boolean supportHttps;
    private boolean supportBleOta;
    private boolean supportReadSN;
    private boolean supportWspIdentifyWeight;
    private boolean oneToOne;
    private boolean legacyProtocol;
    private int firmwareVer;
    private int hardwareVer;
    private int softwareVer;
    /**
     * Scale type that ScaleBleUtils.checkScaleType decodes from the advertisement; most capability
     * queries below compare against it.
     */
    private int scaleType;
    private boolean supportVisitorResistanceAdjust;
    /**
     * This and the next flag are set after connection, not from the advertisement, and are not
     * written to the Parcel, so an unparceled copy starts with both false.
     */
    private boolean supportUpdateIdentifyWeight;
    private boolean supportControlFatMeasurement;
    public String getName() {
        return name;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public boolean isSupportWifi() {
        return supportWifi;
    }

    public int getMaxUserNum() {
        return maxUserNum;
    }

    public void setMaxUserNum(int maxUserNum) {
        this.maxUserNum = maxUserNum;
    }

    public int getRegisteredUserNum() {
        return registeredUserNum;
    }

    public void setRegisteredUserNum(int registeredUserNum) {
        this.registeredUserNum = registeredUserNum;
    }

    public String getModeId() {
        return modelId;
    }

    public boolean isSupportEightElectrodes() {
        return supportEightElectrodes;
    }

    public void setSupportEightElectrodes(boolean supportEightElectrodes) {
        this.supportEightElectrodes = supportEightElectrodes;
    }

    /**
     * getBleDevice sets 100, 120, 130, 140 or 160 by branch, and isUserScale treats 140 as a user
     * scale.
     */
    private int deviceType = 100;

    public QNBleDevice() {
    }

    int getDefaultAlgorithm() {
        return methodType;
    }

    public boolean getOneToOne() {
        return oneToOne;
    }

    boolean isLegacyProtocol() {
        return legacyProtocol;
    }

    protected int getDecoderDeviceType() {
        return scaleType;
    }

    protected boolean isSupportVisitorResistanceAdjust() {
        return supportVisitorResistanceAdjust;
    }

    /**
     * Fills this instance from one scan result and returns it. Fields that only some branches set
     * (oneToOne, supportBow, the OTA versions and others) are never cleared, so reusing an
     * instance across scans can keep values from an earlier device.
     */
    public QNBleDevice getBleDevice(ScanResult scanResult) {
        this.mac = scanResult.getMac();
        // Auto-adjust scales get the fixed model id 0334 instead of one decoded from the
        // advertisement.
        if (ScaleBleUtils.isAutoAdjustScale(scanResult)) {
            modelId = "0334";
        } else {
            modelId = ScaleBleUtils.decodeInternalModel(scanResult);
        }
        this.name = FileDataCache.findByModelId(modelId).getModel();
        // Prefers the name the system reports for the device, and falls back to the scan record's
        // local name only when that is null.
        String localName = scanResult.getDevice().getName();
        if (localName == null) {
            localName = scanResult.getTruthLocalName();
        }
        this.bluetoothName = localName;
        this.rssi = scanResult.getRssi();
        // Screen state is decoded from the raw scan record, not from the scan result.
        this.screenOn = ScaleBleUtils.decodeState(scanResult.getScanRecord());
        this.methodType = FileDataCache.findByModelId(modelId).getMethod();
        int type = ScaleBleUtils.checkScaleType(scanResult);
        scaleType = type;
        // the scale type from the advertisement decides device type and capabilities
        if (type == ScaleType.SCALE_BROADCAST_SINGLE) {
            this.deviceType = 120;
            this.supportWifi = false;
            legacyProtocol = false;
        } else if (type == ScaleType.SCALE_BROADCAST_DOUBLE) {
            this.deviceType = 120;
            this.supportWifi = false;
            legacyProtocol = true;
        } else if (type == ScaleType.SCALE_BROADCAST_SINGLE_FOODIET) {
            this.deviceType = 130;
            this.supportWifi = false;
            legacyProtocol = false;
        } else if (type == ScaleType.SCALE_BLE_FOODIET) {
            this.deviceType = 130;
            this.supportWifi = false;
            legacyProtocol = true;
        } else if (type == ScaleType.SCALE_BROADCAST_DOUBLE_QS1) {
            deviceType = 120;
            supportWifi = false;
            // Only the QS1 double broadcast type sets oneToOne.
            oneToOne = true;
            legacyProtocol = true;
        } else if(type == ScaleType.SCALE_BLE_DOUBLE_WSP || type == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || type == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM){
            deviceType = 140;
            supportWifi = true;
            legacyProtocol = true;
            // An advertised total of 0 falls back to 8 users: a total of 0 gives 8, and a total of
            // 4 gives 4.
            maxUserNum = ScaleBleUtils.getWSPToTalNumber(scanResult) == 0 ? 8 : ScaleBleUtils.getWSPToTalNumber(scanResult);
            registeredUserNum = ScaleBleUtils.getWSPRegisterNumber(scanResult);
            supportBow = ScaleBleUtils.getWspSupportBow(scanResult);
            supportEightElectrodes = ScaleBleUtils.isWspSupportEight(scanResult);
            supportHttps = ScaleBleUtils.isWspsupportHttps(scanResult);
            supportReadDeviceInfo = ScaleBleUtils.isWspSupportReadDeviceInfo(scanResult);
            supportReadSN = ScaleBleUtils.isWspSupportReadSN(scanResult);
            supportWspIdentifyWeight = ScaleBleUtils.isWspSupportIdentifyWeight(scanResult);
            supportVisitorResistanceAdjust = ScaleBleUtils.isWspSupportVisitorResistanceAdjust(scanResult);
            // Only whether the result is non-null matters; the value itself is not kept.
            if(ScaleBleUtils.isWspSupportBleOTA(scanResult) != null){
                supportBleOta = true;
            }
            WspOTAInfo wspOTAInfo = ScaleBleUtils.getWspOTAInfo(scanResult);
            // Without OTA info in the advertisement, the versions keep their previous values (0 on
            // a fresh instance).
            if(wspOTAInfo != null){
                firmwareVer = wspOTAInfo.getCurrent_firmware_version();
                hardwareVer = wspOTAInfo.getHardware_model();
                softwareVer = wspOTAInfo.getScaleVersion();
            }
        }
        else if (!TextUtils.isEmpty(bluetoothName) && bluetoothName.equals("QN-HS")) {
            // Reached only when none of the type checks above matched and the local name is
            // exactly QN-HS. The model id is decoded again here, after name and methodType were
            // already looked up with the earlier id.
            deviceType = 160;
            modelId = ScaleBleUtils.decodeModelId(scanResult);
            supportWifi = true;
            legacyProtocol = false;
        } else if (type == ScaleType.SCALE_BLE_EIGHT_ELECTRODES) {
            deviceType = 100;
            supportWifi = false;
            legacyProtocol = true;
            supportEightElectrodes = true;
        } else if (type == ScaleType.SCALE_BLE_VA || type == ScaleType.SCALE_BLE_VA_TN) {
            deviceType = 140;
            supportWifi = false;
            legacyProtocol = true;
        }else if (type == ScaleType.SCALE_BLE_VA_EIGHT) {
            deviceType = 140;
            supportWifi = false;
            legacyProtocol = true;
            supportEightElectrodes = true;
            supportVisitorResistanceAdjust = true;
        } else {
            deviceType = 100;

            // only type 130 supports wifi here
            supportWifi =type == ScaleType.SCALE_BLE_DOUBLE;
            legacyProtocol = true;
            // Set only in this fallback branch, so an auto-adjust scale whose type matched an
            // earlier branch keeps its earlier value.
            supportAutoAdjust = ScaleBleUtils.isAutoAdjustScale(scanResult);

        }
        return this;
    }

    /**
     * Returns this instance filled from the advertisement, or null when the bytes don't parse or
     * the device is not a supported, legal model; both failures are logged. The rssi given is
     * stored unchanged.
     */
    QNBleDevice fromScan(BluetoothDevice device, int rssi, byte[] bytes) {
        QNBleDevice result = null;

        ScanRecord scanRecord = ScanRecord.parseFromBytes(bytes);
        if (scanRecord == null) {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord为null");
            return result;
        }
        QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--广播数据：" + QNLogUtils.byte2hex(bytes));
        ScanResult scanResult = new ScanResult(device, scanRecord, rssi);
        // A device can qualify in three ways (own scale, auto-adjust scale or extra supported
        // device), and each must also pass ModelValidator.
        if ((ScaleBleUtils.isQNScale(scanResult) || ScaleBleUtils.isAutoAdjustScale(scanResult) || ScaleBleUtils.isExtraSupportedDevice(scanResult)) && ModelValidator.isLegalModel(scanResult)) {
            result = this.getBleDevice(scanResult);
        }else {
            QNLogUtils.logAndWrite("QNBleDevice", "buildDevice--scanRecord不是SDK匹配的设备");
        }

        return result;
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Recreates devices from a Parcel through the protected constructor below.
     */
    public static final Creator<QNBleDevice> CREATOR = new Creator<QNBleDevice>() {
        @Override
        public QNBleDevice createFromParcel(Parcel in) {
            return new QNBleDevice(in);
        }

        @Override
        public QNBleDevice[] newArray(int size) {
            return new QNBleDevice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, so a new field has to go in
        // the same position in both.
        dest.writeString(this.mac);
        dest.writeString(this.name);
        dest.writeString(this.modelId);
        dest.writeString(this.bluetoothName);
        dest.writeInt(this.rssi);
        dest.writeByte(this.screenOn ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportWifi ? (byte) 1 : (byte) 0);
        dest.writeByte(this.oneToOne ? (byte) 1 : (byte) 0);
        dest.writeByte(this.legacyProtocol ? (byte) 1 : (byte) 0);
        dest.writeInt(this.maxUserNum);
        dest.writeInt(this.registeredUserNum);
        dest.writeByte(this.supportEightElectrodes ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportHttps ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportReadDeviceInfo ? (byte) 1 : (byte) 0);
        dest.writeInt(this.methodType);
        dest.writeByte(this.supportAutoAdjust ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportBow ? (byte) 1 : (byte) 0);
        dest.writeInt(this.deviceType);
        dest.writeByte(this.supportBleOta ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportReadSN ? (byte) 1 : (byte) 0);
        dest.writeByte(this.supportWspIdentifyWeight ? (byte) 1 : (byte) 0);
        dest.writeInt(this.firmwareVer);
        dest.writeInt(this.hardwareVer);
        dest.writeInt(this.scaleType);
        dest.writeInt(this.softwareVer);
        dest.writeByte(this.supportVisitorResistanceAdjust ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the order writeToParcel wrote them. Booleans travel as one byte, and nonzero
     * means true.
     */
    protected QNBleDevice(Parcel in) {
        this.mac = in.readString();
        this.name = in.readString();
        this.modelId = in.readString();
        this.bluetoothName = in.readString();
        this.rssi = in.readInt();
        this.screenOn = in.readByte() != 0;
        this.supportWifi = in.readByte() != 0;
        this.oneToOne = in.readByte() != 0;
        this.legacyProtocol = in.readByte() != 0;
        this.maxUserNum = in.readInt();
        this.registeredUserNum = in.readInt();
        this.supportEightElectrodes = in.readByte() != 0;
        this.supportHttps = in.readByte() != 0;
        this.supportReadDeviceInfo = in.readByte() != 0;
        this.methodType = in.readInt();
        this.supportAutoAdjust = in.readByte() != 0;
        this.supportBow = in.readByte() != 0;
        this.deviceType = in.readInt();
        this.supportBleOta = in.readByte() != 0;
        this.supportReadSN = in.readByte() != 0;
        this.supportWspIdentifyWeight = in.readByte() != 0;
        this.firmwareVer = in.readInt();
        this.hardwareVer = in.readInt();
        this.scaleType = in.readInt();
        this.softwareVer = in.readInt();
        this.supportVisitorResistanceAdjust = in.readByte() != 0;
    }

    public boolean isSupportHttps() {
        return supportHttps;
    }

    public boolean isSupportReadDeviceInfo() {
        return supportReadDeviceInfo;
    }

    public void setSupportReadDeviceInfo(boolean supportReadDeviceInfo) {
        this.supportReadDeviceInfo = supportReadDeviceInfo;
    }

    boolean isSupportAutoAdjust() {
        return supportAutoAdjust;
    }

    boolean isSupportBow() {
        return supportBow;
    }

    public boolean isSupportBleOTA() {
        return supportBleOta;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public int getHardwareVer() {
        return hardwareVer;
    }

    public int getSoftwareVer() {
        return softwareVer;
    }

    public boolean isSupportReadSN() {
        return supportReadSN;
    }

    public boolean isSupportWspIdentifyWeight() {
        return supportWspIdentifyWeight;
    }

    /**
     * These are the three types that getBleDevice gives deviceType 140 without Wi-Fi; the VA-only
     * commands below depend on this check.
     */
    public boolean isVaScale() {
        return scaleType == ScaleType.SCALE_BLE_VA || scaleType == ScaleType.SCALE_BLE_VA_TN || scaleType == ScaleType.SCALE_BLE_VA_EIGHT;
    }

    /**
     * The WSP type with no NEW in its name; isNewWspScale covers the other two WSP types.
     */
    public boolean isOldWspScale() {
        return scaleType == ScaleType.SCALE_BLE_DOUBLE_WSP;
    }

    /**
     * 新版 WSP 秤（双脚与浴室秤）。
     */
    public boolean isNewWspScale() {
        return scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP || scaleType == ScaleType.SCALE_BLE_NEW_DOUBLE_WSP_BATHROOM;
    }

    /**
     * 旧版 YOLANDA 协议的秤，本版本不再连接。
     */
    boolean isDeprecatedScale() {
        return scaleType == ScaleType.YOLANDA_BLE_OLD;
    }

    /**
     * 孕妇秤：可以关闭测脂（setFatMeasurementSwitch）。
     */
    boolean isNormalPregnantScale() {
        return scaleType == ScaleType.SCALE_BLE_PREGNANT;
    }

    /**
     * 广播秤中的双脚秤用新的广播类别 121，单脚秤用 120。
     */
    boolean useNewBroadcastCategory() {
        return scaleType == ScaleType.SCALE_BROADCAST_DOUBLE;
    }

    /**
     * 新版 WSP 秤传的是加密阻抗。
     */
    boolean isSupportEncryptRes() {
        return isNewWspScale();
    }

    /**
     * 身体年龄调整、抱婴测量与蜂鸣器设置是 VA 秤的命令（VaCustomConfig、VaScaleConfig）。
     */
    boolean isSupportAdjustBodyAge() {
        return isVaScale();
    }

    boolean isSupportBabyCarryingModel() {
        return isVaScale();
    }

    boolean isSupportBuzzer() {
        return isVaScale();
    }

    /**
     * 访客阻抗校正的秤可以用校正后的阻抗覆盖秤上的阻抗。
     */
    boolean isSupportOverwriteResistance() {
        return supportVisitorResistanceAdjust;
    }

    /**
     * 广播里带的识别体重能力，或秤连接后上报的能力（BROADCAST_GET_DEVICE_SUPPORT_FUNCTION）。
     */
    boolean isSupportUpdateIdentifyWeight() {
        return supportWspIdentifyWeight || supportUpdateIdentifyWeight;
    }

    void setSupportUpdateIdentifyWeight(boolean supportUpdateIdentifyWeight) {
        this.supportUpdateIdentifyWeight = supportUpdateIdentifyWeight;
    }

    /**
     * 秤连接后上报的是否支持开关测脂。
     */
    void setSupportControlFatMeasurement(boolean supportControlFatMeasurement) {
        this.supportControlFatMeasurement = supportControlFatMeasurement;
    }

    /**
     * 由 mac 与十六进制的广播数据建立（flutter 传入），数据不对时返回 null。
     */
    QNBleDevice fromFlutter(String mac, String flutterBroadcastBytes) {
        // Rejects an empty MAC or data, odd-length hex, and a MAC that fails the platform check,
        // which accepts only six colon-separated upper-case hex pairs.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(flutterBroadcastBytes) || flutterBroadcastBytes.length() % 2 != 0
                || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return null;
        }
        // Two hex characters make one byte. For "0A1F" the length 4 gives 2 bytes: 0x0A and 0x1F,
        // each the high digit shifted left by 4 and ORed with the low digit.
        byte[] bytes = new byte[flutterBroadcastBytes.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(flutterBroadcastBytes.charAt(2 * i), 16);
            int low = Character.digit(flutterBroadcastBytes.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a character that is not a hex digit, so any such
            // character makes the whole call return null.
            if (high < 0 || low < 0) {
                return null;
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        // Uses the default adapter. No signal strength is available on this path, so rssi is
        // passed as 0.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        return fromScan(device, 0, bytes);
    }
    public boolean isBleKitchen() {
        // Matches only the BLE food scale type; the broadcast food scale also has deviceType 130
        // but fails this check.
        return scaleType == ScaleType.SCALE_BLE_FOODIET;
    }
    public boolean isUserScale() {
        // getBleDevice sets 140 for the WSP and VA scale types.
        return deviceType ==  140;
    }

}
