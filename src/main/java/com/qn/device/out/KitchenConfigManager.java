/*
 * A lazily built singleton whose setConfig writes the kitchen unit into the shared scale config,
 * then passes peel and standby time to ScaleFoodietManager. A null config changes nothing.
 */
package com.qn.device.out;

import com.dravanex.scale.config.ScaleConfigManager;
import com.dravanex.scale.measure.ble.ScaleFoodietManager;
import com.dravanex.scale.model.BleScaleConfig;

/**
 * 厨房秤设置：单位存入秤端配置（QNFoodDecoderImpl.setUnit 从那里读），再交给 ScaleFoodietManager 写给已连接的秤。
 */
public class KitchenConfigManager {

    private static KitchenConfigManager instance;

    private KitchenConfigManager() {
    }

    /**
     * synchronized stops two threads that call it first at the same time from each building an
     * instance.
     */
    public static synchronized KitchenConfigManager getInstance() {
        if (instance == null) {
            instance = new KitchenConfigManager();
        }
        return instance;
    }

    public void setConfig(QNBleKitchenConfig config) {
        if (config == null) {
            return;
        }
        // QNUnit's kitchen codes are the scale config's kitchen unit codes (FoodietConst).
        BleScaleConfig scaleConfig = ScaleConfigManager.getInstance().getScaleConfig();
        scaleConfig.setScaleUnit(config.getUnit());
        ScaleConfigManager.getInstance().setScaleConfig(scaleConfig);
        ScaleFoodietManager.applyConfig(config.isPeel(), config.getStandbyTime());
    }
}
