package com.dravanex.qnble.utils;

/**
 * Receives the SDK's log lines on the app's side (see QNExternalLogManager).
 */
public interface QNExternalLogListener {

    void onLog(String log);
}
