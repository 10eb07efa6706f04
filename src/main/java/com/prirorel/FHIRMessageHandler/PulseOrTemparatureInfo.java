package com.prirorel.FHIRMessageHandler;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds one reading's name, SpO2, pulse, PI and temperature; every field but name may be null, and
 * name starts empty. Each getListOf method turns a list of readings into a Float list for one
 * field, one entry per reading in list order, as the ArrayList<Float> that ModeMedian's methods
 * take. They read only their argument and never this object's fields, so any instance can call
 * them.
 */
public class PulseOrTemparatureInfo {
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    private String name = "";

    public Integer getSp02() {
        return sp02;
    }

    public void setSp02(Integer sp02) {
        this.sp02 = sp02;
    }

    private Integer sp02;

    public Integer getPulse() {
        return pulse;
    }

    public void setPulse(Integer pulse) {
        this.pulse = pulse;
    }

    private Integer pulse;

    public Float getPi() {
        return pi;
    }

    public void setPi(Float pi) {
        this.pi = pi;
    }

    private Float pi;

    public Float getTemparature() {
        return temparature;
    }

    public void setTemparature(Float temparature) {
        this.temparature = temparature;
    }

    private Float temparature;

    /**
     * Pulse is an Integer, so 72 becomes 72.0. A null pulse becomes 0.0 rather than being skipped,
     * so the result has the same size as the input and the zeros take part in any median or mode
     * computed from it.
     */
    public ArrayList<Float> getListOfPulse(ArrayList<PulseOrTemparatureInfo> pulseInfo) {
        ArrayList<Float> pulseValue = new ArrayList<Float>();
        Iterator<PulseOrTemparatureInfo> iterator = pulseInfo.iterator();
        while (iterator.hasNext()) {
            PulseOrTemparatureInfo reading = iterator.next();
            // The null test must come first because the conditional unboxes the Integer, which
            // would throw on null.
            pulseValue.add(reading.getPulse() == null ? (float) 0 : reading.getPulse());
        }
        return pulseValue;
    }

    public ArrayList<Float> getListOfPi(ArrayList<PulseOrTemparatureInfo> pulseInfo) {
        ArrayList<Float> piValue = new ArrayList<Float>();
        Iterator<PulseOrTemparatureInfo> iterator = pulseInfo.iterator();
        while (iterator.hasNext()) {
            PulseOrTemparatureInfo reading = iterator.next();
            piValue.add(reading.getPi() == null ? (float) 0 : reading.getPi());
        }
        return piValue;
    }

    public ArrayList<Float> getListOfSp02(ArrayList<PulseOrTemparatureInfo> pulseInfo) {
        ArrayList<Float> sp02Value = new ArrayList<Float>();
        Iterator<PulseOrTemparatureInfo> iterator = pulseInfo.iterator();
        while (iterator.hasNext()) {
            PulseOrTemparatureInfo reading = iterator.next();
            sp02Value.add(reading.getSp02() == null ? (float) 0 : reading.getSp02());
        }
        return sp02Value;
    }

    /**
     * Temperature is already a Float, so it is copied as is; only null is replaced by 0.0.
     */
    public ArrayList<Float> getListOfTemparature(ArrayList<PulseOrTemparatureInfo> tempInfo) {
        ArrayList<Float> temperatureValue = new ArrayList<Float>();
        Iterator<PulseOrTemparatureInfo> iterator = tempInfo.iterator();
        while (iterator.hasNext()) {
            PulseOrTemparatureInfo reading = iterator.next();
            temperatureValue.add(reading.getTemparature() == null ? (float) 0 : reading.getTemparature());
        }
        return temperatureValue;
    }
}
