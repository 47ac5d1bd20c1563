package com.qn.device.util;

import com.qn.device.bean.FileData;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds what the last accepted init file says, for the whole process: the app id it was issued
 * for, its time stamp, the authorised scale models and its switches.
 */
public class FileDataCache {

    public static String appId = "";
    public static long updateTimeStamp;
    public static int fmf;
    public static List<FileData.ModelsBean> models = new ArrayList<>();
    private static boolean resEncrypt;
    private static boolean physique;

    public static void save(FileData fileData) {
        appId = fileData.getAppId();
        updateTimeStamp = fileData.getUpdateTimeStamp();
        fmf = fileData.getFmf();
        models = new ArrayList<>(fileData.getModels());
        resEncrypt = fileData.isResEncrypt();
        physique = fileData.isPhysique();
    }

    /**
     * The authorised model whose internal model is modelId. A model the file does not name (the
     * auto-adjust scale's "0334", or no file yet) gets QNBleDevice's default name "Scale" and
     * method 0.
     */
    public static FileData.ModelsBean findByModelId(String modelId) {
        for (FileData.ModelsBean bean : models) {
            if (bean.getInternalModel().equalsIgnoreCase(modelId)) {
                return bean;
            }
        }
        return new FileData.ModelsBean("Scale", modelId, 0);
    }

    /**
     * Whether the file asks for encrypted (public) resistances
     */
    public static boolean isResEncryptEnabled() {
        return resEncrypt;
    }

    /**
     * Whether the file allows physiqueCalculation
     */
    public static boolean isPhysiqueSupported() {
        return physique;
    }
}
