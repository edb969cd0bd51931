/*
 * Holds the two accepted connection state strings and checks a text against them.
 */
package br.com.pellero.poc.hapvida.enums;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ConnectionStates {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ConnectionStatesDef {}
    public final String key;
    public static final String DISCONNECTED = "disconnected";
    public static final String CONNECTED = "connected";

    public ConnectionStates(String key) {
        this.key = key;
    }

    /**
     * Returns the matching constant for an exact, case-sensitive match and throws for any other
     * text; a null key throws a NullPointerException from the string switch.
     */
    public static String parse(String key) throws Exception {
        switch (key) {
            case DISCONNECTED:
                return DISCONNECTED;
            case CONNECTED:
                return CONNECTED;
            default:
                throw new Exception("Value not valid : " + key);
        }
    }
}
