package com.biovotion.android.gaphandler;

/**
 * Stand-in for the wearable vendor's gap handler: what it asks of the device's parameters.
 */
public interface VsmParametersReader {

    interface ParameterReadListener {
        void onSuccess(int value);

        void onFailure(int errorCode);
    }

    interface CounterReadListener {
    }

    void requestGap(int streamType, long lastCounter, long rangeSize, ParameterReadListener listener);

    void requestGapStatus(ParameterReadListener listener);

    void requestLastCounter(int streamType, CounterReadListener listener);

    void requestEventsCount(int eventType, CounterReadListener listener);
}
