package com.dravanex.wrist.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dravanex.qnble.utils.QNLogUtils;
import com.dravanex.scale.utils.ConvertUtils;
import com.dravanex.wrist.model.WristCmd;

/**
 * Cuts a firmware image into sections of OTA_SECTION_PACKETS packets and builds the OTA frames of
 * WristCmdConst. WristBleService drives the steps through ACTION_OTA_UPGRADE broadcasts; after each
 * section the band's report (read from ff01) starts the next section, or the same one again when the
 * band found a bad checksum.
 */
public class OTAUpgradeCmdUtils implements WristCmdConst {

    private static final String TAG = "OTAUpgradeCmdUtils";

    private byte[] otaDatas;
    private int sendPacketNum;
    private int sendPacketTotalNum;
    /**
     * Packet number at which the current section ends.
     */
    private int sectionEndPacket;

    private OTAUpgradeCmdUtils() {
    }

    public static OTAUpgradeCmdUtils getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final OTAUpgradeCmdUtils instance = new OTAUpgradeCmdUtils();
    }

    /**
     * Takes a new image and starts from its first packet.
     */
    public void setOtaDatas(byte[] otaDatas) {
        this.otaDatas = otaDatas;
        sendPacketNum = 0;
        sectionEndPacket = 0;
        sendPacketTotalNum = otaDatas == null ? 0 : (otaDatas.length + OTA_PACKET_DATA - 1) / OTA_PACKET_DATA;
    }

    public static void sendBroadCast(Context context, String type, byte[] data) {
        Intent intent = new Intent("ACTION_OTA_UPGRADE");
        intent.putExtra("EXTRA_OTA_UPGRADE_TYPE", type);
        intent.putExtra("EXTRA_OTA_UPGRADE_DATA", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens the next section.
     *
     * @param report the band's report on the last section, or null at the start
     * @return the section-open command, or null when no section is left
     */
    public WristCmd startCheckWriteSection(byte[] report) {
        if (otaDatas == null) {
            return null;
        }
        int section = 0;
        if (report != null && report.length >= 7) {
            int reported = (int) ConvertUtils.toRevInt(report, 2, 2);
            if (report[6] == RESULT_OK) {
                section = reported + 1;
            } else {
                QNLogUtils.logAndWrite(TAG, "段校验失败，重发:" + reported);
                section = reported;
                sendPacketNum = reported * OTA_SECTION_PACKETS;
            }
        }
        int firstPacket = section * OTA_SECTION_PACKETS;
        if (firstPacket >= sendPacketTotalNum) {
            return null;
        }
        int packets = Math.min(OTA_SECTION_PACKETS, sendPacketTotalNum - firstPacket);
        sectionEndPacket = firstPacket + packets;
        int from = firstPacket * OTA_PACKET_DATA;
        int to = Math.min(otaDatas.length, sectionEndPacket * OTA_PACKET_DATA);
        int checksum = checksum(otaDatas, from, to);
        byte[] frame = new byte[]{KIND_OTA, KEY_OTA_SECTION, (byte) section, (byte) (section >> 8),
                (byte) packets, (byte) (packets >> 8), (byte) checksum, (byte) (checksum >> 8)};
        WristCmd cmd = new WristCmd(CODE_OTA, GROUP_INDEX_MIDDLE, frame, UUID_OTA);
        cmd.setNoResponse(true);
        return cmd;
    }

    /**
     * The next packet of the open section, or null when the section is all sent.
     */
    public WristCmd wirteSectionData(Context context) {
        if (otaDatas == null || sendPacketNum >= sectionEndPacket) {
            return null;
        }
        int from = sendPacketNum * OTA_PACKET_DATA;
        int length = Math.min(OTA_PACKET_DATA, otaDatas.length - from);
        byte[] frame = new byte[3 + length];
        frame[0] = KIND_OTA_PACKET;
        frame[1] = (byte) sendPacketNum;
        frame[2] = (byte) (sendPacketNum >> 8);
        System.arraycopy(otaDatas, from, frame, 3, length);
        sendPacketNum++;
        WristCmd cmd = new WristCmd(CODE_OTA, GROUP_INDEX_MIDDLE, frame, UUID_OTA);
        cmd.setNoResponse(true);
        return cmd;
    }

    /**
     * Reads the band's report on the section just sent.
     */
    public WristCmd getReadCmd() {
        WristCmd cmd = new WristCmd(CODE_OTA, GROUP_INDEX_MIDDLE, null, UUID_OTA);
        cmd.setCmdType(((KIND_OTA & 0xFF) << 8) | KEY_OTA_REPORT);
        cmd.setResponse(new byte[]{KIND_OTA, KEY_OTA_REPORT});
        return cmd;
    }

    /**
     * Ends the upgrade with the packet count and the checksum of the whole image.
     */
    public WristCmd finishOTA() {
        int checksum = otaDatas == null ? 0 : checksum(otaDatas, 0, otaDatas.length);
        byte[] frame = new byte[]{KIND_OTA, KEY_OTA_FINISH, (byte) sendPacketTotalNum, (byte) (sendPacketTotalNum >> 8),
                (byte) checksum, (byte) (checksum >> 8)};
        return new WristCmd(CODE_OTA, GROUP_INDEX_LAST, frame, UUID_CMD_WRITE);
    }

    public int getSendPacketNum() {
        return sendPacketNum;
    }

    public int getSendPacketTotalNum() {
        return sendPacketTotalNum;
    }

    /**
     * Sum of the bytes from..to-1, modulo 65536.
     */
    public static int checksum(byte[] data, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }
}
