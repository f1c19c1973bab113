/*
 * Holds the nine TextViews of the statistics table as public final fields, filled once by the
 * constructor from a subclass that passes the inflated views. Several fields are named differently
 * from their parameters: totalCount receives tvTotalTriggers, readRate receives tvTotalReadPercent
 * and noReadRate receives tvTotalNoReadsPercent.
 */
package com.solvilio.dataman.quicksetup.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/**
 * Base for the statistics table: the counters and read rates, each text set once.
 */
public abstract class StatisticsBaseBinding extends ViewDataBinding {

    public final TextView bufferOverflow;
    public final TextView failedValidations;
    public final TextView passedValidations;
    public final TextView totalNoReads;
    public final TextView noReadRate;
    public final TextView readRate;
    public final TextView totalReads;
    public final TextView totalCount;
    public final TextView triggerOverrun;

    /**
     * Arguments are matched by position only, so two TextViews swapped in a subclass call still
     * compile but put each value in the other cell.
     */
    protected StatisticsBaseBinding(Object bindingComponent, View root, int localFieldCount, TextView tvBufferOverflow, TextView tvFailedValidation, TextView tvPassedValidations, TextView tvTotalNoReads, TextView tvTotalNoReadsPercent, TextView tvTotalReadPercent, TextView tvTotalReads, TextView tvTotalTriggers, TextView tvTriggerOverrun) {
        super(bindingComponent, root, localFieldCount);
        this.bufferOverflow = tvBufferOverflow;
        this.failedValidations = tvFailedValidation;
        this.passedValidations = tvPassedValidations;
        this.totalNoReads = tvTotalNoReads;
        this.noReadRate = tvTotalNoReadsPercent;
        this.readRate = tvTotalReadPercent;
        this.totalReads = tvTotalReads;
        this.totalCount = tvTotalTriggers;
        this.triggerOverrun = tvTriggerOverrun;
    }

}
