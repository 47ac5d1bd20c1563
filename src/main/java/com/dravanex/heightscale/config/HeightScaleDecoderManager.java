/*
 * Holds one process-wide HeightScaleWifiDecoder reference behind a lazily created singleton;
 * getHeightScaleWifiDecoder returns null until a decoder is set.
 */
package com.dravanex.heightscale.config;

public class HeightScaleDecoderManager {

    /**
     * The holder class defers creating the instance until getInstance first runs, and JVM class
     * initialization makes that creation happen once.
     */
    private static class SingletonHolder {
        private static HeightScaleDecoderManager instance = new HeightScaleDecoderManager();
    }

    private HeightScaleDecoderManager() {

    }

    public static HeightScaleDecoderManager getInstance() {
        return HeightScaleDecoderManager.SingletonHolder.instance;
    }

    private HeightScaleWifiDecoder heightScaleWifiDecoder;

    /**
     * 设置包含WiFi解码信息的类
     *
     * @param heightScaleWifiDecoder  HeightScaleWifiDecoder
     */
    public void setHeightScaleWifiDecoder(HeightScaleWifiDecoder heightScaleWifiDecoder) {
        this.heightScaleWifiDecoder = heightScaleWifiDecoder;
    }

    /**
     * 获取当前连接的解码器，未连接时为null
     */
    public HeightScaleWifiDecoder getHeightScaleWifiDecoder() {
        return heightScaleWifiDecoder;
    }

}
