// Stand-in for com.weigan.loopview.OnItemSelectedListener: told the index a LoopView settled on.
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
