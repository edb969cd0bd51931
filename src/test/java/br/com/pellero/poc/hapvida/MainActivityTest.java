/*
 * Drives MainActivity through Robolectric from launch to the result it hands back. Each test
 * starts the activity with request code 7, steps through its dialogs by pressing buttons through
 * Host, and feeds stream values to the shared VsmDevice. It then checks the dialog text, the
 * batches a second MQTT client hears on the telemetry topic, the upload queue size and the JSON
 * result. setUp prepares the device, permissions, BLE service and MQTT listener before any
 * activity is built, and tearDown releases every activity started.
 */
package br.com.pellero.poc.hapvida;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static br.com.pellero.poc.hapvida.Host.dialog;
import static br.com.pellero.poc.hapvida.Host.idle;
import static br.com.pellero.poc.hapvida.Host.message;
import static br.com.pellero.poc.hapvida.Host.press;
import static br.com.pellero.poc.hapvida.Host.received;
import static br.com.pellero.poc.hapvida.Host.title;
import static br.com.pellero.poc.hapvida.Host.waitFor;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import ch.hevs.biovotion.vsm.core.VsmDevice;
import ch.hevs.biovotion.vsm.protocol.stream.StreamValue;
import ch.hevs.biovotion.vsm.protocol.stream.units.Algo1;
import ch.hevs.biovotion.vsm.protocol.stream.units.Algo2;
import ch.hevs.biovotion.vsm.protocol.stream.units.RawBoard;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The only address put in range, so each scan lists a single device.
     */
    static final String ADDRESS = "C0:FF:EE:00:00:01";

    /**
     * Every controller start() built, so tearDown can disconnect and destroy each; a test that
     * destroys one itself takes it out of this list first.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private MainActivity activity;
    private MqttClient listener;

    @Before
    public void setUp() throws Exception {
        VsmDevice.reset();
        VsmDevice.inRange.put(ADDRESS, "VSM-1");
        // Both location permissions are granted up front, so choosing a mode goes straight to the
        // scan unless a test denies them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Host.hostBleService();
        Host.initMqtt();
        // The listener subscribes before any activity starts, and listen() clears received, so
        // each test sees only its own uploads.
        listener = Host.listen();
    }

    @After
    public void tearDown() throws Exception {
        listener.disconnect();
        for (ActivityController<MainActivity> controller : started) {
            // Only a connected client is disconnected, since a test may start the activity against
            // an unreachable broker.
            if (controller.get().client.isConnected()) controller.get().client.disconnect();
            controller.destroy();
        }
    }

    private MainActivity start() {
        // Request code 7 is the result code that result() expects the activity to finish with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("request", 7);
        // setup() runs the activity through create, start and resume, so its first dialog is
        // already on screen.
        started.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        activity = started.get(started.size() - 1).get();
        return activity;
    }

    private ListView deviceList() {
        return dialog().findViewById(R.id.BTList);
    }

    /** Chooses a mode, picks the first device found and presses "Conectar". */
    private void connect(int mode) {
        // The mode dialog's positive button leads to simple mode and its negative one to
        // continuous mode, as the mode tests below use them.
        press(mode);
        shadowOf(deviceList()).performItemClick(0);
        press(BUTTON_POSITIVE);
        idle();
    }

    /**
     * One call sends one set of values, always in the order Algo1, Algo2, RawBoard.
     */
    private static void stream(int quality, int temperature) {
        for (StreamValue value : values(quality, temperature))
            VsmDevice.sharedInstance().streamController().send(value);
    }

    /**
     * quality is written to every quality field alike, so a single number decides whether all of
     * them pass; gsrPhase 20 with gsrAmplitude 40 comes out as gsrImpedance 1.72 in the uploaded
     * record.
     */
    private static List<StreamValue> values(int quality, int temperature) {
        Algo1 algo1 = new Algo1();
        algo1.hr = 72;
        algo1.hrQuality = quality;
        algo1.spO2Quality = quality;
        algo1.classActivityQuality = quality;
        Algo2 algo2 = new Algo2();
        algo2.respirationRateQuality = quality;
        algo2.energyQuality = quality;
        algo2.hrvQuality = quality;
        RawBoard rawBoard = new RawBoard();
        rawBoard.localTemp = temperature;
        rawBoard.barometerTemp = temperature;
        rawBoard.gsrPhase = 20;
        rawBoard.gsrAmplitude = 40;
        return List.of(new StreamValue(StreamValue.Type.Algo1, algo1), new StreamValue(StreamValue.Type.Algo2, algo2),
                new StreamValue(StreamValue.Type.RawBoard, rawBoard));
    }

    private JsonObject result() {
        // The result is read only once the activity is finishing, and it must carry the caller's
        // code 7.
        assertTrue(activity.isFinishing());
        assertEquals(7, shadowOf(activity).getResultCode());
        return JsonParser.parseString(shadowOf(activity).getResultIntent().getStringExtra("DataModel")).getAsJsonObject();
    }

    @Test
    public void startCreatesTheQueueTurnsBluetoothOnAndShowsTheBrokerState() {
        // Bluetooth is off before start and must be on after it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        assertTrue(new File(activity.getFilesDir(), "workout-data").exists());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertEquals("Modo de Aquisição", title());
        // With the default broker reachable, the mode dialog's message opens with the connected
        // state.
        assertTrue(message(), message().startsWith("Conexão com a base: Conectado"));
    }

    @Test
    public void startWithoutBrokerSaysNotConnected() {
        String server = System.getProperty("mqtt.server");
        // Loopback port 1 makes the connection fail; the property is put back in finally so later
        // tests reach the broker again.
        System.setProperty("mqtt.server", "tcp://127.0.0.1:1");
        try {
            start();
        } finally {
            System.setProperty("mqtt.server", server);
        }
        assertTrue(message(), message().startsWith("Conexão com a base: Não conectado"));
    }

    @Test
    public void backReturnsTheModelUnderTheCallersRequestCode() {
        start();
        // The neutral button on the mode dialog returns at once, and the model holds heartRate 0
        // because no data was read.
        press(BUTTON_NEUTRAL);
        assertEquals(0, result().get("heartRate").getAsInt());
    }

    @Test
    public void modeChoiceAsksForLocationPermission() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        start();
        // With both permissions denied, choosing a mode requests them, fine location second in the
        // request.
        press(BUTTON_POSITIVE);
        assertEquals(ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        // Request code 10 with grant result 0, PERMISSION_GRANTED, lets the flow carry on to the
        // scan.
        activity.onRequestPermissionsResult(10, new String[]{ACCESS_COARSE_LOCATION}, new int[]{0});
        idle();
        assertEquals("Dispositivos Encontrados", title());
    }

    @Test
    public void permissionRationaleAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        start();
        // With a rationale flagged for fine location, choosing a mode shows the rationale dialog,
        // whose neutral button asks again and, once granted, reaches the scan.
        press(BUTTON_NEGATIVE);
        assertEquals("Acesso a localização necessário", title());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        press(BUTTON_NEUTRAL);
        assertEquals("Dispositivos Encontrados", title());
    }

    @Test
    public void gpsOffOffersLocationSettingsOrReturnsToModes() {
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Activity.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start();
        press(BUTTON_POSITIVE);
        assertEquals("GPS DESATIVADO", title());
        // Negative then neutral lead back to the mode dialog without a scan.
        press(BUTTON_NEGATIVE);
        press(BUTTON_NEUTRAL);
        assertEquals("Modo de Aquisição", title());

        press(BUTTON_POSITIVE);
        // On the second round the GPS dialog's positive button opens the location settings and the
        // scan still goes on.
        press(BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals("Dispositivos Encontrados", title());
        assertEquals(1, deviceList().getCount());
    }

    @Test
    public void deviceListShowsEachDeviceOnceAndChecksTheChoice() {
        start();
        press(BUTTON_POSITIVE);
        assertEquals(1, deviceList().getCount());
        press(BUTTON_NEGATIVE);
        assertEquals("Modo de Aquisição", title());
        press(BUTTON_POSITIVE);
        // Going back and scanning again still lists the one device once, not twice.
        assertEquals(1, deviceList().getCount());

        // Pressing Conectar with nothing chosen shows a warning whose neutral button returns to
        // the list.
        press(BUTTON_POSITIVE);
        assertEquals("Nenhum dispositivo selecionado", message());
        press(BUTTON_NEUTRAL);
        shadowOf(deviceList()).performItemClick(0);
        // With a device chosen but Bluetooth off, connecting stops at the Bluetooth dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        press(BUTTON_POSITIVE);
        assertEquals("Bluetooth desligado", title());
    }

    @Test
    public void scanErrorShowsAnErrorAndReturns() {
        start();
        // Bluetooth is turned off after start, so the scan fails and the error dialog returns to
        // the caller.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        press(BUTTON_POSITIVE);
        idle();
        assertTrue(message(), message().startsWith("Erro ao procurar por dispositivo"));
        press(BUTTON_NEUTRAL);
        result();
    }

    @Test
    public void connectShowsTheLoadingDialogAndTheSignalQuality() throws Exception {
        start();
        connect(BUTTON_NEGATIVE);
        assertTrue(VsmDevice.sharedInstance().isConnected());
        assertEquals("Carregando dados", title());
        assertEquals("Aguardando dispositivo", message());
        // The screen goes off and on while the dialog shows; the dialog on screen is still updated.
        started.get(0).pause().resume();
        // Quality 40 is below the mark and 60 above it, so the dialog turns from Não OK to OK.
        stream(40, 30);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(message(), message().startsWith("Batimentos: Não OK\nOxigenação: Não OK"));
        stream(60, 0);
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(message(), message().startsWith("Batimentos: OK\nOxigenação: OK"));
        // Shifting the Joda clock 2.5 seconds with no new values is enough to show that the device
        // stopped sending; the system clock is restored before the check.
        DateTimeUtils.setCurrentMillisOffset(2500);
        ShadowLooper.idleMainLooper(1, SECONDS);
        DateTimeUtils.setCurrentMillisSystem();
        assertTrue(message(), message().startsWith("Dispositivo não está mandando dados"));

        // Destroyed while streaming: it hears the device no more, and its loop stops.
        waitFor(() -> activity.getQueueSize() == 0);
        // Removed from started so tearDown does not destroy it twice.
        started.remove(0).destroy();
        stream(40, 30);
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(0, activity.getQueueSize());
        // A zero next-task time means no task is left on the main looper, so the streaming loop
        // did not reschedule itself.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void streamValuesMergeIntoOneModelThatIsQueuedAndUploaded() throws Exception {
        start();
        connect(BUTTON_NEGATIVE);
        stream(40, 30);
        // One stream() call makes three queued records, the minimum batch, so exactly one upload
        // arrives.
        waitFor(() -> received.size() == 1);
        com.google.gson.JsonArray batch = JsonParser.parseString(received.get(0)).getAsJsonArray();
        assertEquals(3, batch.size());
        // The third record merges all three values: heartRate from Algo1, hrvQuality from Algo2,
        // localTemperature from RawBoard.
        JsonObject merged = batch.get(2).getAsJsonObject();
        assertEquals(72, merged.get("heartRate").getAsInt());
        assertEquals(40, merged.get("hrvQuality").getAsInt());
        assertEquals(30, merged.get("localTemperature").getAsInt());
        assertEquals(1.72, merged.get("gsrImpedance").getAsDouble(), 1e-9);
        assertTrue(merged.has("timestamp"));
        waitFor(() -> activity.getQueueSize() == 0);
    }

    @Test
    public void simpleModeEndsOnceEveryQualityPasses() throws Exception {
        start();
        connect(BUTTON_POSITIVE);
        // Quality 40 fails, so the mode goes on after its first batch of three is uploaded.
        stream(40, 25);
        waitFor(() -> received.size() == 1 && activity.getQueueSize() == 0);
        // Readiness holds after this Algo2, with 2 records left below the batch minimum.
        VsmDevice.sharedInstance().streamController().send(values(80, 25).get(0));
        VsmDevice.sharedInstance().streamController().send(values(80, 25).get(1));
        waitFor(() -> VsmDevice.sharedInstance().isDisconnected());
        // One task at a time, so the result is read as finish() hands it to the caller.
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(2);
        }
        // The two records left below the minimum still go up as a second batch when the mode ends.
        assertEquals(3, JsonParser.parseString(received.get(0)).getAsJsonArray().size());
        assertEquals(2, JsonParser.parseString(received.get(1)).getAsJsonArray().size());
        assertEquals(0, activity.getQueueSize());
        assertEquals(80, result().get("spO2Quality").getAsInt());
        ShadowLooper.idleMainLooper(3, SECONDS);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        byte[][] unpair = new byte[1][];
        // Parameter 48 holds 1 once simple mode has ended.
        new DeviceParameterManager(VsmDevice.sharedInstance()).readParameter(48, parameter -> unpair[0] = parameter.value());
        idle();
        assertEquals(1, unpair[0][0]);
    }

    @Test
    public void continuousModeStreamsUntilReturn() throws Exception {
        start();
        connect(BUTTON_NEGATIVE);
        stream(90, 30);
        stream(90, 30);
        waitFor(() -> received.size() == 2 && activity.getQueueSize() == 0);
        // A lone Algo1 leaves one record queued below the batch minimum, which the dialog reports
        // while the device stays connected.
        VsmDevice.sharedInstance().streamController().send(values(90, 30).get(0));
        ShadowLooper.idleMainLooper(1, SECONDS);
        assertTrue(message(), message().startsWith("Aguardando upload para a nuvem"));
        assertTrue(message(), message().endsWith("Pacotes restantes: 1"));
        assertTrue(VsmDevice.sharedInstance().isConnected());
        // Only the positive button ends continuous mode, disconnecting the device and returning
        // the last model.
        press(BUTTON_POSITIVE);
        idle();
        assertTrue(VsmDevice.sharedInstance().isDisconnected());
        assertEquals(72, result().get("heartRate").getAsInt());
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void failedConnectionShowsAnErrorAndReturns() {
        start();
        press(BUTTON_NEGATIVE);
        // The device leaves range after the scan listed it, so the connection to the chosen device
        // fails.
        VsmDevice.inRange.clear();
        shadowOf(deviceList()).performItemClick(0);
        press(BUTTON_POSITIVE);
        // Ten seconds of looper time let the failing attempt end and its error dialog appear.
        ShadowLooper.idleMainLooper(10, SECONDS);
        assertTrue(message(), message().startsWith("Erro de conexão com dispositivo"));
        press(BUTTON_NEUTRAL);
        result();
    }

    @Test
    public void eachDisconnectReasonHasItsErrorDialog() {
        // Each message starts with the reason code passed to drop(), followed by the text its
        // dialog shows.
        String[] messages = {"22 :Tente novamente", "133 :Erro ao preparar dispositivo", "8 :Falha na aquisição de dados", "19 :Tente novamente"};
        for (String expected : messages) {
            // A fresh activity is started each round; the finished ones stay in started for
            // tearDown.
            start();
            connect(BUTTON_NEGATIVE);
            VsmDevice.sharedInstance().drop(Integer.parseInt(expected.split(" ")[0]));
            idle();
            assertTrue(message(), message().startsWith(expected));
            press(BUTTON_NEUTRAL);
            result();
        }
    }
}
