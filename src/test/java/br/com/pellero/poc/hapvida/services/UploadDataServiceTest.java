/*
 * Drives UploadDataService under Robolectric over a real MQTT connection. setUp gives the service
 * a fresh client id and starts it, makes paho's MqttService bindable, and connects a Host
 * subscriber whose messages collect in received. Binding the service is what makes it connect, and
 * the tests follow its life through the global broadcasts it sends, counted by action. They cover
 * the periodic test message, retained and empty publishes, disconnecting, the foreground
 * notification after the task is removed, and reconnecting after the broker drops the link.
 */
package br.com.pellero.poc.hapvida.services;

import static br.com.pellero.poc.hapvida.Host.TOPIC;
import static br.com.pellero.poc.hapvida.Host.received;
import static br.com.pellero.poc.hapvida.Host.waitFor;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;

import br.com.pellero.poc.hapvida.Host;
import br.com.pellero.poc.hapvida.R;
import br.com.pellero.poc.hapvida.utils.MqttHelper;

import java.util.UUID;

import org.eclipse.paho.android.service.MqttService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class UploadDataServiceTest {

    private Application app;
    private MqttClient listener;
    private ServiceController<UploadDataService> controller;
    private UploadDataService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.initMqtt();
        listener = Host.listen();
        // Android starts paho's MqttService for MqttAndroidClient; Robolectric needs its binder.
        MqttService mqttService = Robolectric.setupService(MqttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        // A random id per test keeps sessions from clashing on the broker; the lost-connection
        // test also reuses it to take the session over.
        UploadDataService.ClientID = "upload-" + UUID.randomUUID();
        controller = Robolectric.buildService(UploadDataService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        listener.disconnect();
        service.disconnect();
    }

    private long broadcasts(String action) {
        // This counts instead of just checking because reconnects repeat MQTT_CONNECTED and
        // MQTT_DISCONNECTED. The restart test waits for the second and third of each.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> action.equals(intent.getAction())).count();
    }

    private boolean broadcast(String action) {
        return broadcasts(action) > 0;
    }

    private void connect() throws InterruptedException {
        controller.bind();
        waitFor(() -> broadcast(UploadDataService.MQTT_CONNECTED));
    }

    @Test
    public void connectsPublishesATestMessageEveryTenSecondsAndDisconnects() throws Exception {
        assertTrue(broadcast(UploadDataService.MQTT_STARTED));
        connect();
        waitFor(() -> received.size() == 1);
        assertTrue(received.get(0).startsWith("Teste from UploadDataService"));
        // Moves the main looper's clock ten seconds ahead, which should fire the second periodic
        // test message.
        ShadowLooper.idleMainLooper(10, SECONDS);
        waitFor(() -> received.size() == 2);

        assertTrue(service.publish(TOPIC, "retained", true));
        // A null payload reaches the subscriber as the empty string, which is checked as the
        // fourth message.
        assertTrue(service.publish(TOPIC, null));
        waitFor(() -> received.size() == 4);
        assertEquals("", received.get(3));
        // received is expected to start empty with the new listener. After 300 ms of real time it
        // is still empty, so no retained message is left on TOPIC after the empty publish.
        MqttClient late = Host.listen();
        Thread.sleep(300);
        assertEquals(0, received.size());
        late.disconnect();

        // The assertion follows without waiting, so MQTT_DISCONNECTED must be broadcast before
        // disconnect returns.
        service.disconnect();
        assertTrue(broadcast(UploadDataService.MQTT_DISCONNECTED));
        assertTrue(!service.isConnected());
    }

    @Test
    public void removedTaskMovesToTheForegroundAndReconnects() throws Exception {
        // Removing the task should put the service in the foreground under notification id 10 and
        // start a new connection without any bind.
        service.onTaskRemoved(null);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_extension_black_24dp, notification.getSmallIcon().getResId());
        assertTrue((shadowOf(notification.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
        // Clearing here means the next started service can only come from sending the content
        // intent.
        shadowOf(app).clearStartedServices();
        notification.contentIntent.send();
        assertEquals(UploadDataService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification.Action open = notification.actions[0];
        assertEquals("Open", open.title);
        assertEquals(R.drawable.ic_new_releases_black_24dp, open.getIcon().getResId());
        assertEquals("br.com.pellero.poc.hapvida.MainActivity",
                shadowOf(open.actionIntent).getSavedIntent().getComponent().getClassName());
        waitFor(() -> broadcast(UploadDataService.MQTT_CONNECTED));
    }

    @Test
    public void lostConnectionRestartsInTheForegroundAfterTwoSeconds() throws Exception {
        connect();
        // paho's service lets go of its wake lock once the connect is through.
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        service.restartService();
        // Bound again after the restart, so it is not the started instance any more.
        controller.bind();
        waitFor(() -> broadcasts(UploadDataService.MQTT_CONNECTED) == 2);
        // A second client connecting under the same id makes the broker drop the service's
        // session, which the service reports as its second MQTT_DISCONNECTED.
        MqttClient sameId = new MqttClient(MqttHelper.getServerUri(), UploadDataService.ClientID, new MemoryPersistence());
        sameId.connect();
        waitFor(() -> broadcasts(UploadDataService.MQTT_DISCONNECTED) == 2);
        sameId.disconnect();
        // paho's service ends the lost connection on its own thread in real time.
        Thread.sleep(500);
        // Runs two seconds of main-looper time, the delay before the service goes back to the
        // foreground with id 10 and connects a third time.
        ShadowLooper.idleMainLooper(2, SECONDS);
        assertEquals(10, shadowOf(service).getLastForegroundNotificationId());
        waitFor(() -> broadcasts(UploadDataService.MQTT_CONNECTED) == 3);
    }
}
