/*
 * Builds a vertical form of measurement rows, inflating one input cell per addItem call. Each row
 * shows the measurement name, with a red asterisk when it is mandatory, an EditText with the
 * value, and the unit. Each new row is constrained below the child added before it, so the order
 * of the calls is the order on screen.
 */
package com.seltafen.fitness.views

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.ConstraintSet.BOTTOM
import androidx.constraintlayout.widget.ConstraintSet.PARENT_ID
import androidx.constraintlayout.widget.ConstraintSet.RIGHT
import androidx.constraintlayout.widget.ConstraintSet.TOP

import com.seltafen.fitness.R
import com.seltafen.repository.components.MeasurementWrap
import com.seltafen.repository.core.TrainerRepository
import com.seltafen.repository.data.SUBTYPES

import kotlin.math.max

class MeasurementsLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {



    fun addItem(
        measurement: MeasurementWrap,
        value: String,
        listener: OnClickListener,
        isEditable: Boolean
    ): View {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.cell_form_user_input, null, false)
        // A generated id is needed because the ConstraintSet connections below refer to views by
        // id.
        view.id = View.generateViewId()
        // Only an explicit false marks a field mandatory. A missing template, or optional set to
        // true, shows the plain name.
        if (measurement.measurementTemplate?.optional == false) {
            // Mandatory fields get a red asterisk after the name
            val s = "${measurement.tag?.valueOf(measurement.key)} *"
            val span = SpannableString(s)
            span.setSpan(
                ForegroundColorSpan(Color.RED),
                max(0, s.length - 1),
                max(0, s.length),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            view.findViewById<TextView>(com.dgates.app.R.id.tvKeyName).text = span
        } else {
            view.findViewById<TextView>(com.dgates.app.R.id.tvKeyName).text =
                measurement.tag?.valueOf(measurement.key) ?: ""
        }
        val etValue = view.findViewById<EditText>(com.dgates.app.R.id.etValueText)
        etValue.isEnabled = isEditable
        // Every row's field has the same id, so a saved view state would put one row's text into all of them.
        etValue.isSaveEnabled = false
        etValue.setText(value)
        view.findViewById<TextView>(com.dgates.app.R.id.tvConcatText).text = measurement.unit().unit
        val bodyFatEnabled =
            TrainerRepository.trainer?.trainer?.features?.bodyFatDisabled?.not() ?: true
        // The value button appears only for an editable row whose key matches the body-fat
        // subtype, ignoring case.
        if (bodyFatEnabled && measurement.key.equals(SUBTYPES.BODY_FAT.value, true) && isEditable) {
            view.findViewById<ImageView>(com.dgates.app.R.id.ivValueButton).visibility = View.VISIBLE
            view.findViewById<ImageView>(com.dgates.app.R.id.ivValueButton).setOnClickListener(listener)
        } else {
            view.findViewById<ImageView>(com.dgates.app.R.id.ivValueButton).visibility = View.GONE
        }
        addView(view)
        if (childCount > 1) {
            // The new view is the last child, so index childCount - 2 is the row added just before
            // it. For example, the third row, at index 2, is placed below index 1.
            val lastAddedView: View = getChildAt(childCount - 2)
            val constraintSet = ConstraintSet()
            // Cloning copies the existing constraints, so applying the set keeps the earlier rows
            // in place.
            constraintSet.clone(this)
            constraintSet.connect(view.id, TOP, lastAddedView.id, BOTTOM)
            constraintSet.connect(view.id, RIGHT, PARENT_ID, RIGHT)
            constraintSet.applyTo(this)
        } else {
            val constraintSet = ConstraintSet()
            constraintSet.clone(this)
            constraintSet.connect(view.id, RIGHT, PARENT_ID, RIGHT)
            constraintSet.applyTo(this)
        }
        return view
    }
}
