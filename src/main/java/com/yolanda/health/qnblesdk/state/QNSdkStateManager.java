package com.yolanda.health.qnblesdk.state;

/**
 * The SDK-wide connection state of the bound device, as the connection receivers last set it
 * (0 disconnected, 1 connected, 2 connecting, 3 disconnecting, 4 ready).
 */
public class QNSdkStateManager {

    private static final QNSdkStateManager INSTANCE = new QNSdkStateManager();

    private volatile int deviceState;

    private QNSdkStateManager() {
    }

    public static QNSdkStateManager getInstance() {
        return INSTANCE;
    }

    public void setDeviceState(int deviceState) {
        this.deviceState = deviceState;
    }
}
