package br.com.pellero.poc.hapvida.utils;

import com.squareup.tape2.ObjectQueue;

import java.io.OutputStream;
import java.io.IOException;

/**
 * Turns a queued record's bytes into its JSON string and back, unchanged, in the platform default
 * charset that MainActivity queues them with.
 */
public class QueueConverter implements ObjectQueue.Converter<String> {

    @Override
    public String from(byte[] source) {
        return new String(source);
    }

    @Override
    public void toStream(String value, OutputStream sink) throws IOException {
        sink.write(value.getBytes());
    }
}
