// Stand-in device: the dual-mode Bluetooth and Wi-Fi scale (type 130).
package com.qn.stubs;

import com.dravanex.scale.constant.BleConst;
import com.dravanex.scale.constant.ScaleAdvertiseConst;
import com.dravanex.scale.decoder.CmdBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the dual-mode (Bluetooth and Wi-Fi) scale, type 130: an ordinary scale that also
 * takes a Wi-Fi setup in the frames DoubleDecoderImpl speaks (0x60 start, 0x62 name pieces, 0x64
 * password start, 0x66 password pieces, 0x69 confirm). It answers each with status 1 at byte 2,
 * reports whether it got every piece (0x6C) and then whether it joined the network (0x68): it joins
 * when the name and password match one of the access points it was given.
 */
public class DualModeScaleStandIn extends OrdinaryScaleStandIn {

    private final Map<String, String> accessPoints = new HashMap<>();
    private final TreeMap<Integer, byte[]> namePieces = new TreeMap<>();
    private final TreeMap<Integer, byte[]> passwordPieces = new TreeMap<>();
    private int nameCount;
    private int passwordCount;
    private int authMode = -1;
    private int secretMode = -1;
    private String joinedSsid;
    private int confirms;
    private int starts;
    private boolean silent;

    public DualModeScaleStandIn(String mac) {
        super(mac, 0x01, true, false, false, 90);
    }

    /** A silent scale counts the starts of a Wi-Fi setup but answers none */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void addAccessPoint(String ssid, String password) {
        accessPoints.put(ssid, password);
    }

    /**
     * The ordinary scale's advertisement with the dual-mode kind '0' in the payload's last byte
     * (index 11, ScaleAdvertiseConst.INDEX_DEVICE_KIND).
     */
    @Override
    public byte[] scanRecord(int modelHigh, int modelLow) {
        byte[] record = super.scanRecord(modelHigh, modelLow);
        record[record.length - 1] = ScaleAdvertiseConst.KIND_DOUBLE;
        return record;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        switch (value[0]) {
            case 0x60:
                starts++;
                if (silent) {
                    break;
                }
                nameCount = value[2];
                namePieces.clear();
                passwordPieces.clear();
                answer(0x61, 1);
                break;
            case 0x62:
                namePieces.put((int) value[2], payload(value));
                answer(0x63, 1);
                break;
            case 0x64:
                passwordCount = value[2];
                authMode = value[3];
                secretMode = value[4];
                answer(0x65, 1);
                break;
            case 0x66:
                passwordPieces.put((int) value[2], payload(value));
                answer(0x67, 1);
                if (passwordPieces.size() == passwordCount) {
                    boolean complete = namePieces.size() == nameCount;
                    answer(0x6C, complete ? 1 : 0);
                    String ssid = join(namePieces);
                    String password = join(passwordPieces);
                    boolean joined = complete && password.equals(accessPoints.get(ssid));
                    joinedSsid = joined ? ssid : null;
                    answer(0x68, joined ? 1 : 0);
                }
                break;
            case 0x69:
                confirms++;
                break;
            default:
                super.onWrite(characteristic, value);
        }
    }

    /** [cmd, length, status, sum] */
    private void answer(int cmd, int status) {
        notify(BleConst.UUID_IBT_READ, CmdBuilder.buildCmd(cmd, status));
    }

    /** the bytes between the sequence number and the sum */
    private static byte[] payload(byte[] frame) {
        byte[] p = new byte[frame.length - 4];
        System.arraycopy(frame, 3, p, 0, p.length);
        return p;
    }

    private static String join(TreeMap<Integer, byte[]> pieces) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] piece : pieces.values()) {
            out.write(piece, 0, piece.length);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public String getJoinedSsid() {
        return joinedSsid;
    }

    public int getAuthMode() {
        return authMode;
    }

    public int getSecretMode() {
        return secretMode;
    }

    public int getConfirms() {
        return confirms;
    }

    public int getStarts() {
        return starts;
    }
}
