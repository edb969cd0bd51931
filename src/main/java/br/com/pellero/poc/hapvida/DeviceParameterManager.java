/*
 * Turns parameter reads and writes on a VsmDevice into one-shot callbacks, and builds the gap
 * request that the gap handler asks for. Each request first adds its own ParameterListener to the
 * device's parameterController and then sends the read or write. That listener removes itself when
 * the answer it waits for arrives. The write paths match answers by parameter id, while the read
 * paths take the first read answer or read error they hear. Gap listeners in the shared
 * gapListeners list hear when a gap request is sent and when a status read reports the value 1.
 */
package br.com.pellero.poc.hapvida;

import android.support.annotation.NonNull;
import android.util.Log;

import ch.hevs.biovotion.vsm.core.VsmDevice;
import ch.hevs.biovotion.vsm.parameters.Parameter;
import ch.hevs.biovotion.vsm.parameters.ParameterController;
import ch.hevs.biovotion.vsm.parameters.ParameterListener;

import com.biovotion.android.gaphandler.VsmParametersReader;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class DeviceParameterManager implements VsmParametersReader {

    private static final String TAG = DeviceParameterManager.class.getSimpleName();
    public static final int PARAMETER_TYPE_CLEAR_WHITE_LIST = 0x30;
    /**
     * Parameter ids passed to the controller: the gap request is written with REQUEST_GAP, and its
     * progress is read with GAP_REQUEST_STATUS.
     */
    public static final int PARAMETER_TYPE_REQUEST_GAP = 0x11;
    public static final int PARAMETER_TYPE_GAP_REQUEST_STATUS = 0x21;
    /**
     * Every request goes through this device's parameterController, which holds all pending
     * one-shot listeners side by side.
     */
    private VsmDevice mDevice;

    /**
     * Callback for readParameter; it gets the read Parameter, or null when the read fails.
     */
    public interface ParameterReadListener {
        void onParameterRead(Parameter parameter);
    }

    /**
     * Callback for writeParameter; it gets true when the controller reports the write done and
     * false on a write error.
     */
    public interface ParameterWriteListener {
        void onParameterWrite(boolean success);
    }

    public DeviceParameterManager(VsmDevice device) {
        this.mDevice = device;
    }

    /**
     * Adds the listener before sending the read, so an early answer is not missed, then returns
     * what readRequest reports. The listener does not check the parameter id, so it completes on
     * the first read result the controller reports.
     */
    public boolean readParameter(int parameter, DeviceParameterManager.ParameterReadListener listener) {
        mDevice.parameterController()
                .addListener(new ParameterListener() {
                    // Write events belong to other requests, so this read stays pending.
                    @Override
                    public void onParameterWritten(@NonNull ParameterController parameterController, int parameterId) {
                    }

                    @Override
                    public void onParameterWriteError(@NonNull ParameterController parameterController, int parameterId, int errorCode) {
                    }

                    @Override
                    public void onParameterRead(@NonNull ParameterController parameterController, @NonNull Parameter readParameter) {
                        // A null listener is allowed; the internal listener still removes itself.
                        if (listener != null)
                            listener.onParameterRead(readParameter);
                        // Only this listener is removed, so other pending requests still hear
                        // their results.
                        mDevice.parameterController().removeListener(this);
                    }

                    @Override
                    public void onParameterReadError(@NonNull ParameterController parameterController, int i) {
                        // Failure arrives as a null Parameter, so the caller handles both outcomes
                        // in one method.
                        if (listener != null)
                            listener.onParameterRead(null);
                        mDevice.parameterController().removeListener(this);
                    }
                });


        return mDevice.parameterController().readRequest(parameter);
    }

    /**
     * Sends a one-byte value for parameterType. The listener, which may be null, gets true or
     * false once the write of parameterType answers; other events leave it pending.
     */
    public boolean writeParameter(int parameterType, byte value, ParameterWriteListener listener) {
        mDevice.parameterController()
                .addListener(new ParameterListener() {
                    @Override
                    public void onParameterWritten(@NonNull ParameterController parameterController, int parameterId) {
                        // Writes of other parameter ids answer other requests, so this one stays
                        // registered until its own id comes back.
                        if (parameterId != parameterType) return;
                        if (listener != null)
                            listener.onParameterWrite(true);
                        mDevice.parameterController().removeListener(this);
                    }

                    @Override
                    public void onParameterWriteError(@NonNull ParameterController parameterController, int parameterId, int errorCode) {
                        if (parameterId != parameterType) return;
                        if (listener != null)
                            listener.onParameterWrite(false);
                        mDevice.parameterController().removeListener(this);
                    }

                    @Override
                    public void onParameterRead(@NonNull ParameterController parameterController, @NonNull Parameter parameter) {
                    }

                    @Override
                    public void onParameterReadError(@NonNull ParameterController parameterController, int i) {
                    }
                });
        // The value is always sent as a single byte.
        Parameter parameter = Parameter.fromBytes(parameterType, new byte[]{value});
        return mDevice.parameterController().writeRequest(parameter);
    }

    @Override
    public void requestGap(int streamType, long lastCounter, long rangeSize, VsmParametersReader.ParameterReadListener parameterReadListener) {
        Log.d(TAG, "requestGap: streamType = " + streamType + " lastCounter " + lastCounter + " range " + rangeSize);
        // Gap listeners hear of the start before the write is queued, so they are told even if the
        // write later fails.
        for (GapRequestListener gapListener : gapListeners) {
            gapListener.onGapRequestStarted(streamType, lastCounter, rangeSize);
        }
        // Nine bytes: one for the stream type, four for the counter and four for the range, with
        // the last eight little-endian.
        ByteBuffer gapPayload = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        gapPayload.put((byte) streamType);
        // This buffer keeps the default big-endian order, so index 7 holds the lowest byte, and
        // reading indexes 7 down to 4 writes the low half little-endian. For lastCounter
        // 0x0102030405 the array is 00 00 00 01 02 03 04 05, and the payload gets 05 04 03 02,
        // dropping the 01.
        ByteBuffer longBuffer = ByteBuffer.allocate(8);
        longBuffer.putLong(lastCounter);
        byte[] lastCounterArray = longBuffer.array();
        // Lower four bytes of the counter, little-endian
        for (int i = 7; i >= 4; i--) {
            gapPayload.put(lastCounterArray[i]);
        }
        // The cast keeps the low 32 bits, so a range of 300 (0x12C) is written as 2C 01 00 00.
        gapPayload.putInt((int) rangeSize);
        Parameter gapRequestParameter = Parameter.fromBytes(PARAMETER_TYPE_REQUEST_GAP, gapPayload.array());
        mDevice.parameterController().addListener(new ParameterListener() {
            @Override
            public void onParameterWritten(@NonNull ParameterController parameterController, int parameter) {
                // Only the gap request's own write answers it.
                if (parameter != PARAMETER_TYPE_REQUEST_GAP) return;
                // Removed before calling out, so a new gap request started from onSuccess is not
                // answered by this listener.
                mDevice.parameterController().removeListener(this);
                Log.d(TAG, "requestGap onParameterWritten: ");
                // onSuccess receives the written parameter id, which here always equals
                // PARAMETER_TYPE_REQUEST_GAP.
                parameterReadListener.onSuccess(parameter);
            }

            @Override
            public void onParameterWriteError(@NonNull ParameterController parameterController, int parameter, int errorCode) {
                if (parameter != PARAMETER_TYPE_REQUEST_GAP) return;
                mDevice.parameterController().removeListener(this);
                Log.d(TAG, "requestGap onParameterWriteError: ");
                // The controller's error code is passed on unchanged.
                parameterReadListener.onFailure(errorCode);

            }

            // Read events are ignored. This listener stays registered until the result of its
            // write arrives.
            @Override
            public void onParameterRead(@NonNull ParameterController parameterController, @NonNull Parameter parameter) {

            }

            @Override
            public void onParameterReadError(@NonNull ParameterController parameterController, int i) {

            }
        });

        // The listener was added before this write, so its result cannot arrive unheard.
        mDevice.parameterController().writeRequest(gapRequestParameter);
    }

    /**
     * Reads the gap status parameter. Its first value byte goes to onSuccess, and a value of 1
     * tells the gap listeners the request has finished. A read error goes to onFailure, with its
     * code.
     */
    @Override
    public void requestGapStatus(VsmParametersReader.ParameterReadListener parameterReadListener) {
        mDevice.parameterController().addListener(new ParameterListener() {
            @Override
            public void onParameterWritten(@NonNull ParameterController parameterController, int parameterId) {

            }

            @Override
            public void onParameterWriteError(@NonNull ParameterController parameterController, int parameterId, int errorCode) {
            }

            @Override
            public void onParameterRead(@NonNull ParameterController parameterController, @NonNull Parameter parameter) {
                // Removed first, so a status read started from onSuccess gets its own listener's
                // answer rather than this one.
                mDevice.parameterController().removeListener(this);
                Log.d(TAG, "gapStatus onParameterRead: ");
                // The parameter must carry at least one value byte; only that first byte is passed
                // on.
                parameterReadListener.onSuccess(parameter.value()[0]);
                // Any other status, such as 0, reaches onSuccess but leaves the gap listeners
                // waiting.
                if (parameter.value()[0] == 1) {
                    for (GapRequestListener gapListener : gapListeners) {
                        gapListener.onGapRequestFinished();
                    }
                }

            }

            @Override
            public void onParameterReadError(@NonNull ParameterController parameterController, int i) {
                mDevice.parameterController().removeListener(this);
                Log.d(TAG, "gapStatus onParameterReadError: ");
                // The read error code becomes the failure code.
                parameterReadListener.onFailure(i);
            }
        });
        mDevice.parameterController().readRequest(PARAMETER_TYPE_GAP_REQUEST_STATUS);
    }

    @Override
    public void requestLastCounter(int streamType, CounterReadListener counterReadListener) {
    }

    @Override
    public void requestEventsCount(int eventType, CounterReadListener counterReadListener) {
    }

    /**
     * Told of gap progress: started comes from requestGap, and finished comes from
     * requestGapStatus when the status byte is 1.
     */
    public interface GapRequestListener {
        void onGapRequestStarted(int streamType, long lastCounter, long range);

        void onGapRequestFinished();
    }

    /**
     * Public and iterated in place from the controller's callbacks; a listener registered twice is
     * called twice.
     */
    public List<GapRequestListener> gapListeners = new ArrayList<>();

    public void registerGapListener(GapRequestListener listener) {
        this.gapListeners.add(listener);
    }

    /**
     * Removes every gap listener but leaves pending parameter listeners on the controller
     * untouched.
     */
    public void clearGapListeners() {
        this.gapListeners.clear();
    }
}
