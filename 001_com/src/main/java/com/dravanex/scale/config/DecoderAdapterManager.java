package com.dravanex.scale.config;

/**
 * 保存当前连接的双模秤解码器，连接服务之外的代码（配网）通过它找到已连接的秤
 */
public class DecoderAdapterManager {

    private static final DecoderAdapterManager INSTANCE = new DecoderAdapterManager();

    /**
     * 已连接的双模秤（130）解码器，断开后为 null
     */
    private DoubleDecoderAdapter doubleDecoderAdapter;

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
}
