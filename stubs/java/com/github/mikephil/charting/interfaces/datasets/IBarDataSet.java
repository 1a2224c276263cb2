// Stand-in for MPAndroidChart's IBarDataSet.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

public interface IBarDataSet extends IDataSet<BarEntry> {
    // The bar's colours from bottom to top, or null for the plain colour.
    int[] getGradientColors();
}
