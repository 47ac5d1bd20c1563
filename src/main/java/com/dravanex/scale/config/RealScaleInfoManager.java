/*
 * Creates its one instance lazily and holds one listener, which each set call replaces.
 */
package com.dravanex.scale.config;

/**
 * 秤端实时信息监听的持有者，解码器从这里取监听并在秤的单位变化时通知它
 */
public class RealScaleInfoManager {

    private static volatile RealScaleInfoManager instance;

    private RealScaleInfoListener realScaleInfoListener;

    private RealScaleInfoManager() {
    }

    public static RealScaleInfoManager getInstance() {
        if (instance == null) {
            synchronized (RealScaleInfoManager.class) {
                // Rechecked under the lock so that two threads that both passed the first check
                // still create only one instance; volatile makes that instance visible to other
                // threads.
                if (instance == null) {
                    instance = new RealScaleInfoManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null until a listener is set; the decoders then skip the notice.
     */
    public RealScaleInfoListener getRealScaleInfoListener() {
        return realScaleInfoListener;
    }

    public void setRealScaleInfoListener(RealScaleInfoListener realScaleInfoListener) {
        this.realScaleInfoListener = realScaleInfoListener;
    }
}
