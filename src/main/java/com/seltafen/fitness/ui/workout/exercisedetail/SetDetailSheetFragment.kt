/*
 * Bottom sheet whose title is a prefix followed by the set number, with the set's note shown below
 * it. instance() stores the note, set number and exercise group type as arguments, and
 * onViewCreated reads them back. prefixText turns the group type into the prefix. It uses the
 * segment config from ExerciseTypeWo to choose between the "set" word and the singular "rounds"
 * plural. It may then replace that word with the type's own localized name, or put the name in
 * front of it.
 */
package com.seltafen.fitness.ui.workout.exercisedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.extension.keyToString
import com.seltafen.repository.data.ExerciseTypeWo
import com.seltafen.repository.data.SegmentConfig
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SetDetailSheetFragment : BottomSheetDialogFragment() {
    companion object {
        const val KEY_SET_NO = "key_set_number"
        const val KEY_NOTE = "key_note"
        const val KEY_EXERCISE_GROUP_TYPE = "key_exercise_group_type"

        fun instance(note: String?,
                     setNo: Int, groupType:String?): SetDetailSheetFragment {
            val sheetFragment = SetDetailSheetFragment()
            val bundle = Bundle()
            bundle.putString(KEY_EXERCISE_GROUP_TYPE,groupType)
            bundle.putString(KEY_NOTE, note)
            bundle.putInt(KEY_SET_NO, setNo)
            sheetFragment.arguments = bundle
            return sheetFragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_set_detail_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bundle.getString with a default also returns "" when null was stored, so a null note
        // shows as empty text.
        val note = arguments?.getString(KEY_NOTE, "")
        val setNo = arguments?.getInt(KEY_SET_NO, 1)
        // A null group type falls back to the localized set string, which prefixText then treats
        // as the type.
        val exerciseGroupType = arguments?.getString(KEY_EXERCISE_GROUP_TYPE)
            ?: getString(com.seltafen.fitness.ui.R.string.set)
        requireView().findViewById<AppCompatTextView>(R.id.titleText).text =
            "${prefixText(exerciseGroupType)} $setNo"
        requireView().findViewById<AppCompatTextView>(R.id.noteTv).text = note
    }

    /**
     * Example: a type whose config has isSet true and prefix BOTH gives "<type name> <Set>".
     * ONLY_SELF gives only the type name. ONLY_TYPE, any other prefix, or a type that
     * ExerciseTypeWo.from does not recognise keeps the base word. An unrecognised type also makes
     * isSet not true, so the base word is the "rounds" plural for quantity 1.
     */
    private fun prefixText(type: String): String {
        val config = ExerciseTypeWo.from(type)?.segmentConfig()
        var text = if (config?.isSet == true) getString(com.seltafen.fitness.ui.R.string.set)
        else requireContext().resources.getQuantityString(R.plurals.rounds, 1)

        val prefixType = ExerciseTypeWo.from(type)?.segmentConfig()?.prefix
        when {
            prefixType == SegmentConfig.Prefix.ONLY_SELF.v -> {
                // The name is looked up under "type_" plus the raw type. It becomes empty if the
                // fragment has no context.
                text = context?.let { keyToString(it, "type_$type") }?.capitalize() ?: ""
            }
            prefixType == SegmentConfig.Prefix.ONLY_TYPE.v -> {

            }
            prefixType == SegmentConfig.Prefix.BOTH.v -> {
                val self = context?.let { keyToString(it, "type_$type") }?.capitalize() ?: ""
                // The base word is capitalized too, so both parts of the combined prefix start
                // with a capital letter.
                text = "$self ${text.capitalize()}"
            }
        }
        return text
    }

}
