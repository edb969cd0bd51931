/*
 * Holds one sample of wearable sensor readings, filled in through setters, and turns it into a
 * JSON object in toString through one Gson instance shared by all instances.
 */
package br.com.pellero.poc.hapvida;

import com.google.gson.Gson;

public class DataModel {


    /**
     * Kept as a plain string, so its format is whatever the caller passes to setTimestamp; while
     * it is null, default Gson leaves the key out of the JSON.
     */
    private String timestamp;

    // Heart rate
    private int heartRate;
    private int heartRateQuality;

    private int bloodPulseWave;
    private int bloodPerfusion;
    // Oxygen saturation
    private int spO2;
    private int spO2Quality;
    private int activity;

    // Activity class
    private int activityClass;
    private int activityClassQuality;

    // Step count
    private int steps;

    // Respiration rate
    private int respirationRate;
    private int respirationRateQuality;

    // Energy expenditure
    private int energy;
    private int energyQuality;

    // HRV
    private int hrv;
    private int hrvQuality;

    // Local temperature
    private int localTemperature;
    private int barometerTemperature;
    private int gsrAmplitude;
    private int gsrPhase;
    /**
     * The only floating-point reading; it is written to the JSON as a number with a fraction,
     * while every other reading is an int.
     */
    private double gsrImpedance;
    private int objectTemp;
    private int mbar;

    /**
     * Several fields, such as activity, bloodPulseWave, spO2 and energy, have a setter but no
     * getter; they still reach the JSON, because Gson reads the fields themselves, not the
     * accessors.
     */
    public void setActivity(int activity) {
        this.activity = activity;
    }
    public void setActivityClass(int activityClass) { this.activityClass = activityClass; }
    public int getActivityClassQuality() {
        return activityClassQuality;
    }

    public void setActivityClassQuality(int activityClassQuality) {
        this.activityClassQuality = activityClassQuality;
    }

    public String getTimestamp() {
        return timestamp;
    }


    public void setGsrAmplitude(int gsrAmplitude) {
        this.gsrAmplitude = gsrAmplitude;
    }


    public int getGsrPhase() {
        return gsrPhase;
    }

    public void setGsrPhase(int gsrPhase) {
        this.gsrPhase = gsrPhase;
    }


    public int getObjectTemp() {
        return objectTemp;
    }

    public void setObjectTemp(int objectTemp) {
        this.objectTemp = objectTemp;
    }


    public int getMbar() {
        return mbar;
    }

    public void setMbar(int mbar) {
        this.mbar = mbar;
    }

    // JSON lib
    private static Gson gson = new Gson();

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public int getHeartRateQuality() {
        return heartRateQuality;
    }

    public void setHeartRateQuality(int heartRateQuality) {
        this.heartRateQuality = heartRateQuality;
    }


    public void setBloodPulseWave(int bloodPulseWave) {
        this.bloodPulseWave = bloodPulseWave;
    }

    public void setBloodPerfusion(int bloodPerfusion) {
        this.bloodPerfusion = bloodPerfusion;
    }

    public void setSpO2(int spO2) {
        this.spO2 = spO2;
    }

    public int getSpO2Quality() {
        return spO2Quality;
    }

    public void setSpO2Quality(int spO2Quality) {
        this.spO2Quality = spO2Quality;
    }

    public int getSteps() {
        return steps;
    }

    public void setSteps(int steps) {
        this.steps = steps;
    }

    public void setRespirationRate(int respirationRate) {
        this.respirationRate = respirationRate;
    }

    public int getRespirationRateQuality() {
        return respirationRateQuality;
    }

    public void setRespirationRateQuality(int respirationRateQuality) {
        this.respirationRateQuality = respirationRateQuality;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }

    public int getEnergyQuality() {
        return energyQuality;
    }

    public void setEnergyQuality(int energyQuality) {
        this.energyQuality = energyQuality;
    }

    public void setHrv(int hrv) {
        this.hrv = hrv;
    }

    public int getHrvQuality() {
        return hrvQuality;
    }

    public void setHrvQuality(int hrvQuality) {
        this.hrvQuality = hrvQuality;
    }

    public int getLocalTemperature() {
        return localTemperature;
    }

    public void setLocalTemperature(int localTemperature) {
        this.localTemperature = localTemperature;
    }

    public int getBarometerTemperature() {
        return barometerTemperature;
    }

    public void setBarometerTemperature(int barometerTemperature) {
        this.barometerTemperature = barometerTemperature;
    }

    @Override
    public String toString() {
        // Gson serializes every instance field, private ones included, under its Java field name,
        // and skips the static gson field; an int that was never set comes out as 0, not absent.
        return gson.toJson(this);
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setGsrImpedance(double impedance) {
        this.gsrImpedance = impedance;
    }
}
