package com.dravanex.qnble.utils;

/**
 * Hands the lines that QNLogUtils writes on to the app's log listener (QNBleApi.setLogListener).
 * With no listener set, the lines go nowhere.
 */
public class QNExternalLogManager {

    private static final QNExternalLogManager INSTANCE = new QNExternalLogManager();

    private volatile QNExternalLogListener qnExternalLogListener;

    private QNExternalLogManager() {
    }

    public static QNExternalLogManager getInstance() {
        return INSTANCE;
    }

    public void setQnExternalLogListener(QNExternalLogListener listener) {
        this.qnExternalLogListener = listener;
    }

    /**
     * Called by QNLogUtils for every line, whether or not logcat or file output is on.
     */
    public void onLog(String log) {
        QNExternalLogListener listener = qnExternalLogListener;
        if (listener != null) {
            listener.onLog(log);
        }
    }
}
