package br.com.pellero.poc.hapvida;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import ch.hevs.ble.lib.core.BleService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import br.com.pellero.poc.hapvida.utils.MqttHelper;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * What the tests need of the host: Android's part (the bound BLE service, the main looper, the
 * dialogs on screen) and a second MQTT client that listens on the broker's telemetry topic.
 */
public final class Host {

    public static final String TOPIC = "/devices/hapvida-app/events";

    /** Payloads that reach the telemetry topic while listen() is on. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private Host() {
    }

    /** Android binds BleService for whoever asks; Robolectric needs to be told which binder. */
    public static void hostBleService() {
        Application app = RuntimeEnvironment.getApplication();
        BleService service = Robolectric.setupService(BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class), service.onBind(null));
    }

    public static void initMqtt() {
        Application app = RuntimeEnvironment.getApplication();
        MqttHelper.init(app.getString(R.string.projectId), app.getString(R.string.deviceId));
    }

    public static MqttClient listen() throws Exception {
        received.clear();
        MqttClient client = new MqttClient(MqttHelper.getServerUri(), "test-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        client.subscribe(TOPIC, 1, (topic, message) -> received.add(new String(message.getPayload())));
        return client;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while the broker answers on other threads. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 750 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    public static String message() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    public static String title() {
        return String.valueOf(shadowOf(dialog()).getTitle());
    }

    /** Presses a button of the dialog on screen. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        idle();
    }
}
