/*
 * Base for questionnaire fragments: during view setup it reads a QuestionCell parcelled in the
 * arguments under KEY_QUESTION_CELL, keeps it in questionCell and passes it to the subclass's
 * onQuestion, while onNext lets the subclass return a cell. It also stores string lists in the
 * injected SharedPreferences as Gson JSON, which getArrayList reads back.
 */
package com.seltafen.fitness.questionaire

import android.content.SharedPreferences
import android.view.View
import com.seltafen.fitness.ui.core.BaseFragment
import com.seltafen.repository.data.QuestionCell
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.koin.android.ext.android.inject
import com.seltafen.fitness.R
import java.lang.reflect.Type

abstract class BaseQuestFragment : BaseFragment<BaseQuestionnaireViewModel>() {

    protected var questionCell: QuestionCell? = null

    private val preference by inject<SharedPreferences>()

    override fun statusBarColor(): Int {
        return R.color.off_white
    }

    override fun navigationBarColor(): Int {
        return R.color.off_white
    }

    override fun viewInitialization(view: View) {
        super.viewInitialization(view)
        arguments?.let {
            val item = it.getParcelable<QuestionCell>(KEY_QUESTION_CELL)
            // Without that argument questionCell stays null and onQuestion is not called.
            item?.let { questionCell = item; onQuestion(item) }
        }
    }

    companion object {
        const val KEY_QUESTION_CELL = "key_question_cell"
    }

    abstract fun onQuestion(questionCell: QuestionCell)

    abstract fun onNext(): QuestionCell?

    fun saveArrayList(list: ArrayList<String>, key: String?) {
        val editor = preference.edit()
        val gson = Gson()
        val json: String = gson.toJson(list)
        // apply writes to disk asynchronously, while the in-memory preferences see the value at
        // once.
        editor.putString(key, json).apply()
    }

    fun getArrayList(key: String?): ArrayList<String> {
        val gson = Gson()
        val json = preference.getString(key, null)
        // A missing or empty stored string yields a fresh empty list.
        return if (!json.isNullOrEmpty()) {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds a list of
            // strings rather than raw objects.
            val type: Type = object : TypeToken<ArrayList<String?>?>() {}.type
            gson.fromJson(json, type)
        } else {
            arrayListOf()
        }
    }
}
