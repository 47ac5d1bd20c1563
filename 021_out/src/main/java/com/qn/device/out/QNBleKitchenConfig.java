package com.qn.device.out;

/**
 * 厨房秤设置，由 setBleKitchenDeviceConfig 交给 KitchenConfigManager；其内容由厨房秤的命令决定。
 */
public class QNBleKitchenConfig {
}
