/*
 * Drives DataEventReceiver without Bluetooth or a broadcast manager: each test builds intents by
 * hand and calls onReceive directly, and the listener's two recording callbacks show what got
 * through. JUnit creates a fresh instance for each test method, so the states and measured lists
 * start empty every time. Every intent built here carries MAC as its device address.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.qn.device.constant.UserGoal;
import com.qn.device.constant.UserShape;
import com.qn.device.listener.QNScaleDataListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The rules of the data receiver that QNBleApi binds to a connected scale: nothing passes until a
 * device and a user are bound, and the services' connection states become the listener's states.
 */
@RunWith(RobolectricTestRunner.class)
public class DataEventReceiverTest {

    /**
     * The bound device and every state intent share this address. A reading under any other
     * address counts as coming from an unbound scale.
     */
    private static final String MAC = "AA:BB:CC:DD:EE:01";
    /**
     * The receiver picks its branch by intent action. This action carries the connection states
     * that are mapped to scale states.
     */
    private static final String CONN = "com.dravanex.ble.BROADCAST_CONNECTION_STATE";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled only by onScaleStateChange and onGetScaleData. Every other callback is empty, so
     * calls to them go unrecorded.
     */
    private final List<Integer> states = new ArrayList<>();
    private final List<QNScaleData> measured = new ArrayList<>();

    private final QNScaleDataListener listener = new QNScaleDataListener() {
        @Override public void onGetUnsteadyWeight(QNBleDevice device, double weight) { }
        @Override public void onGetScaleData(QNBleDevice device, QNScaleData data) { measured.add(data); }
        @Override public void onGetStoredScale(QNBleDevice device, List<QNScaleStoreData> storedDataList) { }
        @Override public void onGetElectric(QNBleDevice device, int electric) { }
        @Override public void onScaleStateChange(QNBleDevice device, int status) { states.add(status); }
        @Override public void onScaleEventChange(QNBleDevice device, int scaleEvent) { }
        @Override public void onGetBatteryLevel(QNBleDevice device, int batteryLevel, boolean isLowLevel) { }
        @Override public void readSnComplete(QNBleDevice device, String sn) { }
        @Override public void onGetBleVer(QNBleDevice device, int bleVersion) { }
        @Override public void onGetBarCode(String mac, String barCode) { }
        @Override public void onGetBarCodeGunState(String mac, boolean isConnected) { }
        @Override public void onGetBarCodeFail(String mac) { }
    };

    /**
     * The model "0A1B" and MAC together make a device whose address matches the one on the
     * intents.
     */
    private static QNBleDevice device() {
        return new QNBleDevice().updateModel("0A1B", MAC);
    }

    /**
     * A user 175 cm tall with an epoch birthday, no shape or goal, and zeros elsewhere. Its values
     * do not affect which intents pass.
     */
    private static QNUser user() {
        return new QNUser().buildUser("u1", 175, "male", new Date(0), 0,
                UserShape.SHAPE_NONE, UserGoal.GOAL_NONE, 0, 0, 0, null);
    }

    /**
     * Puts the state and the address in the extras, because the receiver needs both to match the
     * state to the bound device.
     */
    private static Intent state(int state) {
        return new Intent(CONN).putExtra("com.dravanex.ble.EXTRA_CONNECTION_STATE", state)
                .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", MAC);
    }

    /**
     * Wraps only a weight, placing BleScaleData inside a ScaleMeasuredBean under the measured-data
     * extra. That weight is the single item expected to reach the listener.
     */
    private static Intent reading(String mac, double weight) {
        BleScaleData data = new BleScaleData();
        data.setWeight(weight);
        ScaleMeasuredBean bean = new ScaleMeasuredBean();
        bean.setData(data);
        return new Intent("com.dravanex.scale.constant.BROADCAST_GET_REAL_TIME_DATA")
                .putExtra("com.dravanex.scale.constant.EXTRA_MEASURED_DATA", bean)
                .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", mac);
    }

    @Test
    public void broadcastsWaitForABoundDeviceAndUser() {
        // With no device bound, both the state intent and the reading are dropped.
        DataEventReceiver noDevice = new DataEventReceiver(null, user(), listener);
        noDevice.onReceive(context, state(5));
        noDevice.onReceive(context, reading(MAC, 70));

        DataEventReceiver noUser = new DataEventReceiver(device(), null, listener);
        noUser.onReceive(context, state(5));
        noUser.onReceive(context, reading(MAC, 70));
        // Four intents went in across the two half-bound receivers, and none came out. Each
        // binding on its own is not enough.
        assertTrue(states.isEmpty());
        assertTrue(measured.isEmpty());

        // Binding the user afterwards is enough: the same receiver now passes intents, with no
        // need to rebuild it.
        noUser.setUser(user());
        noUser.onReceive(context, state(5));
        // a reading from a scale that is not bound is dropped; the bound one's reaches the app
        noUser.onReceive(context, reading("AA:BB:CC:DD:EE:02", 60));
        noUser.onReceive(context, reading(MAC, 70));
        // Exactly one 5 appears, from after setUser. The two earlier state(5) intents were
        // dropped.
        assertEquals(List.of(5), states);
        assertEquals(1, measured.size());
        // The reading's 70 shows up as the value of the first item of getAllItem, compared with
        // zero tolerance.
        assertEquals(70, measured.get(0).getAllItem().get(0).getValue(), 0);
    }

    @Test
    public void connectionStatesBecomeScaleStates() {
        DataEventReceiver receiver = new DataEventReceiver(device(), user(), listener);
        // 5-9 pass as they are; 20 (setting Wi-Fi) -> 10; 22/34 (Wi-Fi set) -> 11;
        // 21/35 (Wi-Fi failed) -> 12; any other state (3) is dropped
        for (int s : new int[]{5, 6, 7, 8, 9, 20, 22, 34, 21, 35, 3}) {
            // Eleven states go in. State 3 is dropped, leaving ten mapped values in input order,
            // with duplicates kept.
            receiver.onReceive(context, state(s));
        }
        // a failed height measurement is state 14
        receiver.onReceive(context, new Intent("com.dravanex.heightscale.ACTION_MEASURE_HEIGHT_FAIL")
                .putExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS", MAC));
        // The height-fail intent appends 14 after the ten mapped states, making eleven entries.
        assertEquals(List.of(5, 6, 7, 8, 9, 10, 11, 11, 12, 12, 14), states);
    }
}
