// Stand-in for MPAndroidChart's YAxis: leaves 10% of the data's range free above and below it.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    public void setStartAtZero(boolean startAtZero) {
        if (startAtZero) setAxisMinimum(0f);
    }

    @Override
    protected float spaceTop() {
        return 0.1f;
    }

    @Override
    protected float spaceBottom() {
        return 0.1f;
    }
}
