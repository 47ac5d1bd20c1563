/*
 * Holds one saved body-scale measurement and moves it between three forms: a live device reading,
 * a packed integrity string (hmac) and a computed QNScaleData. fillFrom copies a reading and a
 * device into the fields and derives hmac from them, while buildStoreData goes the other way,
 * unpacking a caller-supplied hmac and checking it against the caller's weight, time and MAC
 * before restoring the fields. generateScaleData then turns the fields into QNScaleData, and needs
 * a user from setUser first. setDataComplete has to run before fillFrom for the original reading
 * to be kept, and once it is true setUser refuses the user.
 */
package com.qn.device.out;

import android.text.TextUtils;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.BleUser;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.constant.CheckStatus;
import com.qn.device.listener.QNResultCallback;
import com.qn.device.util.FileDataCache;
import com.yl.pack.YLPacker;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保存下来的体脂秤数据
 */
public class QNScaleStoreData {
    /** 标记该数据是否完整 */
    private boolean dataComplete;
    /** 体重（kg） */
    private double weight;
    /** 时间 */
    private Date measureTime;
    /** 设备mac */
    private String mac;
    /** 设备对象 */
    private QNBleDevice device;
    /** 阻抗（50kHz） */
    private int resistance50;
    /** 阻抗（500kHz） */
    private int resistance500;
    /**
     * Impedances used for recalculation and for hmac, as opposed to resistance50/resistance500,
     * which only fillFrom fills and only when resistance encryption is enabled.
     */
    private int innerResistance50;
    private int innerResistance500;

    // 以下四肢阻抗仅在8电极模式时有效
    /** 右手阻抗 */
    private double resistance20RightArm;
    /** 左手阻抗 */
    private double resistance20LeftArm;
    /** 躯干阻抗 */
    private double resistance20Trunk;
    /** 右腿阻抗 */
    private double resistance20RightLeg;
    /** 左腿阻抗 */
    private double resistance20LeftLeg;
    /** 右手阻抗 */
    private double resistance100RightArm;
    /** 左手阻抗 */
    private double resistance100LeftArm;
    /** 躯干阻抗 */
    private double resistance100Trunk;
    /** 右腿阻抗 */
    private double resistance100RightLeg;
    /** 左腿阻抗 */
    private double resistance100LeftLeg;

    /**
     * 阻抗类型
     */
    private int category;

    /**
     * Heart rate copied from the reading or from the packed data; it is 0 when the packed data has
     * no heart_rate key.
     */
    private int heartRate;
    /** 加密存储数据 */
    private String hmac;
    /** 身高(m) */
    private double height;
    /** 是否为用户秤（1是，0否） */
    private int userScaleFlag;
    /** 用户对象 */
    private QNUser user;
    /** 接收到数据时使用的算法Type */
    private int scaleProtocolType;
    /**
     * 设备测量时的原始数据
     */
    private BleScaleData measuredData;

    /**
     * Serializes the measurement to JSON, packs it with YLPacker, stores the result in the hmac
     * field and returns it. It reads the category field directly rather than a parameter, so
     * category must already be set, as fillFrom does before calling. On a JSONException it returns
     * an empty string and leaves hmac unchanged.
     */
    private String encryptStoreData(double weight, Date measureTime, String mac, int innerResistance50,
            int innerResistance500, int heartRate, String modeId, boolean eightFlag, BleScaleData bleScaleData, int userScaleFlag) {
        // buildStoreData formats the caller's time with this same pattern, so it needs the default
        // time zone to match when the string is built and when it is checked.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("weight", weight);
            jsonObject.put("measure_time", format.format(measureTime));
            jsonObject.put("mac", mac);
            jsonObject.put("resistance_50", innerResistance50);
            jsonObject.put("resistance_500", innerResistance500);
            jsonObject.put("heart_rate", heartRate);                       //存心率
            jsonObject.put("model_id", modeId);
            // Written as 1 or 0, which buildStoreData reads back to decide whether the ten limb
            // keys are present.
            jsonObject.put("eight_flag", eightFlag ? 1 : 0);
            jsonObject.put("category", category); // 阻抗类型
            jsonObject.put("user_scale_flag", userScaleFlag);

            // Limb impedances are read from the reading passed in, not from the fields, while
            // eightFlag itself comes from the fields that fillFrom has already copied from that
            // same reading.
            if (eightFlag) {
                jsonObject.put("res20_left_arm", bleScaleData.getResistanceLH20());
                jsonObject.put("res20_left_leg",bleScaleData.getResistanceLF20());
                jsonObject.put("res20_right_arm", bleScaleData.getResistanceRH20());
                jsonObject.put("res20_right_leg", bleScaleData.getResistanceRF20());
                jsonObject.put("res20_trunk", bleScaleData.getResistanceT20());
                jsonObject.put("res100_left_arm", bleScaleData.getResistanceLH100());
                jsonObject.put("res100_left_leg",bleScaleData.getResistanceLF100());
                jsonObject.put("res100_right_arm", bleScaleData.getResistanceRH100());
                jsonObject.put("res100_right_leg", bleScaleData.getResistanceRF100());
                jsonObject.put("res100_trunk", bleScaleData.getResistanceT100());
            }

            String hStr = jsonObject.toString();
            hmac =  YLPacker.pack(hStr);
            return hmac;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public Date getMeasureTime() {
        return measureTime;
    }

    public void setMeasureTime(Date measureTime) {
        this.measureTime = measureTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHmac() {
        return hmac;
    }
    public void setHmac(String hmac) {
        this.hmac = hmac;
    }

    public int getResistance50() {
        return resistance50;
    }

    public int getResistance500() {
        return resistance500;
    }

    /**
     * 判断是否为八电极数据。
     */
    private boolean isEightElectrodeData() {
        // Only the 20 kHz left-arm value decides this: 0 means four-electrode data even when the
        // other limb values are nonzero.
        return resistance20LeftArm > 0;
    }

    protected void setCategory(int category) {
        this.category = category;
    }

    protected void setUserScaleFlag(int userScaleFlag) {
        this.userScaleFlag = userScaleFlag;
    }

    /**
     * 设置用户
     * 如果测量数据不完整,SDK计算收据时候需要设置用户信息，所以必须使用此方法。
     * @param user
     */
    public boolean setUser(QNUser user) {
        // Complete data comes with its own computed reading, so a user is rejected (false) and the
        // field stays unchanged.
        if (dataComplete) {
            QNLogUtils.error("QNScaleStoreData", "完整的数据无需调用setUser");
            return false;
        }
        this.user = user;
        return true;
    }

    public void setInnerResistance50(int innerResistance50) {
        this.innerResistance50 = innerResistance50;
    }

    public void setInnerResistance500(int innerResistance500) {
        this.innerResistance500 = innerResistance500;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    protected int getScaleProtocolType() {
        return scaleProtocolType;
    }

    protected void setScaleProtocolType(int scaleProtocolType) {
        this.scaleProtocolType = scaleProtocolType;
    }

    /**
     * 生成完整的数据
     * @return 完整的数据对象建议后面统一使用这个数据
     */
    public QNScaleData generateScaleData() {
        // Each of the three guards logs and returns null, so callers must handle null before using
        // the result.
        if (user == null) {
            QNLogUtils.error("HYR-TEST", "QNScaleData", "generateScaleData--请先设置用户资料");
            return null;
        }

        int matchMethod = HmacDataHelper.getMeasureMethod(user, device);
        if (matchMethod == -1) {
            QNLogUtils.error("HYR-TEST", "QNScaleData", "generateScaleData--用户资料中匹配算法失败");
            return null;
        }

        // The user-scale flag is passed as a boolean, with 1 meaning true.
        BleUser bleUser = user.toBleUser(user, userScaleFlag == 1);
        if (bleUser == null) {
            QNLogUtils.error("HYR-TEST", "QNScaleData", "generateScaleData--设置的用户资料异常");
            return null;
        }

        QNLogUtils.error("HYR-TEST", "BleUser " + bleUser);

        QNLogUtils.error("HYR-TEST", "调用了generateScaleData qnuser"+ user.toString());
        QNLogUtils.error("HYR-TEST", "调用了generateScaleData matchMethod"+ matchMethod);
        QNLogUtils.error("HYR-TEST", "调用了generateScaleData innerResistance50"+ innerResistance50);
        QNLogUtils.error("HYR-TEST", "调用了generateScaleData innerResistance500"+ innerResistance500);

        // Rebuilds a raw reading from the fields; both the raw and the true impedances get the
        // same inner values.
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        data.setResistance50(innerResistance50);
        data.setResistance500(innerResistance500);
        data.setTrueResistance50(innerResistance50);
        data.setTrueResistance500(innerResistance500);
        data.setHeartRate(heartRate);
        data.setMethod(matchMethod);
        data.setHeight(height);
        data.setMac(mac);
        data.setMeasureTime(measureTime);

        data.setResistanceRH20(resistance20RightArm);
        data.setResistanceLH20(resistance20LeftArm);
        data.setResistanceT20(resistance20Trunk);
        data.setResistanceRF20(resistance20RightLeg);
        data.setResistanceLF20(resistance20LeftLeg);
        data.setResistanceRH100(resistance100RightArm);
        data.setResistanceLH100(resistance100LeftArm);
        data.setResistanceT100(resistance100Trunk);
        data.setResistanceRF100(resistance100RightLeg);
        data.setResistanceLF100(resistance100LeftLeg);

        QNScaleData qnScaleData = new QNScaleData();
        qnScaleData.setScaleProtocolType(getScaleProtocolType());
        QNScaleData ret;
        // Picks how the result is computed. Complete data with a saved original converts it as is;
        // otherwise a positive left-arm value chooses the eight-electrode calculation; otherwise
        // the generic recalculation runs. For example, dataComplete false with resistance20LeftArm
        // 0 takes the last branch.
        if (dataComplete && measuredData != null) {
            QNLogUtils.error("HYR-TEST", "不重算 " + measuredData);
            ret = qnScaleData.convertData(device, measuredData, user);
        } else if (isEightElectrodeData()) {
            // category 1, which fillFrom sets for devices without Wi-Fi support, is passed as
            // true.
            data.calcEightData(bleUser, category == 1);
            ret = qnScaleData.convertData(device, data, user);
        } else {
            QNLogUtils.error("HYR-TEST", "重计算 " + data);
            ScaleMeasuredBean bean = new ScaleMeasuredBean();
            bean.setScaleProtocolType(getScaleProtocolType());
            bean.setData(data);
            bean.setUser(bleUser);
            bean.generate();

            BleScaleData finalData;
            // When the device's default algorithm is 1, only weight, time, MAC, method and BMI are
            // carried into a fresh reading, so every other index stays zero.
            if (device.getDefaultAlgorithm() == 1) {
                finalData = new BleScaleData();
                finalData.setWeight(bean.getData().getWeight());
                finalData.setMeasureTime(bean.getData().getMeasureTime());
                finalData.setMac(bean.getData().getMac());
                finalData.setMethod(bean.getData().getMethod());
                finalData.setBmi(bean.getData().getBmi());
                QNLogUtils.logAndWrite("HYR-TEST", "QNScaleStorageData", "体重秤，其他指标均为0");
            } else {
                finalData = bean.getData();
            }
            QNLogUtils.error("HYR-TEST", "重算后得到 " + finalData);
            ret = qnScaleData.convertData(device, finalData, user);
        }
        return ret;
    }

    /**
     * Copies a device reading and its device into this object and returns this, so the call can be
     * chained.
     */
    QNScaleStoreData fillFrom(BleScaleData bleScaleData, QNBleDevice device) {

        // 优先使用原始阻抗，为0时再取真实阻抗
        innerResistance50 = bleScaleData.getResistance50();
        innerResistance500 = bleScaleData.getResistance500();
        // Falls back to the true impedance only when the raw value is exactly 0; for example, a
        // raw 0 and a true 480 store 480.
        if (innerResistance50 == 0) {
            innerResistance50 = bleScaleData.getTrueResistance50();
        }
        if (innerResistance500 == 0) {
            innerResistance500 = bleScaleData.getTrueResistance500();
        }

        measureTime = bleScaleData.getMeasureTime();
        weight = bleScaleData.getWeight();
        this.device = device;
        mac = device.getMac();
        heartRate = bleScaleData.getHeartRate();
        height = bleScaleData.getHeight();

        // Category is 1 for devices without Wi-Fi support and 0 for the rest; encryptStoreData
        // reads this value.
        category = (!device.isSupportWifi()) ? 1 : 0;

        userScaleFlag = device.isUserScale() ? 1 : 0;

        resistance20RightArm = bleScaleData.getResistanceRH20();
        resistance20LeftArm = bleScaleData.getResistanceLH20();
        resistance20Trunk = bleScaleData.getResistanceT20();
        resistance20RightLeg = bleScaleData.getResistanceRF20();
        resistance20LeftLeg = bleScaleData.getResistanceLF20();
        resistance100RightArm = bleScaleData.getResistanceRH100();
        resistance100LeftArm = bleScaleData.getResistanceLH100();
        resistance100Trunk = bleScaleData.getResistanceT100();
        resistance100RightLeg = bleScaleData.getResistanceRF100();
        resistance100LeftLeg = bleScaleData.getResistanceLF100();

        // The original reading is kept only if setDataComplete(true) ran earlier, and
        // generateScaleData's no-recalculation branch depends on it.
        if (dataComplete) {
            measuredData = bleScaleData;
        }
        // When encryption is off, resistance50 and resistance500 keep their previous values, which
        // are 0 on a new object.
        if (FileDataCache.isResEncryptEnabled()) {
            BleScaleData tmp = new BleScaleData();
            resistance50 = tmp.calcEncryptPublicResistance(weight, innerResistance50);
            resistance500 = tmp.calcEncryptPublicResistance(weight, innerResistance500);
        }
        // Runs last because it reads category and, through isEightElectrodeData, the limb fields
        // assigned above.
        hmac = encryptStoreData(weight, measureTime, mac, innerResistance50, innerResistance500, heartRate, device.getModeId(), isEightElectrodeData(), bleScaleData, userScaleFlag);
        return this;
    }

    /**
     * Restores a measurement from an hmac after checking it against the caller's values. Each
     * failed check, and any JSON parse error, reports ERROR_ILLEGAL_ARGUMENT through the callback
     * and returns null; on success it reports OK and returns this. It leaves the hmac and
     * dataComplete fields unchanged.
     */
    public QNScaleStoreData buildStoreData(double weight, Date measureTime, String mac, String hmac,
            QNResultCallback callback) {
        String hso = YLPacker.unpack(hmac);
        JSONObject object;
        try {
            object = new JSONObject(hso);
            Double hweight = object.getDouble("weight");
            Object hMeaureTime = object.get("measure_time");
            String hMac = object.getString("mac");
            int hResistance50 = object.getInt("resistance_50");
            int hResistance500 = object.getInt("resistance_500");
            int hHeartRate = object.optInt("heart_rate");
            String hModeId = object.getString("model_id");
            // Allows up to 0.5 kg of difference: a caller weight of 60.0 passes against a packed
            // 60.4 but fails against 60.6.
            if (Math.abs(hweight - weight) > 0.5) {
                QNLogUtils.error("QNScaleStoreData", "体重不一致,weight=" + weight + ",hWeight=" + hweight);
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            String qnDateString;
            // A string time is compared in the "yyyy-MM-dd HH:mm:ss" form; any other type is
            // compared as whole seconds, so 5,000,999 ms becomes "5000". The comparison ignores
            // case.
            if (hMeaureTime instanceof String) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                qnDateString = format.format(measureTime);
            } else {
                qnDateString = String.valueOf(measureTime.getTime() / 1000);
            }

            if (!String.valueOf(hMeaureTime).equalsIgnoreCase(qnDateString)) {
                QNLogUtils.error("QNScaleStoreData", "上传时间不一致,measureTime=" + qnDateString + ",hMeaureTime=" + hMeaureTime);
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }
            if (!mac.equalsIgnoreCase(hMac)) {
                QNLogUtils.error("QNScaleStoreData", "mac地址不一致,mac=" + mac + ",hMac=" + hMac);
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }

            if(TextUtils.isEmpty(hModeId)){
                QNLogUtils.error("QNScaleStoreData", "服务器返回设备型号为空,hModel_id=" + hModeId);
                CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
                callback.onResult(status.getCode(), status.getMsg());
                return null;
            }

            // An absent eight_flag counts as 0, and the limb fields are then left as they were.
            int eightElectrodeFlag = 0;
            if (object.has("eight_flag")) {
                eightElectrodeFlag = object.getInt("eight_flag");
            }
            if (eightElectrodeFlag == 1) {
                resistance20RightArm = object.getDouble("res20_right_arm");
                resistance20LeftArm = object.getDouble("res20_left_arm");
                resistance20Trunk = object.getDouble("res20_trunk");
                resistance20RightLeg = object.getDouble("res20_right_leg");
                resistance20LeftLeg = object.getDouble("res20_left_leg");
                resistance100RightArm = object.getDouble("res100_right_arm");
                resistance100LeftArm = object.getDouble("res100_left_arm");
                resistance100Trunk = object.getDouble("res100_trunk");
                resistance100RightLeg = object.getDouble("res100_right_leg");
                resistance100LeftLeg = object.getDouble("res100_left_leg");
            }

            // Weight, time and MAC come from the caller, whose values were just checked, while the
            // impedances and heart rate come from the packed data.
            this.weight = weight;
            this.measureTime = measureTime;
            this.mac = mac;
            this.innerResistance50 = hResistance50;
            this.innerResistance500 = hResistance500;
            this.heartRate = hHeartRate;

            // Category and the user-scale flag reset to 0 when their keys are absent.
            this.category = 0;
            if (object.has("category")) {
                this.category = object.getInt("category");
            }

            this.userScaleFlag = 0;
            if (object.has("user_scale_flag")) {
                this.userScaleFlag = QNUtils.getIntMaybeBoolean(object, "user_scale_flag");
            }

            // Replaces any earlier device with one built from the packed model id and the caller's
            // MAC.
            device= new QNBleDevice().updateModel(hModeId, mac);

            CheckStatus status = CheckStatus.OK;
            callback.onResult(status.getCode(), status.getMsg());

            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            QNLogUtils.error("QNScaleStoreData", "加密字符串解析错误:" + e.getMessage());
            CheckStatus status = CheckStatus.ERROR_ILLEGAL_ARGUMENT;
            callback.onResult(status.getCode(), status.getMsg());
        }
        return null;
    }

    void setDevice(QNBleDevice device) {
        this.device = device;
    }

    /**
     * Must be called before fillFrom to keep the original reading; once set to true, setUser
     * refuses users.
     */
    void setDataComplete(boolean dataComplete) {
        this.dataComplete = dataComplete;
    }
    public boolean isDataComplete() {
        return dataComplete;
    }
}
