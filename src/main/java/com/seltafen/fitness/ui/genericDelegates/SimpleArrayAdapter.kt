package com.seltafen.fitness.ui.genericDelegates

import android.content.Context
import android.widget.ArrayAdapter

/**
 * A spinner adapter showing each string in the given text layout.
 */
class SimpleArrayAdapter(context: Context, layoutRes: Int, items: List<String>) :
    ArrayAdapter<String>(context, layoutRes, items)
