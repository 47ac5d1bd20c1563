/*
 * Drives TapeBleService against a RulerStandIn and records each callback the app's listener gets
 * through RulerReceiver as a short string. setUp wires and registers the receiver first and only
 * then starts the service, so the connection-state broadcasts sent during startup are already
 * heard. Each test moves the ruler and runs the main looper, then compares the recorded calls in
 * order. The calls list is shared by Recorder and the assertions, and tearDown unregisters the
 * receiver.
 */
package com.qn.device.out;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.dravanex.standin.RulerStandIn;
import com.dravanex.tape.ble.TapeBleService;
import com.dravanex.tape.constant.TapeConst;
import com.dravanex.tape.model.TapeUser;
import com.qn.device.constant.QNUnit;
import com.qn.device.listener.QNBleRulerListener;
import com.qn.device.receiver.RulerReceiver;
import com.qn.stubs.StandInDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Ruler jobs: TapeBleService → stand-in ruler → local broadcasts → RulerReceiver → the app's
 * QNBleRulerListener.
 */
@RunWith(RobolectricTestRunner.class)
public class RulerJobsTest {

    private static final String MAC = "C4:7B:00:00:07:01";

    private Application app;
    private RulerStandIn ruler;
    private RulerReceiver receiver;
    /**
     * Filled by Recorder in callback order; the assertions compare it as a whole, so both the
     * order and the count of calls matter.
     */
    private final List<String> calls = new ArrayList<>();
    private ServiceController<TapeBleService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // prepareHost returns the adapter the ruler is installed on, and install gives the
        // BluetoothDevice that buildRulerDevice wraps with its signal strength and advertisement.
        BluetoothAdapter adapter = StandInDevice.prepareHost(app);
        ruler = new RulerStandIn(MAC);
        BluetoothDevice bluetoothDevice = ruler.install(adapter, RulerStandIn.NAME);
        // The device as an app builds it from the ruler's advertisement.
        QNBleRulerDevice rulerDevice = QNBleApiTestSupport.initializedApi(app).buildRulerDevice(bluetoothDevice, -60,
                ruler.advertisement(), (code, msg) -> { });

        // What setBleRulerListener and connectRulerDevice do before starting the service.
        receiver = new RulerReceiver();
        receiver.setListener(new Recorder());
        receiver.register(app);
        // The receiver is given the device and registered before the service starts, so nothing
        // the service broadcasts at startup is missed.
        receiver.setRulerDevice(rulerDevice);
        // TapeUser carries the ruler's mac, model id and Bluetooth name from the built device into
        // the service's start intent.
        TapeUser tapeUser = new TapeUser();
        tapeUser.setUserId("");
        tapeUser.setMac(rulerDevice.getMac());
        tapeUser.setInternalModel(rulerDevice.getModeId());
        tapeUser.setBluetoothName(rulerDevice.getBluetoothName());
        TapeBleService.start(app, tapeUser);
        // Robolectric records the startService intent without running the service, so the intent
        // is taken here and the service is built, created and given one start command by hand.
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(TapeBleService.class, intent).create().startCommand(0, 1);
        idle();
    }

    @After
    public void tearDown() {
        // Unregistered so this test's receiver hears no later broadcasts.
        receiver.unregister(app);
    }

    @Test
    public void lengthsAndConnectionStatesReachTheListener() {
        // 652 mm in cm: 65.2
        ruler.pull(652);
        // pull gives the real-time reading and press turns the current length into the result, as
        // the expected order shows.
        ruler.press();
        // Destroying the service is what yields the disconnecting and disconnected calls at the
        // end of the list.
        service.destroy();
        idle();

        assertEquals(List.of("connecting", "connected", "realTime:65.2:" + QNUnit.HEIGHT_UNIT_CM,
                "result:65.2:" + QNUnit.HEIGHT_UNIT_CM, "disconnecting", "disconnected"), calls);
    }

    @Test
    public void aReadingInInches() {
        // Set before any pull so that both readings arrive in inches.
        ruler.setUnit(TapeConst.UNIT_INCH);
        // 762 mm / 25.4 = 30.0 in; 500 mm / 25.4 = 19.685 in, shown to a tenth: 19.7
        ruler.pull(762);
        ruler.pull(500);
        idle();

        // subList(2, ...) drops the connecting and connected calls from setUp, leaving only the
        // two readings.
        assertEquals(List.of("realTime:30.0:" + QNUnit.HEIGHT_UNIT_INCH, "realTime:19.7:" + QNUnit.HEIGHT_UNIT_INCH),
                calls.subList(2, calls.size()));
    }

    private void idle() {
        // Five passes, each running what is due on the main looper, so that work posted by earlier
        // work also runs before the assertions.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Turns each listener callback into a tag; lengths use Java's double text, so 65.2 appears as
     * 65.2 and a whole 30 as 30.0.
     */
    private class Recorder implements QNBleRulerListener {
        @Override
        public void onConnecting(QNBleRulerDevice device) {
            calls.add("connecting");
        }

        @Override
        public void onConnected(QNBleRulerDevice device) {
            calls.add("connected");
        }

        @Override
        public void onDisconnecting(QNBleRulerDevice device) {
            calls.add("disconnecting");
        }

        @Override
        public void onDisconnected(QNBleRulerDevice device) {
            calls.add("disconnected");
        }

        @Override
        public void onGetReceiveRealTimeData(QNBleRulerDevice device, double length, int unit) {
            calls.add("realTime:" + length + ":" + unit);
        }

        @Override
        public void onGetReceiveResultData(QNBleRulerDevice device, double length, int unit) {
            calls.add("result:" + length + ":" + unit);
        }
    }
}
