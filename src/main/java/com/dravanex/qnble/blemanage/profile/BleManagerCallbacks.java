package com.dravanex.qnble.blemanage.profile;

/**
 * What a {@link BleManager} reports about its link. {@link BleProfileService} implements all of
 * them as connection broadcasts; managers extend this interface with their data callbacks.
 */
public interface BleManagerCallbacks {

    /**
     * connectGatt has been called.
     */
    void onDeviceConnecting();

    /**
     * The link is up; service discovery starts next.
     */
    void onDeviceConnected();

    /**
     * A disconnect was asked for and is under way.
     */
    void onDeviceDisconnecting();

    /**
     * The link is down (asked for, lost or failed).
     */
    void onDeviceDisconnected();

    /**
     * The link dropped without being asked to; onDeviceDisconnected follows.
     */
    void onLinklossOccur();

    /**
     * Services were discovered and the required ones are present.
     */
    void onServicesDiscovered();

    /**
     * Every request of the manager's initGatt queue has completed.
     */
    void onDeviceReady();

    /**
     * No link came up within {@link com.dravanex.qnble.scanner.ScanConfig#getConnectOutTime()}.
     */
    void onConnectOutTime();

    void onError(String message, int errorCode);
}
