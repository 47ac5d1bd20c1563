/*
 * Immutable pair of strings for the band service's foreground notification, set once in the
 * constructor and only read afterwards. Neither string is checked for null or empty.
 */
package com.dravanex.wrist.model;

/**
 * Title and text of the band service's foreground notification.
 */
public class WristServiceInfo {

    private String wristServiceTitle;
    private String wristServiceContent;

    public WristServiceInfo(String wristServiceTitle, String wristServiceContent) {
        this.wristServiceTitle = wristServiceTitle;
        this.wristServiceContent = wristServiceContent;
    }

    public String getWristServiceTitle() {
        return wristServiceTitle;
    }

    public String getWristServiceContent() {
        return wristServiceContent;
    }
}
