/*
 * Sends one text payload per intent over MQTT and reports its progress by local broadcast. On the
 * worker thread, onHandleIntent reads the data and package id, and sendData connects a new client
 * and publishes at QoS 1. The method then polls two volatile flags that the client's callback sets
 * on delivery or on connection loss. Each broadcast carries a status of connecting, sending,
 * complete or error together with the package id. The client is closed at the end of each intent.
 */
package br.com.pellero.poc.hapvida.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import br.com.pellero.poc.hapvida.utils.LogUtils;
import br.com.pellero.poc.hapvida.utils.MqttHelper;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class StreamingDataService extends IntentService {

    private static final String TAG = LogUtils.makeLogTag(StreamingDataService.class);
    /**
     * Both flags are written on the MQTT client's callback thread and read by the polling loop, so
     * they are volatile.
     */
    private volatile boolean finished = false;
    private volatile boolean success = false;
    /**
     * Sent with every status broadcast; it holds the current intent's id, or -1 before the first
     * intent.
     */
    private int packageId = -1;
    private MqttClient client;
    static MqttCallbackExtended mCallback;

    public StreamingDataService() {
        super("StreamingDataService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // The loop sleeps 100 ms while the count is at most 3000, so it waits up to 31 sleeps,
        // about 3.1 s, before giving up.
        long transmissionCheckIntervalMillis = 100;
        long maxTransmissionCheckIntervalMillis = 3000;
        long currentCheckIntervalMillis = 0;
        // Each intent waits for its own delivery.
        finished = false;
        success = false;

        try {
            String data = workIntent.getStringExtra("data");
            // The -3 default marks a missing extra and keeps it apart from the field's own -1.
            packageId = workIntent.getIntExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.PACKAGE_ID", -3);
            if (packageId == -3) {
                throw new Exception("No package id received");
            }
            updateStatus("connecting");
            // Connect failures that are not retried surface here as exceptions and end in the
            // error status.
            sendData(getApplicationContext(), data);
            // Wait for delivery until the timeout elapses
            while (!finished && currentCheckIntervalMillis <= maxTransmissionCheckIntervalMillis) {
                Thread.sleep(transmissionCheckIntervalMillis);
                currentCheckIntervalMillis += transmissionCheckIntervalMillis;
            }
            // A connection loss sets finished without success, and a timeout leaves finished
            // false; both report error.
            if (finished && success) {
                updateStatus("complete");
            } else {
                updateStatus("error");
            }
        } catch (Exception ex) {
            // Also reached by a missing package id or an interrupted sleep.
            updateStatus("error");
            LogUtils.LOGE(TAG, ex.getMessage());
            Log.d(TAG, "Enviou STATE_ACTION_ERROR");
        }
        // Runs after both success and error. The client is disconnected if connected, then closed.
        // Any failure here is ignored.
        try {
            if (client != null) {
                // The callback is detached first, so events from the closing client stop changing
                // the flags.
                client.setCallback(null);
                if (client.isConnected())
                    client.disconnect();
                client.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds ES256 connect options and a new client, connects with retries, then publishes data to
     * the telemetry topic. Only server-connect errors and lost connections are retried, 500 ms
     * apart, until 1500 ms have passed: three failed attempts bring the total to 500, 1000 and
     * 1500 and end the loop. Other MQTT errors are rethrown to onHandleIntent.
     */
    public void sendData (Context context, String data) throws Exception {
        String algorithm = "ES256";
        MqttConnectOptions connectOptions = MqttHelper.createMqttConnectOptions(context, algorithm);
        this.client = MqttHelper.createMqttClient();
        long retryIntervalMs = 500;
        long maxConnectRetryTimeElapsedMillis = 1500;
        long totalRetryTimeMs = 0;
        // Attached before connecting, so deliveryComplete and connectionLost reach this service's
        // flags.
        attachCallback(client);
        while (!client.isConnected() && totalRetryTimeMs < maxConnectRetryTimeElapsedMillis) {
            try {
                client.connect(connectOptions);
            } catch (MqttException e) {
                int reason = e.getReasonCode();
                LogUtils.LOGD(TAG, "An error occurred: " + e.getMessage());
                if (reason == MqttException.REASON_CODE_SERVER_CONNECT_ERROR || reason == MqttException.REASON_CODE_CONNECTION_LOST) {
                    LogUtils.LOGD(TAG, "Retrying in " + (retryIntervalMs / 1000.0) + " seconds.");
                    Thread.sleep(retryIntervalMs);
                    totalRetryTimeMs += retryIntervalMs;
                } else {
                    throw e;
                }
            }
        }
        String mqttTopic = MqttHelper.getTelemetryTopic();
        // The payload uses the platform's default charset; a missing data extra makes this throw.
        MqttMessage message = new MqttMessage(data.getBytes());
        // QoS 1 makes deliveryComplete fire once the broker acknowledges the message, and that is
        // what marks success.
        message.setQos(1);
        updateStatus("sending");
        client.publish(mqttTopic, message);
    }

    private void attachCallback(final MqttClient client) throws MqttException {
        mCallback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.w(TAG, "connectComplete");
            }

            @Override
            public void connectionLost(Throwable throwable) {
                // Only the first loss is logged; it ends the wait without setting success.
                if (!StreamingDataService.this.finished)  {
                    StreamingDataService.this.finished = true;
                    Log.w(TAG, "connectionLost");
                }
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // success is written before finished, so once the loop sees finished it also sees
                // success.
                StreamingDataService.this.success = true;
                StreamingDataService.this.finished = true;
            }
        };
        client.setCallback(mCallback);
    }

    /**
     * Goes out through LocalBroadcastManager, so only receivers in this app's process get it.
     */
    private void updateStatus(String status) {
        Intent localIntent = new Intent("br.com.pellero.poc.hapvida.enums.UploadDataService.ACTION")
                .putExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.STATUS", status)
                .putExtra("br.com.pellero.poc.hapvida.enums.UploadDataService.PACKAGE_ID", packageId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
