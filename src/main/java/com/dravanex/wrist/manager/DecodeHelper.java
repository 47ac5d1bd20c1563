package com.dravanex.wrist.manager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.wrist.model.WristBleUser;
import com.dravanex.wrist.model.response.WristHealthData;
import com.dravanex.wrist.utils.WristCmdConst;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Gathers the health-sync frames of WristCmdConst into one WristHealthData per day. The band counts
 * steps only; distance and calories come from the steps and the wearer (WristBleUser).
 */
public class DecodeHelper implements WristCmdConst {

    /**
     * Frames decoded since the sync started.
     */
    public int progress;

    private WristBleUser user;

    private ArrayList<WristHealthData> decodedData = new ArrayList<>();

    /**
     * Heart-rate sum and count per day, for the mean.
     */
    private Map<String, int[]> heartSums = new HashMap<>();

    public DecodeHelper(WristBleUser user) {
        this.user = user;
    }

    public void setUser(WristBleUser user) {
        this.user = user;
    }

    /**
     * Hands over the days decoded so far and starts an empty collection for the next sync.
     */
    public ArrayList<WristHealthData> getDecodedData() {
        ArrayList<WristHealthData> data = decodedData;
        decodedData = new ArrayList<>();
        heartSums.clear();
        return data;
    }

    /**
     * Sport frame: date, hour, steps(LE16), active minutes.
     */
    public void decodeSportData(byte[] data) {
        WristHealthData day = dayOf(data);
        if (day == null || data.length < 10) {
            return;
        }
        day.setSteps(day.getSteps() + ConvertUtils.toRevInt(data, 7, 2));
        day.setActiveTime(day.getActiveTime() + (data[9] & 0xFF));
        if (user != null && user.getHeight() > 0) {
            // Stride from height: 0.415 x height for men, 0.413 x height for women.
            double stride = user.getHeight() / 100d * (user.getGender() == 1 ? 0.415 : 0.413);
            double metres = day.getSteps() * stride;
            day.setDistance(Math.round(metres));
            // Walking costs about 0.5 kcal per kg of body weight per km.
            day.setCalories(Math.round(0.5 * user.getWeight() * metres / 1000d));
        } else {
            QNLogUtils.log("DecodeHelper", "没有用户，不计算距离和卡路里");
        }
    }

    /**
     * Sleep frame: date, start hour, start minute, end hour, end minute.
     */
    public void decodeSleepData(byte[] data) {
        WristHealthData day = dayOf(data);
        if (day == null || data.length < 10) {
            return;
        }
        day.setSleepStart(String.format("%02d:%02d", data[6] & 0xFF, data[7] & 0xFF));
        day.setSleepEnd(String.format("%02d:%02d", data[8] & 0xFF, data[9] & 0xFF));
    }

    /**
     * Sleep-stage frame: date, stage, minutes(LE16).
     */
    public void decodeSleepClassifyData(byte[] data) {
        WristHealthData day = dayOf(data);
        if (day == null || data.length < 9) {
            return;
        }
        int minutes = (int) ConvertUtils.toRevInt(data, 7, 2);
        switch (data[6]) {
            case SLEEP_DEEP:
                day.setDeepSleep(day.getDeepSleep() + minutes);
                break;
            case SLEEP_LIGHT:
                day.setLightSleep(day.getLightSleep() + minutes);
                break;
            case SLEEP_AWAKE:
                day.setAwake(day.getAwake() + minutes);
                break;
        }
    }

    /**
     * Heart frame: date, hour, minute, bpm.
     */
    public void decodeHeartData(byte[] data) {
        WristHealthData day = dayOf(data);
        if (day == null || data.length < 9) {
            return;
        }
        int bpm = data[8] & 0xFF;
        int[] sum = heartSums.get(day.getDate());
        if (sum == null) {
            sum = new int[2];
            heartSums.put(day.getDate(), sum);
        }
        sum[0] += bpm;
        sum[1]++;
        day.setHeartAvg(Math.round((float) sum[0] / sum[1]));
        day.setHeartMax(Math.max(day.getHeartMax(), bpm));
        day.setHeartMin(day.getHeartMin() == 0 ? bpm : Math.min(day.getHeartMin(), bpm));
    }

    /**
     * The day a frame belongs to, from its date bytes 2-5; added on its first frame.
     */
    private WristHealthData dayOf(byte[] data) {
        if (data == null || data.length < 6) {
            return null;
        }
        progress++;
        String date = String.format("%04d-%02d-%02d", ConvertUtils.toRevInt(data, 2, 2), data[4] & 0xFF, data[5] & 0xFF);
        for (WristHealthData day : decodedData) {
            if (date.equals(day.getDate())) {
                return day;
            }
        }
        WristHealthData day = new WristHealthData();
        day.setDate(date);
        decodedData.add(day);
        return day;
    }
}
