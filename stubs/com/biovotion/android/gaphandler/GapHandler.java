package com.biovotion.android.gaphandler;

import com.biovotion.android.gaphandler.storage.simple.SimpleGapStorage;
import com.biovotion.android.gaphandler.storage.simple.SimpleLastCounterStorage;

/**
 * Stand-in for the wearable vendor's gap handler: it holds the storages and the parameter reader
 * that it would ask for the stream's missing ranges.
 */
public class GapHandler {

    private final SimpleGapStorage gapStorage;
    private final SimpleLastCounterStorage counterStorage;
    private final VsmParametersReader reader;

    public GapHandler(SimpleGapStorage gapStorage, SimpleLastCounterStorage counterStorage, VsmParametersReader reader) {
        this.gapStorage = gapStorage;
        this.counterStorage = counterStorage;
        this.reader = reader;
    }
}
