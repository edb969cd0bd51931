/*
 * Runs StreamingDataService's intent handler under Robolectric against the MQTT setup in Host,
 * then checks the status broadcasts it sends and the payload a subscriber receives. setUp connects
 * that subscriber and registers a local receiver that records each broadcast in statuses as
 * "status packageId", so a test can compare the stages in order. tearDown disconnects the
 * subscriber after each test.
 */
package br.com.pellero.poc.hapvida.services;

import static br.com.pellero.poc.hapvida.Host.idle;
import static br.com.pellero.poc.hapvida.Host.received;
import static br.com.pellero.poc.hapvida.Host.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import br.com.pellero.poc.hapvida.Host;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamingDataServiceTest {

    /**
     * The action and both extra keys share this prefix, so the service must use the same strings;
     * otherwise the receiver hears nothing.
     */
    private static final String SERVICE = "br.com.pellero.poc.hapvida.enums.UploadDataService.";

    private final List<String> statuses = new ArrayList<>();
    private MqttClient listener;

    @Before
    public void setUp() throws Exception {
        Host.initMqtt();
        listener = Host.listen();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing PACKAGE_ID extra would read as 0 here, so the -3 expected in
                // missingPackageIdIsAnError must come from the service's own broadcast.
                statuses.add(intent.getStringExtra(SERVICE + "STATUS") + " " + intent.getIntExtra(SERVICE + "PACKAGE_ID", 0));
            }
        }, new IntentFilter(SERVICE + "ACTION"));
    }

    @After
    public void tearDown() throws Exception {
        listener.disconnect();
    }

    private void upload(Intent intent) {
        // onHandleIntent runs at once on the test thread instead of the IntentService worker.
        // LocalBroadcastManager delivers through the main looper, so idle() comes before statuses
        // is read.
        Robolectric.buildIntentService(StreamingDataService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    @Test
    public void uploadsOneIntentAndReportsEachStage() throws Exception {
        upload(new Intent().putExtra("data", "[{\"heartRate\":72}]").putExtra(SERVICE + "PACKAGE_ID", 4));
        assertEquals(List.of("connecting 4", "sending 4", "complete 4"), statuses);
        // The subscriber hears the publish on the MQTT client's thread, so the test polls instead
        // of asserting at once.
        waitFor(() -> received.size() == 1);
        assertEquals(List.of("[{\"heartRate\":72}]"), received);
    }

    @Test
    public void missingPackageIdIsAnError() {
        upload(new Intent().putExtra("data", "[]"));
        assertEquals(List.of("error -3"), statuses);
    }
}
