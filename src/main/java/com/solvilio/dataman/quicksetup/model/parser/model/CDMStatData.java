/*
 * Holds a set of read-statistics counters, each with its own getter and setter. Nothing here
 * relates them to one another, so totals are not checked against the pass, fail or no-read counts.
 */
package com.solvilio.dataman.quicksetup.model.parser.model;

public class CDMStatData {

    /**
     * Every counter starts at 0. A counter that was never set therefore reads the same as a real
     * zero count.
     */
    private int bufferOverflow;
    private int failedValidations;
    private int missedTriggers;
    private int passedValidations;
    private int totalNoReads;
    private int totalReads;
    private int triggerOverrun;

    public int getBufferOverflow() {
        return bufferOverflow;
    }

    public int getFailedValidations() {
        return failedValidations;
    }

    public int getMissedTriggers() {
        return missedTriggers;
    }

    public int getPassedValidations() {
        return passedValidations;
    }

    public int getTotalNoReads() {
        return totalNoReads;
    }

    public int getTotalReads() {
        return totalReads;
    }

    public int getTriggerOverrun() {
        return triggerOverrun;
    }

    /**
     * Each setter stores its value as given. Negative numbers are accepted, and other counters are
     * not updated.
     */
    public void setBufferOverflow(int bufferOverflow) {
        this.bufferOverflow = bufferOverflow;
    }

    public void setFailedValidations(int failedValidations) {
        this.failedValidations = failedValidations;
    }

    public void setMissedTriggers(int missedTriggers) {
        this.missedTriggers = missedTriggers;
    }

    public void setPassedValidations(int passedValidations) {
        this.passedValidations = passedValidations;
    }

    public void setTotalNoReads(int totalNoReads) {
        this.totalNoReads = totalNoReads;
    }

    public void setTotalReads(int totalReads) {
        this.totalReads = totalReads;
    }

    public void setTriggerOverrun(int triggerOverrun) {
        this.triggerOverrun = triggerOverrun;
    }
}
