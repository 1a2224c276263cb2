// Stand-in for MPAndroidChart's ValueFormatter: turns a value into the text a chart draws for it.
package com.github.mikephil.charting.formatter;

public class ValueFormatter {
    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }
}
