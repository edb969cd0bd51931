package br.com.pellero.poc.hapvida;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import br.com.pellero.poc.hapvida.utils.LogUtils;
import br.com.pellero.poc.hapvida.utils.MqttHelper;
import br.com.pellero.poc.hapvida.utils.QueueConverter;

import com.squareup.tape2.ObjectQueue;
import com.squareup.tape2.QueueFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.joda.time.DateTime;

/**
 * Activity base that buffers records in a file-backed queue and publishes them over MQTT in
 * batches. The state string moves started -> sending -> complete or error, and each step runs when
 * streamingRunnable is posted to streamingHandler.
 */
public class BaseActivity extends AppCompatActivity {

    // Log
    private static final String TAG = LogUtils.makeLogTag(BaseActivity.class);

    // Transmission limits
    static final int MIN_TRANSMISSION_QUEUE = 3;
    /**
     * A dispatch waits for MIN_TRANSMISSION_QUEUE records unless forced, and one batch holds at
     * most 15. With 40 queued, the first dispatch peeks 15 and leaves 25.
     */
    static final int MAX_TRANSMISSION_BLOCK = 15;

    // variables to controll records sent
    private int recordsSent = 0;


    // Queue
    QueueConverter converter = new QueueConverter();
    /**
     * The queue lives in the app files directory, so unsent records stay on disk until
     * clearQueueFile removes them.
     */
    QueueFile queueFile;

    ObjectQueue<String> queue;

    // Data Streaming State machine
    // started -> sending -> complete
    // started -> sending -> error
    volatile String currentQueueState = null;
    /**
     * Reference time for the 5-second pause after an error in checkDispatchQueue.
     */
    DateTime currentQueueStateDate = new DateTime();

    /**
     * Incremented once per dispatch attempt and only logged.
     */
    protected  int packageId = 0;

    // CONNECTION CLIENT
    MqttClient client;

    // CONNECTION CALLBACK
    static MqttCallbackExtended mCallback;

    /**
     * A failed connection attempt is only logged, so the queue still opens and records can
     * accumulate while offline.
     */
    protected void createQueue(String queueFileName) {

        File workoutDataFile = new File(getApplicationContext().getFilesDir(), queueFileName);


        try{
            testClientConnection();
        } catch (Exception e){
           Log.e(TAG, e.toString());
        }

        try {
            queueFile = new QueueFile.Builder(workoutDataFile).build();
            queue = ObjectQueue.create(queueFile, converter);
            checkDispatchQueue(false);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, e.getMessage());
        }
    }

    /**
     * Synchronized so two callers cannot start a batch at once. It returns without sending when
     * the queue is empty, when fewer than 3 records are queued and the send is not forced, while a
     * batch is in flight, or within 5 s of an error.
     */
    public synchronized void checkDispatchQueue(boolean forcesSend) {

        try {

            if (queueFile.isEmpty()) {
                return;
            }

            int queueSize = queueFile.size();

            if (!forcesSend && queueSize < MIN_TRANSMISSION_QUEUE) {
                return;
            }

            if (currentQueueState != null) {
                if (!currentQueueState.equals("complete") && !currentQueueState.equals("error")) {
                    return;
                }

                if (currentQueueState.equals("error")) {
                    // Example: an error 3200 ms ago gives 3.2 s, so this call returns and waits.
                    long diff = DateTime.now().getMillis() - currentQueueStateDate.getMillis();
                    double seconds = diff / 1000.0;
                    if(seconds < 5.0){
                        return;
                    }
                }
            }

            // Must be set before the post so dataStreaming takes the started branch.
            currentQueueState = "started";


                packageId++;
                Log.d(TAG, String.format("packageId %d",

                        packageId));

            // peek leaves records queued; they are removed only after delivery completes. A size
            // of 7 peeks 7, and a size of 20 peeks 15.
            List<String > datas = queue.peek( queueSize <= MAX_TRANSMISSION_BLOCK && queueSize >= 0 ? queueSize : MAX_TRANSMISSION_BLOCK);

            StringBuilder jArray = new StringBuilder("[");

            // How many records clearQueueFile removes once the batch is delivered.
            recordsSent = datas.size();

            // Joins the records with a comma and newline inside brackets. One record gives "[a]"
            // and an empty list gives "[]".
            for(int i = 0; i< datas.size(); i++){
                if(i ==  datas.size()-1){
                    jArray.append(datas.get(i));
                }else{
                    jArray.append(datas.get(i)).append(",\n");
                }
            }

            jArray.append("]");

            this.streamingMessage = jArray.toString();

            streamingHandler.post(streamingRunnable);


        } catch (Exception ex) {
            // Posting in the error state only logs, and the next dispatch is held back for 5 s.
            currentQueueState = "error";
            currentQueueStateDate = new DateTime();
            streamingHandler.post(streamingRunnable);
            LogUtils.LOGE(TAG, ex.getMessage());
        }
    }


    protected int getRecordsSent(){
        return this.recordsSent;
    }

    public int getQueueSize(){
        return queueFile.size();
    }

    // MQTT
    public void testClientConnection() throws Exception {

        // One client is created and then reused across calls.
        if (client == null) {
            this.client = MqttHelper.createMqttClient();
        }

        String authType = "ES256";
        MqttConnectOptions options = MqttHelper.createMqttConnectOptions(this, authType);


        // 500 ms = Connect retry interval
        final long MQTT_CONNECT_RETRY_INTERVAL = 500L;

        // 1500 ms = Max. retry period
        final long MQTT_MAX_CONNECT_RETRY_TIME_ELAPSED = 1500L;

        long totalRetryTime = 0L;

        attachCallback(client);

        // Retry connecting until connected or the max. retry period has elapsed.
        while (!client.isConnected() && totalRetryTime < MQTT_MAX_CONNECT_RETRY_TIME_ELAPSED) {

            try {

                client.connect(options);

            } catch (MqttException e) {

                // Only the two listed codes are retried, 500 ms apart. That allows three attempts
                // in 1500 ms, after which the method returns without throwing even if still
                // unconnected. Any other code sets error and rethrows.
                int reason = e.getReasonCode();
                LogUtils.LOGD(TAG, "An error occurred: " + e.getMessage());

                // Only these reason codes are retried
                if (reason == MqttException.REASON_CODE_CONNECTION_LOST
                        || reason == MqttException.REASON_CODE_SERVER_CONNECT_ERROR) {

                    LogUtils.LOGD(TAG, "Retrying in " + MQTT_CONNECT_RETRY_INTERVAL / 1000.0 + " seconds.");

                    // Blocks the calling thread for the whole retry period.
                    Thread.sleep(MQTT_CONNECT_RETRY_INTERVAL);

                    totalRetryTime = totalRetryTime + MQTT_CONNECT_RETRY_INTERVAL;

                } else {
                    currentQueueState = "error";
                    throw e;
                }
            }
        }

    }

    /**
     * Publishes one batch at QoS 1, then posts the runnable so the sending branch waits for
     * delivery. An empty payload is not published, but the state still becomes sending.
     */
    public void sendData(Context context, String data) throws Exception {

        testClientConnection();

        String pubTopic = MqttHelper.getTelemetryTopic();

        MqttMessage message = new MqttMessage(data.getBytes());
        message.setQos(1);
        Log.d("JSON", data);

        // Set before publish so a quick deliveryComplete, which sets complete, is not overwritten
        // afterwards. The flags and the wait start over for each batch.
        finished = false;
        success = false;
        sendingWait = 0;
        currentQueueState = "sending";


        if(!data.equals("")){
            client.publish(pubTopic, message);
        }
        streamingHandler.post(streamingRunnable);

    }

    /**
     * Removes the delivered batch, or everything left if the queue is now shorter than
     * recordsSent, once: a second run for the same batch removes nothing. If records remain it
     * dispatches again, still subject to the 3-record minimum. If the state has changed meanwhile,
     * the next run follows the new state.
     */
    private void clearQueueFile() {

        if (currentQueueState.equals("complete")) {
            if (queueFile != null) {

                if (queue == null) queue = ObjectQueue.create(queueFile, converter);
                Log.d(TAG, "Tamanho: " +queue.size());

                try {
                    if(queue.size() >= getRecordsSent()){
                        queue.remove(getRecordsSent());
                    }else{
                        queue.remove(queue.size());
                    }
                    recordsSent = 0;

                }catch (IOException e){
                    e.printStackTrace();
                }
                if(queue.size() > 0){
                    checkDispatchQueue(false);
                }

            }
        }else{
            streamingHandler.post(streamingRunnable);
        }
    }

    // HANDLES CALLBACK
    private volatile boolean finished = false;
    private volatile boolean success = false;
    // How long the current batch has waited for its delivery result, in ms.
    private long sendingWait = 0;

    private void attachCallback(MqttClient mqtt) throws MqttException{
        // These callbacks run on the MQTT client's thread. They only change state and post to
        // streamingHandler, so dataStreaming runs on the handler's thread.
        mCallback = new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                Log.w(TAG,"connectComplete");

            }

            @Override
            public void connectionLost(Throwable cause) {
                // Reports a lost connection only while finished is false.
                if(!finished){
                    finished = true;

                    Log.w(TAG,"connectionLost");

                    currentQueueState = "error";
                    currentQueueStateDate = new DateTime();
                    streamingMessage = "connectionLost";
                    streamingHandler.post(streamingRunnable);
                }

            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                // At QoS 1 this runs once the broker acknowledges the publish.
                success = true;
                currentQueueState = "complete";
                finished = true;
                streamingHandler.post(streamingRunnable);
            }
        };
        mqtt.setCallback(mCallback);

    }

    // Executions
    String streamingMessage = "";
    Handler streamingHandler = new Handler();
    /**
     * Hands over the pending message and clears it, so a later post with no new message runs with
     * "". It clears before the hand-over, so a message that a dispatch sets meanwhile is kept.
     */
    Runnable streamingRunnable = new Runnable() {
        @Override
        public void run() {
            String message = streamingMessage;
            streamingMessage = "";
            dataStreaming(message);
        }
    };


    private void dataStreaming() {
        dataStreaming("");
    }


    private void dataStreaming(String data) {

        Log.d(TAG, String.format("Data Streaming State: %s", currentQueueState));
        switch (currentQueueState) {
            case "complete":
                clearQueueFile();
                break;
            case "connecting":
                break;

            case "started":

                if(data.equals("")){
                    Log.d("JSON", data);
                }
                try {
                    sendData(this, data);
                }catch (Exception e){
                    // A failed publish is an error, so the next dispatch retries after 5 s.
                    currentQueueState = "error";
                    currentQueueStateDate = new DateTime();
                    e.printStackTrace();
                }


                break;

            case "sending":

                // Checks every 100 ms by posting itself again while the wait stays at or below
                // 3000 ms, so the handler's thread is never blocked. It only sets the state; the
                // queue is cleared on a later run in the complete state.
                long period = 100;
                long max_count = 3000;

                // Wait for the delivery result, up to max_count ms
                if(!finished && sendingWait <= max_count){
                    sendingWait += period;
                    streamingHandler.postDelayed(streamingRunnable, period);
                    break;
                }

                if(!finished || !success){
                    currentQueueState = "error";
                    currentQueueStateDate = new DateTime();
                }else{
                    currentQueueState = "complete";
                }
                break;

            case "error":
                Log.e(TAG, data);
                break;
        }
    }

}
