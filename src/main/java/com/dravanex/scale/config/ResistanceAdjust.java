package com.dravanex.scale.config;

import com.dravanex.scale.model.BleScaleData;

/**
 * Des:        阻抗值调整接口--对阻抗做矫正
 *
 */

public interface ResistanceAdjust {

    /**
     * 可以将scaleData原样返回，也可以对阻抗进行矫正后返回
     */
    BleScaleData adjustResistance(BleScaleData scaleData);
}
