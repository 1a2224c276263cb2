package com.seltafen.fitness.ui.workout.workoutdetailhome.adapter.delegate

import android.graphics.Typeface
import android.text.SpannableString
import com.seltafen.fitness.ui.utils.spanAbsSize
import com.seltafen.fitness.ui.utils.spanCustomTypeface

// The span helpers of ui/utils/StringUtils.kt in the call form the user reps rows use.

fun spanAbsSize(span: SpannableString, textSize: Int) = span.spanAbsSize(textSize)

fun spanCustomTypeface(span: SpannableString, typeface: Typeface) = span.spanCustomTypeface(typeface)
