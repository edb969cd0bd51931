/*
 * Keeps a long-lived MQTT connection in a service and publishes a timestamped test message every
 * 10 s while connected. Binding to the service or moving it to the background calls connect, and
 * that connect's success callback starts the publishing loop on the handler. A lost connection
 * waits 2 s, then puts the service in the foreground and reconnects. The client, the running
 * instance and the connected flag are static and shared by all callers, and the flag changes only
 * through broadcastUpdate.
 */
package br.com.pellero.poc.hapvida.services;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;

import br.com.pellero.poc.hapvida.R;
import br.com.pellero.poc.hapvida.utils.LogUtils;
import br.com.pellero.poc.hapvida.utils.MqttHelper;

import java.util.ArrayList;
import java.util.Date;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class UploadDataService extends Service {

    private static final String TAG = LogUtils.makeLogTag(UploadDataService.class);
    public final static String MQTT_STARTED = "com.mqtt.service.started";
    public static final String MQTT_CONNECTED = "com.mqtt.connected";
    public static final String MQTT_DISCONNECTED = "com.mqtt.disconnected";
    public static final String MQTT_CONNECT_FAIL = "com.mqtt.connect.failed";
    public static final String MQTT_DATA = "com.mqtt.indata";
    public static final String APP_DATA = "some_data";
    public static final String NOTIFICATIONS = "ar4.notification.RECEIVED";
    /**
     * Set in onStartCommand and cleared in restartService; the publishing loop stops once it is
     * null, so a service that is only bound never publishes.
     */
    private static UploadDataService _instance;
    /**
     * Shared by every instance; disconnect and restartService set it to null, and connect() builds
     * a new one when needed.
     */
    private static MqttAndroidClient client;
    /**
     * Holds the last state broadcast, not a live check of the client: true after MQTT_CONNECTED or
     * MQTT_DATA, false after MQTT_CONNECT_FAIL or MQTT_DISCONNECTED.
     */
    private static Boolean mConnected = false;
    /**
     * Passed as the client id each time createMqttAndroidClient runs, so a change only affects
     * clients created afterwards.
     */
    public static String ClientID;
    private MqttConnectOptions options;
    private MqttConnectOptions mqttConnectOptions;
    private ArrayList<String> subs = new ArrayList<>();
    private Activity mainActivity;
    String algorithm = "ES256";
    Notification serviceRunningNotification;
    /**
     * Created on the thread that constructs the service, so the publishing loop runs on that
     * thread's looper.
     */
    Handler handler = new Handler();
    /**
     * Posted by actionCallback after each successful connect, it reposts itself every 10 s and
     * ends when the client is not connected or no instance is running.
     */
    Runnable runnableCode = new Runnable() {
        @Override
        public void run() {
            if (_instance == null)
                return;

            if (client.isConnected()) {
                Date now = new Date();
                publish(MqttHelper.getTelemetryTopic(), "Teste from UploadDataService, oh yeah!!" + now.toString());
                handler.postDelayed(runnableCode, 10000);
            } else {
                log("mq not connected.");
            }
        }
    };

    /**
     * Null before the first onStartCommand and after restartService.
     */
    public static UploadDataService getInstance() {
        return (_instance);
    }

    /**
     * Exceptions are only logged here, so options or client may still be null afterwards.
     */
    public void onCreate() {
        super.onCreate();
        LogUtils.LOGD(TAG, "OnCreate");
        try {
            options = MqttHelper.createMqttConnectOptions(getApplicationContext(), this.algorithm);
            // createMqttAndroidClient also stores the client in the static field.
            client = createMqttAndroidClient();
        } catch (Exception e) {
            LogUtils.LOGE(TAG, "onCreate: " + e.getMessage(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("start, connected: " + isConnected());
        // Set here rather than in onCreate, so only a started service counts as running.
        _instance = this;
        broadcastUpdate(MQTT_STARTED);
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    /**
     * Connects on bind when the tracked state is disconnected and hands back no binder.
     */
    public IBinder onBind(Intent intent) {
        log("bind, connected: " + isConnected());
        log("Instance == " + (this == _instance));
        if (!isConnected()) {
            connect();
        }
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // App removed from taskbar, BG service  should restart
        log("task removed");
        // With no activity set, a later connection loss drops the foreground state and vibrates.
        mainActivity = null;
        restartServiceInBG();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Tears down the client and stops the service; nothing here starts it again. MQTT_DISCONNECTED
     * is broadcast first, so isConnected turns false before the client goes.
     */
    public void restartService() {
        log("stopself");
        broadcastUpdate(MQTT_DISCONNECTED);
        this.client.unregisterResources();
        this.client.close();
        try {
            this.client.disconnect();
        } catch (MqttException e) {
            e.printStackTrace();
        }
        // The disconnect ends the client's handle, so the next connect makes a new client.
        client = null;

        // Clearing the instance ends the publishing loop at its next run.
        _instance = null;
        stopSelf();
        stopForeground(true);
    }

    /**
     * A null time throws when unboxed, and the app needs the vibrate permission for this call.
     */
    public void vibrate(Long time){
        Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(time);
    }

    public void setMainActivity(Activity _activity) {
        mainActivity = _activity;
    }

    /**
     * Puts the service in the foreground with a notification, then connects. The notification text
     * shows the tracked state at build time and is not updated later. Tapping it delivers a start
     * to this service, and the Open action launches the main activity.
     */
    public void restartServiceInBG() {
        Intent notificationIntent = new Intent(getApplicationContext(), this.getClass());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getService(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        serviceRunningNotification = new Notification.Builder(this)
                .setContentTitle("Service")
                .setContentText(isConnected() ? "Connected" : "Disconnected")
                .setSmallIcon(R.drawable.ic_extension_black_24dp)
                .setContentIntent(pendingIntent)
                .setTicker("ticker ?")
                .addAction(R.drawable.ic_new_releases_black_24dp,
                        "Open",
                        PendingIntent.getActivity
                                (getBaseContext(), 0, new Intent("android.intent.category.LAUNCHER").setClassName("br.com.pellero.poc.hapvida", "br.com.pellero.poc.hapvida.MainActivity"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
        // Notification id 10 is reused, so each call replaces the previous notification.
        startForeground(10, serviceRunningNotification);
        // Reuses the current client if it is still set.
        connect();
        log("Starting in BG");
    }


    /**
     * Assigns the static field as well as returning the client, so callers may ignore the result.
     */
    private MqttAndroidClient createMqttAndroidClient() {
        log("Create new client");
        client = new MqttAndroidClient(this, MqttHelper.getServerUri(), ClientID);
        return client;
    }

    /**
     * A null client is caught and logged. MQTT_DISCONNECTED is broadcast in every case, but client
     * is cleared only when disconnect does not throw.
     */
    public void disconnect() {
        log("disconnect...");
        try {
            client.unregisterResources();
            client.disconnect();
            client = null;
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            log("1disconnect exception: " + e.toString());
        } catch (java.lang.NullPointerException ne) {
            log("2disconnect exception:: " + ne.toString());
        }
        broadcastUpdate(MQTT_DISCONNECTED);
    }

    /**
     * Starts an asynchronous connect whose result arrives in actionCallback. A null client does
     * nothing, and errors thrown here are only logged with no broadcast, so the tracked state
     * stays as it was.
     */
    public void connect(MqttAndroidClient client, MqttConnectOptions options) {
        log("Connect");
        try {
            if (client != null) {
                IMqttToken token = client.connect(options);
                client.setTraceEnabled(true);
                token.setActionCallback(actionCallback);
                // Message, delivery and connection-loss events come through mqttCallback.
                client.setCallback(mqttCallback);
            }
        } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
            LogUtils.LOGE(TAG,"connect: " + e.getMessage(), e);
        } catch (java.lang.NullPointerException ne) {
            LogUtils.LOGE(TAG, "connect: " + ne.getMessage(), ne);
        } catch ( Exception e) {
            LogUtils.LOGE(TAG, "connect: " + e.getMessage(), e);
        }
    }

    public void connect() {
        log("Connect: " + client);
        // Builds a client only when none is held; an existing one is reused with the stored
        // options.
        if (this.client == null) {
            this.client = createMqttAndroidClient();
        }
        connect(client, this.options);
    }


    /**
     * Gets the result of each connect: success marks the state connected and starts the publishing
     * loop, and failure marks it disconnected.
     */
    private IMqttActionListener actionCallback = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken asyncActionToken) {
            log("onconnect");
            broadcastUpdate(MQTT_CONNECTED);
            handler.post(runnableCode);
        }

        @Override
        public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
            log("onconnect fail " + exception.toString());
            broadcastUpdate(MQTT_CONNECT_FAIL);
        }
    };


    private MqttCallbackExtended mqttCallback = new MqttCallbackExtended() {
        @Override
        public void connectComplete(boolean reconnect, String serverURI) {
            LogUtils.LOGD(TAG, "connectComplete");
        }

        // Marks the state disconnected, then after 2 s calls restartServiceInBG to reconnect; the
        // 1 s ticks do nothing.
        @Override
        public void connectionLost(Throwable cause) {
            broadcastUpdate(MQTT_DISCONNECTED);
            client.unregisterResources();
            if (null != cause) {
                LogUtils.LOGD(TAG, "connection lost: " + cause.getMessage() + " ");
                LogUtils.LOGE(TAG, "connectionLost: ", cause);
            }
            // Only when no activity is set does the service leave the foreground and vibrate for
            // 100 ms.
            if (mainActivity == null) {
                stopForeground(true);
                vibrate(100L);
            }
            new CountDownTimer(2000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    restartServiceInBG();
                }
            }.start();
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws Exception {
            LogUtils.LOGD(TAG, topic + " " + message.toString() + " dupe: " + message.isDuplicate());
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            log("delivery complete " + token.toString());
        }
    };

    /**
     * Sends topic and data extras without changing the tracked state or logging.
     */
    private void broadcastUpdate(final String action, final String topic, final String message) {
        final Intent intent = new Intent(action);
        intent.putExtra("topic", topic);
        intent.putExtra("data", message);
        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action) {
        log("Broadcast: " + action);
        final Intent intent = new Intent(action);

        // The flag is updated before sending, so a receiver that calls isConnected sees the new
        // state.
        if (action.equals(MQTT_CONNECTED) || action.equals(MQTT_DATA)) {
            mConnected = true;
        } else if (action.equals(MQTT_CONNECT_FAIL) || action.equals(MQTT_DISCONNECTED)) {
            mConnected = false;
        }
        // Sent with sendBroadcast, so receivers outside this process can get it too.
        sendBroadcast(intent);
    }


    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Subscribes at QoS 0; failures, including a null client, are only logged.
     */
    public void subscribe(String topic) {
        try {
            client.subscribe(topic, 0);
        } catch (Exception e) {
            log("Subscribe exception: " + e.toString());
        }
    }

    /**
     * Publishes without the retain flag.
     */
    public boolean publish(String topic, String msg) {
        if (client == null) return false;
        return publish(topic, msg, false);
    }


    /**
     * Returns true once the client accepts the message, and false when there is no client, the
     * client is not connected or publish throws. A null msg sends an empty retained message, which
     * by MQTT rules clears the topic's retained message.
     */
    public boolean publish(String topic, String msg, boolean retain) {
        if (client == null) return false;
        if (client.isConnected()) {
            MqttMessage mMsg = new MqttMessage(new byte[0]);
            if (msg == null) {
                mMsg.setRetained(true);
            }else {
                mMsg.setRetained(retain);
                mMsg.setPayload(msg.getBytes());
            }

            try {
                client.publish(topic, mMsg);
                return true;
            } catch (org.eclipse.paho.client.mqttv3.MqttException e) {
                log("Publish exception " + e.toString());
                return false;
            }
        }
        return false;
    }

    private static void log(String string) {
        LogUtils.LOGD(TAG, "log: " + string);
    }

    /**
     * Gives bound code the outer service and logs whether it is the running instance.
     */
    public class LocalBinder extends Binder {
        public UploadDataService getService() {
            // Return this instance so clients can call public methods
            log("getService: " + (UploadDataService.this == _instance));
            return UploadDataService.this;
        }
    }
}
