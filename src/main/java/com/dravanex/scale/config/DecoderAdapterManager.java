/*
 * Holds one eagerly created instance with two fields, the dual-mode decoder and the WSP decoder,
 * each read and written through its own getter and setter. The fields have no synchronization, and
 * each getter returns null until its setter has run.
 */
package com.dravanex.scale.config;

import com.dravanex.scale.wsp.decoder.WspDoubleDecoderImpl;

/**
 * 保存当前连接的双模秤解码器，连接服务之外的代码（配网、WSP命令）通过它找到已连接的秤
 */
public class DecoderAdapterManager {

    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();

    /**
     * 已连接的双模秤（130）解码器，断开后为 null
     */
    private DoubleDecoderAdapter doubleDecoderAdapter;
    /**
     * 已连接的WSP秤解码器，服务销毁后为 null
     */
    private WspDoubleDecoderImpl doubleWspDecoderAdapter;

    /**
     * Private, so getInstance is the only way to reach this holder.
     */
    private DecoderAdapterManager() {
    }

    public static DecoderAdapterManager getInstance() {
        return INSTANCE;
    }

    public DoubleDecoderAdapter getDoubleDecoderAdapter() {
        return doubleDecoderAdapter;
    }

    public void setDoubleDecoderAdapter(DoubleDecoderAdapter doubleDecoderAdapter) {
        this.doubleDecoderAdapter = doubleDecoderAdapter;
    }

    public WspDoubleDecoderImpl getDoubleWspDecoderAdapter() {
        return doubleWspDecoderAdapter;
    }

    public void setDoubleWspDecoderAdapter(WspDoubleDecoderImpl doubleWspDecoderAdapter) {
        this.doubleWspDecoderAdapter = doubleWspDecoderAdapter;
    }
}
