/*
 * Holds the DataEventReceiver it is given at construction in a final field and stores nothing
 * else.
 */
package sdk.device.internal.adjust;

import com.qn.device.out.DataEventReceiver;

/**
 * 八电极访客数据的调整者：持有把数据交给应用的 DataEventReceiver（其设备、用户与监听者）。
 */
public class EightVisitorAdjustorImpl {

    private final DataEventReceiver receiver;

    public EightVisitorAdjustorImpl(DataEventReceiver receiver) {
        this.receiver = receiver;
    }
}
