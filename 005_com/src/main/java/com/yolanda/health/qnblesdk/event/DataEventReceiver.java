/*
 * Receives broadcasts that carry scale data and turns each into a callback on the QNDataListener
 * for the bound device and user. onReceive drops the intent when device or user is null, then
 * dispatches on the action: a finished measurement, a list of stored measurements, an unsteady
 * weight reading, or a battery level. The setters can replace device and user between broadcasts.
 * The listener is fixed at construction and may be null, in which case the data is still parsed
 * but not delivered.
 */
package com.yolanda.health.qnblesdk.event;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.model.BleScaleData;
import com.dravanex.scale.model.ScaleMeasuredBean;
import com.yolanda.health.qnblesdk.listener.QNDataListener;
import com.yolanda.health.qnblesdk.out.QNBleDevice;
import com.yolanda.health.qnblesdk.out.QNScaleData;
import com.yolanda.health.qnblesdk.out.QNScaleStoreData;
import com.yolanda.health.qnblesdk.out.QNUser;

import java.util.ArrayList;
import java.util.List;

public class DataEventReceiver extends BroadcastReceiver {
	private QNBleDevice device;
	private QNUser user;
	private QNDataListener listener;

	public DataEventReceiver(@NonNull QNBleDevice device, @NonNull QNUser user, QNDataListener dataListener) {
		this.device = device;
		this.user = user;
		this.listener = dataListener;
	}

	public void setDevice(QNBleDevice device) {
		this.device = device;
	}

	public void setUser(QNUser user) {
		this.user = user;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		if (device == null) {
			QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的设备为null");
			return;
		}

		if (user == null) {
			QNLogUtils.logAndWrite("DataEventReceiver", "当前绑定的用户为null");
			return;
		}

		// Actions that match no case leave the switch without a callback.
		switch (intent.getAction()) {
			// 体脂称发送过来的当前测量的数据
			case "com.dravanex.ble.BROADCAST_GET_REAL_TIME_DATA":
				ScaleMeasuredBean scaleMeasuredBeanData = intent.getParcelableExtra("com.dravanex.ble.EXTRA_MEASURED_DATA");
				String deviceMac = intent.getStringExtra("com.dravanex.ble.EXTRA_DEVICE_ADDRESS");
				BleScaleData scaleData = scaleMeasuredBeanData == null ? null : scaleMeasuredBeanData.getData();

				if (scaleData == null || deviceMac == null) {
					return;
				}

				// Only data from the bound device's MAC is forwarded; the comparison is exact and
				// case-sensitive.
				if (!device.getMac().equals(deviceMac)) {
					QNLogUtils.logAndWrite("DataEventReceiver", "获取数据的当前设备和传递绑定的设备不同:" + deviceMac + ";mCurDevice:" + device.getMac());
					return;
				}

				// Conversion is given the bound device and current user alongside the raw
				// measurement.
				QNScaleData qnScaleData = new QNScaleData().convertData(device, scaleData, user);
				if (listener != null) {
					listener.onGetScaleData(device, qnScaleData);
				}
				break;
			// 体脂称发送过来的获取到的离线数据
			case "com.dravanex.ble.BROADCAST_GET_STORE_DATA":
				ArrayList<ScaleMeasuredBean> storeData = intent.getParcelableArrayListExtra("com.dravanex.ble.EXTRA_STORE_DATA");
				if (storeData == null || storeData.isEmpty()) {
					return;
				}

				List<QNScaleStoreData> scales = new ArrayList<>();
				// Null entries and entries without data are skipped, so the listener may receive
				// an empty list if every entry is skipped.
				for (ScaleMeasuredBean scaleMeasuredBean : storeData) {
					if (scaleMeasuredBean != null && scaleMeasuredBean.getData() != null) {
						scales.add(new QNScaleStoreData().getStoreData(scaleMeasuredBean.getData(), this.device));
					}
				}
				if (listener != null) {
					listener.onGetStoredScale(device, scales);
				}
				break;
			// 体脂称发送过来的实时称重数据
			case "com.dravanex.ble.BROADCAST_GET_REAL_TIME_WEIGHT":
				// A missing extra yields 0, which is still reported as a weight.
				double weight = intent.getDoubleExtra("com.dravanex.ble.EXTRA_WEIGHT", 0);
				if (listener != null) {
					listener.onGetUnsteadyWeight(device, weight);
				}
				break;
			// 体脂称发送过来的电量数据
			case "com.dravanex.ble.BROADCAST_GET_BATTERY_DATA":
				int battery = intent.getIntExtra("com.dravanex.ble.EXTRA_BATTERY_DATA", 0);
				// A value of 0, which is also what a missing extra yields, counts as no reading
				// and is not reported.
				if (battery == 0) {
					return;
				}

				if (listener != null) {
					listener.onGetElectric(device, battery);
				}
				break;
		}
	}
}
