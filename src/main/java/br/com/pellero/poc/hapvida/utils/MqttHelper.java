package br.com.pellero.poc.hapvida.utils;

import android.content.Context;

import br.com.pellero.poc.hapvida.R;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Date;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * MQTT settings of the app: the broker, the client id, the JWT password and the telemetry topic.
 * The broker is the system property mqtt.server, by default the cloud MQTT bridge whose JWT scheme
 * this follows.
 */
public class MqttHelper {

    private static final String DEFAULT_SERVER = "ssl://mqtt.googleapis.com:8883";
    private static final long TOKEN_LIFETIME_MILLIS = 60 * 60 * 1000;

    private static String projectId;
    private static String deviceId;

    public static void init(String projectId, String deviceId) {
        MqttHelper.projectId = projectId;
        MqttHelper.deviceId = deviceId;
    }

    public static String getServerUri() {
        return System.getProperty("mqtt.server", DEFAULT_SERVER);
    }

    public static MqttClient createMqttClient() throws MqttException {
        return new MqttClient(getServerUri(), "projects/" + projectId + "/devices/" + deviceId, new MemoryPersistence());
    }

    /**
     * MQTT 3.1.1 options whose password is a JWT for the project, signed with the app's EC key by
     * the given algorithm and valid for one hour.
     */
    public static MqttConnectOptions createMqttConnectOptions(Context context, String algorithm) throws Exception {
        Date now = new Date();
        String jwt = Jwts.builder()
                .setAudience(projectId)
                .setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + TOKEN_LIFETIME_MILLIS))
                .signWith(privateKey(context), SignatureAlgorithm.forName(algorithm))
                .compact();
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setUserName("unused");
        options.setPassword(jwt.toCharArray());
        return options;
    }

    public static String getTelemetryTopic() {
        return "/devices/" + deviceId + "/events";
    }

    /** The app's PKCS#8 EC P-256 key, shipped as a raw resource. */
    private static PrivateKey privateKey(Context context) throws Exception {
        try (InputStream in = context.getResources().openRawResource(R.raw.ec_private)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int read; (read = in.read(buffer)) > 0; ) bytes.write(buffer, 0, read);
            return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(bytes.toByteArray()));
        }
    }
}
