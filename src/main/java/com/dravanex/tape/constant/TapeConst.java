package com.dravanex.tape.constant;

import java.util.UUID;

/**
 * Class Note:
 * 围度尺的蓝牙服务、帧格式与广播。
 * <p>
 * No file gives this device's ids or bytes: they are this SDK's own design, 16-bit ids on the
 * Bluetooth base UUID, used alike by the service and by the test stand-in.
 * The ruler only notifies; the app writes nothing to it. Every frame is laid out as
 * <pre>
 *   [0] FRAME_HEAD  [1] cmd  [2] frame length (head to checksum)  [3 .. n-2] payload  [n-1] checksum
 * </pre>
 * The checksum is the low byte of the sum of bytes 0 to n-2. Multi-byte numbers are big-endian and
 * unsigned.
 */
public interface TapeConst {

    /* ==============    tape ble service characteristic ==================*/

    /**
     * The local name the ruler advertises, by which QNBleApi.buildRulerDevice knows it.
     */
    String NAME_RULER = "QN-Ruler";

    UUID UUID_TAPE_SERVICES = UUID.fromString("0000ff60-0000-1000-8000-00805f9b34fb");
    /**
     * Ruler to app, by notification.
     */
    UUID UUID_TAPE_NOTIFY = UUID.fromString("0000ff61-0000-1000-8000-00805f9b34fb");

    /* ==============    frame ==================*/

    int FRAME_HEAD = 0xAA;

    int FRAME_OVERHEAD = 4;

    /**
     * 实时长度（拉尺过程中）: unit (UNIT_*), length in tenths of that unit (2 bytes).
     */
    int CMD_REAL_TIME_LENGTH = 0x01;

    /**
     * 确认长度（按下尺子的确认键）: same payload as CMD_REAL_TIME_LENGTH.
     */
    int CMD_RESULT_LENGTH = 0x02;

    /**
     * 尺子当前的长度单位
     */
    int UNIT_CM = 1;
    int UNIT_INCH = 2;

    /* ==============    broadcasts (read by RulerReceiver) ==================*/

    String ACTION_GET_REAL_TIME_LENGTH = "com.dravanex.tape.ACTION_GET_REAL_TIME_LENGTH";

    String ACTION_GET_RESULT_LENGTH = "com.dravanex.tape.ACTION_GET_RESULT_LENGTH";

    /**
     * double, in the unit of EXTRA_LENGTH_UNIT.
     */
    String EXTRA_LENGTH = "com.dravanex.tape.EXTRA_LENGTH";

    /**
     * int, one of UNIT_*.
     */
    String EXTRA_LENGTH_UNIT = "com.dravanex.tape.EXTRA_LENGTH_UNIT";
}
