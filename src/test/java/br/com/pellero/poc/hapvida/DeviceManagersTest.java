/*
 * Exercises DeviceParameterManager and DeviceConnectManager against the shared VsmDevice under
 * Robolectric, running the main looper by hand with idle() so queued answers arrive before each
 * assertion. setUp resets the shared device, puts one address in range and builds a fresh
 * parameter manager over it. The answers and gaps listeners append what they hear to one list,
 * which the tests compare in order. Single reads go through read(), which returns what its
 * listener received.
 */
package br.com.pellero.poc.hapvida;

import static br.com.pellero.poc.hapvida.Host.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.hevs.biovotion.vsm.core.VsmDescriptor;
import ch.hevs.biovotion.vsm.core.VsmDevice;
import ch.hevs.biovotion.vsm.parameters.Parameter;
import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;
import ch.hevs.biovotion.vsm.protocol.stream.units.Algo2;

import com.biovotion.android.gaphandler.VsmParametersReader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagersTest {

    private VsmDevice device;
    private DeviceParameterManager parameters;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        VsmDevice.reset();
        VsmDevice.inRange.put("C0:FF:EE:00:00:02", "VSM-1");
        device = VsmDevice.sharedInstance();
        device.setDescriptor(new VsmDescriptor("VSM-1", "C0:FF:EE:00:00:02"));
        parameters = new DeviceParameterManager(device);
    }

    /**
     * A one-element array carries the answer out of the lambda; the result is null when no
     * parameter arrived, as for an id never written.
     */
    private Parameter read(int id) {
        Parameter[] read = new Parameter[1];
        parameters.readParameter(id, parameter -> read[0] = parameter);
        idle();
        return read[0];
    }

    private final VsmParametersReader.ParameterReadListener answers = new VsmParametersReader.ParameterReadListener() {
        @Override
        public void onSuccess(int value) {
            heard.add("success " + value);
        }

        @Override
        public void onFailure(int errorCode) {
            heard.add("failure " + errorCode);
        }
    };

    private final DeviceParameterManager.GapRequestListener gaps = new DeviceParameterManager.GapRequestListener() {
        @Override
        public void onGapRequestStarted(int streamType, long lastCounter, long range) {
            heard.add("gap " + streamType + " " + lastCounter + " " + range);
        }

        @Override
        public void onGapRequestFinished() {
            heard.add("gap finished");
        }
    };

    @Test
    public void connectManagerConnectsStreamsUnpairsAndCloses() {
        Host.hostBleService();
        DeviceConnectManager manager = new DeviceConnectManager(RuntimeEnvironment.getApplication(), device, 10 * 1000);
        manager.connect();
        idle();
        assertTrue(manager.isConnected());
        assertFalse(manager.isConnecting());
        assertNotNull(manager.gapHandler());

        List<StreamValue> decoded = new ArrayList<>();
        manager.bindStreamListener(decoded::add);
        // The gap status is not stored, so its read fails and the stream's read hears that failure.
        manager.parameterManager().requestGapStatus(answers);
        manager.runDataStream();
        idle();
        manager.runDataStream();
        idle();
        manager.runDataStream();
        idle();
        StreamValue value = new StreamValue(StreamValue.Type.Algo2, new Algo2());
        device.streamController().send(value);
        idle();
        // Only the one value sent reaches the bound stream listener.
        assertEquals(List.of(value), decoded);

        // unpair sets the unpairing flag at once, but the clear-white-list write it causes lands
        // only after idle, reading back as the single byte 1.
        manager.unpair();
        assertTrue(manager.isUnpairing());
        idle();
        assertArrayEquals(new byte[]{1}, read(DeviceParameterManager.PARAMETER_TYPE_CLEAR_WHITE_LIST).value());
        // forgotDevice ends unpairing immediately, while the disconnect it leads to shows only
        // once the looper runs.
        manager.forgotDevice();
        assertFalse(manager.isUnpairing());
        idle();
        assertTrue(device.isDisconnected());
        manager.close();
    }

    @Test
    public void parameterReadsAndWritesAnswerTheirOwnListener() {
        assertNull(read(0x30));
        List<Boolean> written = new ArrayList<>();
        Parameter[] read = new Parameter[1];
        // The read of parameter 0 and the write of 0x30 are both pending when idle runs, yet each
        // listener gets only its own answer: the read's third byte is 5 and the write reports true
        // once.
        parameters.readParameter(0, parameter -> read[0] = parameter);
        assertTrue(parameters.writeParameter(0x30, (byte) 7, written::add));
        idle();
        assertEquals(5, read[0].value()[2]);
        assertEquals(List.of(true), written);
        assertArrayEquals(new byte[]{7}, read(0x30).value());
    }

    @Test
    public void gapRequestWritesNineLittleEndianBytesAndStatusOneFinishesIt() {
        parameters.registerGapListener(gaps);
        // 0x0000000100000203 tests the counter's width: byte 0 is stream type 3, the next four are
        // the counter's low 32 bits little-endian (3, 2, 0, 0, the high bit dropped), the last
        // four are range 16, while the gap listener hears the full value 4294967811.
        parameters.requestGap(3, 0x0000000100000203L, 16, answers);
        idle();
        assertArrayEquals(new byte[]{3, 3, 2, 0, 0, 16, 0, 0, 0}, read(DeviceParameterManager.PARAMETER_TYPE_REQUEST_GAP).value());
        assertEquals(List.of("gap 3 4294967811 16", "success 17"), heard);

        heard.clear();
        // Before any status is written the read fails with code 33; status 0 reads as a plain
        // success, and status 1 also tells the gap listener the request is finished.
        parameters.requestGapStatus(answers);
        idle();
        parameters.writeParameter(DeviceParameterManager.PARAMETER_TYPE_GAP_REQUEST_STATUS, (byte) 0, null);
        idle();
        parameters.requestGapStatus(answers);
        idle();
        parameters.writeParameter(DeviceParameterManager.PARAMETER_TYPE_GAP_REQUEST_STATUS, (byte) 1, null);
        idle();
        parameters.requestGapStatus(answers);
        idle();
        assertEquals(List.of("failure 33", "success 0", "success 1", "gap finished"), heard);
    }
}
