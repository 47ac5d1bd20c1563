package com.qn.device.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * The content of the vendor's init file (and of the config server's answer) once unpacked: the app
 * id and package names it is issued for, its time stamp, and the scale models it authorises.
 * FileDataParser fills it.
 */
public class FileData {

    private String appId;
    private long updateTimeStamp;
    /** Comma-joined package names; empty means every package is accepted */
    private String packageNameArray = "";
    /** 0: the file is checked again with the config server; any other value: offline only */
    private int serverType;
    private int fmf;
    private boolean resEncrypt;
    private boolean physique;
    private List<ModelsBean> models = new ArrayList<>();

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public long getUpdateTimeStamp() {
        return updateTimeStamp;
    }

    public void setUpdateTimeStamp(long updateTimeStamp) {
        this.updateTimeStamp = updateTimeStamp;
    }

    public String getPackageNameArray() {
        return packageNameArray;
    }

    public void setPackageNameArray(String packageNameArray) {
        this.packageNameArray = packageNameArray;
    }

    public int getServerType() {
        return serverType;
    }

    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public int getFmf() {
        return fmf;
    }

    public void setFmf(int fmf) {
        this.fmf = fmf;
    }

    public boolean isResEncrypt() {
        return resEncrypt;
    }

    public void setResEncrypt(boolean resEncrypt) {
        this.resEncrypt = resEncrypt;
    }

    public boolean isPhysique() {
        return physique;
    }

    public void setPhysique(boolean physique) {
        this.physique = physique;
    }

    public List<ModelsBean> getModels() {
        return models;
    }

    public void setModels(List<ModelsBean> models) {
        this.models = models;
    }

    @Override
    public String toString() {
        return "FileData{appId='" + appId + "', updateTimeStamp=" + updateTimeStamp
                + ", packageNameArray='" + packageNameArray + "', serverType=" + serverType
                + ", fmf=" + fmf + ", resEncrypt=" + resEncrypt + ", physique=" + physique
                + ", models=" + models + "}";
    }

    /**
     * One authorised scale: its model name, the internal model it advertises and its default
     * algorithm (method).
     */
    public static class ModelsBean {
        private final String model;
        private final String internalModel;
        private final int method;

        public ModelsBean(String model, String internalModel, int method) {
            this.model = model;
            this.internalModel = internalModel;
            this.method = method;
        }

        public String getModel() {
            return model;
        }

        public String getInternalModel() {
            return internalModel;
        }

        public int getMethod() {
            return method;
        }

        @Override
        public String toString() {
            return model + "/" + internalModel;
        }
    }
}
