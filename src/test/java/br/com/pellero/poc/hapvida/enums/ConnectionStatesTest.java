/*
 * Checks that ConnectionStates.parse maps the lower-case words "connected" and "disconnected" to
 * their constants, and that any other word, such as "online", throws with a message naming it.
 */
package br.com.pellero.poc.hapvida.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ConnectionStatesTest {

    @Test
    public void parseKnowsConnectedAndDisconnectedOnly() throws Exception {
        assertEquals(ConnectionStates.CONNECTED, ConnectionStates.parse("connected"));
        assertEquals(ConnectionStates.DISCONNECTED, ConnectionStates.parse("disconnected"));
        assertEquals("Value not valid : online", assertThrows(Exception.class, () -> ConnectionStates.parse("online")).getMessage());
    }
}
