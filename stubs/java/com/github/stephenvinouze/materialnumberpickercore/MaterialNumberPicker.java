// Stand-in for com.github.stephenvinouze.materialnumberpickercore.MaterialNumberPicker: a NumberPicker that names its font (none set here).
package com.github.stephenvinouze.materialnumberpickercore;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {
    private String fontName;

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    public MaterialNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public String getFontName() {
        return fontName;
    }
}
