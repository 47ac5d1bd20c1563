package com.dravanex.scale.utils;

import android.util.SparseArray;

import com.dravanex.qnble.scanner.ScanRecord;
import com.dravanex.qnble.utils.QNLogUtils;

public class ScaleBleUtils {
    private static final String TAG = "ScaleBleUtils";
    /**
     * get Internal Model
     * @param scanRecord scan record of the device
     * @return the first two bytes of the manufacturer data as hex, "0000" if absent
     */
    public static String decodeInternalModel(ScanRecord scanRecord){
        String deviceModel="0000";
        SparseArray<byte[]> array=scanRecord.getManufacturerSpecificData();
        if(array!=null && array.size()>0){
            // Only the first manufacturer entry is read, whatever its company id key is.
            byte[] deviceModelBytes=array.valueAt(0);
            if(deviceModelBytes!=null && deviceModelBytes.length>1){
                // Byte arguments print as unsigned two-digit hex, so bytes 0x0F and 0xA2 give
                // "0FA2".
                deviceModel= String.format("%02X%02X",deviceModelBytes[0],deviceModelBytes[1]);
            }
        }
        QNLogUtils.log(TAG,"decodeInternalModel:"+deviceModel);
        return deviceModel;
    }

    /**
     * get device state. true = on, false = off
     * @param scanRecord scan record of the device
     * @return false only if the fourth manufacturer data byte is 1
     */
    public static boolean decodeState(ScanRecord scanRecord){
        SparseArray<byte[]> array=scanRecord.getManufacturerSpecificData();
        // The screen counts as on when there is no manufacturer data or the data has fewer than
        // four bytes.
        boolean screenOn = true;
        if(array != null && array.size()>0){
            byte[] bytes=array.valueAt(0);
            if(bytes != null && bytes.length > 3) {
                // Any fourth-byte value other than 1 counts as on.
                screenOn = (bytes[3] != 1);
            }
        }
        return screenOn;
    }
}
