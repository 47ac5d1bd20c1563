package com.qn.device.util;

import com.dravanex.qnble.scanner.ScanResult;
import com.dravanex.scale.utils.ScaleBleUtils;
import com.qn.device.bean.FileData;

/**
 * Checks a scanned scale against the models that the init file authorises.
 */
public class ModelValidator {

    /**
     * True when the internal model in the scale's advertisement is one of FileDataCache.models. A
     * device that checkScaleType does not type (the height scale) has its model read by
     * decodeModelId.
     */
    public static boolean isLegalModel(ScanResult scanResult) {
        String internalModel = ScaleBleUtils.isExtraSupportedDevice(scanResult)
                ? ScaleBleUtils.decodeModelId(scanResult) : ScaleBleUtils.decodeInternalModel(scanResult);
        if (internalModel == null) {
            return false;
        }
        for (FileData.ModelsBean bean : FileDataCache.models) {
            if (internalModel.equalsIgnoreCase(bean.getInternalModel())) {
                return true;
            }
        }
        return false;
    }
}
