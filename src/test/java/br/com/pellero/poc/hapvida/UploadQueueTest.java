/*
 * Tests MainActivity's upload queue without a device: records go straight into activity.queueFile,
 * checkDispatchQueue is called by hand, and outcomes are read from the batches Host's listener
 * receives, the queue size and currentQueueState. The rules checked are batches of at most
 * fifteen, a minimum of three records unless a call is forced, a five-second hold after an error,
 * and removal of sent records only when an upload-status broadcast names the package just
 * dispatched.
 */
package br.com.pellero.poc.hapvida;

import static br.com.pellero.poc.hapvida.Host.idle;
import static br.com.pellero.poc.hapvida.Host.received;
import static br.com.pellero.poc.hapvida.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UploadQueueTest {

    /**
     * Prefix of the action and extra names in the broadcasts the activity receives and sends.
     */
    private static final String SERVICE = "br.com.pellero.poc.hapvida.enums.UploadDataService.";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private MqttClient listener;

    @Before
    public void setUp() throws Exception {
        Host.initMqtt();
        listener = Host.listen();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        listener.disconnect();
        activity.client.disconnect();
        controller.destroy();
    }

    private void queue(int count) throws IOException {
        // Each record is a small JSON object whose n is its position in the queue, so batch order
        // can be checked.
        for (int i = 0; i < count; i++)
            activity.queueFile.add(("{\"n\":" + i + "}").getBytes());
    }

    private static JsonArray batch(int index) {
        return JsonParser.parseString(received.get(index)).getAsJsonArray();
    }

    @Test
    public void queuedRecordsGoUpInBatchesOfAtMostFifteen() throws Exception {
        // 32 records make two full batches of 15 that go up unforced; the last 2 stay below the
        // minimum of three until a forced call sends them, with n 30 and 31 in queue order.
        queue(32);
        activity.checkDispatchQueue(false);
        waitFor(() -> received.size() == 2 && activity.getQueueSize() == 2);
        // Every run that follows the delivery has run: the 2 records below the minimum stay.
        Thread.sleep(200);
        idle();
        assertEquals(2, activity.getQueueSize());
        activity.checkDispatchQueue(true);
        waitFor(() -> received.size() == 3 && activity.getQueueSize() == 0);
        assertEquals(15, batch(0).size());
        assertEquals(15, batch(1).size());
        assertEquals(2, batch(2).size());
        assertEquals(31, batch(2).get(1).getAsJsonObject().get("n").getAsInt());
    }

    @Test
    public void dispatchWaitsForThreeRecordsUnlessForcedAndHoldsFiveSecondsAfterAnError() throws Exception {
        queue(2);
        // Two records without force: nothing is dispatched and no state is set.
        activity.checkDispatchQueue(false);
        idle();
        assertNull(activity.currentQueueState);

        // An error set just now blocks even a forced dispatch, while one set six seconds ago no
        // longer does.
        activity.currentQueueState = "error";
        activity.currentQueueStateDate = DateTime.now();
        activity.checkDispatchQueue(true);
        assertEquals("error", activity.currentQueueState);

        activity.currentQueueStateDate = DateTime.now().minusSeconds(6);
        activity.checkDispatchQueue(true);
        waitFor(() -> received.size() == 1 && activity.getQueueSize() == 0);
        assertEquals(2, batch(0).size());
    }

    @Test
    public void failedPublishIsAnErrorThatHoldsDispatchForFiveSeconds() throws Exception {
        String server = System.getProperty("mqtt.server");
        // The activity is built against loopback port 1, so its publish fails; the property is put
        // back at once so later tests reach the broker.
        System.setProperty("mqtt.server", "tcp://127.0.0.1:1");
        ActivityController<MainActivity> controller;
        try {
            controller = Robolectric.buildActivity(MainActivity.class).setup();
        } finally {
            System.setProperty("mqtt.server", server);
        }
        MainActivity offline = controller.get();
        for (int i = 0; i < 3; i++)
            offline.queueFile.add("{}".getBytes());
        offline.checkDispatchQueue(false);
        idle();
        assertEquals("error", offline.currentQueueState);
        // Four seconds on, still inside the five-second hold, the state is still error; the Joda
        // clock is restored in finally.
        DateTimeUtils.setCurrentMillisOffset(4000);
        try {
            offline.checkDispatchQueue(false);
        } finally {
            DateTimeUtils.setCurrentMillisSystem();
        }
        assertEquals("error", offline.currentQueueState);
        controller.destroy();
    }

    @Test
    public void uploadStatusRemovesTheSentRecordsOnlyForTheMatchingPackage() throws Exception {
        List<Integer> queueSizes = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                queueSizes.add(intent.getIntExtra(SERVICE + "QUEUE_SIZE", -1));
            }
        }, new IntentFilter(SERVICE + "UPDATE_UI"));
        queue(3);
        activity.checkDispatchQueue(false);
        // The pending streamingRunnable is removed so it cannot run while the status broadcasts
        // are sent by hand.
        activity.streamingHandler.removeCallbacks(activity.streamingRunnable);
        // A fourth record arrives after the first three were dispatched as package 1.
        queue(1);
        // A complete status for package 2 matches nothing sent and removes nothing; package 1
        // removes its three records and leaves the later one.
        broadcasts.sendBroadcastSync(status("complete", 2));
        assertEquals(4, activity.getQueueSize());
        broadcasts.sendBroadcastSync(status("complete", 1));
        assertEquals(1, activity.getQueueSize());
        broadcasts.sendBroadcastSync(status("error", 1));
        assertEquals("error", activity.currentQueueState);
        idle();
        // The UI-update broadcasts reach the receiver once the looper runs, and both report one
        // record left.
        assertEquals(List.of(1, 1), queueSizes);
    }

    private static Intent status(String status, int packageId) {
        return new Intent(SERVICE + "ACTION").putExtra(SERVICE + "STATUS", status).putExtra(SERVICE + "PACKAGE_ID", packageId);
    }
}
