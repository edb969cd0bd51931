package ch.hevs.biovotion.vsm.parameters;

/**
 * Stand-in for the wearable vendor's SDK: the answers to parameter requests.
 */
public interface ParameterListener {

    void onParameterWritten(ParameterController controller, int parameterId);

    void onParameterWriteError(ParameterController controller, int parameterId, int errorCode);

    void onParameterRead(ParameterController controller, Parameter parameter);

    void onParameterReadError(ParameterController controller, int parameterId);
}
