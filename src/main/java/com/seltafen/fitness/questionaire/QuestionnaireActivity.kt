/*
 * Hosts a questionnaire as a sequence of question fragments backed by
 * CheckInQuestionnaireViewModel. Questions are fetched first, and each active question the view
 * model emits is turned into a fragment and shown with slide animations on the back stack. Answers
 * are fetched only after the first question list arrives. When the launching intent carries a
 * QUESTION_CELL, that single cell is shown on its own and Next returns its answer to the caller as
 * an activity result. Otherwise Next hands the answered cell to the view model to save.
 */
package com.seltafen.fitness.questionaire

import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.seltafen.fitness.R
import com.seltafen.fitness.ui.contract.FragmentNavigation
import com.seltafen.fitness.ui.core.BaseScopeActivity
import com.seltafen.repository.data.QuestionCell
import org.koin.androidx.viewmodel.ext.android.viewModel

class QuestionnaireActivity : BaseScopeActivity<CheckInQuestionnaireViewModel>(),
    FragmentNavigation {
    companion object {

        const val QUESTIONNAIRE_TYPE = "key_questionnaire_type"
        const val TYPE_ONBOARDING = 1
        const val TYPE_PROFILE = 10
        const val TYPE_CHECK_IN = 5

        const val QUESTION_CELL = "key_question_cell"
        const val QUESTION_ANSWER = "key_question_answer"
    }

    override fun getLayoutRes() = R.layout.activity_questionnaire
    override fun navigationBarColor() = R.color.off_white
    override fun statusBarColor() = R.color.off_white

    override val viewModel: CheckInQuestionnaireViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.getIntExtra(QUESTIONNAIRE_TYPE, TYPE_PROFILE)

        viewModel.activeQuestionLiveData.observe(this) {
            showFragment(it.toFragment())
        }

        viewModel.questionsLD.observe(this) {
            // Stops the answers observer from being registered again, and answers from being
            // fetched again, each time the question list is re-emitted.
            if (viewModel.answersLD.hasObservers()) return@observe
            viewModel.answersLD.observe(this) {
                // Runs only in single-question mode: progress and skip are hidden and the cell is
                // shown without adding a back-stack entry.
                intent.getParcelableExtra<QuestionCell>(QUESTION_CELL)?.let { qAa ->
                    findViewById<ProgressBar>(R.id.progressOnBoarding).visibility =
                        View.INVISIBLE
                    findViewById<AppCompatTextView>(R.id.tvSkip).visibility = View.INVISIBLE
                    showFragment(qAa.toFragment(), false)
                }

            }
            viewModel.fetchAnswers()
        }


        viewModel.fetchQuestions()


        findViewById<AppCompatImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<AppCompatImageButton>(R.id.btnNext).setOnClickListener {
            val frag =
                supportFragmentManager.findFragmentById(R.id.mainContent) as? BaseQuestFragment
            // Does nothing when the container holds no question fragment; the answer comes from
            // the cell that the fragment's onNext returns.
            frag?.let { qFrag ->
                if (intent.getParcelableExtra<QuestionCell>(QUESTION_CELL) == null) {
                    qFrag.onNext()?.let {
                        viewModel.save(it)
                    }
                } else {
                    intent.putExtra(QUESTION_ANSWER, qFrag.onNext() as Parcelable)
                    setResult(RESULT_OK, intent)
                    finish()

                }
            }
        }

    }

    /**
     * Back-stack entries are added by default, and the pop animations slide the opposite way so
     * that going back reverses the forward motion.
     */
    private fun showFragment(frag: BaseQuestFragment, backStack: Boolean = true) {
        startFragment(
            this,
            R.id.mainContent,
            frag,
            backStack,
            enterAnimation = R.animator.slide_in_left,
            exitAnimation = R.animator.slide_out_left,
            popEnter = R.animator.slide_out_right,
            popExit = R.animator.slide_in_right
        )
    }
}
